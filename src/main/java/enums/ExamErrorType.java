package enums;

/**
 * Tipo de error detectado al corregir un examen.
 */
public enum ExamErrorType {

	/**
	 * Stored by name in ExamError.tipo; renaming a constant leaves saved rows unreadable.
	 */
	LECTURA, CODIGO_BARRAS;
}
