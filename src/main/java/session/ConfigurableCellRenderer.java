package session;

import com.midanix.components.table.AplTableCellRenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;

/**
 * Renderizador de celdas cuyo color de fondo decide cada subclase, fila a fila, en
 * {@link #getBackgroundColor(boolean, int, int)}.
 */
public class ConfigurableCellRenderer extends AplTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(final JTable tabla, final Object valor, final boolean seleccionado,
			final boolean foco, final int fila, final int columna) {
		final Component componente = super.getTableCellRendererComponent(tabla, valor, seleccionado, foco, fila, columna);
		// Set on every call so no cell keeps a colour from an earlier one when the component is
		// reused.
		componente.setBackground(getBackgroundColor(seleccionado, fila, columna));
		return componente;
	}

	/**
	 * @param fila fila de la vista
	 * @param columna columna de la vista
	 * @return el color de fondo de la celda
	 */
	protected Color getBackgroundColor(final boolean seleccionado, final int fila, final int columna) {
		// fila is a view index; convert with JTable.convertRowIndexToModel before reading model
		// data.
		return seleccionado ? ConversionUtil.SELECTION_COLOR : BASE;
	}
}
