/*
 * Main Swing window. Four cascading combo boxes choose the centre, subject, course and topic, and
 * the list below them shows that topic's questions, with a count in the status line. A change in
 * one combo refills the next through cargar, so the selection flows down to cargarPreguntas.
 * Spring creates a new window on each request, injects the repositories and then calls
 * cargarCentros, which starts the cascade. The Questions menu either imports a semicolon CSV file,
 * parsed by leerPreguntas into DTOs for the review dialog, or opens the move dialog.
 */
package com.midanix.tcap.gui.main;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.FileMisc;
import com.midanix.components.AplOptionPane;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.repository.dto.PreguntaDatosDto;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import app.dto.CenterRefDto;
import app.dto.CourseDto;
import app.dto.SubjectDto;
import app.ixsatix.DatosImportarPreguntasDialog;
import app.ixsatix.PreguntaDto;
import entities.Tema;
import enums.LanguageType;
import enums.TipoPregunta;
import session.AppSession;
import torvotor.MoverPreguntasDialog;

/**
 * Ventana principal: el centro, la asignatura, el curso y el tema actuales y las preguntas de
 * ese tema, con las acciones de importar y mover preguntas.
 */
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class MainForm extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * The injected beans are transient because JFrame is Serializable and they are not part of the
	 * window's state.
	 */
	@Autowired
	private transient ApplicationContext context;

	@Autowired
	private transient CentroRepository centroRepository;

	@Autowired
	private transient AsignaturaRepository asignaturaRepository;

	@Autowired
	private transient CursoRepository cursoRepository;

	@Autowired
	private transient PreguntaRepository preguntaRepository;

	private final JComboBox<CenterRefDto> cmbCentro = combo("cmbCentro");
	private final JComboBox<SubjectDto> cmbAsignatura = combo("cmbAsignatura");
	private final JComboBox<CourseDto> cmbCurso = combo("cmbCurso");
	private final JComboBox<Tema> cmbTema = combo("cmbTema");
	private final JList<PreguntaDatosDto> lisPreguntas = new JList<>();
	private final JLabel lblEstado = new JLabel(" ");

	public MainForm() {
		super(Misc.getBundle("TCap.title"));
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		final JPanel seleccion = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// Each combo's name also forms the bundle key of its label, for example TCap.cmbCentro.
		for (JComboBox<?> combo : List.of(cmbCentro, cmbAsignatura, cmbCurso, cmbTema)) {
			seleccion.add(new JLabel(Misc.getBundle("TCap." + combo.getName())));
			seleccion.add(combo);
		}
		// The topic combo shows only the title; a null topic is shown as an empty label.
		cmbTema.setRenderer((lista, tema, i, sel, foco) -> new JLabel(tema == null ? "" : tema.getTitulo()));
		lisPreguntas.setName("lisPreguntas");
		lblEstado.setName("lblEstado");
		add(seleccion, BorderLayout.NORTH);
		add(new JScrollPane(lisPreguntas), BorderLayout.CENTER);
		add(lblEstado, BorderLayout.SOUTH);

		final JMenu menu = new JMenu(Misc.getBundle("TCap.mnuPreguntas"));
		menu.add(item("mniImportar", "TCap.importar")).addActionListener(e -> importarPreguntas());
		menu.add(item("mniMover", "TCap.mover")).addActionListener(e -> moverPreguntas());
		final JMenuBar barra = new JMenuBar();
		barra.add(menu);
		setJMenuBar(barra);

		// Key presses on the list and on every combo go to TCap's shared key handler.
		final KeyAdapter atajos = new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent e) {
				TCap.getInstance().handleKeyEvent(e);
			}
		};
		lisPreguntas.addKeyListener(atajos);
		// When the level above has no selection, null is passed and cargar only clears this level.
		// A course that findConTemasById does not find also gives null.
		cmbCentro.addActionListener(e -> cargar(cmbAsignatura, centro() == null ? null : asignaturaRepository.findByCentro(centro().getId())));
		cmbAsignatura.addActionListener(e -> cargar(cmbCurso, asignatura() == null ? null : cursoRepository.findByAsignatura(asignatura().getId())));
		cmbCurso.addActionListener(e -> cargar(cmbTema, curso() == null ? null
				: cursoRepository.findConTemasById(curso().getId()).map(k -> k.getTemas()).orElse(null)));
		// Changing the topic reloads the list with no question preselected.
		cmbTema.addActionListener(e -> cargarPreguntas(null));
		for (JComboBox<?> combo : List.of(cmbCentro, cmbAsignatura, cmbCurso, cmbTema))
			combo.addKeyListener(atajos);
		setSize(1000, 700);
		setLocationRelativeTo(null);
	}

	private static <T> JComboBox<T> combo(final String nombre) {
		final JComboBox<T> combo = new JComboBox<>();
		combo.setName(nombre);
		return combo;
	}

	private static JMenuItem item(final String nombre, final String clave) {
		final JMenuItem item = new JMenuItem(Misc.getBundle(clave));
		item.setName(nombre);
		return item;
	}

	/**
	 * Carga los centros de la sesión y selecciona el primero de cada nivel.
	 */
	@javax.annotation.PostConstruct
	void cargarCentros() {
		// Administrators pass null as the centre filter; other users pass their own centre id.
		cargar(cmbCentro, centroRepository.findCentros(AppSession.getInstance().isAdmin() ? null
				: AppSession.getInstance().getUsuario().getCentroId()));
	}

	/**
	 * Pone los elementos en el combo y selecciona el primero, lo que carga el nivel siguiente.
	 */
	private static <T> void cargar(final JComboBox<T> combo, final List<T> elementos) {
		// Clearing the combo empties its selection, and that fires its listener, which clears the
		// levels below before the new items arrive.
		combo.removeAllItems();
		if (elementos != null)
			elementos.forEach(combo::addItem);
		// Selecting null on an empty combo fires its listener again, so the levels below and the
		// question list are emptied even when no items were removed.
		if (elementos == null || elementos.isEmpty())
			combo.setSelectedItem(null);
	}

	private void cargarPreguntas(final Long idPregunta) {
		final Tema tema = (Tema) cmbTema.getSelectedItem();
		final List<PreguntaDatosDto> preguntas = tema == null ? List.of()
				: preguntaRepository.findDatosByTemasAndTipo(Set.of(tema.getId()), null);
		lisPreguntas.setListData(preguntas.toArray(PreguntaDatosDto[]::new));
		// Selects and scrolls to the question with the given id. A null id matches nothing, so
		// nothing is selected.
		preguntas.stream().filter(p -> p.getId().equals(idPregunta)).findFirst()
				.ifPresent(p -> lisPreguntas.setSelectedValue(p, true));
		lblEstado.setText(Misc.getBundle("totalPreguntas", String.valueOf(preguntas.size())));
	}

	private CenterRefDto centro() {
		return (CenterRefDto) cmbCentro.getSelectedItem();
	}

	private SubjectDto asignatura() {
		return (SubjectDto) cmbAsignatura.getSelectedItem();
	}

	private CourseDto curso() {
		return (CourseDto) cmbCurso.getSelectedItem();
	}

	private Long idTema() {
		return cmbTema.getSelectedItem() == null ? null : ((Tema) cmbTema.getSelectedItem()).getId();
	}

	/**
	 * Hace actuales el centro, la asignatura, el curso y el tema de unas preguntas importadas y
	 * muestra las preguntas del tema con la importada seleccionada.
	 */
	public void showImportedQuestions(final Object centro, final Object asignatura, final Object curso, final Long idTema,
			final Long idPregunta, final LanguageType idioma) {
		// Each combo must be set before the one below it, because each change reloads the next
		// level. A value that is not in the reloaded list leaves the cascade's first item
		// selected.
		cmbCentro.setSelectedItem(centro);
		cmbAsignatura.setSelectedItem(asignatura);
		cmbCurso.setSelectedItem(curso);
		// Topics are matched by id. Selecting one already reloads the list with nothing
		// preselected, which is why the list is loaded again just below with the imported
		// question.
		for (int i = 0; i < cmbTema.getItemCount(); i++)
			if (cmbTema.getItemAt(i).getId().equals(idTema))
				cmbTema.setSelectedIndex(i);
		cargarPreguntas(idPregunta);
		// The language is appended to the title unless it is null or NINGUNO.
		setTitle(Misc.getBundle("TCap.title") + (idioma == null || idioma == LanguageType.NINGUNO ? "" : " - " + idioma));
	}

	/**
	 * Pide el tipo y el fichero de preguntas, y abre la revisión de la importación.
	 */
	public void importarPreguntas() {
		final Object tipo = JOptionPane.showInputDialog(this, Misc.getBundle("TCap.tipoPreguntas"), Misc.getBundle("TCap.importar"),
				JOptionPane.QUESTION_MESSAGE, null, new Object[] {TipoPregunta.TEST, TipoPregunta.DESARROLLO}, TipoPregunta.TEST);
		final JFileChooser selector = new JFileChooser();
		// A cancelled type dialog returns null, and then the file chooser is never shown.
		if (tipo != null && selector.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			importarFichero(selector.getSelectedFile(), (TipoPregunta) tipo);
	}

	/**
	 * Lee el fichero de preguntas y abre la revisión de la importación en la selección actual.
	 */
	public void importarFichero(final File fichero, final TipoPregunta tipo) {
		final List<PreguntaDto> preguntas;
		try {
			preguntas = leerPreguntas(fichero);
		} catch (ProcessException e) {
			AplOptionPane.showDialog(this, e.getMessage(), Misc.getBundle("msg.aviso"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// An image counts when a path was given, even if its bytes could not be read, because
		// leerPreguntas keeps the path in the pair's right side.
		final boolean imagenes = preguntas.stream().anyMatch(p -> p.getImage() != null
				|| p.getAnswerImages().values().stream().anyMatch(i -> i.getRight() != null));
		// The dialog bean is created with these constructor arguments and the current selection,
		// which may be null at any level.
		context.getBean(DatosImportarPreguntasDialog.class, this, centro(), asignatura(), curso(), idTema(), preguntas, tipo, imagenes)
				.showDialog();
	}

	/**
	 * Abre el diálogo de mover preguntas con la selección actual y recarga las preguntas.
	 */
	public void moverPreguntas() {
		context.getBean(MoverPreguntasDialog.class, this, centro(), asignatura(), curso());
		// The list is reloaded as soon as getBean returns.
		cargarPreguntas(null);
	}

	/**
	 * Lee un fichero de preguntas: CSV separado por ';' con cabecera y columnas
	 * {@code tipo;temas;etiquetas;dificultad;latex;texto;imagen}. Una fila {@code Q} empieza una
	 * pregunta y las filas {@code A+} (correcta) y {@code A} (incorrecta) son sus respuestas;
	 * {@code temas} son números de capítulo ("1, 3") e {@code imagen} una ruta relativa al
	 * fichero, que se carga si existe.
	 */
	static List<PreguntaDto> leerPreguntas(final File fichero) {
		final List<PreguntaDto> preguntas = new ArrayList<>();
		// The charset comes from FileMisc for this path, and the header line is skipped.
		try (CSVReader reader = new CSVReaderBuilder(new FileReader(fichero, Charset.forName(FileMisc.getFileEncoding(fichero.getPath()))))
				.withCSVParser(new CSVParserBuilder().withSeparator(';').build()).withSkipLines(1).build()) {
			String[] fila;
			// The current question carries across rows, so answer rows attach to the last Q row
			// above them.
			PreguntaDto pregunta = null;
			while ((fila = reader.readNext()) != null) {
				// Padding to 7 columns makes missing trailing cells null; for example, a 6-cell
				// row has no image. Extra cells are dropped.
				final String[] c = Arrays.copyOf(fila, 7);
				final String tipo = Objects.toString(c[0], "").trim();
				// The flag is true for S in either case after trimming, or for true in any case
				// without trimming; blank and anything else give false.
				final boolean latex = "S".equalsIgnoreCase(Objects.toString(c[4], "").trim()) || Boolean.parseBoolean(c[4]);
				final ImmutablePair<byte[], String> imagen = imagen(fichero, c[6]);
				if (tipo.equals("Q")) {
					pregunta = new PreguntaDto();
					// "1, 3" becomes [1, 3]. A non-numeric chapter throws NumberFormatException,
					// which the catch below turns into a ProcessException.
					pregunta.setCapitulos(c[1] == null || c[1].isBlank() ? null
							: Arrays.stream(c[1].split(",")).map(String::trim).map(Integer::valueOf).toList());
					pregunta.setTags(c[2] == null || c[2].isBlank() ? null : c[2]);
					pregunta.setDifficulty(c[3] == null || c[3].isBlank() ? null : Integer.valueOf(c[3].trim()));
					pregunta.setLatex(latex);
					pregunta.setText(c[5]);
					// The image pair is kept only when a path was given, even if its bytes are
					// null.
					pregunta.setImage(imagen.getRight() == null ? null : imagen);
					preguntas.add(pregunta);
				} else if (pregunta != null && (tipo.equals("A+") || tipo.equals("A"))) {
					// Answers are keyed 1, 2, 3 in file order, and the row type A+ or A is stored
					// as the answer's value.
					final int n = pregunta.getAnswers().size() + 1;
					pregunta.getAnswers().put(n, new String[] {tipo, c[5]});
					pregunta.getAnswerImages().put(n, imagen);
					pregunta.getAnswerLatex().put(n, latex);
				}
			}
		} catch (Exception e) {
			// Any failure, from opening the file to parsing a number, ends the whole read with a
			// ProcessException carrying the cause's message; importarFichero shows that message.
			throw new ProcessException(Misc.buildString(Misc.getBundle("msg.errorLeerFichero"), "\n", e.getLocalizedMessage()), e);
		}
		return preguntas;
	}

	/**
	 * @return (bytes, ruta) de la imagen; bytes null si la ruta no se puede leer
	 */
	private static ImmutablePair<byte[], String> imagen(final File fichero, final String ruta) throws java.io.IOException {
		// A blank path gives a pair of two nulls.
		if (ruta == null || ruta.isBlank())
			return ImmutablePair.of(null, null);
		// The path is resolved against the CSV file's folder after trimming.
		final File imagen = new File(fichero.getParentFile(), ruta.trim());
		// A missing file keeps the path and gives null bytes; for example, an absent img/a.png
		// gives (null, "img/a.png").
		return ImmutablePair.of(imagen.isFile() ? Files.readAllBytes(imagen.toPath()) : null, ruta.trim());
	}
}
