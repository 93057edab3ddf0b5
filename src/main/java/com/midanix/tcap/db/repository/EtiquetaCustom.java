package com.midanix.tcap.db.repository;

/**
 * Consultas propias de las etiquetas (fragmento de {@link EtiquetaRepository}); no tiene
 * ninguna por ahora.
 */
public interface EtiquetaCustom {
}
