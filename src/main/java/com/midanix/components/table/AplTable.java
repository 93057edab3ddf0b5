package com.midanix.components.table;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/**
 * Tabla de los formularios, sobre un {@link AplTableModel}. Los índices de columna de sus métodos
 * son los de la vista. Se crea sin argumentos para poder leerla de un fichero de formulario.
 */
public class AplTable extends JTable {

	private static final long serialVersionUID = 1L;

	/**
	 * @return el panel de desplazamiento que contiene la tabla, o {@code null}
	 */
	public JScrollPane getScrollPane() {
		// Null when the table is not inside a scroll pane.
		return (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
	}

	/**
	 * Activa o desactiva la ordenación de filas al pulsar en la cabecera de una columna.
	 */
	public void setColumnSorting(final boolean ordenar) {
		setAutoCreateRowSorter(ordenar);
		if (!ordenar) {
			// Turning off auto-creation does not remove a sorter already set, so it is cleared
			// here. Rows then show in model order.
			setRowSorter(null);
		}
	}

	/**
	 * Selecciona una fila, o ninguna si no existe (por ejemplo, -1).
	 */
	public void setSelectedRow(final int fila) {
		// fila is a view row. Any out-of-range value, -1 included, clears the selection.
		if (fila >= 0 && fila < getRowCount()) {
			setRowSelectionInterval(fila, fila);
		} else {
			clearSelection();
		}
	}

	/**
	 * Desplaza la vista hasta la fila seleccionada.
	 */
	public void scrollToSelection() {
		if (getSelectedRow() != -1) {
			scrollRectToVisible(getCellRect(getSelectedRow(), 0, true));
		}
	}

	/**
	 * @return la configuración de la columna del modelo que se ve en esa columna
	 */
	public ColumnConfig getColumnConfig(final int columna) {
		// The view index is converted to the model index. The model must be an AplTableModel.
		return ((AplTableModel) getModel()).getColumnConfig(convertColumnIndexToModel(columna));
	}

	/**
	 * Pone el editor de una columna.
	 */
	public void setColumnEditor(final int columna, final TableCellEditor editor) {
		// columna is a view index into the column model.
		getColumnModel().getColumn(columna).setCellEditor(editor);
	}
}
