package com.midanix.components;

import javax.swing.JComboBox;

/**
 * Lista desplegable de los formularios de la aplicación. Su modelo por defecto admite añadir y
 * quitar elementos; se crea sin argumentos para poder leerla de un fichero de formulario.
 *
 * @param <E> tipo de los elementos
 */
public class AplComboBox<E> extends JComboBox<E> {

	/**
	 * Only the inherited no-argument constructor exists, which starts with an empty editable
	 * model.
	 */
	private static final long serialVersionUID = 1L;
}
