package com.midanix.components.table;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Editor de celdas de {@link AplTable} que delega en un {@link AbstractEditorDelegate}. Cada
 * subclase crea su delegado en {@link #setEditor(ColumnConfig)}, que llama el constructor.
 */
public abstract class AplTableCellEditor extends AbstractCellEditor implements TableCellEditor {

	private static final long serialVersionUID = 1L;

	/** Delegado que maneja el componente de edición. */
	protected AbstractEditorDelegate<?, ?> delegate;

	/**
	 * setEditor runs before subclass fields are initialized, so implementations must not rely on
	 * them. After this, delegate is set.
	 */
	protected AplTableCellEditor(final ColumnConfig columna) {
		setEditor(columna);
	}

	/**
	 * Crea el delegado ({@link #delegate}) para la columna.
	 */
	protected abstract void setEditor(ColumnConfig columna);

	@Override
	public Component getTableCellEditorComponent(final JTable tabla, final Object valor, final boolean seleccionado,
			final int fila, final int columna) {
		// The shared delegate component is reloaded each time editing starts in a cell.
		delegate.setValue(valor);
		return delegate.getComponent();
	}

	@Override
	public Object getCellEditorValue() {
		return delegate.getCellEditorValue();
	}
}
