package com.midanix.components.table;

import java.awt.event.ActionListener;
import java.io.Serializable;

import javax.swing.JComponent;

/**
 * Parte de un {@link AplTableCellEditor} que maneja su componente de edición: recibe el valor de la
 * celda y da el valor editado. Atiende las acciones del componente.
 *
 * @param <T> tipo del valor editado
 * @param <C> tipo del componente de edición
 */
public abstract class AbstractEditorDelegate<T, C extends JComponent> implements ActionListener, Serializable {

	private static final long serialVersionUID = 1L;

	/** Editor al que pertenece. */
	protected final AplTableCellEditor editor;
	/**
	 * One component, fixed at construction, is reused for every cell this editor edits.
	 */
	private final C componente;

	/**
	 * Delegates are built from AplTableCellEditor's constructor, so the editor here is not fully
	 * constructed yet. Store it, but do not use it.
	 */
	protected AbstractEditorDelegate(final AplTableCellEditor editor, final C componente) {
		this.editor = editor;
		this.componente = componente;
	}

	/**
	 * @return el componente de edición
	 */
	public C getComponent() {
		return componente;
	}

	/**
	 * Carga en el componente el valor de la celda que se empieza a editar.
	 */
	public abstract void setValue(Object valor);

	/**
	 * @return el valor editado
	 */
	public abstract T getCellEditorValue();
}
