package com.midanix.tcap.gui.main;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Ayudas de las pruebas de ventanas (bajo Xvfb): buscar componentes por nombre, ejecutar en el
 * hilo de eventos y esperar a que algo ocurra.
 */
final class Gui {

	private Gui() {
	}

	/**
	 * Runs the action on the event thread and returns its result. It must not be called from that
	 * thread, where invokeAndWait throws. Checked exceptions are wrapped twice: first in
	 * IllegalStateException, then by invokeAndWait.
	 */
	static <T> T edt(final Callable<T> accion) throws Exception {
		final AtomicReference<T> resultado = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				resultado.set(accion.call());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return resultado.get();
	}

	static void edt(final Runnable accion) throws Exception {
		SwingUtilities.invokeAndWait(accion);
	}

	/**
	 * Espera (hasta 15 s) a que la condición, evaluada en el hilo de eventos, se cumpla.
	 */
	static void esperar(final BooleanSupplier condicion) throws Exception {
		// 300 tries 50 ms apart give about 15 s. On timeout, the failure reports any open message,
		// which often explains why the wait failed.
		for (int i = 0; i < 300; i++) {
			if (edt(condicion::getAsBoolean))
				return;
			Thread.sleep(50);
		}
		fail("la condición no se cumplió a tiempo; mensaje a la vista: "
				+ edt(() -> mensaje() == null ? null : String.valueOf(mensaje().getMessage())));
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> T buscar(final Container raiz, final String nombre) {
		for (Component c : raiz.getComponents()) {
			if (nombre.equals(c.getName()))
				return (T) c;
			if (c instanceof Container contenedor) {
				final T hijo = buscar(contenedor, nombre);
				if (hijo != null)
					return hijo;
			}
		}
		return null;
	}

	/**
	 * Espera a que se muestre una ventana del tipo dado y la devuelve.
	 */
	static <T extends Window> T ventana(final Class<T> tipo) throws Exception {
		esperar(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> tipo.isInstance(w) && w.isShowing()));
		return edt(() -> tipo.cast(Arrays.stream(Window.getWindows()).filter(w -> tipo.isInstance(w) && w.isShowing())
				.findFirst().get()));
	}

	/**
	 * Espera a un mensaje (JOptionPane), pulsa su botón número {@code boton} (0: Sí / Aceptar,
	 * 1: No) y devuelve su texto.
	 */
	static String responder(final int boton) throws Exception {
		esperar(() -> mensaje() != null);
		return edt(() -> {
			final JOptionPane panel = mensaje();
			// The text is read before the click because the click closes the message.
			final String texto = String.valueOf(panel.getMessage());
			botones(panel).get(boton).doClick();
			return texto;
		});
	}

	private static java.util.List<javax.swing.JButton> botones(final Container raiz) {
		final java.util.List<javax.swing.JButton> botones = new java.util.ArrayList<>();
		for (Component c : raiz.getComponents()) {
			if (c instanceof javax.swing.JButton b)
				botones.add(b);
			else if (c instanceof Container contenedor)
				botones.addAll(botones(contenedor));
		}
		return botones;
	}

	private static JOptionPane mensaje() {
		// Returns only the first showing dialog that holds a JOptionPane, or null if there is
		// none.
		return Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
				.map(w -> Gui.<JOptionPane>buscarTipo((Container) w, JOptionPane.class)).filter(p -> p != null)
				.findFirst().orElse(null);
	}

	@SuppressWarnings("unchecked")
	static <T> T buscarTipo(final Container raiz, final Class<?> tipo) {
		for (Component c : raiz.getComponents()) {
			if (tipo.isInstance(c))
				return (T) c;
			if (c instanceof Container contenedor && buscarTipo(contenedor, tipo) != null)
				return buscarTipo(contenedor, tipo);
		}
		return null;
	}
}
