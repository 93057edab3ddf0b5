package com.midanix.tcap.db.repository;

import entities.Etiqueta;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * 📚======================================================================== 📚
 * <i>Interfaz Repository para Gestionar Etiquetas</i>
 *
 *
 * This interface defines the standard Data Access Object (DAO) operations for
 * the {@code Etiqueta} entity, providing database interaction via Spring
 * Data JPA.
 *
 * <p>
 * It leverages {@code JpaRepository<Etiqueta, String>} for basic CRUD operations and
 * query execution, and extends {@code EtiquetaCustom} to facilitate the definition
 * and implementation of complex or custom database queries.
 *
 * @see Etiqueta The entity managed by this repository. @see EtiquetaCustom The custom
 * interface for defining non-standard queries. @see JpaRepository Base
 * interface providing standard Spring Data methods.
 *
 * 📚======================================================================== 📚
*/
@Repository
@Transactional(readOnly = true)
public interface EtiquetaRepository extends EtiquetaCustom, JpaRepository<Etiqueta, String> {

    /**
     * Elimina una lista de etiquetas de la base de datos. Este método es
     * transaccional y realiza una eliminación masiva.
     *
     * @param etiquetas Nombres de las etiquetas a eliminar.
     */
    @Modifying
    @Transactional
    @Query(
            """
            DELETE FROM Etiqueta
                  WHERE nombre IN :etiquetas
            """)
    void deleteEtiquetas(final List<String> etiquetas);

}
