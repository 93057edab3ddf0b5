package app.dto;

import java.io.Serializable;

import com.midanix.components.misc.Misc;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Curso de una lista desplegable: "codigo - nombre".
 */
@Value
@AllArgsConstructor
public class CourseDto implements CodeItem, Serializable {

	private static final long serialVersionUID = 1L;

	Long id;

	String codigo;

	String nombre;

	/**
	 * Referencia solo por código; id y nombre quedan a null.
	 */
	public CourseDto(final String codigo) {
		// The import dialog uses this only as a combo prototype value that fixes the combo width.
		this(null, codigo, null);
	}

	@Override
	public String toString() {
		// This is the text the course combo shows for each item.
		return Misc.buildString(codigo, " - ", nombre);
	}
}
