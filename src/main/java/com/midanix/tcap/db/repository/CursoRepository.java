package com.midanix.tcap.db.repository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import app.dto.CourseDto;
import entities.CourseTopicsDto;
import entities.Curso;

/**
 * Cursos.
 */
@Repository
@Transactional(readOnly = true)
public interface CursoRepository extends JpaRepository<Curso, Long> {

	/**
	 * Cursos de una asignatura ordenados por código.
	 */
	@Query("""
			SELECT new app.dto.CourseDto(k.id, k.codigo, k.nombre)
			  FROM Curso k
			 WHERE k.asignatura.id = :idAsignatura
			 ORDER BY k.codigo
			""")
	List<CourseDto> findByAsignatura(Long idAsignatura);

	/**
	 * Curso con sus temas ordenados por capítulo.
	 */
	@Query("""
			SELECT new entities.CourseTopicsDto(k)
			  FROM Curso k
			 WHERE k.id = :idCurso
			""")
	Optional<CourseTopicsDto> findConTemasById(Long idCurso);
}
