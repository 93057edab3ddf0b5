package enums;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Estado de asistencia de un alumno, con el código de la columna {@code asiste}
 * del comprobador de listas.
 */
@Getter
@AllArgsConstructor
public enum AttendanceState {

	PRESENTE("S", "Asiste"),
	AUSENTE("N", "No asiste");

	private final String value;

	private final String label;

	/**
	 * Exact, case-sensitive match on value; null or an unknown code gives null.
	 */
	public static AttendanceState fromValue(final String value) {
		return Arrays.stream(values()).filter(s -> s.value.equals(value)).findFirst().orElse(null);
	}
}
