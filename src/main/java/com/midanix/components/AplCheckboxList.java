package com.midanix.components;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Lista de casillas: cada elemento se muestra con una casilla, y un elemento está marcado cuando
 * está seleccionado. Un clic marca o desmarca el elemento sin tocar los demás.
 *
 * @param <T> tipo de los elementos
 */
public class AplCheckboxList<T> extends JList<T> {

	private static final long serialVersionUID = 1L;

	public AplCheckboxList() {
		setCellRenderer(new Casilla());
		// Replaces the default selection model, which would clear the other marks on every plain
		// click.
		setSelectionModel(new SeleccionAlterna());
	}

	/**
	 * Sustituye los elementos de la lista por los de la colección dada, todos sin marcar.
	 */
	public void setCheckboxModel(final List<? extends T> elementos) {
		final DefaultListModel<T> modelo = new DefaultListModel<>();
		modelo.addAll(elementos);
		setModel(modelo);
	}

	/**
	 * @return los elementos marcados, en el orden de la lista
	 */
	public List<T> getSelectedCheckboxsList() {
		return getSelectedValuesList();
	}

	/**
	 * Marca todos los elementos.
	 */
	public void selectAll() {
		if (getModel().getSize() > 0) {
			// Adds to the current selection rather than replacing it. On an empty list the range
			// would be 0..-1, hence the guard.
			getSelectionModel().addSelectionInterval(0, getModel().getSize() - 1);
		}
	}

	/**
	 * Vacía la lista (no quita los componentes hijos, como haría el de {@code Container}).
	 */
	@Override
	public void removeAll() {
		setModel(new DefaultListModel<>());
	}

	/**
	 * Modelo de selección en el que cada gesto sobre un elemento invierte su marca.
	 */
	private static final class SeleccionAlterna extends DefaultListSelectionModel {

		private static final long serialVersionUID = 1L;

		private boolean gestoIniciado;

		SeleccionAlterna() {
			setSelectionMode(MULTIPLE_INTERVAL_SELECTION);
		}

		@Override
		public void setSelectionInterval(final int desde, final int hasta) {
			// Un arrastre envía varios intervalos: solo el primero de cada gesto cambia la marca
			if (!gestoIniciado) {
				// The whole interval is toggled according to the state of its first index.
				if (isSelectedIndex(desde)) {
					removeSelectionInterval(desde, hasta);
				} else {
					addSelectionInterval(desde, hasta);
				}
			}
			// Stays true while the mouse drags, so later intervals of the same gesture are
			// ignored. A call made outside an adjusting gesture leaves it false and always
			// toggles.
			gestoIniciado = getValueIsAdjusting();
		}

		@Override
		public void setValueIsAdjusting(final boolean ajustando) {
			if (!ajustando) {
				// End of the gesture, so the next click toggles again.
				gestoIniciado = false;
			}
			super.setValueIsAdjusting(ajustando);
		}
	}

	/**
	 * Pinta cada elemento como una casilla con su texto.
	 */
	private static final class Casilla extends JCheckBox implements ListCellRenderer<Object> {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(final JList<?> lista, final Object valor, final int indice,
				final boolean marcado, final boolean foco) {
			setText(String.valueOf(valor));
			// The tick mirrors selection. The list's selection colours are not used; every row
			// keeps the list's own colours.
			setSelected(marcado);
			setFont(lista.getFont());
			setBackground(lista.getBackground());
			setForeground(lista.getForeground());
			setEnabled(lista.isEnabled());
			return this;
		}
	}
}
