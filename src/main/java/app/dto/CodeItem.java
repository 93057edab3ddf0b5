package app.dto;

/**
 * Elemento de una lista identificado por su id y su código.
 */
public interface CodeItem {

	/**
	 * Null for an item built from its code alone, as in CourseDto(codigo).
	 */
	Long getId();

	String getCodigo();
}
