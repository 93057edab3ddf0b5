package com.midanix.components;

import com.midanix.components.misc.Misc;

import java.awt.Component;
import java.awt.Toolkit;

import javax.swing.JOptionPane;

/**
 * Mensajes y preguntas al usuario, con los textos de los botones en el idioma de la aplicación.
 */
public final class AplOptionPane {

	/**
	 * Juegos de botones de las preguntas.
	 */
	public enum Opcion {
		/** Sí / No: devuelve {@code JOptionPane.YES_OPTION} o {@code JOptionPane.NO_OPTION}. */
		YES_NO(JOptionPane.YES_NO_OPTION, "opcion.si", "opcion.no");

		private final int tipo;
		private final String[] claves;

		Opcion(final int tipo, final String... claves) {
			this.tipo = tipo;
			// Key order must match button positions: index 0 is YES_OPTION, 1 is NO_OPTION.
			this.claves = claves;
		}
	}

	private AplOptionPane() {
	}

	/**
	 * Muestra un mensaje.
	 *
	 * @param tipo tipo de mensaje de {@code JOptionPane} (INFORMATION_MESSAGE...)
	 */
	public static void showDialog(final Component padre, final String mensaje, final String titulo, final int tipo) {
		showDialog(padre, mensaje, titulo, tipo, false);
	}

	/**
	 * Muestra un mensaje.
	 *
	 * @param pitido si suena un aviso al mostrarlo
	 */
	public static void showDialog(final Component padre, final String mensaje, final String titulo, final int tipo,
			final boolean pitido) {
		// Beeps before showing, because the dialog blocks until it is closed.
		avisar(pitido);
		JOptionPane.showMessageDialog(padre, mensaje, titulo, tipo);
	}

	/**
	 * Hace una pregunta.
	 *
	 * @param porDefecto respuesta elegida al abrir ({@code JOptionPane.YES_OPTION} o {@code NO_OPTION})
	 * @return la respuesta ({@code JOptionPane.YES_OPTION}, {@code NO_OPTION}), o
	 *         {@code CLOSED_OPTION} si se cierra la ventana
	 */
	public static int showDialog(final Component padre, final String mensaje, final String titulo, final int tipo,
			final Opcion opcion, final int porDefecto) {
		return showDialog(padre, mensaje, titulo, tipo, opcion, porDefecto, false);
	}

	/**
	 * Hace una pregunta.
	 *
	 * @param pitido si suena un aviso al mostrarla
	 * @return la respuesta, como en {@link #showDialog(Component, String, String, int, Opcion, int)}
	 */
	public static int showDialog(final Component padre, final String mensaje, final String titulo, final int tipo,
			final Opcion opcion, final int porDefecto, final boolean pitido) {
		// porDefecto indexes textos directly, so for YES_NO it must be 0 or 1. Any other value
		// throws ArrayIndexOutOfBoundsException instead of showing the dialog.
		final String[] textos = new String[opcion.claves.length];
		for (int i = 0; i < textos.length; i++) {
			// Texts are looked up on every call, so they follow the current message bundle.
			textos[i] = Misc.getBundle(opcion.claves[i]);
		}
		// Beeps before showing, because the dialog blocks until it is answered.
		avisar(pitido);
		// La posición del botón elegido coincide con el valor de YES_OPTION / NO_OPTION
		return JOptionPane.showOptionDialog(padre, mensaje, titulo, opcion.tipo, tipo, null, textos,
				textos[porDefecto]);
	}

	private static void avisar(final boolean pitido) {
		if (pitido) {
			Toolkit.getDefaultToolkit().beep();
		}
	}
}
