package com.midanix.base.aspect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registro común de la aplicación.
 */
public final class AplLogger {

	/**
	 * One shared logger under the fixed name "tcap", not one per class.
	 */
	public static final Logger LOG = LoggerFactory.getLogger("tcap");

	private AplLogger() {
	}
}
