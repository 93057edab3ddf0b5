package com.midanix.tcap.db.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import app.dto.SubjectDto;
import entities.Subject;

/**
 * Asignaturas.
 */
@Repository
@Transactional(readOnly = true)
public interface AsignaturaRepository extends JpaRepository<Subject, Long> {

	/**
	 * Asignaturas de un centro ordenadas por código.
	 */
	@Query("""
			SELECT new app.dto.SubjectDto(a.id, a.codigo, a.nombre)
			  FROM Asignatura a
			 WHERE a.centro.id = :idCentro
			 ORDER BY a.codigo
			""")
	List<SubjectDto> findByCentro(Long idCentro);
}
