package attendance;

import java.io.Serial;
import java.io.Serializable;

import enums.AttendanceState;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Contiene el resultado de la asistencia de un alumno.
 */

@Data
@AllArgsConstructor
@NoArgsConstructor

@Builder
@ToString
@EqualsAndHashCode( of = "identificador" )
public class AsAlumno implements Serializable {

	/**
	 * Equality and hash use only identificador, so two records for the same student with different
	 * results compare equal.
	 */
	@Serial
	private static final long serialVersionUID = 4970789198021501757L;

	// clave
	private String identificador;

	/**
	 * Raw value read from the results CSV; attendance() maps it through AttendanceState.fromValue.
	 */
	private String asiste;

	private String error;

	/**
	 * @return atributo {@link #asiste} convertido a {@link AttendanceState}
	 */
	public AttendanceState attendance() {
		 return AttendanceState.fromValue( this.asiste );
	}
}
