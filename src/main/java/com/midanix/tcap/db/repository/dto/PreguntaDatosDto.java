package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;

import enums.TipoPregunta;
import lombok.Value;

/**
 * Datos de una pregunta para listas; se muestra su texto.
 */
@Value
public class PreguntaDatosDto implements Serializable {

	private static final long serialVersionUID = 1L;

	Long id;

	String cuestion;

	String observaciones;

	Integer dificultad;

	TipoPregunta tipo;

	/**
	 * JList's default renderer shows toString, so this is the text of each row in the question
	 * list.
	 */
	@Override
	public String toString() {
		return cuestion;
	}
}
