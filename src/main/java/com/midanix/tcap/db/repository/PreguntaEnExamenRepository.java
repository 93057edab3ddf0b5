/*
 * Reads and updates the per-exam copies of questions, PreguntaEnExamen. The interface-level
 * read-only transaction covers the queries, while the saving method and the validity updates
 * declare their own writable transactions. The detail queries fetch each copy's image, its answers
 * and the answers' images in a single statement, so no further lazy loads are needed.
 * mapPreguntasByExamen turns that fetched graph into DTOs keyed by id. actualizarValidez runs the
 * two bulk updates on both lists, so that a question and its answers always end up carrying the
 * same invalid flag.
 */
package com.midanix.tcap.db.repository;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.tcap.db.repository.dto.PreguntaEnExamenFechaDto;
import com.midanix.tcap.db.repository.dto.PreguntasUtilizadasExamenesDto;
import entities.Exam;
import entities.PreguntaEnExamen;
import java.time.LocalDate;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javax.persistence.QueryHint;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import app.ixsatix.PreguntaEnExamenDto;
import session.ConversionUtil;

@Repository
@Transactional(readOnly = true)
public interface PreguntaEnExamenRepository extends
                                           PreguntaEnExamenOperations,
                                           JpaRepository< PreguntaEnExamen, Long > {

  /**
   * Replaces the inherited findById with a fetch-join query. The result arrives with its image,
   * answers and answer images already loaded. LEFT joins keep a copy that has no image or no
   * answers, and the Optional is empty only when the id does not exist.
   */
  @Query( "         SELECT p\n           FROM PreguntaEnExamen p\nLEFT JOIN FETCH p.imagen i\nLEFT JOIN FETCH p.respuestas r\nLEFT JOIN FETCH r.imagen m\n          WHERE p.id = :idPreguntaEnExamen\n" )
  Optional< PreguntaEnExamen > findById( final Long idPreguntaEnExamen );

  /**
   * Lists the exams where one bank question was used, as date, description, curso code and
   * asignatura code. It returns one row per copy, so a question used twice in the same exam gives
   * two rows. The inner joins drop any exam that has no curso or asignatura.
   */
  @Query( "    SELECT new com.midanix.tcap.db.repository.dto.PreguntaEnExamenFechaDto (\n      e.fecha, e.descripcion, k.codigo, a.codigo)\n      FROM PreguntaEnExamen p\nINNER JOIN p.examen e\nINNER JOIN e.curso k\nINNER JOIN k.asignatura a\n     WHERE p.pregunta.id = :idPregunta\n" )
  List< PreguntaEnExamenFechaDto > findExamInfoByPreguntaId( final Long idPregunta );

  /**
   * Fetch-joining the respuestas collection repeats the parent row once per answer. DISTINCT
   * together with the passDistinctThrough=false hint removes those repeats in memory, and the
   * DISTINCT keyword is not sent to the SQL. For example, a copy with 4 answers comes back once
   * instead of 4 times.
   */
  @Query( "SELECT DISTINCT p\n           FROM PreguntaEnExamen p\nLEFT JOIN FETCH p.imagen i\nLEFT JOIN FETCH p.respuestas r\nLEFT JOIN FETCH r.imagen m\nLEFT JOIN FETCH p.pregunta e\n          WHERE p.examen.id = :idExamen\n" )
  @QueryHints( {
    @QueryHint( name = "hibernate.query.passDistinctThrough", value = "false" ) } )
  List< PreguntaEnExamen > findWithDetailsByExamenId( final Long idExamen );

  /**
   * Recupera todas las preguntas de un examen
   */
  default Map< Long, PreguntaEnExamenDto > mapPreguntasByExamen( final Exam examen ) {
    // Only test-type exams are accepted, and any other type raises InfrastructureException before
    // anything is queried.
    if( !ConversionUtil.esTest( examen.getTipo() ) ) {
      throw new InfrastructureException( "El examen no es de tipo TEST" );
    }

    // The map is keyed by the PreguntaEnExamen id, not the bank question id. Because the query has
    // already removed repeated rows, each copy is converted once.
    final Map< Long, PreguntaEnExamenDto > mapPreguntas = new Hashtable<>();
    for ( PreguntaEnExamen p : findWithDetailsByExamenId( examen.getId() ) ) {
      mapPreguntas.put( p.getId(), new PreguntaEnExamenDto().fromEntity( p ) );
    }

    return mapPreguntas;
  }

  /**
   * Guarda la pregunta, cargando antes la existente con sus respuestas
   */
  @Override
  @Transactional
  default PreguntaEnExamen savePreguntaEnExamen( final PreguntaEnExamen preguntaEnExamen ) {
    PreguntaEnExamen existente = findById( preguntaEnExamen.getId() ).orElse( null );

    return save( preguntaEnExamen );
  }

  /**
   * Each filter parameter that is null disables its own condition, and only exams in states N, O,
   * C or S are included. The join goes through the bank question's temas, so a question linked to
   * two temas gives two rows for the same exam use. Rows are sorted by centro, asignatura, curso,
   * tema, exam date, description and then the question's order within the tema.
   */
  @Query( " SELECT new com.midanix.tcap.db.repository.dto.PreguntasUtilizadasExamenesDto (\nc.codigo, a.codigo, k.codigo, t.titulo, e.fecha, e.descripcion, p.cuestion, e.id, p.id)\n  FROM PreguntaEnExamen pe\n INNER JOIN pe.examen e\n INNER JOIN pe.pregunta p\n INNER JOIN p.temas pt\n INNER JOIN pt.tema t\n INNER JOIN t.curso k\n INNER JOIN k.asignatura a\n INNER JOIN a.centro c\n WHERE (:idCentro IS NULL OR c.id = :idCentro)\n   AND (:idAsignatura IS NULL OR a.id = :idAsignatura)\n   AND (:idCurso IS NULL OR k.id = :idCurso)\n   AND (:idTema IS NULL OR t.id = :idTema)\n   AND (:fechaDesde IS NULL OR e.fecha >= :fechaDesde)\n   AND (:fechaHasta IS NULL OR e.fecha <= :fechaHasta)\n   AND e.estado IN ('N', 'O', 'C', 'S')\n   ORDER BY c.codigo, a.codigo, k.codigo, t.titulo, e.fecha, e.descripcion, pt.orden\n" )
  List< PreguntasUtilizadasExamenesDto > findPreguntasUtilizadas(
                                                                  final Long idCentro,
                                                                  final Long idAsignatura,
                                                                  final Long idCurso,
                                                                  final Long idTema,
                                                                  final LocalDate fechaDesde,
                                                                  final LocalDate fechaHasta );

  /**
   * Convierte las fechas y delega en la consulta de preguntas utilizadas
   */
  default List< PreguntasUtilizadasExamenesDto > findPreguntasUtilizadas(
                                                                          final Long idCentro,
                                                                          final Long idAsignatura,
                                                                          final Long idCurso,
                                                                          final Long idTema,
                                                                          final Date fechaDesde,
                                                                          final Date fechaHasta ) {
    // This overload only converts both Date bounds to LocalDate and then delegates to the query
    // overload above.
    return findPreguntasUtilizadas( idCentro,
                                    idAsignatura,
                                    idCurso,
                                    idTema,
                                    ConversionUtil.toLocalDate( fechaDesde ),
                                    ConversionUtil.toLocalDate( fechaHasta ) );
  }

  // Marca como inválidas (aux = true) o válidas (aux = false) las preguntas indicadas
  @Modifying
  @Transactional
  @Query( "    UPDATE PreguntaEnExamen pe\n       SET pe.invalida = :aux\n     WHERE pe.id IN :idsValidas\n" )
  int invalidarPreguntas( final List< Long > idsValidas, final boolean aux );

  /**
   * Sets the flag on every answer whose owning copy is in the list, and returns the number of rows
   * changed. As a JPQL bulk update it goes straight to the database, so answer entities already
   * loaded in the persistence context keep their old flag.
   */
  @Modifying
  @Transactional
  @Query( "    UPDATE RespuestaEnExamen re\n       SET re.invalida = :aux\n     WHERE re.preguntaEnExamen.id IN :idsValidas\n" )
  int invalidarRespuestas( final List< Long > idsValidas, final boolean aux );

  /**
   * The valid list is processed first and the invalid list second, all within one transaction. An
   * id that appears in both lists is cleared and then set, so it ends up invalid. For example,
   * valid=[5, 7] and invalid=[7] leaves 5 valid and 7 invalid, together with their answers.
   */
  @Transactional
  default void actualizarValidez( final List< Long > idsValidas, final List< Long > idsInvalidas ) {
    // 1. Preguntas validas...
    invalidarPreguntas( idsValidas, false );
    invalidarRespuestas( idsValidas, false );

    // 2. Preguntas inválidas ...
    invalidarPreguntas( idsInvalidas, true );
    invalidarRespuestas( idsInvalidas, true );
  }
}
