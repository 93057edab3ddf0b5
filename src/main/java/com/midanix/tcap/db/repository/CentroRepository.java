package com.midanix.tcap.db.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import app.dto.CenterRefDto;
import entities.Center;

/**
 * Centros.
 */
@Repository
@Transactional(readOnly = true)
public interface CentroRepository extends CenterRepository, JpaRepository<Center, Long> {

	/**
	 * Todos los centros si {@code idCentro} es null, si no solo ese, ordenados por código.
	 */
	@Query("""
			SELECT new app.dto.CenterRefDto(c.id, c.codigo, c.nombre)
			  FROM Centro c
			 WHERE :idCentro IS NULL OR c.id = :idCentro
			 ORDER BY c.codigo
			""")
	List<CenterRefDto> findCentros(Long idCentro);
}
