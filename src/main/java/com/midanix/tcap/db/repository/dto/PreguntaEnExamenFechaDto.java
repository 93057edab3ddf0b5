package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.Value;

/**
 * Examen en que se usó una pregunta: fecha, descripción, curso y asignatura.
 */
@Value
public class PreguntaEnExamenFechaDto implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The generated constructor follows this field order; moving a field changes its parameters.
	 */
	LocalDate fecha;

	String descripcion;

	String codigoCurso;

	String codigoAsignatura;
}
