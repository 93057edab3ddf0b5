package com.midanix.components;

import javax.swing.JLabel;

/**
 * Etiqueta de los formularios de la aplicación. Se crea sin argumentos para poder leerla de un
 * fichero de formulario.
 */
public class AplLabel extends JLabel {

	/**
	 * Only the inherited no-argument constructor exists; the label starts empty.
	 */
	private static final long serialVersionUID = 1L;
}
