/*
 * Reads the audit history of a question's development answers, up to a given revision, as native
 * Tuples.
 */
package com.midanix.tcap.db.repository;

import entities.RespuestaDesarrollo;
import java.math.BigInteger;
import java.util.List;
import javax.persistence.Tuple;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface RespuestaDesarrolloRepository extends
                                                     JpaRepository< RespuestaDesarrollo, Long > {

  /**
   * The image audit rows are joined by answer id with revision <= the limit, but they are not
   * matched to the answer's own revision. Each answer revision is therefore paired with every
   * image revision up to the limit.
   */
  @Query( value = "   SELECT r.revision_id as revisionId, r.revision_type as revisionType,\n      r.texto as texto, r.texto_mod as textoMod,\n      r.es_latex as esLatex, r.es_latex_mod as esLatexMod,\n      i.imagen as imagen, i.original as original, i.revision_type as revisionTypeImagen\n     FROM res_desarrollo_audit r\nLEFT JOIN red_imagen_audit i ON r.id = i.id AND i.revision_id <= :revision\n    WHERE r.pregunta_id = :idPregunta\n      AND r.revision_id <= :revision\n ORDER BY r.revision_id\n", nativeQuery = true )
  List< Tuple > findAuditoriaRespuestasDesarrollo( final Long idPregunta,
                                                   final BigInteger revision );

}
