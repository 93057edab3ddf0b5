package com.midanix.base.exception;

/**
 * Error de infraestructura (procesos externos, ficheros, red).
 */
public class InfrastructureException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InfrastructureException(final String message) {
		super(message);
	}

	/**
	 * With only a cause, the message becomes the cause's toString().
	 */
	public InfrastructureException(final Throwable cause) {
		super(cause);
	}
}
