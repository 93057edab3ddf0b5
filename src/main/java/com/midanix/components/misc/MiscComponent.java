package com.midanix.components.misc;

import static com.midanix.base.aspect.AplLogger.LOG;

import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;

import java.awt.AWTKeyStroke;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Utilidades de componentes: iconos, tamaño de ventanas, foco y tablas.
 */
public final class MiscComponent {

	private static final KeyStroke ENTER = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

	private MiscComponent() {
	}

	/**
	 * @param fichero nombre del icono, como {@code "ver18.png"}, en la carpeta {@code icons/} de los recursos
	 * @return el icono, o {@code null} si no existe
	 */
	public static ImageIcon getIcon(final String fichero) {
		// The leading slash resolves the name from the classpath root.
		final URL url = MiscComponent.class.getResource("/icons/" + fichero);
		if (url == null) {
			LOG.warn("No existe el icono {}", fichero);
			return null;
		}
		return new ImageIcon(url);
	}

	/**
	 * Hace que la tecla Intro pase el foco al siguiente componente del contenedor, o lo deshace.
	 */
	public static void setFocusEnter(final Container contenedor, final boolean activar) {
		// The set returned by the container cannot be modified, so a copy is edited and set back.
		final Set<AWTKeyStroke> teclas = new HashSet<>(
				contenedor.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
		if (activar) {
			teclas.add(ENTER);
		} else {
			teclas.remove(ENTER);
		}
		contenedor.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, teclas);
	}

	/**
	 * Da a la ventana el tamaño de la pantalla menos un margen, y la centra sobre su propietaria.
	 *
	 * @param margen porcentaje del tamaño que se deja libre a cada lado
	 */
	public static void setWindowSize(final Window ventana, final int margen) {
		setWindowSize(ventana, margen,
				GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getSize());
	}

	/**
	 * Da a la ventana un tamaño de referencia menos un margen, y la centra sobre su propietaria.
	 *
	 * @param margen porcentaje del tamaño de referencia que se deja libre a cada lado
	 */
	public static void setWindowSize(final Window ventana, final int margen, final Dimension referencia) {
		// Multiplying before dividing keeps integer precision. E.g. margin 10 on 1920x1040 keeps
		// 80%: 1536x832. A margin of 50 or more gives a size of zero or less.
		ventana.setSize(referencia.width * (100 - 2 * margen) / 100, referencia.height * (100 - 2 * margen) / 100);
		// With no owner, the window is centered on the screen.
		ventana.setLocationRelativeTo(ventana.getOwner());
	}

	/**
	 * Prepara una tabla, como {@link #initTable(AplTableModel, AplTable, ListSelectionListener,
	 * TableCellRenderer, int[], int[])} sin oyente de selección.
	 */
	public static void initTable(final AplTableModel modelo, final AplTable tabla, final TableCellRenderer renderizador,
			final int[] anchos, final int[] ocultas) {
		initTable(modelo, tabla, null, renderizador, anchos, ocultas);
	}

	/**
	 * Prepara una tabla de selección de una fila: le pone el modelo y el renderizador de todas sus
	 * columnas, y ajusta los anchos.
	 *
	 * @param oyente oyente de la selección de filas, o {@code null}
	 * @param anchos ancho de cada columna en caracteres; 0 la oculta sin quitarla de la vista
	 * @param ocultas columnas del modelo que se quitan de la vista
	 */
	public static void initTable(final AplTableModel modelo, final AplTable tabla, final ListSelectionListener oyente,
			final TableCellRenderer renderizador, final int[] anchos, final int[] ocultas) {
		tabla.setModel(modelo);
		tabla.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Widths are in digit widths, e.g. anchos[i] = 10 with an 8 px '0' gives 80 px.
		final int caracter = tabla.getFontMetrics(tabla.getFont()).charWidth('0');
		final TableColumnModel columnas = tabla.getColumnModel();
		for (int i = 0; i < columnas.getColumnCount(); i++) {
			final TableColumn columna = columnas.getColumn(i);
			columna.setCellRenderer(renderizador);
			// Columns beyond anchos.length keep their default width, but still get the renderer.
			if (i < anchos.length) {
				// Min and max 0 keep the column invisible while it stays in the column model, so
				// the view indices of later columns do not shift.
				if (anchos[i] == 0) {
					columna.setMinWidth(0);
					columna.setMaxWidth(0);
				}
				columna.setPreferredWidth(anchos[i] * caracter);
			}
		}
		for (int columna : ocultas) {
			// ocultas holds model indices. Each is converted to a view index at removal time,
			// because earlier removals shift view indices. Each index must appear only once.
			columnas.removeColumn(columnas.getColumn(tabla.convertColumnIndexToView(columna)));
		}
		if (oyente != null) {
			// Each call adds the listener again. Calling twice with the same listener notifies it
			// twice.
			tabla.getSelectionModel().addListSelectionListener(oyente);
		}
	}
}
