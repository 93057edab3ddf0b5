package session;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import enums.TipoPregunta;

/**
 * Conversiones y utilidades comunes de la sesión.
 */
public final class ConversionUtil {

	/**
	 * Only static members, so the class is never instantiated.
	 */
	private ConversionUtil() {
	}

	/**
	 * @return el directorio de trabajo del programa
	 */
	public static String getDataDir() {
		// This is the folder the program was started from, so any path built on it changes with
		// where the program is launched.
		return System.getProperty("user.dir");
	}

	/**
	 * @return si el tipo es el de las preguntas (o exámenes) de test
	 */
	public static boolean esTest(final TipoPregunta tipo) {
		return tipo == TipoPregunta.TEST;
	}

	/**
	 * @return la fecha como {@link LocalDate}, o null
	 */
	public static LocalDate toLocalDate(final Date fecha) {
		// Going through getTime() lets java.sql.Date work too, since its toInstant() throws. The
		// resulting day follows the machine's default time zone.
		return fecha == null ? null : Instant.ofEpochMilli(fecha.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	/**
	 * @return "apellidos, nombre"; si falta una de las partes, la otra; si faltan las dos, ""
	 */
	public static String getFullName(final String apellidos, final String nombre) {
		// A blank nombre counts as missing only when apellidos is present. With no surname it is
		// returned as it is.
		if (apellidos == null || apellidos.isBlank())
			return nombre == null ? "" : nombre;
		return nombre == null || nombre.isBlank() ? apellidos : apellidos + ", " + nombre;
	}

	/**
	 * Oculta parte de un DNI con el carácter de {@code formato}. Con {@code centro} se ocultan
	 * los caracteres centrales, dejando a la vista los {@code enteros} primeros y los
	 * {@code decimales} últimos; sin él se ocultan esos extremos y queda a la vista el centro.
	 *
	 * @return el DNI oculto, o null si no hay DNI
	 */
	public static String ocultarDni(final String dni, final String formato, final Boolean centro, final int decimales,
			final int enteros) {
		if (dni == null)
			return null;
		final char marca = formato == null || formato.isEmpty() ? '*' : formato.charAt(0);
		final StringBuilder sb = new StringBuilder(dni);
		for (int i = 0; i < sb.length(); i++) {
			// For "12345678Z" with enteros 2 and decimales 1, centro true gives "12******Z" and
			// false gives "**345678*". When enteros plus decimales reach the length, every
			// position counts as an end.
			final boolean extremo = i < enteros || i >= sb.length() - decimales;
			if (extremo != centro)
				sb.setCharAt(i, marca);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------------------------------------
	// Interfaz gráfica: color de selección y traductor de textos
	// ---------------------------------------------------------------------------------------------

	/** Color de fondo de las filas seleccionadas en las tablas. */
	public static final java.awt.Color SELECTION_COLOR = new java.awt.Color(184, 207, 229);

	/**
	 * @return el traductor de textos entre idiomas
	 */
	public static com.midanix.base.tool.GoogleTranslate getTranslator() {
		return new com.midanix.base.tool.GoogleTranslate();
	}

	/**
	 * Plantilla de las hojas de examen.
	 */
	public enum TipoPlantilla {

		GENERAL, SECUNDARIA;
	}
}
