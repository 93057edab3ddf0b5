/*
 * Runs integration tests of PreguntaEnExamenRepository, which holds questions as placed in exams,
 * over H2 with each test rolled back. datos uses Datos with suffix E to create two topics, one
 * TEST question in each and three exams. Question uno goes into January, March and a February exam
 * in state DESARROLLO_CERRADO, question dos only into January, and the January placement of uno
 * gets a one-byte image. The context is flushed and cleared, so each test loads from the database.
 * The tests cover reading a placement with its answers and exams, mapping an exam's placements,
 * saving edits, filtering used questions and marking placements invalid.
 */
package com.midanix.tcap.db.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.tcap.db.repository.dto.PreguntasUtilizadasExamenesDto;
import com.midanix.tcap.gui.main.TCap;

import app.ixsatix.PreguntaEnExamenDto;
import entities.Exam;
import entities.Pregunta;
import entities.PreguntaEnExamen;
import entities.RespuestaExamen;
import entities.Tema;
import enums.EstadoExamen;
import enums.TipoPregunta;
import media.ImagenPregunta;

@SpringBootTest(classes = TCap.class, properties = "spring.datasource.url=jdbc:h2:mem:tcap;MODE=MySQL;DB_CLOSE_DELAY=-1")
@Transactional
class PreguntaEnExamenRepositoryTest {

	@Autowired
	private PreguntaEnExamenRepository repository;

	@Autowired
	private EntityManager em;

	private Datos datos;

	private Tema tema1;

	private Tema tema2;

	private Pregunta p1;

	private Pregunta p2;

	private Exam enero;

	private Exam marzo;

	private PreguntaEnExamen pe1;

	private PreguntaEnExamen pe2;

	/**
	 * Every fixture date is the 10th of a 2024 month, so a bound on the 1st always falls between
	 * two exams.
	 */
	private static LocalDate fecha(final int mes) {
		return LocalDate.of(2024, mes, 10);
	}

	@BeforeEach
	void datos() {
		datos = new Datos(em, "E");
		tema1 = datos.tema("Tema 1", 1);
		tema2 = datos.tema("Tema 2", 2);
		p1 = datos.pregunta(tema1, TipoPregunta.TEST, "uno", 1);
		p2 = datos.pregunta(tema2, TipoPregunta.TEST, "dos", 1);
		enero = datos.examen("Enero", fecha(1), TipoPregunta.TEST, EstadoExamen.CORREGIDO);
		marzo = datos.examen("Marzo", fecha(3), TipoPregunta.TEST, EstadoExamen.NUEVO);
		pe1 = datos.enExamen(enero, p1, 1);
		// The image is set on the returned placement before the flush at the end of datos.
		pe1.setImagen(new ImagenPregunta(new byte[] {3}));
		pe2 = datos.enExamen(enero, p2, 2);
		datos.enExamen(marzo, p1, 1);
		// findExamInfoByPreguntaId includes this February exam, but none of the
		// findPreguntasUtilizadas results below do.
		datos.enExamen(datos.examen("Otro", fecha(2), TipoPregunta.TEST, EstadoExamen.DESARROLLO_CERRADO), p1, 1);
		em.flush();
		em.clear();
	}

	@Test
	void readsExamQuestionsAndTheirExams() {
		final PreguntaEnExamen leida = repository.findById(pe1.getId()).get();
		// The reloaded placement is expected to have two answers and the one-byte image.
		assertEquals(2, leida.getRespuestas().size());
		assertEquals(1, leida.getImagen().getImagen().length);
		assertEquals(List.of("Enero", "Marzo", "Otro"), repository.findExamInfoByPreguntaId(p1.getId()).stream()
				.map(e -> e.getDescripcion()).sorted().toList());
		assertEquals("KE", repository.findExamInfoByPreguntaId(p2.getId()).get(0).getCodigoCurso());

		// The map is keyed by placement id, so pe2's entry points back at question p2.
		final Map<Long, PreguntaEnExamenDto> mapa = repository.mapPreguntasByExamen(em.find(Exam.class, enero.getId()));
		assertEquals(2, mapa.size());
		assertEquals(p2.getId(), mapa.get(pe2.getId()).getIdPregunta());
		// Once the exam's type is changed to DESARROLLO, the same mapping call is expected to
		// throw InfrastructureException.
		enero.setTipo(TipoPregunta.DESARROLLO);
		assertThrows(InfrastructureException.class, () -> repository.mapPreguntasByExamen(enero));

		// Text changes on the placement and on one of its answers must both persist through
		// savePreguntaEnExamen; flush and clear make the reload read them from the database.
		leida.setTexto("cambiado");
		leida.getRespuestas().iterator().next().setTexto("respuesta cambiada");
		repository.savePreguntaEnExamen(leida);
		em.flush();
		em.clear();
		final PreguntaEnExamen guardada = repository.findById(pe1.getId()).get();
		assertEquals("cambiado", guardada.getTexto());
		assertEquals("respuesta cambiada", guardada.getRespuestas().iterator().next().getTexto());
	}

	/**
	 * Formats each used question as exam description:question text. The subject filter is passed
	 * as null and the dates as LocalDate.
	 */
	private List<String> usadas(final Long idCentro, final Long idCurso, final Long idTema, final LocalDate desde, final LocalDate hasta) {
		return repository.findPreguntasUtilizadas(idCentro, null, idCurso, idTema, desde, hasta).stream()
				.map(u -> u.getDescripcion() + ":" + u.getCuestion()).toList();
	}

	@Test
	void findPreguntasUtilizadasFiltersByEachField() {
		// With no filters, the three placements in January and March come back in the order shown.
		assertEquals(List.of("Enero:uno", "Marzo:uno", "Enero:dos"), usadas(null, null, null, null, null));
		assertEquals(List.of("Enero:dos"), usadas(datos.centro.getId(), datos.curso.getId(), tema2.getId(), null, null));
		// A start of 1 February leaves March only; an end of 1 February leaves the two January
		// placements.
		assertEquals(List.of("Marzo:uno"), usadas(null, null, null, LocalDate.of(2024, 2, 1), null));
		assertEquals(List.of("Enero:uno", "Enero:dos"), usadas(null, null, null, null, LocalDate.of(2024, 2, 1)));
		// An unknown centre id gives an empty list.
		assertTrue(usadas(-1L, null, null, null, null).isEmpty());
		// This overload takes java.util.Date bounds and filters by subject. A start equal to the
		// March exam's date still returns it, so the start bound is inclusive.
		final List<PreguntasUtilizadasExamenesDto> porFecha = repository.findPreguntasUtilizadas(null, datos.asignatura.getId(),
				null, null, java.sql.Date.valueOf(fecha(3)), (Date) null);
		assertEquals(List.of(marzo.getId()), porFecha.stream().map(PreguntasUtilizadasExamenesDto::getIdExamen).toList());
	}

	@Test
	void actualizarValidezLeavesIdsInBothListsInvalid() {
		// pe2 appears in both lists and ends invalid together with every one of its answers; pe1
		// appears only in the first and stays valid, answers included.
		repository.actualizarValidez(List.of(pe1.getId(), pe2.getId()), List.of(pe2.getId()));
		// clear makes each findById below reload from the database.
		em.clear();
		assertEquals(false, repository.findById(pe1.getId()).get().isInvalida());
		final PreguntaEnExamen invalida = repository.findById(pe2.getId()).get();
		assertTrue(invalida.isInvalida());
		assertTrue(invalida.getRespuestas().stream().allMatch(RespuestaExamen::isInvalida));
		assertTrue(repository.findById(pe1.getId()).get().getRespuestas().stream().noneMatch(RespuestaExamen::isInvalida));
	}
}
