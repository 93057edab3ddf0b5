/*
 * Immutable, serializable exam summary whose getters, equality and full constructor come from
 * Lombok. The two-argument constructor leaves the description null.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Examen resumido: id, fecha y descripción.
 */
@Value
@AllArgsConstructor
public class ExamenDto implements Serializable {

	private static final long serialVersionUID = 1L;

	Long id;

	LocalDate fecha;

	String descripcion;

	public ExamenDto(final Long id, final LocalDate fecha) {
		this(id, fecha, null);
	}
}
