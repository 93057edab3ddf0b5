package com.midanix.components.misc;

import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Atajos de teclado de la aplicación: una tabla de códigos de acción con su tecla, de la que se
 * sacan tanto la acción de una pulsación como el texto del atajo que se muestra al usuario.
 */
public abstract class AbstractKeyHandler extends KeyAdapter {

	/** Acción: salir del formulario. */
	protected static final int SALIR = 1;
	/** Acción: ayuda del formulario. */
	protected static final int AYUDA = 2;

	private static final int CTRL = InputEvent.CTRL_DOWN_MASK;
	private static final int SHIFT = InputEvent.SHIFT_DOWN_MASK;
	/**
	 * Only these four modifiers are compared. Mouse-button bits from getModifiersEx() then never
	 * stop a match, e.g. Ctrl+G with a mouse button held still gives 14.
	 */
	private static final int MODIFICADORES = CTRL | SHIFT | InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK;

	/** {acción, modificadores, tecla} */
	private static final int[][] ATAJOS = {
		{SALIR, 0, KeyEvent.VK_ESCAPE},
		{AYUDA, 0, KeyEvent.VK_F1},
		{13, 0, KeyEvent.VK_F5}, // refrescar
		{14, CTRL, KeyEvent.VK_G}, // guardar / aceptar
		{20, CTRL | SHIFT, KeyEvent.VK_M}, // marcar destino
		{22, CTRL | SHIFT, KeyEvent.VK_D}, // desmarcar destino
		{23, CTRL, KeyEvent.VK_M}, // marcar origen
		{24, CTRL, KeyEvent.VK_D}, // desmarcar origen
		{78, CTRL, KeyEvent.VK_LEFT}, // pasar a la izquierda
		{79, CTRL, KeyEvent.VK_RIGHT}, // pasar a la derecha
		{87, CTRL, KeyEvent.VK_T}, // traducir
	};

	/**
	 * @param modificadores {@code KeyEvent.getModifiersEx()} de la pulsación
	 * @param tecla {@code KeyEvent.getKeyCode()} de la pulsación
	 * @return el código de la acción de esa pulsación, o -1 si no tiene
	 */
	public static int getAction(final int modificadores, final int tecla) {
		for (int[] atajo : ATAJOS) {
			// Modifiers must match exactly, so Ctrl+M (23) and Ctrl+Shift+M (20) never collide.
			// The first matching row wins.
			if (atajo[1] == (modificadores & MODIFICADORES) && atajo[2] == tecla) {
				return atajo[0];
			}
		}
		// Every action code in the table is positive, so -1 never clashes with one.
		return -1;
	}

	/**
	 * @param accion código de acción
	 * @return el texto de su atajo, como {@code "Ctrl+G"}, o vacío si no tiene
	 */
	public static String getText(final int accion) {
		for (int[] atajo : ATAJOS) {
			if (atajo[0] == accion) {
				// AWT builds the text, e.g. {20, CTRL | SHIFT, VK_M} gives "Ctrl+Shift+M" in an
				// English locale.
				return atajo[1] == 0 ? KeyEvent.getKeyText(atajo[2])
						: KeyEvent.getModifiersExText(atajo[1]) + "+" + KeyEvent.getKeyText(atajo[2]);
			}
		}
		return "";
	}
}
