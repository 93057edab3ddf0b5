package app.dto;

import java.io.Serializable;

/**
 * Entrada de examen de las consultas por rangos ({@code ExamRangeRepository}); nadie la
 * rellena todavía.
 */
public class ExamEntryDto implements Serializable {

	/**
	 * Has no fields, so every instance serializes to the same content.
	 */
	private static final long serialVersionUID = 1L;
}
