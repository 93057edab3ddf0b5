package session;

import java.util.Locale;

import entities.ConfiguracionGrupos;
import entities.Grupo;
import entities.Usuario;
import enums.LanguageType;
import lombok.Getter;
import lombok.Setter;

/**
 * Datos de la sesión del programa: idioma, grupo y usuario, y preferencias de presentación.
 * Los rellena el arranque del programa.
 */
@Getter
@Setter
public final class AppSession {

	/**
	 * Created eagerly; the one instance shared by the whole program.
	 */
	private static final AppSession INSTANCE = new AppSession();

	/**
	 * Spanish (Spain) until another locale is set.
	 */
	private Locale locale = Locale.forLanguageTag("es-ES");

	/** Idioma de las preguntas de la sesión. */
	private LanguageType language = LanguageType.NINGUNO;

	/** Idioma al que se traducen las preguntas importadas. */
	private LanguageType translationLanguage = LanguageType.NINGUNO;

	/**
	 * Null until set.
	 */
	private Grupo grupo;

	private ConfiguracionGrupos configuracionGrupos = new ConfiguracionGrupos();

	/**
	 * Null until set; RevisionInfo then stores a null user name.
	 */
	private Usuario usuario;

	private boolean admin;

	/** Formato de los DNI ocultos: el carácter que tapa los ocultos. */
	private String formatoDni = "*";

	/** Si se ocultan los caracteres centrales del DNI (si no, los extremos). */
	private Boolean centro = false;

	/** Caracteres del final del DNI afectados al ocultarlo. */
	private int decimales;

	/** Caracteres del principio del DNI afectados al ocultarlo. */
	private int enteros;

	/** Si las hojas de examen llevan código de barras. */
	private boolean codigoBarras;

	/**
	 * Private: use getInstance().
	 */
	private AppSession() {
	}

	public static AppSession getInstance() {
		return INSTANCE;
	}
}
