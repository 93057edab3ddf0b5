/*
 * Runs integration tests of PreguntaRepository over H2 with each test rolled back; datos creates,
 * with suffix P, two topics created with 1 and 2. The tests check navigation through a topic's
 * questions and bulk insertion of imported PreguntaDto rows, either into a given topic or by
 * chapter. They also cover linking, appending, moving and unlinking questions between topics, and
 * a cascading delete that keeps exam placements. The static dto builder also produces the import
 * rows used by PreguntaIdiomaRepositoryTest.
 */
package com.midanix.tcap.db.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import com.midanix.tcap.db.repository.dto.PreguntaDatosDto;
import com.midanix.tcap.gui.main.TCap;

import app.ixsatix.PreguntaDto;
import entities.Exam;
import entities.Pregunta;
import entities.PreguntaEnExamen;
import entities.PreguntaIdioma;
import entities.PreguntaTema;
import entities.Respuesta;
import entities.RespuestaIdioma;
import entities.Tema;
import enums.EstadoExamen;
import enums.TipoPregunta;

@SpringBootTest(classes = TCap.class, properties = "spring.datasource.url=jdbc:h2:mem:tcap;MODE=MySQL;DB_CLOSE_DELAY=-1")
@Transactional
class PreguntaRepositoryTest {

	@Autowired
	private PreguntaRepository repository;

	@Autowired
	private EntityManager em;

	private Datos datos;

	private Tema tema1;

	private Tema tema2;

	@BeforeEach
	void datos() {
		datos = new Datos(em, "P");
		tema1 = datos.tema("Tema 1", 1);
		tema2 = datos.tema("Tema 2", 2);
	}

	/**
	 * Builds an import row with difficulty 2, no LaTeX, a two-byte image named img.png and the
	 * given chapter numbers. The four answers are keyed 1 to 4; the first has value A+ and the
	 * others A, with texts like texto r1, empty image pairs and false LaTeX flags.
	 */
	static PreguntaDto dto(final String texto, final Integer... capitulos) {
		final PreguntaDto dto = new PreguntaDto();
		dto.setText(texto);
		// The double space checks tag splitting: the insertion test expects exactly the tags uno
		// and dos.
		dto.setTags("uno  dos");
		dto.setDifficulty(2);
		dto.setLatex(false);
		dto.setCapitulos(List.of(capitulos));
		dto.setImage(ImmutablePair.of(new byte[] {1, 2}, "img.png"));
		for (int i = 1; i <= 4; i++) {
			dto.getAnswers().put(i, new String[] {i == 1 ? "A+" : "A", texto + " r" + i});
			dto.getAnswerImages().put(i, ImmutablePair.of(null, null));
			dto.getAnswerLatex().put(i, false);
		}
		return dto;
	}

	/**
	 * Passing null as the type returns the question texts of one topic across all types.
	 */
	private List<String> textos(final Long idTema) {
		return repository.findDatosByTemasAndTipo(Set.of(idTema), null).stream().map(PreguntaDatosDto::getCuestion).toList();
	}

	@Test
	void navigatesTopicInTypeThenIdOrder() {
		final Pregunta d1 = datos.pregunta(tema1, TipoPregunta.DESARROLLO, "d1", 1);
		final Pregunta t1 = datos.pregunta(tema1, TipoPregunta.TEST, "t1", 2);
		final Pregunta t2 = datos.pregunta(tema1, TipoPregunta.TEST, "t2", 3);

		// Navigation runs t1, t2, d1: TEST before DESARROLLO, then by id. So t1 comes first even
		// though d1 was created earlier, d1 has no next question and t1 has no previous one.
		assertEquals(t1.getId(), repository.findPrimeraPreguntaByTema(tema1.getId()).get().getId());
		assertEquals(t2.getId(), repository.findSiguientePregunta(tema1.getId(), t1).get().getId());
		assertEquals(d1.getId(), repository.findSiguientePregunta(tema1.getId(), t2).get().getId());
		assertTrue(repository.findSiguientePregunta(tema1.getId(), d1).isEmpty());
		assertEquals(t2.getId(), repository.findAnteriorPregunta(tema1.getId(), d1).get().getId());
		assertTrue(repository.findAnteriorPregunta(tema1.getId(), t1).isEmpty());
		assertEquals(d1.getId(), repository.findUltimaPregunta(tema1.getId()).get().getId());
		assertEquals(3, repository.countPreguntasPosteriores(tema1.getId(), d1.getId(), TipoPregunta.DESARROLLO));
		assertTrue(repository.findPrimeraPreguntaByTema(tema2.getId()).isEmpty());
	}

	@Test
	void insertsIntoTopicOrIntoChapterTopics() {
		datos.pregunta(tema1, TipoPregunta.TEST, "existente", 1);
		final List<PreguntaDto> lista = new ArrayList<>(List.of(dto("a"), dto("b"), dto("c")));

		final Pregunta primera = repository.insertarPreguntas(lista, TipoPregunta.TEST, datos.curso.getId(), tema1, "es", true, true);

		// The returned question is the first row inserted. Its topic link has order 2 because one
		// question already sat in tema1, and its image shares the question's id.
		assertEquals(lista.get(0).getText(), primera.getCuestion());
		assertEquals(4, primera.getRespuestas().size());
		assertEquals(Set.of("uno", "dos"), primera.getEtiquetas().stream().map(e -> e.getNombre()).collect(java.util.stream.Collectors.toSet()));
		assertEquals(primera.getId(), primera.getImagen().getId());
		assertEquals(2, primera.getTemas().iterator().next().getOrden());
		// tema1 now holds the existing question plus the three inserted ones.
		assertEquals(4, repository.countPreguntaTemasByTema(tema1.getId()));

		// With a null topic, rows go to topics by chapter. x lists 2 and 1, so it is linked to
		// both topics, and the returned question's first link is tema2. y lists only 7, which
		// matches no topic, so it lands nowhere and tema1 ends with five links.
		final Pregunta porCapitulo = repository.insertarPreguntas(new ArrayList<>(List.of(dto("x", 2, 1), dto("y", 7))),
				TipoPregunta.TEST, datos.curso.getId(), null, null, false, false);
		assertEquals(tema2.getId(), porCapitulo.getTemas().iterator().next().getTema().getId());
		assertTrue(textos(tema1.getId()).contains("x"));
		assertEquals(List.of("x"), textos(tema2.getId()));
		assertFalse(textos(tema1.getId()).contains("y"));
		assertEquals(5, repository.countPreguntaTemasByTema(tema1.getId()));
		// An empty list inserts nothing and returns null.
		assertNull(repository.insertarPreguntas(new ArrayList<>(), TipoPregunta.TEST, datos.curso.getId(), tema1, null, false, false));
	}

	@Test
	void managesTopicLinks() {
		final Pregunta a = datos.pregunta(tema1, TipoPregunta.TEST, "a", 1);
		final Pregunta b = datos.pregunta(tema1, TipoPregunta.TEST, "b", 2);
		final Pregunta d = datos.pregunta(tema1, TipoPregunta.DESARROLLO, "d", 3);
		final Pregunta c = datos.pregunta(tema2, TipoPregunta.TEST, "c", 1);
		// flush makes the four new questions visible to the queries below.
		em.flush();

		// The TEST filter drops d; without a filter, tema1 shows a, b and d in that order.
		assertEquals(List.of("a", "b"), repository.findDatosByTemasAndTipo(Set.of(tema1.getId()), TipoPregunta.TEST)
				.stream().map(PreguntaDatosDto::getCuestion).toList());
		assertEquals(List.of("a", "b", "d"), textos(tema1.getId()));

		// Each Object[] pairs a question id with an order. The pair with a null id adds no link,
		// so tema2 counts only c and a.
		repository.addPreguntasToTema(tema2.getId(), List.of(new Object[] {a.getId(), 5}, new Object[] {null, 6}));
		assertTrue(repository.existsPreguntaEnTema(tema2.getId(), a.getId()));
		assertEquals(2, repository.countPreguntaTemasByTema(tema2.getId()));

		final List<PreguntaDatosDto> deTema1 = repository.findDatosByTemasAndTipo(Set.of(tema1.getId()), null);
		// Appending a, b and d adds only b and d, since a is already linked to tema2, and returns
		// 2.
		assertEquals(2, repository.appendPreguntasToTema(tema2.getId(), deTema1));
		assertEquals(List.of("a", "b", "c", "d"), textos(tema2.getId()));

		// Removing b and d from tema2 deletes exactly those two links.
		assertEquals(2, repository.deletePreguntaTemas(Set.of(tema2.getId()), Set.of(b.getId(), d.getId())));
		// a ya está en el destino: solo se quita del origen; b se mueve
		assertEquals(2, repository.moverPreguntas(tema1.getId(), tema2.getId(),
				repository.findDatosByTemasAndTipo(Set.of(tema1.getId()), TipoPregunta.TEST)));
		// After the move, tema1 keeps only d, which the TEST filter did not select.
		assertEquals(List.of("d"), textos(tema1.getId()));
		assertEquals(List.of("a", "b", "c"), textos(tema2.getId()));
		assertEquals(3, repository.countPreguntaTemasByTema(tema2.getId()));
		// c was only ever linked to tema2.
		assertFalse(repository.existsPreguntaEnTema(tema1.getId(), c.getId()));
	}

	@Test
	void savesAndDeletesKeepingExams() {
		// hasPreguntas must not report true while count is 0.
		assertFalse(repository.hasPreguntas() && repository.count() == 0);
		final Pregunta nueva = repository.crearPregunta(dto("nueva"), TipoPregunta.TEST, tema1, 1, null, false);
		// The saved question is expected with its four answers in key order.
		final Pregunta guardada = repository.savePregunta(nueva);
		assertEquals(List.of("nueva r1", "nueva r2", "nueva r3", "nueva r4"),
				guardada.getRespuestas().stream().map(Respuesta::getTexto).toList());
		assertTrue(repository.hasPreguntas());

		guardada.setCuestion("cambiada");
		repository.savePregunta(guardada);
		em.clear();
		assertEquals("cambiada", repository.findById(guardada.getId()).get().getCuestion());

		final Exam examen = datos.examen("Parcial", LocalDate.now(), TipoPregunta.TEST, EstadoExamen.NUEVO);
		final PreguntaEnExamen enExamen = datos.enExamen(examen, repository.findById(guardada.getId()).get(), 1);
		// A translation with one answer is attached so the cascade can be checked on both.
		final PreguntaIdioma traduccion = new PreguntaIdioma();
		traduccion.setPregunta(em.find(Pregunta.class, guardada.getId()));
		final RespuestaIdioma respuesta = new RespuestaIdioma();
		respuesta.setPreguntaIdioma(traduccion);
		traduccion.getRespuestas().add(respuesta);
		em.persist(traduccion);
		em.flush();
		em.clear();
		// The cascading delete is expected to remove the question, its topic links and its
		// translation with its answer. The exam stays, and its placement stays with a null
		// question reference and the text cambiada it holds.
		repository.deletePreguntaCascade(guardada.getId());
		em.flush();
		em.clear();
		assertFalse(repository.existsById(guardada.getId()));
		final PreguntaEnExamen queda = em.find(PreguntaEnExamen.class, enExamen.getId());
		assertNull(queda.getPregunta());
		assertEquals("cambiada", queda.getTexto());
		assertNotEquals(0, em.createQuery("SELECT COUNT(e) FROM Examen e", Long.class).getSingleResult());
		// The deleted question was the only one in this test, so no topic link remains.
		assertTrue(em.createQuery("SELECT t FROM PreguntaTema t", PreguntaTema.class).getResultList().isEmpty());
		assertNull(em.find(PreguntaIdioma.class, traduccion.getId()));
		assertNull(em.find(RespuestaIdioma.class, respuesta.getId()));
	}
}
