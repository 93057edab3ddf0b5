/*
 * Manages bank questions, Pregunta, and their ordered membership in temas through PreguntaTema
 * links, each of which carries an orden. Navigation and loading work in two steps: a light query
 * finds the target id, and findById then loads the full graph. Inserting, appending and moving
 * questions derive the next position from the current link count of the target tema. The methods
 * also unlink a question from exam copies before deleting it. Native audit queries return Tuples
 * for the revision history, and findHistorialPreguntas filters those rows by the session's grupo.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.repository.dto.PreguntaDatosDto;
import app.dto.PreguntaHistorialDto;
import app.dto.PreguntaIdDto;
import entities.Pregunta;
import entities.Tema;
import enums.Operacion;
import enums.TipoPregunta;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import javax.persistence.Tuple;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import app.ixsatix.PreguntaDto;
import session.AppSession;

@Repository
@Transactional(readOnly = true)
public interface PreguntaRepository extends
                                     PreguntaOperations,
                                     JpaRepository< Pregunta, Long > {

  /**
   * Loads the whole question graph in one query. The inner fetch joins require at least one tema
   * link with its curso, asignatura and centro. A question that exists but has no tema link
   * therefore comes back as an empty Optional, while the left joins keep questions that have no
   * image, tags, answers or criteria.
   */
  @Query( "          SELECT p\n            FROM Pregunta p\nINNER JOIN FETCH p.temas s\nINNER JOIN FETCH s.tema t\nINNER JOIN FETCH t.curso k\nINNER JOIN FETCH k.asignatura a\nINNER JOIN FETCH a.centro c\n LEFT JOIN FETCH c.imagen j\n LEFT JOIN FETCH k.grupo g\n LEFT JOIN FETCH p.imagen i\n LEFT JOIN FETCH p.etiquetas e\n LEFT JOIN FETCH p.respuestas r\n LEFT JOIN FETCH r.imagen m\n LEFT JOIN FETCH p.respuestaDesarrollo d\n LEFT JOIN FETCH d.imagen n\n LEFT JOIN FETCH p.criterios\n           WHERE p.id = :idPregunta\n" )
  Optional< Pregunta > findById( Long idPregunta );

  /**
   * Primera pregunta de un tema ...
   */
  default Optional< Pregunta > findPrimeraPreguntaByTema( final Long idTema ) {
    // Gets only the id first and then loads the full graph, so the heavy fetch query runs only
    // when a question exists.
    final PreguntaIdDto preguntaDto = findPrimeraPreguntaId( idTema ).orElse( null );
    if( preguntaDto == null ) {
      return Optional.empty();
    }

    return findById( preguntaDto.getId() );
  }

  /**
   * Siguiente pregunta partiendo de la actual ...
   */
  default Optional< Pregunta > findSiguientePregunta(
                                                      final Long idTema,
                                                      final Pregunta pregunta ) {
    // The current question's id and tipo are passed to the lookup, so the position is taken from
    // those two values rather than from its orden. The result is empty when there is no next
    // question.
    final PreguntaIdDto preguntaDto = findSiguientePreguntaId( idTema, pregunta.getId(), pregunta.getTipo() )
                                                                             .orElse( null );
    if( preguntaDto == null ) {
      return Optional.empty();
    }

    return findById( preguntaDto.getId() );
  }

  /**
   * Anterior pregunta partiendo de la actual ...
   */
  default Optional< Pregunta > findAnteriorPregunta( final Long idTema,
                                                     final Pregunta pregunta ) {
    // Mirrors findSiguientePregunta in the other direction, and returns empty when the current
    // question is the first.
    final PreguntaIdDto preguntaDto = findAnteriorPreguntaId( idTema, pregunta.getId(), pregunta.getTipo() )
                                                                             .orElse( null );
    if( preguntaDto == null ) {
      return Optional.empty();
    }

    return findById( preguntaDto.getId() );
  }

  /**
   * Última pregunta de un tema ...
   */
  default Optional< Pregunta > findUltimaPregunta( final Long idTema ) {
    // Returns empty when the tema has no questions, and otherwise loads the last question's full
    // graph.
    final PreguntaIdDto preguntaDto = findUltimaPreguntaId( idTema ).orElse( null );
    if( preguntaDto == null ) {
      return Optional.empty();
    }

    return findById( preguntaDto.getId() );
  }

  /**
   * Añade nuevas preguntas como hijas de un determinado tema.
   */
  @Transactional
  default void addPreguntasToTema( final Long idTema, final List< Object[] > datos ) {
    // Each row must hold a Long id at index 0 and an Integer position at index 1, and any other
    // type throws ClassCastException. A null position is passed to the insert unchanged.
    for ( Object[] registro : datos ) {
      Long idPregunta = (Long)registro[ 0 ];

      // Se omiten los registros sin idPregunta ...
      if( idPregunta == null ) {
        continue;
      }

      Integer orden = (Integer)registro[ 1 ];
      insertPreguntaTema( idTema, idPregunta, orden );
    }
  }

  /**
   * Borrado de preguntas de un determinado conjunto de temas
   */
  @Modifying
  @Transactional
  @Query( "    DELETE FROM PreguntaTema pt\n          WHERE pt.tema.id IN :idTemas\n            AND pt.pregunta.id IN :idPreguntas\n" )
  int deletePreguntaTemas( final Set< Long > idTemas, final Set< Long > idPreguntas );

  /**
   * The next position is computed as this count plus one. For example, a tema with 4 links places
   * its next question at orden 5.
   */
  @Query( "    SELECT COUNT(t)\n      FROM PreguntaTema t\n     WHERE t.tema.id = :idTema\n" )
  int countPreguntaTemasByTema( final Long idTema );

  /**
   * Counts the questions in the tema whose tipo is greater than the given one, plus those of the
   * same tipo whose id is less than or equal to the given id. The given question is itself
   * included when it belongs to the tema.
   */
  @Query( "    SELECT COUNT(p)\n      FROM Pregunta p\nINNER JOIN p.temas t\n     WHERE t.tema.id = :idTema\n       AND (p.tipo > :tipo OR (p.tipo = :tipo AND p.id <= :idPregunta))\n" )
  int countPreguntasPosteriores( final Long idTema,
                                 final Long idPregunta,
                                 final TipoPregunta tipo );

  /**
   * A null tipo returns every type. There is no DISTINCT, so a question linked to two of the given
   * temas is listed twice. Rows are sorted by tipo descending, then by id.
   */
  @Query( "    SELECT new com.midanix.tcap.db.repository.dto.PreguntaDatosDto (\n      p.id, p.cuestion, p.observaciones, p.dificultad, p.tipo)\n      FROM Pregunta p\nINNER JOIN p.temas t\n     WHERE t.tema.id IN :idTemas\n       AND (:tipo IS NULL OR p.tipo = :tipo)\n  ORDER BY p.tipo DESC, p.id\n" )
  List< PreguntaDatosDto > findDatosByTemasAndTipo(
                                                    final Set< Long > idTemas,
                                                    final TipoPregunta tipo );

  @Query( " SELECT COUNT(pt) > 0\n   FROM PreguntaTema pt\n  WHERE pt.tema.id = :idTema\n    AND pt.pregunta.id = :idPregunta\n" )
  boolean existsPreguntaEnTema( final Long idTema, final Long idPregunta );

  boolean hasPreguntas();

  @Query( "   SELECT t\n     FROM Tema t\n    WHERE t.curso.id = :idCurso\n      AND t.capitulo = :capitulo\n" )
  Optional< Tema > findTemaByCursoAndCapitulo( final Long idCurso, final Integer capitulo );

  /**
   * Inserta las preguntas de la lista en el tema indicado o, si no hay tema, en los temas del
   * curso que corresponden a sus capítulos.
   */
  @Override
  @Transactional
  default Pregunta insertarPreguntas( final List< PreguntaDto > lista,
                                      final TipoPregunta tipo,
                                      final Long idCurso,
                                      final Tema tema,
                                      final String idioma,
                                      final boolean barajarPreguntas,
                                      final boolean barajarRespuestas ) {
    // Collections.shuffle reorders the caller's list in place, and it throws on a list that cannot
    // be modified.
    if( barajarPreguntas ) {
      Collections.shuffle( lista );
    }

    Pregunta primeraPregunta = null;

    // 1. Insertamos todas las preguntas ...
    if( tema != null ) {
      // With a fixed tema, positions continue from its current link count. Three questions added
      // to a tema with 4 links get orden 5, 6 and 7.
      int orden = countPreguntaTemasByTema( tema.getId() ) + 1;

      for ( PreguntaDto dto : lista ) {

        // 1.1. Persistimos la pregunta ...
        final Pregunta pregunta = savePregunta( crearPregunta( dto,
                                                                   tipo,
                                                                   tema,
                                                                   orden++,
                                                                   idioma,
                                                                   barajarRespuestas ) );
        if( primeraPregunta == null ) {
          primeraPregunta = pregunta;
        }
      }
    } else {
      // mapTemas caches the lookup for each chapter, including empty results, so a chapter is
      // queried only once. mapOrdenPregunta holds the next free position for each tema, seeded
      // from its link count on first use.
      final Map< Integer, Optional< Tema > > mapTemas = new HashMap<>();
      final Map< Long, Integer > mapOrdenPregunta = new HashMap<>();

      // 1. Realizamos la importación indexando por capítulo
      for ( PreguntaDto dto : lista ) {
        // A DTO with no chapters is skipped. A DTO with several chapters that each resolve to a
        // tema is saved once per chapter, and each save creates its own question.
        final List< Integer > capitulos = dto.getCapitulos();
        if( capitulos == null || capitulos.isEmpty() ) {
          continue;
        }

        Tema temaCurso = null;
        for ( Integer capitulo : capitulos ) {
          // 1.1. buscamos el tema por capítulo y curso ...
          final Optional< Tema > optTema =
                                         mapTemas.computeIfAbsent(
                                                                   capitulo,
                                                                   k -> findTemaByCursoAndCapitulo( idCurso, capitulo ) );
          if( optTema.isEmpty() ) {
            continue;
          }
          temaCurso = optTema.get();

          // 2. Mapeamos el orden ...
          final Integer ordenActual =
                                    mapOrdenPregunta.computeIfAbsent(
                                                                      temaCurso.getId(),
                                                                      t -> countPreguntaTemasByTema(
                                                                                                     t ) + 1 );

          // 3. Persistimos la pregunta ...
          final Pregunta pregunta = savePregunta( crearPregunta( dto,
                                                                     tipo,
                                                                     temaCurso,
                                                                     ordenActual,
                                                                     idioma,
                                                                     barajarRespuestas ) );

          // Advances the tema's next position after each save. For example, chapter 2 resolves to
          // a tema with 4 links, so the first question placed there gets orden 5 and the next one
          // gets 6.
          mapOrdenPregunta.put( temaCurso.getId(), ordenActual + 1 );
          if( primeraPregunta == null ) {
            primeraPregunta = pregunta;
          }
        }
      }
    }

    // Returns the first question saved, or null when nothing was saved, which happens with an
    // empty list or when no chapter matched a tema.
    return primeraPregunta;
  }

  /**
   * Inserta la relación entre una pregunta y un tema con su orden
   */
  @Modifying
  @Transactional
  @Query( value = " INSERT INTO pregunta_tema(tema_id, pregunta_id, orden)\n      VALUES(:idTema, :idPregunta, :orden)\n", nativeQuery = true )
  int insertPreguntaTema( final Long idTema, final Long idPregunta, Integer orden );

  /**
   * Guarda una pregunta, nueva o existente
   */
  @Transactional
  default Pregunta savePregunta( final Pregunta pregunta ) {
    // El identificador de la pregunta no está definida, es una nueva pregunta
    if( pregunta.getId() == null ) {
      // A new question is persisted and then reloaded through findById. The result is null if the
      // reload finds nothing, which happens when the question has no tema link.
      persistPregunta( pregunta );
      return findById( pregunta.getId() ).orElse( null );
    }

    Pregunta preguntaExistente = findById( pregunta.getId() ).orElse( null );

    // saveAndFlush writes an existing question straight away, so any errors appear at this point.
    return saveAndFlush( pregunta );
  }

  /**
   * Clears the question reference on every exam copy of the question, and the copies themselves
   * are kept.
   */
  @Modifying
  @Transactional
  @Query( "    UPDATE PreguntaEnExamen prx\n       SET prx.pregunta = null\n     WHERE prx.pregunta.id = :idPregunta\n" )
  int unlinkPreguntaEnExamen( final Long idPregunta );

  @Transactional
  default void deletePreguntaCascade( final Long idPregunta ) {
    // 1. Desvincula la pregunta de los exámenes en que se hubiera utilizado
    unlinkPreguntaEnExamen( idPregunta );

    // Runs after the unlink, so that no exam copy still points at the question when it is deleted.
    deleteById( idPregunta );
  }

  /**
   * Changes the tema and position of the existing link in place. It returns 0 when the question is
   * not linked to the origin tema.
   */
  @Modifying
  @Transactional
  @Query( "UPDATE PreguntaTema\n   SET tema.id = :idTemaDestino,\n       orden = :orden\n WHERE pregunta.id = :idPregunta\n   AND tema.id = :idTemaOrigen\n" )
  int moverPregunta( final Long idTemaDestino,
                     final Long idPregunta,
                     final Long idTemaOrigen,
                     final Integer orden );

  /**
   * Lists the questions in the tema that have no PreguntaIdioma in the given language.
   */
  @Query( "    SELECT new com.midanix.tcap.db.repository.dto.PreguntaDatosDto (\n      p.id, p.cuestion, p.observaciones, p.dificultad, p.tipo)\n      FROM Pregunta p\nINNER JOIN p.temas t\n     WHERE t.tema.id = :idTema\n       AND p NOT IN (SELECT i.pregunta\n                       FROM PreguntaIdioma i\n                       WHERE i.idioma = :idioma)\n" )
  List< PreguntaDatosDto > findPreguntasSinIdioma( final Long idTema, final String idioma );

  /**
   * There is no WHERE clause, so every question row gets the given language.
   */
  @Modifying
  @Transactional
  @Query( "    UPDATE Pregunta p\n       SET p.idioma = :idioma\n" )
  int updateIdioma( final String idioma );

  /**
   * Recuperación de toda la auditoría de preguntas ...
   */
  @Query( value = "    SELECT p.id, p.revision_id as revisionId, p.revision_type as revisionType,\n       p.cuestion as cuestion, p.cuestion_mod as cuestionMod,\n       p.observaciones as observaciones, p.observaciones_mod as observacionesMod,\n       p.es_barajar as esBarajar, p.es_barajar_mod as esBarajarMod,\n       p.es_basica as esBasica, p.es_basica_mod as esBasicaMod,\n       p.es_latex as esLatex, p.es_latex_mod as esLatexMod,\n       p.dificultad as dificultad, p.dificultad_mod as dificultadMod,\n       p.est_acierto as estAcierto, p.est_acierto_mod as estAciertoMod,\n       p.est_total as estTotal, p.est_total_mod as estTotalMod,\n       p.tipo as tipo, p.tipo_mod as tipoMod,\n       r.user_name as userName,\n       r.timestamp as timestamp\n      FROM pregunta_audit p\nINNER JOIN revision_info r ON r.id = p.revision_id\n", nativeQuery = true )
  List< Tuple > findAuditoriaPreguntas();

  /**
   * Recuperación de la auditoria de una pregunta, con sus imágenes, ordenada por revisión
   */
  @Query( value = "    SELECT p.id, p.revision_id as revisionId, p.revision_type as revisionType,\n       p.cuestion as cuestion, p.cuestion_mod as cuestionMod,\n       p.observaciones as observaciones, p.observaciones_mod as observacionesMod,\n       p.es_barajar as esBarajar, p.es_barajar_mod as esBarajarMod,\n       p.es_basica as esBasica, p.es_basica_mod as esBasicaMod,\n       p.es_latex as esLatex, p.es_latex_mod as esLatexMod,\n       p.dificultad as dificultad, p.dificultad_mod as dificultadMod,\n       p.est_acierto as estAcierto, p.est_acierto_mod as estAciertoMod,\n       p.est_total as estTotal, p.est_total_mod as estTotalMod,\n       p.tipo as tipo, p.tipo_mod as tipoMod,\n       r.user_name as userName,\n       r.timestamp as timestamp,\n       i.imagen as imagen, i.original as original, i.revision_type as revisionTypeImagen\n      FROM pregunta_audit p\nINNER JOIN revision_info r ON r.id = p.revision_id\n LEFT JOIN pre_imagen_audit i ON p.id = i.id AND p.revision_id = i.revision_id\n     WHERE p.id = :idPregunta\n  ORDER BY p.revision_id\n", nativeQuery = true )
  List< Tuple > findAuditoriaPregunta( final Long idPregunta );

  /**
   * The subquery finds each question's latest fecha_modificacion. The revision_type = 1 condition
   * is applied to that latest row only, so a question whose latest audit row has another type is
   * left out. The join to pregunta_tema_audit gives one row for each audit link row.
   */
  @Query( value = "    SELECT d1.id, d1.tipo, d1.cuestion, d1.fecha_modificacion as fecha, r.user_name as usuario, e.orden,\n       t.id as idTema, t.titulo as tituloTema, k.codigo as codigoCurso, a.codigo as codigoAsignatura,\n       c.codigo as codigoCentro\n      FROM pregunta_audit d1\nINNER JOIN (\n      SELECT id, MAX(fecha_modificacion) as ultima_fecha\n        FROM pregunta_audit\n    GROUP BY id\n    ) AS d2\n        ON d1.fecha_modificacion = d2.ultima_fecha AND d1.id = d2.id\nINNER JOIN revision_info r ON d1.revision_id = r.id\nINNER JOIN pregunta_tema_audit e ON d1.id = e.pregunta_id\nINNER JOIN tema t ON e.tema_id = t.id\nINNER JOIN curso k ON t.curso_id = k.id\nINNER JOIN asignatura a ON k.asignatura_id = a.id\nINNER JOIN centro c ON a.centro_id = c.id\n     WHERE d1.revision_type = 1\n       AND k.grupo_id = :idGrupo\n       AND (:idCentro IS NULL OR c.id = :idCentro)\n       AND (:idAsignatura IS NULL OR a.id = :idAsignatura)\n       AND (:idCurso IS NULL OR k.id = :idCurso)\n       AND (:idTema IS NULL OR t.id = :idTema)\n  ORDER BY c.codigo, a.codigo, k.codigo, t.capitulo, e.orden\n", nativeQuery = true )
  List< Tuple > findUltimasRevisionesPorGrupo( final Long idGrupo,
                                               final Long idCentro,
                                               final Long idAsignatura,
                                               final Long idCurso,
                                               final Long idTema );

  /**
   * Recuperación de la auditoria por un determinado grupo, centro(opcional), asignatura(opcional)
   * y curso (opcional) para un tipo de revisión ...
   */
  @Query( value = "    SELECT DISTINCT d.id, d.tipo, d.cuestion, r.timestamp as fecha, r.user_name as usuario, e.orden,\n       t.id as idTema, t.titulo as tituloTema, k.codigo as codigoCurso, a.codigo as codigoAsignatura,\n       c.codigo as codigoCentro\n      FROM pregunta_audit d\nINNER JOIN revision_info r ON d.revision_id = r.id\nINNER JOIN pregunta_tema_audit e ON d.id = e.pregunta_id\nINNER JOIN tema t ON e.tema_id = t.id\nINNER JOIN curso k ON t.curso_id = k.id\nINNER JOIN asignatura a ON k.asignatura_id = a.id\nINNER JOIN centro c ON a.centro_id = c.id\n     WHERE d.revision_type = :tipoRevision\n       AND k.grupo_id = :idGrupo\n       AND (:idCentro IS NULL OR c.id = :idCentro)\n       AND (:idAsignatura IS NULL OR a.id = :idAsignatura)\n       AND (:idCurso IS NULL OR k.id = :idCurso)\n       AND (:idTema IS NULL OR t.id = :idTema)\n  ORDER BY c.codigo, a.codigo, k.codigo, t.capitulo, e.orden\n", nativeQuery = true )
  List< Tuple > findRevisionesPorTipo( final Long idGrupo,
                                       final Long idCentro,
                                       final Long idAsignatura,
                                       final Long idCurso,
                                       final Long idTema,
                                       final byte tipoRevision );

  /**
   * The grupo always comes from the current AppSession. MODIFICACION uses the latest-revision
   * query, whose revision type is fixed at 1 in the query. Any other operation passes its codigo
   * as the revision type, so operacion must not be null.
   */
  default List< PreguntaHistorialDto > findHistorialPreguntas( final Long idCentro,
                                                               final Long idAsignatura,
                                                               final Long idCurso,
                                                               final Long idTema,
                                                               final Operacion operacion ) {
    final List< Tuple > lista;
    if( operacion == Operacion.MODIFICACION ) {
      // 1.1. Recuperación de la última modificación de cada pregunta
      lista = findUltimasRevisionesPorGrupo(
                                             AppSession.getInstance().getGrupo().getId(),
                                             idCentro,
                                             idAsignatura,
                                             idCurso,
                                             idTema );
    } else {
      lista = findRevisionesPorTipo( AppSession.getInstance().getGrupo().getId(),
                                     idCentro,
                                     idAsignatura,
                                     idCurso,
                                     idTema,
                                     operacion.getCodigo() );
    }

    final List< PreguntaHistorialDto > preguntas = new ArrayList<>();

    lista.forEach( tuple -> preguntas.add( new PreguntaHistorialDto( tuple ) ) );

    return preguntas;
  }

  /**
   * Importamos las preguntas de un tema a otro.
   */
  @Transactional
  default int appendPreguntasToTema( final Long idTemaDestino,
                                     final List< PreguntaDatosDto > lista ) {
    int numPreguntas = 0;
    // Position starts at the current count and is pre-incremented. For example, with 3 links and a
    // list [A, B, C] where A is already in the tema, B gets 4, C gets 5, and the method returns 2.
    int orden = countPreguntaTemasByTema( idTemaDestino );

    for ( PreguntaDatosDto registro : lista ) {
      // 1.1 si la pregunta ya está incluida en el tema, continúa ...
      if( existsPreguntaEnTema( idTemaDestino, registro.getId() ) ) {
        continue;
      }

      // 1.2 Incluimos la pregunta en el tema destino ...
      numPreguntas += insertPreguntaTema( idTemaDestino, registro.getId(), ++orden );
    }

    return numPreguntas;
  }

  /**
   * Removes the single link between the question and the origin tema, and leaves the question
   * itself in place.
   */
  @Modifying
  @Transactional
  @Query( "DELETE FROM PreguntaTema\n      WHERE tema.id = :idTemaOrigen\n        AND pregunta.id = :idPregunta\n" )
  int deletePreguntaTema( final Long idTemaOrigen, final Long idPregunta );

  /**
   * Movemos las preguntas de un tema a otro. En principio, no se deberían de mezclar preguntas
   * test con preguntas de práctica, pero no comprobamos si coinciden los tipos ...
   */
  @Transactional
  default int moverPreguntas( final Long idTemaOrigen,
                              final Long idTemaDestino,
                              final List< PreguntaDatosDto > lista ) {
    int numPreguntas = 0;
    // The position advances only when a link is moved. A question already in the destination is
    // simply removed from the origin. The total counts both cases: with 5 links in the destination
    // and a list [X (already there), Y], X loses its origin link, Y moves to orden 6, and the
    // method returns 2.
    int orden = countPreguntaTemasByTema( idTemaDestino );

    for ( PreguntaDatosDto registro : lista ) {

      // 1.1 si la pregunta ya está incluida en el tema destino, la eliminamos del origen ...
      if( existsPreguntaEnTema( idTemaDestino, registro.getId() ) ) {
        numPreguntas += deletePreguntaTema( idTemaOrigen, registro.getId() );
      } else {

        // 1.2 La incluimos al final del tema destino ...
        numPreguntas += moverPregunta( idTemaDestino, registro.getId(), idTemaOrigen, ++orden );
      }
    }

    return numPreguntas;
  }
}
