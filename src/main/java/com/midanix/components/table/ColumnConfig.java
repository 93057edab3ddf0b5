package com.midanix.components.table;

import lombok.Value;

/**
 * Configuración de una columna de {@link AplTableModel}: su título y la clase de sus valores.
 */
@Value
public class ColumnConfig {

	String nombre;
	Class<?> clase;
}
