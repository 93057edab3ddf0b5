package com.midanix.tcap.db.repository;

import entities.Exam;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * 📚======================================================================== 📚
 * <i>Interfaz Repository para Gestionar Exámenes de Desarrollo</i>
 *
 * @see Exam
 *
 * 📚======================================================================== 📚
 */
@Repository
@Transactional(readOnly = true)
public interface ExamenDesarrolloRepository extends ExamenDesarrolloCustom, JpaRepository<Exam, Long> {


    /**
     * Matches the formula by its own id, taken to be equal to the exam id.
     */
    @Modifying
    @Transactional
    @Query(
        """
        DELETE FROM Formula f
              WHERE f.id = :idExamen
        """)
    void deleteFormulaByExamen(final Long idExamen);
    
    
    /**
     * Bulk JPQL delete: the persistence context is not updated, and cascades on entities are not
     * applied.
     */
    @Modifying
    @Transactional
    @Query(
        """
        DELETE FROM Examen e
              WHERE e.id = :idExamen
        """)
    void deleteExamenById(final Long idExamen);

    /**
     * Elimina un examen y todos sus elementos dependientes. Borra las tablas
     * relacionadas hijas (notas, fórmulas) antes de borrar el examen.
     */
    @Transactional
    public default void deleteExamenConDependencias(final Long idExamen) {
        // 1. Borrar las calificaciones de los alumnos asociadas a este examen
        deleteNotasByExamen(idExamen);
        // 2. Borrar la fórmula de cálculo
        deleteFormulaByExamen(idExamen);
        // 3. Borrar el propio examen
        deleteExamenById(idExamen);
    }
}
