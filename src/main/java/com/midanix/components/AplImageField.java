package com.midanix.components;

import com.midanix.components.misc.Misc;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import lombok.Setter;

/**
 * Campo que muestra una imagen y la puede abrir a tamaño real en una ventana propia.
 */
public class AplImageField extends JLabel {

	private static final long serialVersionUID = 1L;

	/** Ventana del formulario, propietaria de la ventana de la imagen. */
	@Setter
	private Window form;

	public AplImageField(final Icon imagen) {
		super(imagen);
	}

	/**
	 * Abre la imagen en una ventana nueva, no modal, sobre la ventana del formulario.
	 */
	public void showImageInNewFrame() {
		final JDialog ventana = new JDialog(form, Misc.getBundle("imagen"), JDialog.ModalityType.MODELESS);
		// Every call creates a new window. Disposing on close releases it.
		ventana.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		ventana.add(new JScrollPane(new JLabel(getIcon())));
		// pack sizes the window to the full image; the cap below then trims it to the screen.
		ventana.pack();
		// Una imagen mayor que la pantalla se ve con barras de desplazamiento
		final Dimension pantalla = Toolkit.getDefaultToolkit().getScreenSize();
		// Example: on a 1920×1080 screen the window is at most 1728×972.
		ventana.setSize(Math.min(ventana.getWidth(), pantalla.width * 9 / 10),
				Math.min(ventana.getHeight(), pantalla.height * 9 / 10));
		ventana.setLocationRelativeTo(form);
		ventana.setVisible(true);
	}
}
