package entities;

/**
 * Nombres de los atributos de {@link Subject} para las consultas por criterios.
 */
public final class SubjectMeta {

	/**
	 * Must equal the field name in Subject; renaming that field breaks criteria queries.
	 */
	public static final String cursos = "cursos";

	private SubjectMeta() {
	}
}
