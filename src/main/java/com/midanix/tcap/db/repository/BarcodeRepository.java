package com.midanix.tcap.db.repository;

import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

import com.midanix.tcap.db.repository.dto.ExamenDto;

/**
 * Acciones sobre la entidad CodigoBarras.
 */
@Transactional(readOnly = true)
public interface BarcodeRepository {
    /**
     * Busca si algún código de otro examen pertenece al rango desde-hasta.
     *
     * @param idExamen el id del examen actual, que se excluye de la búsqueda.
     * @param inicial  el código de inicio
     * @param fin      el código de fin
     * @return los datos de un examen, si se encuentra un código de él.
     */
    ExamenDto findConflictingExam(Long idExamen, String inicial, String fin);

    /**
     * Carga todos los pares código inicial y final de códigos de barra, agrupados
     * por el id de exámen
     *
     * @return un Map con key = idExamen, y value = lista de rangos; null si no hay
     *         ninguno.
     */
    Map<Long, List<String[]>> findAllBarcodeRanges();

    /**
     * Guarda en la BD.
     *
     * @param idExamen idExamen a grabar
     * @param inicial  código inicial
     * @param fin      código final
     */
    @Transactional
    void saveBarcodeRange(Long idExamen, String inicial, String fin);
}
