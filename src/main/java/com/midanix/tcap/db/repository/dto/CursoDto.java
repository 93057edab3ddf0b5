package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;

import lombok.Value;

/**
 * Resumen de un curso con su asignatura y centro.
 */
@Value
public class CursoDto implements Serializable {

	private static final long serialVersionUID = 1L;

	Long id;

	String codigo;

	String codigoAsignatura;

	String nombreAsignatura;

	String codigoCentro;
}
