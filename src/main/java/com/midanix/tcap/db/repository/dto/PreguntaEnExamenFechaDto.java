package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.Value;

/**
 * Examen en que se usó una pregunta: fecha, descripción, curso y asignatura.
 */
@Value
public class PreguntaEnExamenFechaDto implements Serializable {

	private static final long serialVersionUID = 1L;

	Date fecha;

	String descripcion;

	String codigoCurso;

	String codigoAsignatura;
}
