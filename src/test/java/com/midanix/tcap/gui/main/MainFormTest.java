/*
 * Starts the whole program against its own in-memory H2 database in MySQL mode and checks what the
 * main window shows at start. The test first stores, in one transaction, two sets of data plus an
 * extra subject and topic, then calls TCap.iniciar and waits through Gui for the MainForm. It
 * reads the combos and the question list only on the event thread. The window must be disposed at
 * the end, since Gui finds windows by type across the whole JVM.
 */
package com.midanix.tcap.gui.main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.persistence.EntityManager;
import javax.swing.JComboBox;
import javax.swing.JList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.support.TransactionTemplate;

import com.midanix.tcap.db.repository.Datos;

import entities.Subject;
import entities.Tema;
import enums.TipoPregunta;

/**
 * Arranque del programa: la ventana principal muestra el primer centro, asignatura, curso y tema
 * (por código) y las preguntas del tema.
 */
@SpringBootTest(classes = TCap.class, properties = "spring.datasource.url=jdbc:h2:mem:inicio;MODE=MySQL;DB_CLOSE_DELAY=-1")
class MainFormTest {

	@Autowired
	private TCap tcap;

	@Autowired
	private EntityManager em;

	@Autowired
	private TransactionTemplate tx;

	@Test
	void startShowsFirstSelectionAndItsQuestions() throws Exception {
		// Data for set "2" and the subject Z1 are there so that the start has to pick among
		// several; the asserts expect C1, A1 and K1, not the others.
		tx.executeWithoutResult(s -> {
			new Datos(em, "2").tema("Otro", 1);
			final Datos datos = new Datos(em, "1");
			final Subject segunda = new Subject();
			segunda.setCodigo("Z1");
			segunda.setCentro(datos.centro);
			em.persist(segunda);
			final Tema tema = datos.tema("Primero", 1);
			datos.tema("Segundo", 2);
			datos.pregunta(tema, TipoPregunta.DESARROLLO, "explica", 1);
			datos.pregunta(tema, TipoPregunta.TEST, "elige", 2);
		});

		// TCap.iniciar returns before the form is ready, so the window is looked up with
		// Gui.ventana, which polls until a MainForm is showing.
		tcap.iniciar();
		final MainForm ventana = Gui.ventana(MainForm.class);
		// The combos are read only after the list holds both questions of the topic, so the test
		// never reads a window that is still half filled.
		Gui.esperar(() -> Gui.<JList<?>>buscar(ventana.getContentPane(), "lisPreguntas").getModel().getSize() == 2);

		assertEquals("C1", Gui.edt(() -> String.valueOf(Gui.<JComboBox<?>>buscar(ventana.getContentPane(), "cmbCentro").getSelectedItem())));
		assertEquals("A1 - null", Gui.edt(() -> String.valueOf(Gui.<JComboBox<?>>buscar(ventana.getContentPane(), "cmbAsignatura").getSelectedItem())));
		assertEquals("K1 - null", Gui.edt(() -> String.valueOf(Gui.<JComboBox<?>>buscar(ventana.getContentPane(), "cmbCurso").getSelectedItem())));
		assertEquals("Primero", Gui.edt(() -> ((Tema) Gui.<JComboBox<?>>buscar(ventana.getContentPane(), "cmbTema").getSelectedItem()).getTitulo()));
		final JList<?> lista = Gui.buscar(ventana.getContentPane(), "lisPreguntas");
		// "elige" was stored with 2 and "explica" with 1, yet the list is expected to show "elige"
		// first.
		assertEquals("elige", Gui.edt(() -> String.valueOf(lista.getModel().getElementAt(0))));
		assertEquals("explica", Gui.edt(() -> String.valueOf(lista.getModel().getElementAt(1))));
		// The form shown must be the same object that the TCap singleton hands out.
		assertEquals(ventana, TCap.getInstance().getMainForm());
		// Disposed so that no later test in this JVM finds this form among the showing windows.
		Gui.edt(ventana::dispose);
	}
}
