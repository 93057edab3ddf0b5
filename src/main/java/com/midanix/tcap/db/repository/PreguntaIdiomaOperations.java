package com.midanix.tcap.db.repository;

import java.util.List;

import app.ixsatix.PreguntaDto;
import entities.Pregunta;
import entities.Tema;
import enums.TipoPregunta;

/**
 * Operaciones propias de las traducciones de preguntas (fragmento de
 * {@link PreguntaIdiomaRepository}).
 */
public interface PreguntaIdiomaOperations {

	/**
	 * Guarda cada pregunta importada como la traducción al idioma dado de la siguiente pregunta
	 * del tema, de ese tipo, que aún no la tiene; sin tema, en el tema del curso de cada uno de sus
	 * capítulos. Las respuestas se emparejan por posición.
	 *
	 * @return la primera pregunta traducida, o null si no se tradujo ninguna
	 */
	Pregunta insertarTraducciones(List<PreguntaDto> lista, TipoPregunta tipo, Long idCurso, Tema tema, String idioma);
}
