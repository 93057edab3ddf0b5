package entities;

/**
 * Nombres de los atributos de {@link Curso} para las consultas por criterios.
 */
public final class CourseMeta {

	/**
	 * Must match the grupo field name of Curso, or criteria queries fail.
	 */
	public static final String grupo = "grupo";

	private CourseMeta() {
	}
}
