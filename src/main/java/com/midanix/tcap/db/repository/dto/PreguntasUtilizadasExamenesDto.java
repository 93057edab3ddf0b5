package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.Value;

/**
 * Pregunta utilizada en un examen, con su centro, asignatura, curso y tema.
 */
@Value
public class PreguntasUtilizadasExamenesDto implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The generated constructor takes these nine fields in this order, so inserting or moving one
	 * changes its signature.
	 */
	String codigoCentro;

	String codigoAsignatura;

	String codigoCurso;

	String tituloTema;

	LocalDate fecha;

	String descripcion;

	String cuestion;

	Long idExamen;

	Long idPregunta;
}
