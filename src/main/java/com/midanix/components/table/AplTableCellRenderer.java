package com.midanix.components.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Renderizador de celdas de las tablas: pinta cada valor como texto en una etiqueta, los números a
 * la derecha, los valores lógicos como una marca centrada y una etiqueta con su icono y su ayuda.
 */
public class AplTableCellRenderer implements TableCellRenderer {

	/** Fondo de las filas normales. */
	public static final Color BASE = Color.WHITE;
	/** Fondo de las filas con error. */
	public static final Color ERROR = new Color(255, 204, 204);
	/** Fondo de las filas con error seleccionadas. */
	public static final Color ERROR_SELECTED = new Color(255, 153, 153);

	/**
	 * One label paints every cell, since cells are painted one at a time.
	 */
	private final InertLabel etiqueta = new InertLabel();

	@Override
	public Component getTableCellRendererComponent(final JTable tabla, final Object valor, final boolean seleccionado,
			final boolean foco, final int fila, final int columna) {
		// La etiqueta se reutiliza: se fijan todas sus propiedades en cada celda
		etiqueta.setFont(tabla.getFont());
		etiqueta.setForeground(seleccionado ? tabla.getSelectionForeground() : tabla.getForeground());
		// Unselected rows always get BASE. The error colors are not applied here.
		etiqueta.setBackground(seleccionado ? tabla.getSelectionBackground() : BASE);
		// A JLabel value shows only its icon and tooltip, centered, with no text.
		etiqueta.setIcon(valor instanceof JLabel celda ? celda.getIcon() : null);
		etiqueta.setToolTipText(valor instanceof JLabel celda ? celda.getToolTipText() : null);
		if (valor instanceof JLabel) {
			etiqueta.setHorizontalAlignment(SwingConstants.CENTER);
			etiqueta.setText("");
		} else if (valor instanceof Boolean) {
			etiqueta.setHorizontalAlignment(SwingConstants.CENTER);
			// True shows a check mark. False shows nothing.
			etiqueta.setText((Boolean) valor ? "\u2714" : "");
		} else {
			// LEADING follows the component orientation: left in left-to-right, right in
			// right-to-left.
			etiqueta.setHorizontalAlignment(valor instanceof Number ? SwingConstants.RIGHT : SwingConstants.LEADING);
			etiqueta.setText(valor == null ? "" : valor.toString());
		}
		return etiqueta;
	}

	/**
	 * Etiqueta opaca que no revalida ni repinta por su cuenta: solo sirve para pintar celdas.
	 */
	public static class InertLabel extends JLabel {

		private static final long serialVersionUID = 1L;

		public InertLabel() {
			// Opaque so that the background set per cell is actually painted.
			setOpaque(true);
		}

		/**
		 * These overrides ignore the layout and repaint requests that each property change would
		 * trigger for every painted cell.
		 */
		@Override
		public void invalidate() {
		}

		@Override
		public void validate() {
		}

		@Override
		public void revalidate() {
		}

		@Override
		public void repaint(final long tiempo, final int x, final int y, final int ancho, final int alto) {
		}

		@Override
		public void repaint(final Rectangle area) {
		}
	}
}
