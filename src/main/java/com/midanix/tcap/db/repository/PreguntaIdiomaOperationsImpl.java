/*
 * Imports translations of questions. Each imported row is stored as a translation, in the given
 * language, of the next question in its target topic, taken by ascending id, of the requested type
 * and not yet translated. The target topic is the given one or, when none is given, the course
 * topic of each chapter the row lists. Two maps last for the whole call: topics looked up per
 * chapter, and one iterator of untranslated questions per topic, so successive rows use successive
 * questions. traduccion builds the unsaved entity and is also used by
 * PreguntaOperationsImpl.crearPregunta.
 */
package com.midanix.tcap.db.repository;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.transaction.annotation.Transactional;

import com.midanix.tcap.db.repository.dto.PreguntaDatosDto;

import app.ixsatix.PreguntaDto;
import entities.Pregunta;
import entities.PreguntaIdioma;
import entities.RespuestaIdioma;
import entities.Tema;
import enums.TipoPregunta;
import media.ImagenPregunta;
import media.ImagenRespuesta;

/**
 * Operaciones propias de las traducciones de preguntas.
 */
public class PreguntaIdiomaOperationsImpl implements PreguntaIdiomaOperations {

	@PersistenceContext
	private EntityManager entityManager;

	// perezoso: el repositorio se crea con este fragmento
	@Autowired
	@Lazy
	private PreguntaRepository preguntaRepository;

	@Override
	@Transactional
	public Pregunta insertarTraducciones(final List<PreguntaDto> lista, final TipoPregunta tipo, final Long idCurso,
			final Tema tema, final String idioma) {
		// sin tema, cada fila va a los temas del curso de sus capítulos; los que el curso no tiene se saltan
		final Map<Integer, Optional<Tema>> temas = new HashMap<>();
		// Each topic's list is read once, on first use, before this call inserts anything there.
		// The shared iterator then ensures two rows never receive the same question.
		final Map<Long, Iterator<PreguntaDatosDto>> pendientes = new HashMap<>();
		// Id of the first question translated, used to return the whole question at the end.
		Long primera = null;
		for (PreguntaDto dto : lista) {
			// If a row lists the same chapter twice, that topic appears twice here and receives
			// two translations. A row with neither a topic nor chapters produces nothing.
			final List<Tema> destinos = tema != null ? List.of(tema)
					: dto.getCapitulos() == null ? List.of()
					: dto.getCapitulos().stream()
							.map(c -> temas.computeIfAbsent(c, k -> preguntaRepository.findTemaByCursoAndCapitulo(idCurso, k)))
							.flatMap(Optional::stream).toList();
			for (Tema destino : destinos) {
				final Iterator<PreguntaDatosDto> siguientes = pendientes.computeIfAbsent(destino.getId(),
						id -> preguntaRepository.findPreguntasSinIdioma(id, idioma).stream()
								.filter(p -> p.getTipo() == tipo)
								.sorted(Comparator.comparing(PreguntaDatosDto::getId))
								.iterator());
				// When a topic has no untranslated question of this type left, the row is skipped
				// for that topic without any error.
				if (!siguientes.hasNext())
					continue;
				// getReference links the translation by id without reading the question's data.
				final PreguntaIdioma traduccion = traduccion(dto,
						entityManager.getReference(Pregunta.class, siguientes.next().getId()), idioma);
				entityManager.persist(traduccion);
				if (primera == null)
					primera = traduccion.getPregunta().getId();
			}
		}
		// Returns null when nothing was inserted, for example with an empty list or with no free
		// questions left.
		return primera == null ? null : preguntaRepository.findById(primera).orElse(null);
	}

	/**
	 * @return la traducción al idioma dado de la pregunta, con las respuestas del dto por posición
	 */
	static PreguntaIdioma traduccion(final PreguntaDto dto, final Pregunta pregunta, final String idioma) {
		final PreguntaIdioma traduccion = new PreguntaIdioma();
		traduccion.setPregunta(pregunta);
		traduccion.setIdioma(idioma);
		traduccion.setCuestion(dto.getText());
		if (dto.getImage() != null && dto.getImage().getLeft() != null)
			traduccion.setImagen(new ImagenPregunta(dto.getImage().getLeft()));
		// Answers are numbered 1, 2, 3 in the iteration order of the answers map, not by the key
		// values. Index 0 of each array is the value and index 1 is the text.
		int orden = 0;
		for (Integer k : dto.getAnswers().keySet()) {
			final RespuestaIdioma respuesta = new RespuestaIdioma();
			respuesta.setPreguntaIdioma(traduccion);
			respuesta.setValor(dto.getAnswers().get(k)[0]);
			respuesta.setTexto(dto.getAnswers().get(k)[1]);
			respuesta.setOrden(++orden);
			// The answer image is looked up with the same key. A missing entry or null bytes
			// leaves the answer without an image, and the image path is not stored.
			if (dto.getAnswerImages().get(k) != null && dto.getAnswerImages().get(k).getLeft() != null)
				respuesta.setImagen(new ImagenRespuesta(dto.getAnswerImages().get(k).getLeft()));
			traduccion.getRespuestas().add(respuesta);
		}
		return traduccion;
	}
}
