package com.midanix.components.misc;

/**
 * Diálogo que devuelve un valor al cerrarse (por ejemplo, si se aceptó).
 *
 * @param <T> tipo del valor
 */
public interface OptionDialog<T> {

	/**
	 * @return el valor elegido en el diálogo
	 */
	T getValue();
}
