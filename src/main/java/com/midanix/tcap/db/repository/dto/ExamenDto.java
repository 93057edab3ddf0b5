package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;
import java.util.Date;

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

	Date fecha;

	String descripcion;

	public ExamenDto(final Long id, final Date fecha) {
		this(id, fecha, null);
	}
}
