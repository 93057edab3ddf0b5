package enums;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Idiomas de las preguntas; {@link #NINGUNO} es "sin idioma".
 */
@Getter
@AllArgsConstructor
public enum LanguageType {

	/**
	 * Null code: fromCode returns this only as its fallback, never by match.
	 */
	NINGUNO(null, "---"),
	ES("es", "Español"),
	CA("ca", "Català"),
	EU("eu", "Euskara"),
	GL("gl", "Galego"),
	EN("en", "English"),
	FR("fr", "Français");

	private final String code;

	private final String description;

	public static LanguageType fromCode(final String code) {
		// A null or unknown code gives NINGUNO; the null check skips NINGUNO's own code.
		return Arrays.stream(values()).filter(l -> l.code != null && l.code.equals(code)).findFirst().orElse(NINGUNO);
	}

	/**
	 * @return los idiomas de las preguntas
	 */
	public static LanguageType[] getLanguages() {
		return Arrays.stream(values()).filter(l -> l != NINGUNO).toArray(LanguageType[]::new);
	}

	/**
	 * @return los idiomas a los que se puede traducir, con {@link #NINGUNO} para no traducir
	 */
	public static LanguageType[] getTranslationLanguages() {
		return values();
	}

	@Override
	public String toString() {
		// Anything rendered with toString shows this label, not the constant name.
		return description;
	}
}
