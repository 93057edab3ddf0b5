package app.dto;

import lombok.Value;

/**
 * Fila del resumen de un examen: una pregunta con sus aciertos y su total de respuestas.
 */
@Value
public class FilaTablaDto {

	String texto;

	/**
	 * Boxed, so either count can be null.
	 */
	Integer aciertos;

	Integer total;
}
