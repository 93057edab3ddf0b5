package com.midanix.components.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Modelo de tabla de filas de valores bajo unas columnas configuradas.
 */
public class AplTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final ColumnConfig[] columnas;
	/**
	 * Each row array is indexed by model column. A row shorter than the column count fails in
	 * getValueAt.
	 */
	private final List<Object[]> filas = new ArrayList<>();

	public AplTableModel(final ColumnConfig... columnas) {
		// The array is stored without copying, so changes to it by the caller affect the model.
		this.columnas = columnas;
	}

	/**
	 * @return la configuración de una columna del modelo
	 */
	public ColumnConfig getColumnConfig(final int columna) {
		return columnas[columna];
	}

	@Override
	public int getColumnCount() {
		return columnas.length;
	}

	@Override
	public String getColumnName(final int columna) {
		return columnas[columna].getNombre();
	}

	@Override
	public Class<?> getColumnClass(final int columna) {
		return columnas[columna].getClase();
	}

	@Override
	public int getRowCount() {
		return filas.size();
	}

	@Override
	public Object getValueAt(final int fila, final int columna) {
		return filas.get(fila)[columna];
	}

	@Override
	public void setValueAt(final Object valor, final int fila, final int columna) {
		filas.get(fila)[columna] = valor;
		// Listeners are notified only after the value is stored.
		fireTableCellUpdated(fila, columna);
	}

	/**
	 * Añade una fila al final. Se guarda una copia de los valores, de modo que quien llama puede
	 * reutilizar el array para la fila siguiente.
	 */
	public void addRow(final Object[] valores) {
		// The copy is shallow. Mutable values inside are still shared with the caller.
		filas.add(valores.clone());
		// After the add, the new row is the last one, at size - 1.
		fireTableRowsInserted(filas.size() - 1, filas.size() - 1);
	}

	/**
	 * Quita todas las filas.
	 */
	public void removeAll() {
		filas.clear();
		// Data changed makes views rebuild entirely and drop their selection.
		fireTableDataChanged();
	}
}
