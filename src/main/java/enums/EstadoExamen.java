package enums;

import java.util.Arrays;

import javax.persistence.AttributeConverter;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Estado de un examen, guardado como una letra.
 */
@Getter
@AllArgsConstructor
public enum EstadoExamen {

	/**
	 * Rows store the letter, so letters must stay unique and unchanged; reordering constants is
	 * harmless.
	 */
	NUEVO("N"),
	CERRADO("O"),
	CORREGIDO("C"),
	CERRADO_SIN_CALCULAR("S"),
	DESARROLLO_CORREGIDO("D"),
	DESARROLLO_CERRADO("E");

	private final String codigo;

	/**
	 * Conversión entre el estado y su letra en la base de datos.
	 */
	public static class Conversor implements AttributeConverter<EstadoExamen, String> {

		@Override
		public String convertToDatabaseColumn(final EstadoExamen estado) {
			return estado == null ? null : estado.codigo;
		}

		@Override
		public EstadoExamen convertToEntityAttribute(final String codigo) {
			// A null or unknown letter loads as null.
			return Arrays.stream(values()).filter(e -> e.codigo.equals(codigo)).findFirst().orElse(null);
		}
	}
}
