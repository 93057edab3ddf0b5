/*
 * Runs integration tests of question translations, PreguntaIdioma with its RespuestaIdioma
 * answers, across PreguntaIdiomaRepository, PreguntaRepository and PreguntaIdiomaService, over H2
 * with each test rolled back. datos creates, with suffix I, one topic holding two TEST questions
 * and one DESARROLLO question. The traduccion helper saves an English translation with two answers
 * and an image for a given question. The tests check which questions lack a language, how
 * translations are counted and loaded, how the language is set in bulk, how imported rows fill
 * untranslated questions, and how the service applies translations to an exam's placement map.
 */
package com.midanix.tcap.db.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.tcap.db.repository.dto.PreguntaDatosDto;
import com.midanix.tcap.gui.main.TCap;

import app.ixsatix.PreguntaDto;
import app.ixsatix.PreguntaEnExamenDto;
import entities.Exam;
import entities.Pregunta;
import entities.PreguntaIdioma;
import entities.RespuestaIdioma;
import entities.Tema;
import enums.EstadoExamen;
import enums.TipoPregunta;
import media.ImagenPregunta;

@SpringBootTest(classes = TCap.class, properties = "spring.datasource.url=jdbc:h2:mem:tcap;MODE=MySQL;DB_CLOSE_DELAY=-1")
@Transactional
class PreguntaIdiomaRepositoryTest {

	@Autowired
	private PreguntaIdiomaRepository repository;

	@Autowired
	private PreguntaRepository preguntaRepository;

	@Autowired
	private PreguntaIdiomaService service;

	@Autowired
	private PreguntaEnExamenRepository preguntaEnExamenRepository;

	@Autowired
	private EntityManager em;

	private Datos datos;

	private Tema tema;

	private Pregunta p1;

	private Pregunta p2;

	@BeforeEach
	void datos() {
		datos = new Datos(em, "I");
		tema = datos.tema("Tema", 1);
		p1 = datos.pregunta(tema, TipoPregunta.TEST, "uno", 1);
		p2 = datos.pregunta(tema, TipoPregunta.TEST, "dos", 2);
		datos.pregunta(tema, TipoPregunta.DESARROLLO, "tres", 3);
	}

	/**
	 * Builds an en translation with two answers: the first has value A+, text suffix a1 and order
	 * 1, and the second has value A, suffix a2 and order 2. Each answer points back at the
	 * translation and sits in its list before guardarPreguntaIdioma saves it.
	 */
	private PreguntaIdioma traduccion(final Pregunta p, final String texto) {
		final PreguntaIdioma pi = new PreguntaIdioma();
		pi.setPregunta(p);
		pi.setIdioma("en");
		pi.setCuestion(texto);
		pi.setImagen(new ImagenPregunta(new byte[] {7}));
		for (int i = 1; i <= 2; i++) {
			final RespuestaIdioma r = new RespuestaIdioma();
			r.setPreguntaIdioma(pi);
			r.setTexto(texto + " a" + i);
			r.setValor(i == 1 ? "A+" : "A");
			r.setOrden(i);
			pi.getRespuestas().add(r);
		}
		return repository.guardarPreguntaIdioma(pi);
	}

	@Test
	void queriesAndStoresTranslations() {
		traduccion(p1, "one");
		// clear makes the queries below read the saved translation from the database.
		em.clear();

		// Only p1 has an en translation, so the other two questions, the essay one included, lack
		// it; sorting makes the check independent of query order.
		assertEquals(List.of("dos", "tres"), preguntaRepository.findPreguntasSinIdioma(tema.getId(), "en").stream()
				.map(PreguntaDatosDto::getCuestion).sorted().toList());
		assertEquals(1, repository.countPreguntasByTemaAndIdioma(tema.getId(), "en"));
		assertEquals(List.of("one"), repository.findDatosByTemasAndIdioma(Set.of(tema.getId()), "en").stream()
				.map(PreguntaDatosDto::getCuestion).toList());
		// The loaded translation's answers are expected in the order a1, a2.
		final PreguntaIdioma leida = repository.findWithRespuestasByPreguntaAndIdioma(p1.getId(), "en").get();
		assertEquals(List.of("one a1", "one a2"), leida.getRespuestas().stream().map(RespuestaIdioma::getTexto).toList());
		assertTrue(repository.findWithRespuestasByPreguntaAndIdioma(p2.getId(), "en").isEmpty());

		// updateIdioma is expected to report three updated questions, every question in this test,
		// and p2 reads es afterwards.
		assertEquals(3, preguntaRepository.updateIdioma("es"));
		em.clear();
		assertEquals("es", preguntaRepository.findById(p2.getId()).get().getIdioma());
	}

	@Test
	void insertarTraduccionesFillsNextUntranslatedQuestionsOfTheType() {
		traduccion(p1, "one");
		// Both rows are TEST imports without chapters, built by the shared dto helper.
		final List<PreguntaDto> importadas = new ArrayList<>(List.of(PreguntaRepositoryTest.dto("two"), PreguntaRepositoryTest.dto("extra")));

		// p1 is already translated, so the first row fills p2. The second row finds no further
		// untranslated TEST question, since the remaining one is DESARROLLO, so the count only
		// rises from 1 to 2. The method returns the first question it filled.
		final Pregunta primera = repository.insertarTraducciones(importadas, TipoPregunta.TEST, datos.curso.getId(), tema, "en");

		assertEquals(p2.getId(), primera.getId());
		final PreguntaIdioma two = repository.findWithRespuestasByPreguntaAndIdioma(p2.getId(), "en").get();
		assertEquals("two", two.getCuestion());
		// All four imported answers are stored, with the texts two r1 to two r4 from dto.
		assertEquals(List.of("two r1", "two r2", "two r3", "two r4"), two.getRespuestas().stream().map(RespuestaIdioma::getTexto).toList());
		assertEquals(2, repository.countPreguntasByTemaAndIdioma(tema.getId(), "en"));
		// With both TEST questions translated, a second run is expected to return null.
		assertNull(repository.insertarTraducciones(importadas, TipoPregunta.TEST, datos.curso.getId(), tema, "en"));
	}

	@Test
	void insertarTraduccionesWithoutTopicFollowsEachRowsChapters() {
		final Pregunta q = datos.pregunta(datos.tema("Tema 2", 2), TipoPregunta.TEST, "cuatro", 1);
		// With no topic given, each row is matched by its chapter list. The first row, chapter 1,
		// fills p1. The second lists 9, 1 and 2 and is applied to p2 in the topic created with 1
		// and to q in the topic created with 2, while 9 matches nothing.
		final List<PreguntaDto> importadas = List.of(PreguntaRepositoryTest.dto("one", 1), PreguntaRepositoryTest.dto("two", 9, 1, 2));

		assertEquals(p1.getId(), repository.insertarTraducciones(importadas, TipoPregunta.TEST, datos.curso.getId(), null, "en").getId());

		assertEquals("one", repository.findWithRespuestasByPreguntaAndIdioma(p1.getId(), "en").get().getCuestion());
		assertEquals("two", repository.findWithRespuestasByPreguntaAndIdioma(p2.getId(), "en").get().getCuestion());
		assertEquals("two", repository.findWithRespuestasByPreguntaAndIdioma(q.getId(), "en").get().getCuestion());
	}

	@Test
	void serviceStoresExamTranslationsByAnswerPosition() {
		traduccion(p1, "one");
		// A TEST exam holding p1 and p2 is checked against an empty DESARROLLO exam that is used
		// only for the failure case.
		final Exam examen = datos.examen("Final", LocalDate.now(), TipoPregunta.TEST, EstadoExamen.NUEVO);
		datos.enExamen(examen, p1, 1);
		datos.enExamen(examen, p2, 2);
		final Exam desarrollo = datos.examen("Práctica", LocalDate.now(), TipoPregunta.DESARROLLO, EstadoExamen.NUEVO);
		em.flush();
		em.clear();
		// Reading translations for a DESARROLLO exam is expected to throw InfrastructureException.
		assertThrows(InfrastructureException.class, () -> service.getPreguntasPorIdioma(desarrollo, "en"));

		final Map<Long, PreguntaEnExamenDto> preguntas = preguntaEnExamenRepository.mapPreguntasByExamen(examen);
		// Only p1 has an English translation, so only its placement is returned and p2's is left
		// out.
		final Map<Long, PreguntaEnExamenDto> guardadas = service.guardarPreguntas(examen, preguntas, "en");

		assertEquals(1, guardadas.size());
		final PreguntaEnExamenDto one = guardadas.values().iterator().next();
		assertEquals("one", one.getTexto());
		assertEquals(p1.getId(), one.getIdPregunta());
		final PreguntaEnExamenDto original = preguntas.get(one.getIdPreguntaEnExamen());
		// cada respuesta traducida va a la respuesta del examen de su misma posición, con su texto
		final List<Long> claves = new ArrayList<>(original.getRespuestas().keySet());
		// Each entry is value then text: the first key gets A+ with one a1, the second A with one
		// a2.
		assertArrayEquals(new String[] {"A+", "one a1"}, one.getRespuestas().get(claves.get(0)));
		assertArrayEquals(new String[] {"A", "one a2"}, one.getRespuestas().get(claves.get(1)));
		// The translation's one-byte image is carried onto the returned DTO.
		assertArrayEquals(new byte[] {7}, one.getImagen());
		// After saving, getPreguntasPorIdioma finds an entry for the same placement.
		assertNotEquals(null, service.getPreguntasPorIdioma(examen, "en").get(one.getIdPreguntaEnExamen()));
	}

	@Test
	void serviceGivesNoAnswersToAQuestionSavedWithout() {
		traduccion(p1, "one");
		traduccion(p2, "two");
		final Exam examen = datos.examen("Final", LocalDate.now(), TipoPregunta.TEST, EstadoExamen.NUEVO);
		final List<Long> ids = new ArrayList<>();
		// Each placement takes the current list size as its position, so the three get 0, 1 and 2,
		// and their ids are kept in that order.
		for (Pregunta p : List.of(p1, p2, datos.pregunta(tema, TipoPregunta.TEST, "cuatro", 4)))
			ids.add(datos.enExamen(examen, p, ids.size()).getId());
		em.flush();
		final Map<Long, PreguntaEnExamenDto> todas = preguntaEnExamenRepository.mapPreguntasByExamen(examen);
		// preguntas holds the same DTO objects as todas in placement order, so clearing answers
		// through todas also affects preguntas.
		final Map<Long, PreguntaEnExamenDto> preguntas = new LinkedHashMap<>();
		ids.forEach(id -> preguntas.put(id, todas.get(id)));
		// la segunda no trae respuestas y la tercera, sin traducción, se salta
		todas.get(ids.get(1)).setRespuestas(null);
		// The second placement comes back with an empty answer map, not null.
		assertTrue(service.guardarPreguntas(examen, preguntas, "en").get(ids.get(1)).getRespuestas().isEmpty());
	}
}
