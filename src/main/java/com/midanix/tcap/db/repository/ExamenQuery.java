package com.midanix.tcap.db.repository;

import java.util.Date;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

import com.midanix.tcap.db.repository.dto.ExamenDto;

import app.dto.CourseDto;
import app.dto.NotaDto;
import enums.TipoPregunta;

/**
 * Consultas de las notas de los exámenes ({@link ExamenQueryImpl}).
 */
public interface ExamenQuery {

	/**
	 * Notas del examen de los alumnos de un curso o, sin curso, de los cursos con alguna nota en
	 * el examen; con {@code noPresentados} también los alumnos sin nota.
	 */
	List<NotaDto> findNotasPorCurso(CourseDto cursoDto, ExamenDto examenDto, boolean mostrarNombre,
			boolean ocultarDni, boolean noPresentados);

	/**
	 * Exámenes con notas del curso, del tipo dado y entre las fechas (sin límite si son null).
	 */
	List<ExamenDto> findExamenesPorFechas(Long idCurso, TipoPregunta tipo, Date fechaInicio, Date fechaFin);

	/**
	 * Una fila por alumno con la nota de cada examen en la columna de su posición en
	 * {@code listaExamenes}.
	 */
	List<NotaDto> findNotasPorExamenes(Long idCurso, TipoPregunta tipo, Date fechaInicio, Date fechaFin,
			boolean ocultarDni, List<ExamenDto> listaExamenes);

	/**
	 * Borra las notas indicadas con sus correcciones y asignaciones de errores.
	 */
	@Transactional
	void deleteNotas(List<Long> ids);
}
