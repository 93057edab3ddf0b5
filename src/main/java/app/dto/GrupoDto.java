package app.dto;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Grupo encontrado en una búsqueda, con los nombres de sus usuarios si se pidieron.
 */
@Value
@AllArgsConstructor
public class GrupoDto implements Serializable {

	private static final long serialVersionUID = 1L;

	Long id;

	String codigo;

	String nombre;

	List<String> usuarios;

	public GrupoDto(final Long id, final String codigo, final String nombre) {
		// usuarios stays null, not an empty list, when user names were not requested.
		this(id, codigo, nombre, null);
	}
}
