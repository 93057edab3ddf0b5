package com.midanix.tcap.db.repository;

import java.util.List;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

import app.dto.CentroDto;
import entities.Center;

/**
 * Acciones sobre la entidad Centro.
 */
@Transactional(readOnly = true)
public interface CenterRepository {
    /**
     * Selecciona el primer centro existente.
     *
     * @param idGrupo identificador de grupo
     * @return los datos del primer centro.
     */
    Optional<Center> findFirstCenter(Long idGrupo);

    /**
     * Selecciona el centro anterior al centro 'codigo'.
     *
     * @param idGrupo identificador de grupo
     * @param codigo código del centro actual
     * @return los datos del centro anterior, si existe.
     */
    Optional<Center> findPreviousCenter(Long idGrupo, String codigo);

    /**
     * Selecciona el centro siguiente al centro 'codigo'.
     *
     * @param idGrupo identificador de grupo
     * @param codigo código del centro actual
     * @return los datos del centro siguiente, si existe.
     */
    Optional<Center> findNextCenter(Long idGrupo, String codigo);

    /**
     * Selecciona el último centro existente.
     *
     * @param idGrupo identificador de grupo
     * @return los datos del último centro.
     */
    Optional<Center> findLastCenter(Long idGrupo);

    /**
     * Recupera una lista de objetos {@code CentroDto} basada en los filtros
     * proporcionados. Cualquiera de los filtros puede ser null, y entonces no
     * se filtra por él.
     *
     * @param idGrupo      el ID del grupo, puede ser nulo
     * @param codigoDesde  el código mínimo para la búsqueda
     * @param codigoHasta  el código máximo para la búsqueda
     * @param nombre       nombre del centro a buscar
     * @return una lista de objetos {@code CentroDto} que coinciden con los filtros
     */
    List<CentroDto> searchCenters(Long idGrupo, String codigoDesde, String codigoHasta, String nombre);
}
