package com.midanix.tcap.db.repository;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

import entities.ExamError;
import enums.ExamErrorType;

/**
 * Acciones sobre la entidad {@code CorregirError}.
 */
@Transactional(readOnly = true)
public interface ExamErrorRepository {

    /**
     * Guarda en la BD.
     *
     * @param idExamen  identificador del examen
     * @param tipo      tipo de error en el examen
     * @param lista     lista de errores.
     */
    @Transactional
    void saveErrors(Long idExamen, ExamErrorType tipo, final List<ExamError> lista);

    /**
     * Guarda una lista de errores por código de barras en la BD, marcando los
     * nuevos como asignados.
     *
     * @param idExamen identificador del examen.
     * @param lista    lista de errores por código de barras.
     */
    @Transactional
    void saveBarcodeErrors(Long idExamen, List<ExamError> lista);

}
