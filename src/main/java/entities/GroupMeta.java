package entities;

/**
 * Nombres de los atributos de {@link Grupo} para las consultas por criterios.
 */
public final class GroupMeta {

	/**
	 * Must equal the field name in Grupo; renaming that field breaks criteria queries.
	 */
	public static final String id = "id";

	private GroupMeta() {
	}
}
