package com.midanix.tcap.gui.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.persistence.EntityManager;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.support.TransactionTemplate;

import com.midanix.tcap.db.repository.Datos;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.repository.dto.PreguntaDatosDto;

import app.ixsatix.DatosImportarPreguntasDialog;
import entities.Curso;
import entities.Tema;
import enums.LanguageType;
import enums.TipoPregunta;
import session.AppSession;

/**
 * Revisión de la importación de preguntas, abierta desde la ventana principal con un fichero.
 */
@SpringBootTest(classes = TCap.class, properties = "spring.datasource.url=jdbc:h2:mem:importar;MODE=MySQL;DB_CLOSE_DELAY=-1")
class DatosImportarPreguntasDialogTest {

	@Autowired
	private TCap tcap;

	@Autowired
	private PreguntaRepository preguntaRepository;

	@Autowired
	private EntityManager em;

	/**
	 * These tests are not transactional. Data is committed through this template so the window's
	 * own transactions can read it, which means it stays in the database across tests.
	 */
	@Autowired
	private TransactionTemplate tx;

	@TempDir
	Path dir;

	/**
	 * This is static because JUnit makes a new instance per test. The counter gives each test its
	 * own course code, since committed data outlives the test.
	 */
	private static int curso;

	private Tema t1;

	private MainForm ventana;

	private DatosImportarPreguntasDialog dialogo;

	@BeforeEach
	void datos() throws Exception {
		final String codigo = String.valueOf(++curso);
		t1 = tx.execute(s -> {
			final Datos datos = new Datos(em, codigo);
			// Chapter 2 is inserted before chapter 1, yet the topic combo still preselects
			// "Capítulo 1".
			datos.tema("Capítulo 2", 2);
			return datos.tema("Capítulo 1", 1);
		});
		tcap.iniciar();
		ventana = Gui.ventana(MainForm.class);
		// la selección actual es el curso recién creado
		Gui.edt(() -> {
			final JComboBox<?> centros = Gui.buscar(ventana.getContentPane(), "cmbCentro");
			for (int i = 0; i < centros.getItemCount(); i++)
				if (String.valueOf(centros.getItemAt(i)).equals("C" + codigo))
					centros.setSelectedIndex(i);
		});
	}

	@AfterEach
	void cerrar() throws Exception {
		// AppSession is a shared singleton, so a test that sets ES would otherwise pass that
		// language on to the next test.
		AppSession.getInstance().setLanguage(LanguageType.NINGUNO);
		// Leftover windows would otherwise be picked up by Gui.ventana and the message lookup in
		// the next test.
		Gui.edt(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
	}

	private <T extends Component> T c(final String nombre) {
		return Gui.buscar(dialogo.getContentPane(), nombre);
	}

	private void importar(final String csv, final TipoPregunta tipo) throws Exception {
		final File fichero = dir.resolve("preguntas.csv").toFile();
		// A question row starts with "Q" and an answer row starts with its marker. Both follow
		// these columns.
		Files.writeString(fichero.toPath(), "tipo;temas;etiquetas;dificultad;latex;texto;imagen\n" + csv);
		// This uses invokeLater, not invokeAndWait, because the import may open modal windows and
		// the test thread must stay free to answer them.
		SwingUtilities.invokeLater(() -> ventana.importarFichero(fichero, tipo));
	}

	private void abrir(final String csv, final TipoPregunta tipo) throws Exception {
		importar(csv, tipo);
		dialogo = Gui.ventana(DatosImportarPreguntasDialog.class);
		// The course combo fills after the dialog shows, so controls are read only once it has
		// items.
		Gui.esperar(() -> ((JComboBox<?>) c("cmbCurso")).getItemCount() > 0);
	}

	private List<String> enTema(final Tema tema) {
		return preguntaRepository.findDatosByTemasAndTipo(Set.of(tema.getId()), null).stream().map(PreguntaDatosDto::getCuestion).toList();
	}

	/**
	 * Importa el fichero en el idioma de la sesión traduciéndolo al inglés, con las preguntas barajadas.
	 */
	private void importarTraduciendo(final String csv, final String tema) throws Exception {
		abrir(csv, TipoPregunta.TEST);
		Gui.esperar(() -> tema.equals(((JComboBox<?>) c("cmbTema")).getSelectedItem()));
		Gui.edt(() -> ((AbstractButton) c("chkBarajarPreguntas")).setSelected(true));
		Gui.edt(() -> ((JComboBox<?>) c("cmbTraducir")).setSelectedItem(LanguageType.EN));
		Gui.edt(() -> ((AbstractButton) c("btnTraducir")).doClick());
		Gui.esperar(() -> ((JTable) c("tblPreguntasTraducir")).getRowCount() > 0);
		// invokeLater is needed for the same reason as the import: the confirmation that follows
		// is modal.
		SwingUtilities.invokeLater(() -> ((AbstractButton) c("btnAceptar")).doClick());
		Gui.responder(JOptionPane.YES_OPTION);
		Gui.esperar(() -> !dialogo.isShowing());
	}

	/**
	 * @return "pregunta=traducción" de todas las traducciones, ordenadas
	 */
	private List<String> traducciones() {
		return em.createQuery("SELECT CONCAT(i.pregunta.cuestion, '=', i.cuestion) FROM PreguntaIdioma i", String.class)
				.getResultList().stream().sorted().toList();
	}

	/**
	 * The first answer gets "A+" unless it starts with "!", which is then removed. For example,
	 * respuestas("!p", "q") gives "A;;;;N;p;\nA;;;;N;q;\n", a question with no correct answer.
	 */
	private static String respuestas(final String... textos) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < textos.length; i++)
			sb.append(i == 0 && !textos[0].startsWith("!") ? "A+" : "A").append(";;;;N;").append(textos[i].replace("!", "")).append(";\n");
		return sb.toString();
	}

	@Test
	void reviewsTestFileAndImportsIntoTopic() throws Exception {
		final BufferedImage png = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(png, "png", dir.resolve("img.png").toFile());
		// The table has one row per question and one per answer. Rows 0-3 and 4-7 are the two
		// "repetida" questions, 8-11 "respuesta repetida", 12-15 "sin correcta", 16-21 "cinco" and
		// 22 "con imagen". Each indicator below counts one question.
		abrir("Q;;;;N;repetida;\n" + respuestas("a", "b", "c") + "Q;;;;N;repetida;\n" + respuestas("a", "b", "c")
				+ "Q;;;;N;respuesta repetida;\n" + respuestas("x", "x", "y") + "Q;;;;N;sin correcta;\n" + respuestas("!p", "q", "r")
				+ "Q;;;;N;cinco;\n" + respuestas("1", "2", "3", "4", "5") + "Q;;;;N;con imagen;img.png\n" + respuestas("s", "t", "u"),
				TipoPregunta.TEST);
		Gui.esperar(() -> "Capítulo 1".equals(((JComboBox<?>) c("cmbTema")).getSelectedItem()));

		assertTrue(Gui.edt(() -> ((JLabel) c("lblPreguntasDuplicadas")).getText()).endsWith("1"));
		assertTrue(Gui.edt(() -> ((JLabel) c("lblRespuestasDuplicadas")).getText()).endsWith("1"));
		assertTrue(Gui.edt(() -> ((JLabel) c("lblSinCorrecta")).getText()).endsWith("1"));
		assertTrue(Gui.edt(() -> ((JLabel) c("lblMasMenosRespuestas")).getText()).endsWith("1"));
		final JTable tabla = c("tblPreguntas");
		Gui.edt(() -> {
			final JLabel sinCorrecta = c("lblSinCorrecta");
			sinCorrecta.dispatchEvent(new MouseEvent(sinCorrecta, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
		});
		// Column 6 holds the text, and clicking the indicator selects row 12.
		assertEquals("sin correcta", Gui.edt(() -> tabla.getValueAt(tabla.getSelectedRow(), 6)));
		assertEquals(Gui.edt(() -> ((JLabel) c("lblColorSinCorrecta")).getBackground()),
				Gui.edt(() -> tabla.prepareRenderer(tabla.getCellRenderer(12, 6), 12, 6).getBackground()));

		// la imagen de una pregunta se abre en otra ventana
		Gui.edt(() -> {
			// Column 7 holds the image button of row 22, the "con imagen" question.
			tabla.editCellAt(22, 7);
			((AbstractButton) tabla.getEditorComponent()).doClick();
		});
		Gui.esperar(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && w.getOwner() == dialogo
				&& w instanceof javax.swing.JDialog d && Gui.buscarTipo(d.getContentPane(), JLabel.class) != null));

		SwingUtilities.invokeLater(() -> ((AbstractButton) c("btnAceptar")).doClick());
		Gui.responder(JOptionPane.YES_OPTION);
		Gui.responder(JOptionPane.YES_OPTION);
		// The duplicate is imported once. The other questions still go in despite their faults, in
		// file order.
		Gui.esperar(() -> enTema(t1).equals(List.of("repetida", "respuesta repetida", "sin correcta", "cinco", "con imagen")));
		Gui.esperar(() -> !dialogo.isShowing());
		final JList<?> lista = Gui.buscar(ventana.getContentPane(), "lisPreguntas");
		Gui.esperar(() -> "repetida".equals(String.valueOf(lista.getSelectedValue())));
	}

	@Test
	void importsByChapterWarningOfMissingOnesAndTranslates() throws Exception {
		// Chapter 7 has no topic, so the warning names it and the question goes only to chapter
		// 1's topic.
		abrir("Q;1, 7;;;N;por capítulo;\n" + respuestas("a", "b"), TipoPregunta.TEST);
		Gui.esperar(() -> ((JComboBox<?>) c("cmbTema")).getItemCount() > 0);
		SwingUtilities.invokeLater(() -> ((AbstractButton) c("btnAceptar")).doClick());
		assertTrue(Gui.responder(JOptionPane.YES_OPTION).contains("7"));
		Gui.esperar(() -> enTema(t1).equals(List.of("por capítulo")));

		// con idioma de sesión, cada traducción se guarda con su pregunta: barajadas en un tema que ya
		// tiene una sin traducir, y por capítulos
		AppSession.getInstance().setLanguage(LanguageType.ES);
		importarTraduciendo("Q;;;;N;uno;\n" + respuestas("a", "b") + "Q;;;;N;dos;\n" + respuestas("c", "d")
				+ "Q;;;;N;tres;\n" + respuestas("e", "f"), "Capítulo 1");
		importarTraduciendo("Q;1;;;N;capítulo;\n" + respuestas("g", "h"), "");
		assertEquals(List.of("capítulo=[en] capítulo", "dos=[en] dos", "tres=[en] tres", "uno=[en] uno"), traducciones());

		// importar en otro idioma traduce las preguntas del tema que aún no lo están
		abrir("Q;;;;N;by chapter;\n" + respuestas("one", "two"), TipoPregunta.TEST);
		Gui.esperar(() -> "Capítulo 1".equals(((JComboBox<?>) c("cmbTema")).getSelectedItem()));
		Gui.edt(() -> ((JComboBox<?>) c("cmbIdioma")).setSelectedItem(LanguageType.EN));
		SwingUtilities.invokeLater(() -> ((AbstractButton) c("btnAceptar")).doClick());
		Gui.responder(JOptionPane.YES_OPTION);
		Gui.esperar(() -> traducciones().contains("por capítulo=by chapter"));
	}

	@Test
	void withSessionLanguageDuplicatesAreVisitedInTurnAndTranslatingAgainReplacesTheTranslation() throws Exception {
		AppSession.getInstance().setLanguage(LanguageType.ES);
		abrir("Q;;;;N;repetida;\n" + respuestas("a", "b") + "Q;;;;N;otra;\n" + respuestas("c", "d")
				+ "Q;;;;N;repetida;\n" + respuestas("a", "b"), TipoPregunta.TEST);
		final JTable tabla = c("tblPreguntas");
		final JLabel duplicadas = c("lblPreguntasDuplicadas");
		final List<Integer> filas = new ArrayList<>();
		for (int i = 0; i < 3; i++)
			filas.add(Gui.edt(() -> {
				duplicadas.dispatchEvent(new MouseEvent(duplicadas, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
				return tabla.getSelectedRow();
			}));
		// Each click on the indicator moves to the next duplicate, wrapping from row 6 back to row
		// 0.
		assertEquals(List.of(0, 6, 0), filas);

		Gui.edt(() -> ((JComboBox<?>) c("cmbTraducir")).setSelectedItem(LanguageType.EN));
		for (int i = 0; i < 2; i++) {
			Gui.edt(() -> ((AbstractButton) c("btnTraducir")).doClick());
			Gui.esperar(() -> c("btnTraducir").isEnabled());
		}
		// Three questions with three rows each give 9 rows. A second translation replaces the
		// first rather than adding 9 more rows.
		assertEquals(9, Gui.edt(() -> ((JTable) c("tblPreguntasTraducir")).getRowCount()));
	}

	private void elegirCurso(final String codigo) throws Exception {
		Gui.esperar(() -> ((JComboBox<?>) c("cmbTema")).getItemCount() > 0);
		Gui.edt(() -> {
			final JComboBox<?> cursos = c("cmbCurso");
			for (int i = 0; i < cursos.getItemCount(); i++)
				if (String.valueOf(cursos.getItemAt(i)).startsWith(codigo))
					cursos.setSelectedIndex(i);
		});
	}

	@Test
	void anotherCourseLoadsItsTopicsAndChecksTheFileChaptersAgainstThem() throws Exception {
		final String codigo = "L" + curso;
		tx.execute(s -> {
			final Curso otro = new Curso();
			otro.setCodigo(codigo);
			otro.setAsignatura(t1.getCurso().getAsignatura());
			em.persist(otro);
			final Tema tema = new Tema();
			tema.setTitulo("Capítulo 5");
			tema.setCapitulo(5);
			tema.setCurso(otro);
			em.persist(tema);
			return null;
		});
		final List<Throwable> errores = new ArrayList<>();
		// Exceptions thrown on the event thread would only be printed. This handler collects them
		// so the test can check that changing course raises none.
		Gui.edt(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> errores.add(e)));
		try {
			abrir("Q;;;;N;sin capítulo;\n" + respuestas("a", "b"), TipoPregunta.TEST);
			elegirCurso(codigo);
			Gui.esperar(() -> "Capítulo 5".equals(((JComboBox<?>) c("cmbTema")).getSelectedItem()));
			assertEquals(List.of(), errores);
		} finally {
			// The event thread outlives this test, so the handler is removed even on failure.
			Gui.edt(() -> Thread.currentThread().setUncaughtExceptionHandler(null));
		}

		// Without this, Gui.ventana could return the old dialog instead of the new one.
		Gui.edt(() -> dialogo.dispose());
		abrir("Q;1;;;N;por capítulo;\n" + respuestas("a", "b"), TipoPregunta.TEST);
		elegirCurso(codigo);
		Gui.esperar(() -> ((JComboBox<?>) c("cmbTema")).getItemCount() == 2);
		SwingUtilities.invokeLater(() -> ((AbstractButton) c("btnAceptar")).doClick());
		// The file's chapter 1 matches none of the other course's topics, since that course only
		// has chapter 5.
		assertTrue(Gui.responder(JOptionPane.OK_OPTION).startsWith("Ninguno de los temas"));
	}

	@Test
	void unreadableFileShowsItsMessage() throws Exception {
		// A non-numeric difficulty makes the file unreadable.
		importar("Q;;;alta;N;difícil;\n", TipoPregunta.TEST);
		assertTrue(Gui.responder(JOptionPane.OK_OPTION).startsWith("No se ha podido leer el fichero"));
	}

	@Test
	void developmentFileHidesShuffleAndIndicators() throws Exception {
		abrir("Q;;;;N;explica;\nA+;;;;N;modelo;\n", TipoPregunta.DESARROLLO);
		assertFalse(Gui.edt(() -> c("chkBarajarPreguntas").isShowing() || c("lblRespuestasDuplicadas").isShowing()));
		assertTrue(Gui.edt(() -> c("tblPreguntas").isShowing()));
	}
}
