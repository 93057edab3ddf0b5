/*
 * Runs integration tests of the grade queries in ExamenRepository over H2, rolling each test back.
 * datos builds two fixture sets through Datos with suffixes N and M. The first has four exams of
 * different types, states and dates, and three enrolments, one of them never graded; the second
 * adds one student graded on the January exam. A Correccion with group 2 is attached to notaZoe,
 * and the context is flushed and cleared so every query reads from the database. The tests cover
 * per-course grade lists, exam selection by dates and type, a per-student grade matrix and grade
 * deletion.
 */
package com.midanix.tcap.db.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.gui.main.TCap;

import app.dto.CourseDto;
import app.dto.NotaDto;
import entities.Correccion;
import entities.Exam;
import entities.Nota;
import enums.EstadoExamen;
import enums.TipoPregunta;
import session.AppSession;

@SpringBootTest(classes = TCap.class, properties = "spring.datasource.url=jdbc:h2:mem:tcap;MODE=MySQL;DB_CLOSE_DELAY=-1")
@Transactional
class NotasExamenTest {

	@Autowired
	private ExamenRepository repository;

	@Autowired
	private EntityManager em;

	private Datos datos;

	private Exam enero;

	private Exam marzo;

	private Exam desarrollo;

	private Nota notaZoe;

	@BeforeEach
	void datos() {
		datos = new Datos(em, "N");
		final Datos otro = new Datos(em, "M");
		enero = datos.examen("Enero", LocalDate.of(2024, 1, 10), TipoPregunta.TEST, EstadoExamen.CORREGIDO);
		marzo = datos.examen("Marzo", LocalDate.of(2024, 3, 10), TipoPregunta.TEST, EstadoExamen.CERRADO);
		desarrollo = datos.examen("Desarrollo", LocalDate.of(2024, 2, 10), TipoPregunta.DESARROLLO,
				EstadoExamen.DESARROLLO_CORREGIDO);
		// This exam is TEST, in state NUEVO and dated inside every range used below, yet no
		// expected exam list includes it.
		datos.examen("Nuevo", LocalDate.of(2024, 2, 1), TipoPregunta.TEST, EstadoExamen.NUEVO);
		final var zoe = datos.matricula("Zoe", "Alba", "11111111A");
		final var ana = datos.matricula("Ana", "Zapata", "22222222B");
		datos.matricula("Luis", "Moreno", "33333333C");
		notaZoe = datos.nota(enero, zoe, "7.5");
		datos.nota(enero, ana, "5");
		datos.nota(marzo, ana, "8");
		datos.nota(desarrollo, zoe, "4");
		// This grade belongs to the second fixture set's course, so it shows up only when no
		// course is passed.
		datos.nota(enero, otro.matricula("Pedro", "Ruiz", "44444444D"), "6");
		final Correccion correccion = new Correccion();
		correccion.setNota(notaZoe);
		correccion.setGrupo(2);
		em.persist(correccion);
		em.flush();
		em.clear();
	}

	/**
	 * Normalises grades for string comparison: stripTrailingZeros plus toPlainString turn 7.50
	 * into 7.5 and 5.00 into 5. Null stays null, so a missing grade prints as the text null.
	 */
	private static String txt(final BigDecimal valor) {
		return valor == null ? null : valor.stripTrailingZeros().toPlainString();
	}

	/**
	 * Lists the January exam's grades as name:dni:grade strings. The three flags go straight to
	 * findNotasPorCurso, and the ExamenDto carries only the exam id.
	 */
	private List<String> notas(final CourseDto curso, final boolean nombre, final boolean dni, final boolean todos) {
		return repository.findNotasPorCurso(curso, new ExamenDto(enero.getId(), null), nombre, dni, todos).stream()
				.map(n -> n.getNombre() + ":" + n.getDni() + ":" + txt(n.getNota())).toList();
	}

	@Test
	void findNotasPorCurso() {
		final CourseDto curso = new CourseDto(datos.curso.getId(), "KN", null);
		assertEquals(List.of("Zoe:11111111A:7.5", "Ana:22222222B:5"), notas(curso, false, false, false));
		assertEquals(List.of("Zoe:11111111A:7.5", "Luis:33333333C:null", "Ana:22222222B:5"), notas(curso, false, false, true));
		// With the nombre flag true, the same three rows come back in a different order.
		assertEquals(List.of("Ana:22222222B:5", "Luis:33333333C:null", "Zoe:11111111A:7.5"), notas(curso, true, false, true));
		// A null course widens the query to both fixture sets, so the grade of 6 appears between
		// 7.5 and 5.
		assertEquals(List.of("Zoe:11111111A:7.5", "Pedro:44444444D:6", "Ana:22222222B:5"), notas(null, false, false, false));
		// The first row is the grade of 7.5, which carries the Correccion from datos, so its group
		// is 2.
		assertEquals(2, repository.findNotasPorCurso(curso, new ExamenDto(enero.getId(), null), false, false, false)
				.get(0).getGrupo());
		// Decimals are a session-wide setting, so the finally block resets them to 0 even if the
		// assertion fails. With dni true and one decimal, the expected DNIs have their last
		// character replaced by an asterisk.
		AppSession.getInstance().setDecimales(1);
		try {
			assertEquals(List.of("Zoe:11111111*:7.5", "Ana:22222222*:5"), notas(curso, false, true, false));
		} finally {
			AppSession.getInstance().setDecimales(0);
		}
	}

	@Test
	void findExamenesPorFechas() {
		final Long curso = datos.curso.getId();
		// Only the TEST exams January and March come back, in date order; the NUEVO exam is not
		// among them.
		assertEquals(List.of(enero.getId(), marzo.getId()), ids(repository.findExamenesPorFechas(curso, TipoPregunta.TEST, null, null)));
		// A start of 1 February drops January and keeps only March.
		assertEquals(List.of(marzo.getId()), ids(repository.findExamenesPorFechas(curso, TipoPregunta.TEST,
				java.sql.Date.valueOf("2024-02-01"), null)));
		// NINGUNO applies no type filter, so both a TEST and a DESARROLLO exam appear. The essay
		// exam dated exactly 10 February is included, so the end date counts as inclusive.
		assertEquals(List.of(enero.getId(), desarrollo.getId()), ids(repository.findExamenesPorFechas(curso,
				TipoPregunta.NINGUNO, null, java.sql.Date.valueOf("2024-02-10"))));
		assertEquals(List.of(desarrollo.getId()), ids(repository.findExamenesPorFechas(curso, TipoPregunta.DESARROLLO, null, null)));
	}

	private static List<Long> ids(final List<ExamenDto> examenes) {
		return examenes.stream().map(ExamenDto::getId).toList();
	}

	@Test
	void findNotasPorExamenes() {
		final List<ExamenDto> examenes = repository.findExamenesPorFechas(datos.curso.getId(), TipoPregunta.TEST, null, null);
		// Each row is one student, and getNotasExamen is keyed by the exam's position in examenes:
		// 0 for January and 1 for March. The student never graded gets no row.
		final List<NotaDto> filas = repository.findNotasPorExamenes(datos.curso.getId(), TipoPregunta.TEST, null,
				(Date) null, false, examenes);
		assertEquals(List.of("Alba", "Zapata"), filas.stream().map(NotaDto::getNombre).toList());
		assertEquals("7.5", txt(filas.get(0).getNotasExamen().get(0)));
		// A student with no grade on an exam gets a null entry at that position, not a missing
		// key.
		assertNull(filas.get(0).getNotasExamen().get(1));
		assertEquals(List.of("5", "8"), filas.get(1).getNotasExamen().values().stream().map(NotasExamenTest::txt).toList());
	}

	@Test
	void deleteNotas() {
		// Deleting the grade is expected to remove it along with the correction attached to it.
		repository.deleteNotas(List.of(notaZoe.getId()));
		assertNull(em.find(Nota.class, notaZoe.getId()));
		assertNull(em.find(Correccion.class, notaZoe.getId()));
		// datos created five grades, so four remain after deleting one.
		assertEquals(4L, em.createQuery("SELECT COUNT(n) FROM Nota n").getSingleResult());
	}
}
