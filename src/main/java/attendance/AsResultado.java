package attendance;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Contiene la lista de alumnos de un curso, identificado por {@code cursoIdFecha}.
 * Cada {@link AsAlumno} es el resultado de la asistencia de un alumno.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor

@ToString
@EqualsAndHashCode(of = "cursoIdFecha")
public class AsResultado implements Serializable {
	@Serial
	private static final long serialVersionUID = 6353963809518129878L;

	/**
	 * Equality uses only this field. Rows of one course that are not contiguous give two results
	 * that compare equal.
	 */
	private String cursoIdFecha;

	private List<AsAlumno> alumnos;
}
