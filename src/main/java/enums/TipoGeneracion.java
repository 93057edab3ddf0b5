package enums;

/**
 * Tipo de generación de las hojas de un examen.
 */
public enum TipoGeneracion {

	/**
	 * Plain constants with no stored code; compared by identity.
	 */
	NORMAL, CODIGO_BARRAS;
}
