package com.midanix.base.tool;

/**
 * Receptor de los avisos de un proceso largo: mensajes de tipo {@code T} y resultado de tipo
 * {@code R}.
 */
public interface ProcessListener<T, R> {
}
