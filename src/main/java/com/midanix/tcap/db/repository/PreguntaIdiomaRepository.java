/*
 * Handles the per-language versions of a question (PreguntaIdioma), selected by tema and language
 * code. It provides a count, a DTO listing, a single version with its answers preloaded, and an
 * immediate save.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.repository.dto.PreguntaDatosDto;
import entities.PreguntaIdioma;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface PreguntaIdiomaRepository extends
                                           PreguntaIdiomaOperations,
                                           JpaRepository< PreguntaIdioma, Long > {

  /**
   * Counts language versions through the question's tema links. A version is counted once for each
   * link it has to the given tema.
   */
  @Query( "    SELECT COUNT(d)\n      FROM PreguntaIdioma d\nINNER JOIN d.pregunta p\nINNER JOIN p.temas t\n     WHERE t.tema.id = :idTema\n       AND d.idioma = :idioma\n" )
  int countPreguntasByTemaAndIdioma( final Long idTema, final String idioma );

  /**
   * The DTO id here is the PreguntaIdioma id, not the question id, and the cuestion is the
   * translated text. There is no DISTINCT, so a question linked to two of the given temas appears
   * twice. Rows are sorted by tipo descending, then by id.
   */
  @Query( "    SELECT new com.midanix.tcap.db.repository.dto.PreguntaDatosDto (\n      d.id, d.cuestion, p.observaciones, p.dificultad, p.tipo)\n      FROM PreguntaIdioma d\nINNER JOIN d.pregunta p\nINNER JOIN p.temas t\n     WHERE t.tema.id IN :idTemas\n       AND d.idioma = :idioma\n  ORDER BY p.tipo DESC, d.id\n" )
  List< PreguntaDatosDto > findDatosByTemasAndIdioma(
                                                      final Set< Long > idTemas,
                                                      final String idioma );

  /**
   * The LEFT JOIN FETCH loads the version's answers in the same query, and it still returns a
   * version that has no answers.
   */
  @Query( "         SELECT i\n           FROM PreguntaIdioma i\nLEFT JOIN FETCH i.respuestas r\n          WHERE i.pregunta.id = :idPregunta\n            AND i.idioma = :idioma\n" )
  Optional< PreguntaIdioma > findWithRespuestasByPreguntaAndIdioma( final Long idPregunta,
                                                                    final String idioma );

  @Transactional
  default PreguntaIdioma guardarPreguntaIdioma( final PreguntaIdioma preguntaIdioma ) {
    // saveAndFlush sends the SQL at once, so database constraint errors surface inside this call
    // and a generated id is available on return.
    return saveAndFlush( preguntaIdioma );
  }

}
