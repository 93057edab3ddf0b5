package enums;

/**
 * Tipo de pregunta; {@link #NINGUNO} significa "cualquier tipo".
 */
public enum TipoPregunta {

	/**
	 * Stored by name in Exam and Pregunta; renaming a constant leaves saved rows unreadable.
	 */
	NINGUNO, TEST, DESARROLLO;
}
