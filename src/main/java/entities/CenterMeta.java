package entities;

/**
 * Nombres de los atributos de {@link Center} para las consultas por criterios.
 */
public final class CenterMeta {

	/**
	 * Each value must match a field name of Center, or criteria queries fail.
	 */
	public static final String id = "id";
	public static final String codigo = "codigo";
	public static final String nombre = "nombre";
	public static final String asignaturas = "asignaturas";

	private CenterMeta() {
	}
}
