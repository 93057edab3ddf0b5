/*
 * Declares reading an exam's questions in one language and saving translated questions for it; the
 * save runs in a writable transaction.
 */
package com.midanix.tcap.db.repository;

import entities.Exam;
import app.ixsatix.PreguntaEnExamenDto;

import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public interface PreguntaIdiomaService {

    Map<Long, PreguntaEnExamenDto> getPreguntasPorIdioma(final Exam examen, final String idioma);

    @Transactional
    Map<Long, PreguntaEnExamenDto> guardarPreguntas(final Exam examen, final Map<Long, PreguntaEnExamenDto> map, final String idioma);

}
