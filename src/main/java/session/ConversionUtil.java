package session;

/**
 * Conversiones y utilidades comunes de la sesión.
 */
public final class ConversionUtil {

	private ConversionUtil() {
	}

	/**
	 * @return el directorio de trabajo del programa
	 */
	public static String getDataDir() {
		return System.getProperty("user.dir");
	}
}
