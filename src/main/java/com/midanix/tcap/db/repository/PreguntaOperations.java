package com.midanix.tcap.db.repository;

import java.util.List;
import java.util.Optional;

import app.dto.PreguntaIdDto;
import app.ixsatix.PreguntaDto;
import entities.Pregunta;
import entities.Tema;
import enums.TipoPregunta;

/**
 * Operaciones propias de las preguntas (fragmento de {@link PreguntaRepository}). El orden de
 * las preguntas de un tema es tipo descendente y, dentro del tipo, id ascendente.
 */
public interface PreguntaOperations {

	/**
	 * True if at least one question exists in any topic.
	 */
	boolean hasPreguntas();

	/**
	 * Guarda una pregunta nueva; su imagen comparte el id de la pregunta.
	 */
	void persistPregunta(Pregunta pregunta);

	/**
	 * Crea (sin guardarla) una pregunta del tipo dado a partir de una pregunta importada, con
	 * sus respuestas (barajadas si se pide), etiquetas, imagen y marcas LaTeX, enlazada al tema
	 * con el orden dado.
	 */
	Pregunta crearPregunta(PreguntaDto dto, TipoPregunta tipo, Tema tema, int orden, String idioma,
			boolean barajarRespuestas);

	/**
	 * Inserta preguntas importadas en un tema o, sin tema, en los temas del curso por capítulo.
	 */
	Pregunta insertarPreguntas(List<PreguntaDto> lista, TipoPregunta tipo, Long idCurso, Tema tema, String idioma,
			boolean barajarPreguntas, boolean barajarRespuestas);

	/**
	 * First question of the topic: highest type, then lowest id.
	 */
	Optional<PreguntaIdDto> findPrimeraPreguntaId(Long idTema);

	/**
	 * The question right after the given one in topic order. The caller passes that question's
	 * type.
	 */
	Optional<PreguntaIdDto> findSiguientePreguntaId(Long idTema, Long idPregunta, TipoPregunta tipo);

	/**
	 * The question right before the given one in topic order. The caller passes that question's
	 * type.
	 */
	Optional<PreguntaIdDto> findAnteriorPreguntaId(Long idTema, Long idPregunta, TipoPregunta tipo);

	/**
	 * Last question of the topic: lowest type, then highest id.
	 */
	Optional<PreguntaIdDto> findUltimaPreguntaId(Long idTema);
}
