package com.midanix.tcap.db.repository;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import entities.StudentCourse;

/**
 * Matrículas de alumnos en cursos.
 */
@Repository
@Transactional(readOnly = true)
public interface AlumnoCursoRepository extends JpaRepository<StudentCourse, Long> {

	/**
	 * Matrícula de un curso por el número de lista del alumno.
	 */
	@Query("""
			SELECT l
			  FROM AlumnoCurso l
			 WHERE l.curso.id = :idCurso
			   AND l.identificador = :identificador
			""")
	Optional<StudentCourse> findByCourseAndIdentifier(Long idCurso, Integer identificador);
}
