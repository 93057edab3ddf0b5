package com.midanix.components.misc;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Utilidades generales: directorios, ejecutables, textos del fichero de mensajes.
 */
public final class Misc {

	/**
	 * Loaded once at class initialization. A missing bundle makes every use of Misc fail.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages");

	private Misc() {
	}

	public static String getHomeDir() {
		return System.getProperty("user.home");
	}

	/**
	 * @param path ruta de un ejecutable sin extensión
	 * @return la ruta con {@code .exe} en Windows, tal cual en otro sistema
	 */
	public static String getExe(final String path) {
		return System.getProperty("os.name").toLowerCase().startsWith("windows") ? path + ".exe" : path;
	}

	/**
	 * @param key clave del fichero de mensajes
	 * @param args valores de los marcadores {0}, {1}...
	 * @return el texto de la clave con sus marcadores sustituidos
	 */
	public static String getBundle(final String key, final Object... args) {
		// A key missing from the bundle throws MissingResourceException.
		final String text = BUNDLE.getString(key);
		// Without args the text is returned as is. With args it goes through MessageFormat, where
		// a literal single quote must be written twice.
		return args.length == 0 ? text : MessageFormat.format(text, args);
	}

	public static String buildString(final Object... parts) {
		final StringBuilder sb = new StringBuilder();
		for (Object part : parts)
			sb.append(part);
		return sb.toString();
	}
}
