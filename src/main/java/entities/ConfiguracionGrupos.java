package entities;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Configuración de grupos de la sesión: agrupación por código (cualquier grupo) o solo los
 * grupos que coordina el usuario {@code idUsuario}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConfiguracionGrupos {

	private boolean porCodigo;

	/**
	 * Null when the session has no user.
	 */
	private Long idUsuario;
}
