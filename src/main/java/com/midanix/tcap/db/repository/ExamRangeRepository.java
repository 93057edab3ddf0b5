package com.midanix.tcap.db.repository;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

import app.dto.ExamEntryDto;
import entities.CourseTopicsDto;
import entities.Tema;
import enums.TipoPregunta;

/**
 * Consultas de rangos de exámenes por curso y tema.
 */
@Transactional(readOnly = true)
public interface ExamRangeRepository {

    /**
     * Busca por curso y tema.
     *
     * @param idCurso idCurso
     * @param idTema  idTema
     * @return un objeto CursoTemasDto, si existe.
     */
    Optional<CourseTopicsDto> findByKeys(Long idCurso, Long idTema);

    /**
     * Busca a partir de un objeto CursoTemasDto.
     *
     * @param idCurso      idCurso
     * @param cursoTemaDto el objeto de referencia
     * @return un objeto CursoTemasDto, si existe.
     */
    Optional<CourseTopicsDto> findMatching(Long idCurso, CourseTopicsDto cursoTemaDto);

    /**
     * Busca a partir de un objeto CursoTemasDto.
     *
     * @param numEnunciados       identificador de búsqueda
     * @param temaConObservaciones el objeto de referencia
     * @return un objeto CursoTemasDto, si existe.
     */
    Optional<CourseTopicsDto> findSimilar(Long numEnunciados, CourseTopicsDto temaConObservaciones);

    /**
     * Busca por el par de identificadores.
     *
     * @param idCurso idCurso
     * @param idTema  idTema
     * @return un objeto CursoTemasDto, si existe.
     */
    Optional<CourseTopicsDto> findByPair(Long idCurso, Long idTema);

    /**
     * Busca por identificador.
     *
     * @param idCursoTema idCursoTema
     * @return un objeto CursoTemasDto, si existe.
     */
    Optional<CourseTopicsDto> findByKey(Long idCursoTema);

    /**
     * Obtiene registros agrupados por tema.
     *
     * @param idAsignatura idAsignatura
     * @param search       Texto buscado
     * @return un Map con key = tema y value = lista de registros.
     */
    Map<Tema, List<Object[]>> findGroupedRows(Long idAsignatura, String search);

    /**
     * Carga las entradas de exámenes que cumplen los filtros.
     *
     * @param idCursoTema   idCursoTema
     * @param idExamen      idExamen
     * @param idTema        idTema
     * @param search        Texto buscado
     * @return una lista de entradas de examen.
     */
    List<ExamEntryDto> findExamEntries(Long idCursoTema, Long idExamen, Long idTema, String search);


    /**
     * Cuenta registros agrupados por identificador.
     *
     * @param numEnunciados      identificador de búsqueda
     * @param tipo               el tipo de pregunta
     * @return el Map: identificador, número de registros.
     */
    Map<Long, Integer> countByStatus(Long numEnunciados, TipoPregunta tipo);
}
