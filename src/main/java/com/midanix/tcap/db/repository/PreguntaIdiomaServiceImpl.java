/*
 * Reads and creates the language versions of a test exam's questions. For each question in the
 * given map that has a translation in the language, saving builds a PreguntaEnExamenIdioma with
 * the translated text and image, adds one translated answer per answer of the exam question, and
 * persists it. It then rereads everything through getPreguntasPorIdioma, so the caller gets the
 * stored state.
 */
package com.midanix.tcap.db.repository;

import entities.PreguntaEnExamen;
import entities.PreguntaEnExamenIdioma;
import entities.PreguntaIdioma;
import entities.RespuestaEnExamenIdioma;
import entities.RespuestaIdioma;
import entities.RespuestaExamen;
import entities.Exam;
import app.ixsatix.PreguntaEnExamenDto;
import media.ImagenPregunta;
import media.ImagenRespuesta;
import session.ConversionUtil;

import com.midanix.base.exception.InfrastructureException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PreguntaIdiomaServiceImpl implements PreguntaIdiomaService {

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private PreguntaIdiomaRepository preguntaIdiomaRepository;

    @Override
    public Map<Long, PreguntaEnExamenDto> getPreguntasPorIdioma(final Exam examen, final String idioma) {
        // Only test exams have language versions; any other type fails with
        // InfrastructureException before the query runs.
        if (!ConversionUtil.esTest(examen.getTipo())) {
            throw new InfrastructureException("El examen no es de tipo TEST");
        }

        Map<Long, PreguntaEnExamenDto> mapa = new Hashtable<>();

        // Fetching the answers repeats each question once per answer, so DISTINCT returns each
        // question once; the map is keyed by the id of the question as placed in the exam.
        List<PreguntaEnExamenIdioma> lista = entityManager.createQuery("""
                SELECT DISTINCT p
                           FROM PreguntaEnExamenIdioma p
                LEFT JOIN FETCH p.imagen i
                LEFT JOIN FETCH p.respuestas r
                LEFT JOIN FETCH r.imagen m
                          WHERE p.examen.id = :idExamen
                            AND p.idioma = :idioma
                """, PreguntaEnExamenIdioma.class)
                .setParameter("idExamen", examen.getId())
                .setParameter("idioma", idioma)
                .getResultList();

        for (PreguntaEnExamenIdioma p : lista) {
            mapa.put(p.getPregunta().getId(), new PreguntaEnExamenDto().from(p));
        }

        return mapa;
    }

    @Override
    @Transactional
    public Map<Long, PreguntaEnExamenDto> guardarPreguntas(final Exam examen, final Map<Long, PreguntaEnExamenDto> nuevaLista, final String idioma) {

        PreguntaIdioma pi = null;
        PreguntaEnExamen pe = null;
        PreguntaEnExamenIdioma pei = null;
        RespuestaIdioma r = null;
        RespuestaExamen re = null;
        RespuestaEnExamenIdioma rei = null;

        Set<RespuestaEnExamenIdioma> respuestas = new HashSet<>();

        int j = 0;

        for (PreguntaEnExamenDto d : nuevaLista.values()) {

            if (pei != null) {
                pei.setRespuestas(respuestas);
            }
            
            pi = preguntaIdiomaRepository.findWithRespuestasByPreguntaAndIdioma(d.getIdPregunta(), idioma).orElse(null);

            // A question with no translation in this language is skipped and gets no entry.
            if (pi == null) {
                continue;
            }

            pe = entityManager.find(PreguntaEnExamen.class, d.getIdPreguntaEnExamen());

            // Text and image come from the translation, while the order comes from the question as
            // placed in the exam.
            pei = PreguntaEnExamenIdioma.builder()
                    .examen(examen)
                    .pregunta(pe)
                    .texto(pi.getCuestion())
                    .orden(pe.getOrden())
                    .idioma(idioma)
                    .build();

            if (pi.getImagen() != null) {
                pei.setImagen(new ImagenPregunta(pi.getImagen().getImagen()));
                pei.getImagen().guardarCopia();
            }

            respuestas = new HashSet<>();
            if (d.getRespuestas() != null) {
                List<RespuestaIdioma> lista = new ArrayList<>(pi.getRespuestas());

                // Answers are paired by position: the j-th answer id of the DTO gets the j-th
                // translated answer in the iteration order of pi.getRespuestas. With answer ids 11
                // and 12, 11 takes the first translated answer and 12 the second; if there are
                // fewer translated answers than DTO answers, this ends in
                // IndexOutOfBoundsException.
                j = 0;

                for (Long k : d.getRespuestas().keySet()) {
                    r = lista.get(j);
                    re = entityManager.find(RespuestaExamen.class, k);
                    rei = RespuestaEnExamenIdioma.builder()
                            .respuestaEnExamen(pei)
                            .respuesta(re)
                            .texto(r.getTexto())
                            .orden(r.getOrden())
                            .valor(r.getValor())
                            .build();


                    if (r.getImagen() != null) {
                        rei.setImagen(new ImagenRespuesta(r.getImagen().getImagen()));
                    }

                    respuestas.add(rei);

                    j++;
                }

                pei.setRespuestas(respuestas);
            }

            entityManager.persist(pei);
        }

        // Because the map is reread, questions skipped above are absent and any translations
        // already stored for this exam and language are included.
        return getPreguntasPorIdioma(examen, idioma);
    }
}
