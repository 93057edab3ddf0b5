/*
 * Builds questions from imported data, saves them, and walks a topic's questions in the fixed
 * order of type descending, then id ascending. crearPregunta turns an import DTO into an unsaved
 * question with its answers or essay answer, tags, translation, images and topic link.
 * persistPregunta saves it, holding the images back until their owner has an id. The four
 * navigation methods add a condition and an ordering to NAVEGACION and read one row through
 * primera. insertarPreguntas only forwards to the repository.
 */
package com.midanix.tcap.db.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.transaction.annotation.Transactional;

import app.dto.PreguntaIdDto;
import app.ixsatix.PreguntaDto;
import entities.Etiqueta;
import entities.Pregunta;
import entities.PreguntaTema;
import entities.Respuesta;
import entities.RespuestaDesarrollo;
import entities.Tema;
import enums.TipoPregunta;
import media.Imagen;
import media.ImagenPregunta;
import media.ImagenRespuesta;
import media.ImagenRespuestaDesarrollo;

/**
 * Operaciones propias de las preguntas.
 */
public class PreguntaOperationsImpl implements PreguntaOperations {

	/**
	 * This is the base query with no ORDER BY; callers append conditions that start with AND, then
	 * their own ordering.
	 */
	private static final String NAVEGACION = """
			SELECT new app.dto.PreguntaIdDto(p.id)
			  FROM Pregunta p
			 INNER JOIN p.temas t
			 WHERE t.tema.id = :idTema
			""";

	@PersistenceContext
	private EntityManager entityManager;

	// perezoso: el repositorio se crea con este fragmento
	@Autowired
	@Lazy
	private PreguntaRepository preguntaRepository;

	@Override
	public boolean hasPreguntas() {
		// Reads at most one id instead of counting every question.
		return !entityManager.createQuery("SELECT p.id FROM Pregunta p").setMaxResults(1).getResultList().isEmpty();
	}

	@Override
	@Transactional
	public void persistPregunta(final Pregunta pregunta) {
		// The images are taken off before persist and put back afterwards, because each one takes
		// its id from an owner that has no id until persist has run.
		final ImagenPregunta imagen = pregunta.getImagen();
		final RespuestaDesarrollo desarrollo = pregunta.getRespuestaDesarrollo();
		final ImagenRespuestaDesarrollo imagenDesarrollo = desarrollo == null ? null : desarrollo.getImagen();
		pregunta.setImagen(null);
		if (desarrollo != null)
			desarrollo.setImagen(null);
		entityManager.persist(pregunta);
		// las imágenes se guardan después, con el id de su propietario
		final Session session = entityManager.unwrap(Session.class);
		if (imagen != null) {
			imagen.setId(pregunta.getId());
			session.save(imagen);
			pregunta.setImagen(imagen);
		}
		if (imagenDesarrollo != null) {
			// The essay-answer image takes the essay answer's id, not the question's id.
			imagenDesarrollo.setId(desarrollo.getId());
			session.save(imagenDesarrollo);
			desarrollo.setImagen(imagenDesarrollo);
		}
	}

	@Override
	@Transactional
	public Pregunta crearPregunta(final PreguntaDto dto, final TipoPregunta tipo, final Tema tema, final int orden,
			final String idioma, final boolean barajarRespuestas) {
		final Pregunta pregunta = new Pregunta();
		pregunta.setCuestion(dto.getText());
		pregunta.setTipo(tipo);
		pregunta.setDificultad(dto.getDifficulty());
		pregunta.setEsLatex(dto.getLatex());
		pregunta.setIdioma(idioma);
		pregunta.setImagen(imagen(dto.getImage(), ImagenPregunta::new));
		// Tags are split on runs of whitespace after trimming, so " alg  mat " gives alg and mat.
		// Each tag passes through merge, and the instance that merge returns is the one linked to
		// the question.
		if (dto.getTags() != null)
			for (String nombre : dto.getTags().trim().split("\\s+"))
				if (!nombre.isEmpty())
					pregunta.getEtiquetas().add(entityManager.merge(new Etiqueta(nombre)));
		if (dto.getTraduccion() != null)
			pregunta.getTraducciones().add(PreguntaIdiomaOperationsImpl.traduccion(dto.getTraduccion(), pregunta,
					dto.getTraduccion().getIdioma()));
		// The keys are copied so that shuffling does not reorder the DTO's map.
		final List<Integer> claves = new ArrayList<>(dto.getAnswers().keySet());
		// An essay question keeps only the first answer's text and LaTeX flag; its value column
		// and all later answers are ignored.
		if (tipo == TipoPregunta.DESARROLLO) {
			if (!claves.isEmpty()) {
				final Integer k = claves.get(0);
				final RespuestaDesarrollo desarrollo = new RespuestaDesarrollo();
				desarrollo.setTexto(dto.getAnswers().get(k)[1]);
				desarrollo.setEsLatex(dto.getAnswerLatex().get(k));
				desarrollo.setImagen(imagen(dto.getAnswerImages().get(k), ImagenRespuestaDesarrollo::new));
				desarrollo.setPregunta(pregunta);
				pregunta.setRespuestaDesarrollo(desarrollo);
			}
		} else {
			if (barajarRespuestas)
				Collections.shuffle(claves);
			// Shuffling changes only the order numbers given here. For example, keys 1, 2, 3
			// shuffled to 3, 2, 1 give answer 3 order 1.
			int n = 0;
			for (Integer k : claves) {
				final Respuesta respuesta = new Respuesta();
				respuesta.setPregunta(pregunta);
				respuesta.setValor(dto.getAnswers().get(k)[0]);
				respuesta.setTexto(dto.getAnswers().get(k)[1]);
				respuesta.setEsLatex(dto.getAnswerLatex().get(k));
				respuesta.setImagen(imagen(dto.getAnswerImages().get(k), ImagenRespuesta::new));
				respuesta.setOrden(++n);
				pregunta.getRespuestas().add(respuesta);
			}
		}
		// The topic link carries the given order and has a null id until it is saved.
		pregunta.getTemas().add(new PreguntaTema(null, tema, pregunta, orden));
		return pregunta;
	}

	/**
	 * @return la imagen con una copia de su original, o null si no hay bytes
	 */
	private static <T extends Imagen> T imagen(final ImmutablePair<byte[], String> par,
			final Function<byte[], T> constructor) {
		// A path whose bytes could not be read yields no image.
		if (par == null || par.getLeft() == null)
			return null;
		final T imagen = constructor.apply(par.getLeft());
		imagen.guardarCopia();
		return imagen;
	}

	@Override
	public Pregunta insertarPreguntas(final List<PreguntaDto> lista, final TipoPregunta tipo, final Long idCurso,
			final Tema tema, final String idioma, final boolean barajarPreguntas, final boolean barajarRespuestas) {
		// el repositorio la implementa como método por defecto
		return preguntaRepository.insertarPreguntas(lista, tipo, idCurso, tema, idioma, barajarPreguntas,
				barajarRespuestas);
	}

	@Override
	public Optional<PreguntaIdDto> findPrimeraPreguntaId(final Long idTema) {
		// First question: the highest type, then the lowest id within it.
		return primera(NAVEGACION + " ORDER BY p.tipo DESC, p.id", Map.of("idTema", idTema));
	}

	@Override
	public Optional<PreguntaIdDto> findSiguientePreguntaId(final Long idTema, final Long idPregunta,
			final TipoPregunta tipo) {
		// Next question: a lower type, or the same type with a greater id. For example, from id 7,
		// a question of the same type with id 9 comes before any question of a lower type.
		return primera(NAVEGACION + " AND (p.tipo < :tipo OR (p.tipo = :tipo AND p.id > :idPregunta))"
				+ " ORDER BY p.tipo DESC, p.id", Map.of("idTema", idTema, "idPregunta", idPregunta, "tipo", tipo));
	}

	@Override
	public Optional<PreguntaIdDto> findAnteriorPreguntaId(final Long idTema, final Long idPregunta,
			final TipoPregunta tipo) {
		// Previous question: the same as next with every comparison and sort direction reversed,
		// so the single row returned is the nearest preceding question.
		return primera(NAVEGACION + " AND (p.tipo > :tipo OR (p.tipo = :tipo AND p.id < :idPregunta))"
				+ " ORDER BY p.tipo, p.id DESC", Map.of("idTema", idTema, "idPregunta", idPregunta, "tipo", tipo));
	}

	@Override
	public Optional<PreguntaIdDto> findUltimaPreguntaId(final Long idTema) {
		// Last question: the lowest type, then the highest id within it.
		return primera(NAVEGACION + " ORDER BY p.tipo, p.id DESC", Map.of("idTema", idTema));
	}

	private Optional<PreguntaIdDto> primera(final String jpql, final Map<String, Object> parametros) {
		final var query = entityManager.createQuery(jpql, PreguntaIdDto.class).setMaxResults(1);
		// The Map.of calls above reject null values, so a null idTema, idPregunta or tipo throws
		// NullPointerException before any query is built.
		parametros.forEach(query::setParameter);
		// Returns an empty Optional when no row matches, for example when moving next from the
		// topic's last question.
		return query.getResultStream().findFirst();
	}
}
