package results;

import lombok.Value;

/**
 * Resultado de la lectura de una hoja: su código, su modelo y la letra marcada en cada pregunta
 * (un espacio si no hay ninguna).
 */
@Value
public class ResultadoDto {

	String codigo;

	Integer modelo;

	/**
	 * One character per question, e.g. "AB C": third question left blank.
	 */
	String respuestas;
}
