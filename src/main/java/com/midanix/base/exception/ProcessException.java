package com.midanix.base.exception;

/**
 * Error en un proceso de la aplicación.
 */
public class ProcessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ProcessException(final String message) {
		super(message);
	}

	/**
	 * Keeps the cause, so its stack trace is reported with the process error.
	 */
	public ProcessException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
