package process;

import attendance.AsParams;

/**
 * Rutas de los ficheros que generan los procesos externos.
 */
public final class ProcessPaths {

	/** Fichero de resultados del comprobador de listas de clase. */
	public static final String outputFile = AsParams.resultsCsv;

	/**
	 * Not instantiable; holds constants only.
	 */
	private ProcessPaths() {
	}
}
