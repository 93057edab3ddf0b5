/*
 * Drives the "move questions" dialog the way a user would, by finding its components by name and
 * clicking or selecting on the event thread. One transaction stores a centre with no subjects
 * (C0), three topics with four questions, a subject with no courses and a course with no topics.
 * The dialog is then built by Spring and walked through filtering by type, the cases where saving
 * is refused, copying, moving, refreshing and empty destinations. After each save the test checks
 * the database through PreguntaRepository, not only the lists. Each step waits with Gui.esperar,
 * because the lists fill after a selection changes.
 */
package com.midanix.tcap.gui.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.support.TransactionTemplate;

import com.midanix.tcap.db.repository.Datos;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.repository.dto.PreguntaDatosDto;

import app.dto.CenterRefDto;
import app.dto.CourseDto;
import app.dto.SubjectDto;
import entities.Center;
import entities.Curso;
import entities.Pregunta;
import entities.Subject;
import entities.Tema;
import enums.TipoPregunta;
import session.AppSession;
import torvotor.MoverPreguntasDialog;

/**
 * "Mover preguntas" construido por Spring y manejado por los nombres de sus componentes.
 */
@SpringBootTest(classes = TCap.class, properties = "spring.datasource.url=jdbc:h2:mem:mover;MODE=MySQL;DB_CLOSE_DELAY=-1")
class MoverPreguntasDialogTest {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private PreguntaRepository preguntaRepository;

	@Autowired
	private EntityManager em;

	@Autowired
	private TransactionTemplate tx;

	/**
	 * Set once the dialog is showing, and read by c() and so by every helper below.
	 */
	private MoverPreguntasDialog dialogo;

	/**
	 * Searches the content pane only, so names in the dialog's own message windows are not found
	 * here.
	 */
	private <T extends java.awt.Component> T c(final String nombre) {
		return Gui.buscar(dialogo.getContentPane(), nombre);
	}

	/**
	 * Textos de una lista (en el hilo de eventos).
	 */
	private List<String> textos(final String nombre) {
		// Reads Swing models directly, so it must run on the event thread: inside Gui.edt or
		// inside a Gui.esperar condition.
		final JList<?> l = c(nombre);
		return java.util.stream.IntStream.range(0, l.getModel().getSize()).mapToObj(i -> String.valueOf(l.getModel().getElementAt(i))).toList();
	}

	/**
	 * The wrapper to use from the test thread, as opposed to textos.
	 */
	private List<String> lista(final String nombre) throws Exception {
		return Gui.edt(() -> textos(nombre));
	}

	private void pulsar(final String boton) throws Exception {
		Gui.edt(() -> ((AbstractButton) c(boton)).doClick());
	}

	private void elegir(final String combo, final Object elemento) throws Exception {
		Gui.edt(() -> ((JComboBox<?>) c(combo)).setSelectedItem(elemento));
	}

	/**
	 * Passing null as the type brings back questions of every type; the asserts below rely on
	 * this, since they include q3, which is DESARROLLO.
	 */
	private List<String> enTema(final Tema tema) {
		return preguntaRepository.findDatosByTemasAndTipo(Set.of(tema.getId()), null).stream().map(PreguntaDatosDto::getCuestion).toList();
	}

	@Test
	void copiesAndMovesQuestionsBetweenTopics() throws Exception {
		// An array so that the lambda of the transaction can fill it and the test can still use
		// the topics afterwards.
		final Tema[] temas = new Tema[3];
		// Made outside the transaction so their ids stay at hand for the destination combos near
		// the end.
		final Subject sinCursos = new Subject();
		final Curso sinTemas = new Curso();
		final Datos datos = tx.execute(s -> {
			final Center vacio = new Center();
			vacio.setCodigo("C0");
			em.persist(vacio);
			final Datos d = new Datos(em, "1");
			temas[0] = d.tema("T1", 1);
			temas[1] = d.tema("T2", 2);
			temas[2] = d.tema("T3", 3);
			d.pregunta(temas[0], TipoPregunta.TEST, "q1", 1);
			d.pregunta(temas[0], TipoPregunta.TEST, "q2", 2);
			d.pregunta(temas[0], TipoPregunta.DESARROLLO, "q3", 3);
			d.pregunta(temas[1], TipoPregunta.TEST, "q4", 1);
			sinCursos.setCodigo("B1");
			sinCursos.setCentro(d.centro);
			em.persist(sinCursos);
			sinTemas.setCodigo("K2");
			sinTemas.setAsignatura(d.asignatura);
			em.persist(sinTemas);
			return d;
		});
		final CenterRefDto centro = new CenterRefDto(datos.centro);
		AppSession.getInstance().setAdmin(true);
		// invokeLater returns at once, and Gui.ventana then polls until the dialog shows; the
		// first argument of the bean is null, and the centre, subject and course K1 follow it.
		SwingUtilities.invokeLater(() -> context.getBean(MoverPreguntasDialog.class, null, centro,
				new SubjectDto(datos.asignatura), new CourseDto(datos.curso.getId(), "K1", null)));
		dialogo = Gui.ventana(MoverPreguntasDialog.class);
		// The origin starts on T1, whose three questions are q1, q2 and q3.
		Gui.esperar(() -> ((JList<?>) c("lisPreguntasOrigen")).getModel().getSize() == 3);
		assertEquals(List.of("q1", "q2", "q3"), lista("lisPreguntasOrigen"));

		elegir("cmbTipo", TipoPregunta.TEST);
		// With TEST, q3 (DESARROLLO) drops out, so two remain; NINGUNO brings all three back.
		Gui.esperar(() -> ((JList<?>) c("lisPreguntasOrigen")).getModel().getSize() == 2);
		elegir("cmbTipo", TipoPregunta.NINGUNO);
		Gui.esperar(() -> ((JList<?>) c("lisPreguntasOrigen")).getModel().getSize() == 3);

		// un centro sin asignaturas lo dice
		elegir("cmbCentroDestino", new CenterRefDto(em.createQuery("SELECT c FROM Centro c WHERE c.codigo = 'C0'", Center.class).getSingleResult()));
		// A message naming C0 must appear, and it is closed with OK before the test goes on.
		assertTrue(Gui.responder(JOptionPane.OK_OPTION).contains("C0"));
		// el mismo tema a los dos lados: ni mover ni guardar
		elegir("cmbCentroDestino", centro);
		// The destination topic combo holds plain strings, so the test compares it with "T1"; the
		// same topic on both sides then shows all three questions on the right.
		Gui.esperar(() -> "T1".equals(((JComboBox<?>) c("cmbTemaDestino")).getSelectedItem())
				&& ((JList<?>) c("lisPreguntasDestino")).getModel().getSize() == 3);
		pulsar("btnMarcarOrigen");
		// With the origin and the destination being the same topic, marking every question must
		// still leave both move and save disabled.
		assertFalse(Gui.edt(() -> ((AbstractButton) c("btnMoverDerecha")).isEnabled() || ((AbstractButton) c("btnGuardar")).isEnabled()));

		// copiar: a la derecha sin repetir, y al guardar se añaden a los dos temas
		elegir("cmbTemaDestino", "T2");
		Gui.esperar(() -> textos("lisPreguntasDestino").equals(List.of("q4")));
		pulsar("btnDesmarcarOrigen");
		assertEquals(0, Gui.edt(() -> ((JList<?>) c("lisPreguntasOrigen")).getSelectedIndices().length));
		pulsar("btnMarcarOrigen");
		pulsar("btnMoverDerecha");
		// Pressing twice still gives four items, because questions already on the right are not
		// added again: q4 first, then q1 to q3.
		pulsar("btnMoverDerecha");
		assertEquals(List.of("q4", "q1", "q2", "q3"), lista("lisPreguntasDestino"));
		pulsar("btnMarcarDestino");
		pulsar("btnMoverIzquierda");
		// In copy mode the origin keeps its questions, so moving q4 to the left gives q1 to q4
		// there.
		assertEquals(List.of("q1", "q2", "q3", "q4"), lista("lisPreguntasOrigen"));
		pulsar("btnGuardar");
		Gui.responder(JOptionPane.OK_OPTION);
		Gui.esperar(() -> textos("lisPreguntasDestino").size() == 4 && textos("lisPreguntasOrigen").size() == 4);
		assertEquals(List.of("q1", "q2", "q4", "q3"), enTema(temas[1]));
		// After confirming, both T1 and T2 hold the same four links, in the order q1, q2, q4, q3.
		assertEquals(List.of("q1", "q2", "q4", "q3"), enTema(temas[0]));

		// mover: los enlaces pasan de un tema a otro
		Gui.edt(() -> ((AbstractButton) c("radMover")).setSelected(true));
		elegir("cmbTemaDestino", "T3");
		Gui.esperar(() -> textos("lisPreguntasDestino").isEmpty() && !textos("lisPreguntasOrigen").isEmpty());
		Gui.edt(() -> ((JList<?>) c("lisPreguntasOrigen")).setSelectedIndex(0));
		pulsar("btnMoverDerecha");
		// In move mode the selected question (index 0, q1) leaves the origin list.
		assertEquals(List.of("q2", "q4", "q3"), lista("lisPreguntasOrigen"));
		pulsar("btnGuardar");
		Gui.responder(JOptionPane.OK_OPTION);
		Gui.esperar(() -> textos("lisPreguntasDestino").equals(List.of("q1")));
		assertEquals(List.of("q2", "q4", "q3"), enTema(temas[0]));
		// Saving a move takes q1 off T1 and links it to T3.
		assertEquals(List.of("q1"), enTema(temas[2]));

		// refrescar vuelve a leer la base de datos
		final Pregunta q4 = em.createQuery("SELECT p FROM Pregunta p WHERE p.cuestion = 'q4'", Pregunta.class).getSingleResult();
		// The link is written straight to the database, behind the dialog's back, so only a
		// refresh can show q4 on T3.
		preguntaRepository.addPreguntasToTema(temas[2].getId(), List.<Object[]>of(new Object[] {q4.getId(), 2}));
		pulsar("btnRefrescar");
		Gui.esperar(() -> textos("lisPreguntasDestino").equals(List.of("q1", "q4")));

		// una asignatura sin cursos o un curso sin temas dejan vacío lo que cuelga de ellos
		elegir("cmbAsignaturaDestino", new SubjectDto(sinCursos));
		// A subject with no courses leaves the topic combo and the destination list empty, and
		// saving must then be disabled.
		Gui.esperar(() -> textos("lisPreguntasDestino").isEmpty() && ((JComboBox<?>) c("cmbTemaDestino")).getItemCount() == 0);
		assertFalse(Gui.edt(() -> ((AbstractButton) c("btnGuardar")).isEnabled()));
		elegir("cmbAsignaturaDestino", new SubjectDto(datos.asignatura));
		// Going back to the subject that has courses fills the destination list again, and only
		// then is the course with no topics chosen.
		Gui.esperar(() -> !textos("lisPreguntasDestino").isEmpty());
		elegir("cmbCursoDestino", new CourseDto(sinTemas.getId(), "K2", null));
		Gui.esperar(() -> textos("lisPreguntasDestino").isEmpty());
		Gui.edt(dialogo::dispose);
	}
}
