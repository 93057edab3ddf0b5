/*
 * Shows a Swing dialog, created as a Spring prototype bean, for copying or moving questions
 * between an origin topic and a destination topic. Each side runs its own chain of loads: center,
 * then subject, then course, then topic, then question list. Each step runs in a background worker
 * whose finished callback fills a combo and starts the next step, and the updating flag keeps the
 * combo listener from starting a second load meanwhile. Each checkbox list keeps its questions in
 * a list stored as its own client property, which transfers edit in memory and save writes through
 * PreguntaRepository. The constructor builds the controls, then the @PostConstruct init picks copy
 * mode, loads centers and shows the dialog.
 */
package torvotor;

import entities.CourseTopicsDto;
import entities.Tema;

import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.gui.main.TCap;

import com.midanix.tcap.db.repository.dto.PreguntaDatosDto;
import app.dto.CenterRefDto;
import app.dto.CourseDto;
import app.dto.SubjectDto;

import enums.TipoPregunta;

import session.AppSession;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Diálogo para copiar o mover preguntas entre temas.
 */
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class MoverPreguntasDialog extends AbstractAplDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Reads question data for each topic list and, on save, appends or moves the questions held in
	 * the two lists.
	 */
	@Autowired
	private PreguntaRepository preguntaRepository;

	@Autowired
	private AsignaturaRepository asignaturaRepository;

	@Autowired
	private CentroRepository centroRepository;

	@Autowired
	private CursoRepository cursoRepository;

	/**
	 * Each checkbox list shows the same list object that is stored in its client property;
	 * loadQuestions and transferQuestions always set both together.
	 */
	private AplCheckboxList<PreguntaDatosDto> preguntasOrigen;
	private AplCheckboxList<PreguntaDatosDto> preguntasDestino;
	private AplComboBox<CenterRefDto> centroOrigen;
	private AplComboBox<SubjectDto> asignaturaOrigen;
	private AplComboBox<CourseDto> cursoOrigen;
	/**
	 * Topic combos hold only the titles; temasOrigen and temasDestino map each title back to its
	 * Tema so the id can be found.
	 */
	private AplComboBox<String> temaOrigen;
	private AplComboBox<TipoPregunta> tipoPregunta;
	private AplComboBox<CenterRefDto> centroDestino;
	private AplComboBox<SubjectDto> asignaturaDestino;
	private AplComboBox<CourseDto> cursoDestino;
	private AplComboBox<String> temaDestino;

	private AplLabel totalOrigen;
	private AplLabel totalDestino;

	private JButton btnMarcarOrigen;
	private JButton btnDesmarcarOrigen;
	private JButton btnMoverDerecha;
	private JButton btnMoverIzquierda;
	private JButton btnMarcarDestino;
	private JButton btnDesmarcarDestino;
	private JButton btnRefrescar;
	private JButton btnGuardar;

	private JRadioButton radCopiar;
	private JRadioButton radMover;

	/**
	 * One listener instance serves every combo and picks the next load by comparing the event
	 * source.
	 */
	private final ComboItemListener comboListener = new ComboItemListener();
	private final ListSelectionHandler listSelectionHandler = new ListSelectionHandler();
	private final RadioItemListener radioListener = new RadioItemListener();

	/**
	 * asignaturaInicial and cursoInicial are cleared after their first use, so only the first load
	 * preselects them; centroInicial is applied once, in loadCenters.
	 */
	private CenterRefDto centroInicial;
	private SubjectDto asignaturaInicial;
	private CourseDto cursoInicial;

	/**
	 * Set while a worker callback fills combos, so the SELECTED events raised by addItem or
	 * setSelectedItem do not start loads; the callback then starts the next load itself, once.
	 */
	private boolean updating = false;

	/**
	 * Keyed by topic title, so two topics with the same title in one course share one entry, and
	 * the one put last wins.
	 */
	private final Map<String, Tema> temasOrigen = new Hashtable<>();
	private final Map<String, Tema> temasDestino = new Hashtable<>();

	/**
	 * Constructor.
	 * @param padre Ventana padre
	 * @param centroItem Centro inicial
	 * @param asignaturaItem Asignatura inicial
	 * @param cursoItem Curso inicial
	 */
	public MoverPreguntasDialog(final Window padre, final CenterRefDto centroItem, final SubjectDto asignaturaItem, final CourseDto cursoItem) {
		super(padre, "jfd/MoverPreguntas.jfd", "MoverPreguntas");

		centroInicial = centroItem;
		asignaturaInicial = asignaturaItem;
		cursoInicial = cursoItem;

		// Must run before the focus policy and ajustarControles, since both use the fields that
		// initComponents assigns.
		initComponents();

		setFocusTraversalPolicy(new java.awt.Component[]{radCopiar, centroOrigen,
			asignaturaOrigen, cursoOrigen, temaOrigen, tipoPregunta, centroDestino,
			asignaturaDestino, cursoDestino, temaDestino});

		ajustarControles();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);

		// Buttons are matched by identity; the key handler reaches these same branches through
		// doClick.
		if (e.getSource() == btnMarcarOrigen) {
			markAll(preguntasOrigen);
		} else if (e.getSource() == btnDesmarcarOrigen) {
			unmarkAll(preguntasOrigen);
		} else if (e.getSource() == btnMoverDerecha) {
			moveRight();
		} else if (e.getSource() == btnMoverIzquierda) {
			moveLeft();
		} else if (e.getSource() == btnMarcarDestino) {
			markAll(preguntasDestino);
		} else if (e.getSource() == btnDesmarcarDestino) {
			unmarkAll(preguntasDestino);
		} else if (e.getSource() == btnRefrescar) {
			refresh();
		} else if (e.getSource() == btnGuardar) {
			save();
		}
	}

	@Override
	public void salir() {
		// Closes only when both lists are empty; otherwise it clears the form, so with loaded
		// lists the first exit clears and a second exit closes.
		if (preguntasOrigen.getModel().getSize() == 0 && preguntasDestino.getModel().getSize() == 0) {
			dispose();
		} else {
			limpiarForm();
		}
	}

	@Override
	public final void setFoco() {
		centroOrigen.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		// ajustarCarga comes before controles.activar so the controls are enabled again after a
		// load, before focus goes to the origin center.
		ajustarCarga();

		controles.activar();

		setFoco();
	}

	@Override
	protected void limpiarForm() {
		// The operation is read before super.limpiarForm and set again afterwards, so the chosen
		// copy or move mode survives the clearing.
		boolean selected = radCopiar.isSelected();

		super.limpiarForm();

		preguntasOrigen.removeAll();
		preguntasDestino.removeAll();

		if (selected) {
			radCopiar.setSelected(true);
		} else {
			radMover.setSelected(true);
		}
	}

	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
				Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	private void updateButtons() {
		// The && short-circuits, so isDifferentTarget, which looks up both selected topics, runs
		// only when both topic combos have a selection.
		boolean habilitar = temaOrigen.getSelectedIndex() != -1 &&
				temaDestino.getSelectedIndex() != -1 &&
				isDifferentTarget();
		// Example: both topics chosen and different, with two questions checked on the left and
		// none on the right, enables moving right but not moving left.
		btnMoverDerecha.setEnabled(habilitar &&
				!preguntasOrigen.getSelectedCheckboxsList().isEmpty());
		btnMoverIzquierda.setEnabled(habilitar &&
				!preguntasDestino.getSelectedCheckboxsList().isEmpty());

		// Marking and unmarking depend only on whether the list has rows, not on the topic
		// selection.
		btnMarcarOrigen.setEnabled(preguntasOrigen.getModel().getSize() != 0);
		btnDesmarcarOrigen.setEnabled(preguntasOrigen.getModel().getSize() != 0);

		btnMarcarDestino.setEnabled(preguntasDestino.getModel().getSize() != 0);
		btnDesmarcarDestino.setEnabled(preguntasDestino.getModel().getSize() != 0);

		btnRefrescar.setEnabled(habilitar);

		btnGuardar.setEnabled(habilitar);
	}

	private void unmarkAll(final AplCheckboxList<PreguntaDatosDto> lisPreguntas) {
		lisPreguntas.clearSelection();

		updateButtons();
	}

	private void save() {
		// Nothing is saved when both sides name the same center, subject, course and topic.
		if (isDifferentTarget()) {
			cargandoDatos("guardar");

			new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnGuardar") {
				@Override
				public Boolean construct() throws Exception {
					// Ids come from the title maps, so they match the topics loaded for the
					// combos' current titles.
					Long idTemaOrigen = getTopicId(temaOrigen, temasOrigen);
					Long idTemaDestino = getTopicId(temaDestino, temasDestino);

					// In copy mode each topic is sent its own list's full contents. In move mode
					// the destination list goes from origin to destination and the origin list
					// from destination to origin.
					if (radCopiar.isSelected()) {
						preguntaRepository.appendPreguntasToTema(idTemaOrigen, copyQuestions(preguntasOrigen));
						preguntaRepository.appendPreguntasToTema(idTemaDestino, copyQuestions(preguntasDestino));
					} else {
						preguntaRepository.moverPreguntas(idTemaOrigen, idTemaDestino, copyQuestions(preguntasDestino));
						preguntaRepository.moverPreguntas(idTemaDestino, idTemaOrigen, copyQuestions(preguntasOrigen));
					}

					return true;
				}

				@Override
				public void finished(final Boolean data) {
					// A null result skips the confirmation message, while controls are still
					// restored.
					if (data != null) {
						AplOptionPane.showDialog(getContentPane(), radCopiar.isSelected() ?
								Misc.getBundle("MoverPreguntas.msg.copiar") : Misc.getBundle("MoverPreguntas.msg.mover"),
								Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					}

					ajustarControles();

					// Clicking refresh reloads both lists from the repository, so they show what
					// was stored.
					btnRefrescar.doClick();
				}
			}.queue(getContentPane());
		}
	}

	private void moveRight() {
		// In move mode the flag makes transferQuestions drop the chosen questions from the source
		// list; in copy mode they stay.
		transferQuestions(preguntasOrigen, preguntasDestino, radMover.isSelected());
	}

	private void moveLeft() {
		transferQuestions(preguntasDestino, preguntasOrigen, radMover.isSelected());
	}

	private void refresh() {
		loadQuestions(temaOrigen);
		loadQuestions(temaDestino);
	}

	private void markAll(final AplCheckboxList<PreguntaDatosDto> lisPreguntas) {
		lisPreguntas.selectAll();

		updateButtons();
	}

	private void loadQuestions(final AplComboBox<String> cmbTema) {
		// The topic combo holds its checkbox list as a client property (set in initComponents), so
		// one method serves both sides.
		AplCheckboxList lisPreguntas = (AplCheckboxList)cmbTema.getClientProperty("");

		// The stored list is emptied before the worker starts; the new result replaces it in
		// finished.
		if (lisPreguntas.getClientProperty("") != null) {
			((List)lisPreguntas.getClientProperty("")).clear();
		}

		new AbstractAplSwingWorker<List<PreguntaDatosDto>, Void>(CLASE + ".cargarPreguntas") {
			@Override
			protected List<PreguntaDatosDto> construct() throws Exception {
				// An empty topic combo (no course, or one without topics) leaves the list empty.
				if (cmbTema.getSelectedIndex() == -1) {
					return new ArrayList<>();
				}
				// The type filter is read here, on the worker thread, when the load runs, not when
				// it was queued.
				Tema tema = (cmbTema == temaOrigen ? temasOrigen : temasDestino).get(cmbTema.getSelectedItem());
				// El filtro por tipo solo se aplica a la lista de origen
				TipoPregunta tipo = tipoPregunta.getSelectedItem() == TipoPregunta.NINGUNO || cmbTema == temaDestino
						? null : (TipoPregunta)tipoPregunta.getSelectedItem();
				// The repository takes a set of topic ids; here it always holds just the selected
				// topic.
				return preguntaRepository.findDatosByTemasAndTipo(new HashSet<>(Arrays.asList(tema.getId())), tipo);
			}

			@Override
			protected void finished(final List<PreguntaDatosDto> lista) {
				if (lista != null) {
					// Copied into a new ArrayList, because transferQuestions later adds to and
					// removes from the stored list.
					List<PreguntaDatosDto> list = new ArrayList<>(lista);

					lisPreguntas.setCheckboxModel(list);

					if (cmbTema == temaOrigen) {
						btnMarcarOrigen.setEnabled(lisPreguntas.getModel().getSize() != 0);
						btnDesmarcarOrigen.setEnabled(lisPreguntas.getModel().getSize() != 0);
					} else {
						btnMarcarDestino.setEnabled(lisPreguntas.getModel().getSize() != 0);
						btnDesmarcarDestino.setEnabled(lisPreguntas.getModel().getSize() != 0);
					}

					lisPreguntas.putClientProperty("", list);

					if (cmbTema == temaOrigen) {
						totalOrigen.setText(Misc.getBundle("totalPreguntas", new String[]{
							String.valueOf(preguntasOrigen.getModel().getSize())}));
					} else {
						totalDestino.setText(Misc.getBundle("totalPreguntas", new String[]{
							String.valueOf(preguntasDestino.getModel().getSize())}));
					}
				}

				// Runs even for a null result, so the buttons always match the current lists and
				// combos.
				updateButtons();
			}
		}.queue(getContentPane());
	}

	private void loadSubjects(final AplComboBox<SubjectDto> cmbAsignatura,
			final CenterRefDto centroItem) {
		// The old subjects are removed before the query, so the combo stays empty while the worker
		// runs.
		cmbAsignatura.removeAllItems();

		new AbstractAplSwingWorker<List<SubjectDto>, Void>(CLASE + ".cargarAsignaturas") {
			@Override
			protected List<SubjectDto> construct() throws Exception {
				return asignaturaRepository.findByCentro(centroItem.getId());
			}

			@Override
			protected void finished(final List<SubjectDto> lista) {
				// A null or empty result clears the rest of this side and tells the user the
				// center has no subjects.
				if (lista == null || lista.size() == 0) {
					handleNoSubjects(cmbAsignatura, centroItem);
				} else {
					updating = true;

					for (SubjectDto asignatura : lista) {
						cmbAsignatura.addItem(asignatura);
					}

					// Preselects the subject passed to the constructor only on the first load;
					// later center changes keep the combo's own selection.
					if (asignaturaInicial != null) {
						cmbAsignatura.setSelectedItem(asignaturaInicial);
						asignaturaInicial = null;
					}

					updating = false;

					// The next load goes to the course combo on the same side as the subject combo
					// passed in.
					loadCourses(cmbAsignatura == asignaturaOrigen ? cursoOrigen : cursoDestino, getSubject(cmbAsignatura));
				}
			}
		}.queue(getContentPane());
	}

	private void loadCenters() {
		new AbstractAplSwingWorker<List<CenterRefDto>, Void>(CLASE + ".cargarCentros") {
			@Override
			public List<CenterRefDto> construct() {
				// A null center filter is passed for admins; other users get only the session
				// user's center.
				return centroRepository.findCentros(
						AppSession.getInstance().isAdmin() ? null : AppSession.getInstance().getUsuario().getCentroId());
			}

			@Override
			public void finished(final List<CenterRefDto> lista) {
				if (lista == null || lista.size() == 0) {
					AplOptionPane.showDialog(getContentPane(),
					        Misc.getBundle("msg.noExistenCentros"),
					        Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					// With no centers both center combos are left with no selection, and no
					// further loads start.
					centroOrigen.setSelectedIndex(-1);
					centroDestino.setSelectedIndex(-1);
				} else {
					updating = true;

					for (CenterRefDto centro : lista) {
						// Both sides get the same centers, since either side may use any center
						// the user can see.
						centroOrigen.addItem(centro);
						centroDestino.addItem(centro);
					}

					// The origin starts on the constructor's center while the destination stays
					// unselected, so only the origin chain loads now.
					centroOrigen.setSelectedItem(centroInicial);
					centroDestino.setSelectedIndex(-1);

					updating = false;

					loadSubjects(asignaturaOrigen, getCenter(centroOrigen));
				}
			}
		}.queue(getContentPane());
	}

	private void loadCourses(final AplComboBox<CourseDto> cmbCurso, final SubjectDto asignatura) {
		// Old courses are removed before querying, as in loadSubjects.
		cmbCurso.removeAllItems();

		new AbstractAplSwingWorker<List<CourseDto>, Void>(CLASE + ".cargarCursos") {
			@Override
			protected List<CourseDto> construct() throws Exception {
				return cursoRepository.findByAsignatura(asignatura.getId());
			}

			@Override
			protected void finished(final List<CourseDto> lista) {
				if (lista != null) {
					updating = true;

					for (CourseDto curso : lista) {
						cmbCurso.addItem(curso);
					}

					// Hiding and showing an open popup makes it redraw with the items just added.
					if (cmbCurso.isPopupVisible()) {
						cmbCurso.hidePopup();
						cmbCurso.showPopup();
					}

					// The constructor's course is selected only on the first course load, then
					// dropped.
					if (cursoInicial != null) {
						cmbCurso.setSelectedItem(cursoInicial);
						cursoInicial = null;
					}

					updating = false;

					// The topic load gets whichever course is selected after filling, which may be
					// null if the combo is still empty.
					loadTopics(cmbCurso == cursoOrigen ? temaOrigen : temaDestino, getCourse(cmbCurso));
				}
			}
		}.queue(getContentPane());
	}

	private boolean isDifferentTarget() {
		// Returns false only when center, subject and course are equal on both sides and both
		// selected topics have the same id; for example, the same course with topics of different
		// ids gives true.
		return !(getCenter(centroOrigen).equals(getCenter(centroDestino)) &&
			     getSubject(asignaturaOrigen).equals(getSubject(asignaturaDestino)) &&
			     getCourse(cursoOrigen).equals(getCourse(cursoDestino)) &&
			     temasOrigen.get(temaOrigen.getSelectedItem()).getId().equals(
			    		 temasDestino.get(temaDestino.getSelectedItem()).getId()));
	}

	private void loadTopics(final AplComboBox<String> cmbTema, final CourseDto curso) {
		// Old titles are removed before the worker, so the combo has no selection until the
		// callback fills it.
		cmbTema.removeAllItems();

		new AbstractAplSwingWorker<CourseTopicsDto, Void>(CLASE + ".cargarTemas") {
			@Override
			protected CourseTopicsDto construct() throws Exception {
				// No course, or an absent one, yields null, and finished then loads the questions of
				// the empty topic combo, that is none.
				return curso == null ? null : cursoRepository.findConTemasById(curso.getId()).orElse(null);
			}

			@Override
			protected void finished(final CourseTopicsDto cursoTemas) {
				if (cursoTemas != null) {
					updating = true;

					Map<String, Tema> map = cmbTema == temaOrigen ? temasOrigen : temasDestino;

					// The map for this side is rebuilt from scratch so it only holds titles of the
					// current course.
					map.clear();
					cursoTemas.getTemas().forEach(tema -> {
						cmbTema.addItem(tema.getTitulo());
						map.put(tema.getTitulo(), tema);
					});

					if (cmbTema.isPopupVisible()) {
						cmbTema.hidePopup();
						cmbTema.showPopup();
					}

					updating = false;
				}
				loadQuestions(cmbTema);
			}
		}.queue(getContentPane());
	}

	/**
	 * Returns null when the combo has no selection.
	 */
	private SubjectDto getSubject(final AplComboBox<SubjectDto> cmbAsignatura) {
		return (SubjectDto)cmbAsignatura.getSelectedItem();
	}

	private CenterRefDto getCenter(final AplComboBox<CenterRefDto> cmbCentro) {
		return (CenterRefDto)cmbCentro.getSelectedItem();
	}

	private CourseDto getCourse(final AplComboBox<CourseDto> cmbCurso) {
		return (CourseDto)cmbCurso.getSelectedItem();
	}

	private Long getTopicId(final AplComboBox<String> cmbTema, final Map<String, Tema> hTemas) {
		// Looks up the Tema by the combo's selected title and returns its id.
		return hTemas.get(cmbTema.getSelectedItem()).getId();
	}

	private List<PreguntaDatosDto> copyQuestions(final AplCheckboxList<PreguntaDatosDto> lisPreguntas) {
		// Returns a new list, so the caller gets a snapshot that later edits to the stored list do
		// not change.
		return new ArrayList<>(getQuestions(lisPreguntas));
	}

	private List<PreguntaDatosDto> getQuestions(final AplCheckboxList<PreguntaDatosDto> lista) {
		// The list stored with the checkbox list is returned itself, not a copy; changes to it
		// change the stored list.
		return (List<PreguntaDatosDto>)lista.getClientProperty("");
	}

	private void initComponents() {
		getPanel("pnlOperacion", "lblOperacion.text");
		radCopiar = getRadioButton("radCopiar", null, "radCopiar.text");
		radCopiar.addItemListener(radioListener);
		radMover = getRadioButton("radMover", null, "radMover.text");
		radMover.addItemListener(radioListener);
		getLabel("lblCentroOrigen", "lblCentro.text");
		centroOrigen = getComboBox("cmbCentroOrigen", "cmbCentro.toolTipText");
		centroOrigen.addItemListener(comboListener);
		// Each prototype value sets the combo's width, whatever the real items are.
		centroOrigen.setPrototypeDisplayValue(new CenterRefDto("XXXXXXXXXX"));
		getLabel("lblAsignaturaOrigen", "lblAsignatura.text");
		asignaturaOrigen = getComboBox("cmbAsignaturaOrigen", "cmbAsignatura.toolTipText");
		asignaturaOrigen.addItemListener(comboListener);
		asignaturaOrigen.setPrototypeDisplayValue(new SubjectDto("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
		getLabel("lblCursoOrigen", "lblCurso.text");
		cursoOrigen = getComboBox("cmbCursoOrigen", "cmbCurso.toolTipText");
		cursoOrigen.addItemListener(comboListener);
		cursoOrigen.setPrototypeDisplayValue(new CourseDto("XXXXXXXXXXXXXXX"));
		getLabel("lblTemaOrigen", "lblTema.text");
		temaOrigen = getComboBox("cmbTemaOrigen", "cmbTema.toolTipText");
		temaOrigen.addItemListener(comboListener);
		temaOrigen.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");
		getLabel("lblTipo", "lblTipo.text");
		// The type combo holds all TipoPregunta values; NINGUNO means no filter in loadQuestions.
		tipoPregunta = getComboBox("cmbTipo", TipoPregunta.values(), "cmbTipoPregunta.toolTipText");
		tipoPregunta.addItemListener(comboListener);
		preguntasOrigen = getCheckboxList("lisPreguntasOrigen", ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, "MoverPreguntas.lisPreguntas.toolTipText");
		preguntasOrigen.addListSelectionListener(listSelectionHandler);
		// This link lets loadQuestions and handleNoSubjects find the list from the topic combo
		// alone.
		temaOrigen.putClientProperty("", preguntasOrigen);
		totalOrigen = getLabel("lblTotalOrigen", "");
		// Each action code given to getText for a button is the same code matched in
		// MoverPreguntasKeyHandler.keyPressed to click that button.
		btnMarcarOrigen = getButton("btnMarcarOrigen", "btnMarcarPreguntas.toolTipText",
				"marcar18", new String[]{AbstractKeyHandler.getText(23)});
		btnDesmarcarOrigen = getButton("btnDesmarcarOrigen", "btnDesmarcarPreguntas.toolTipText",
				"desmarcar18", new String[]{AbstractKeyHandler.getText(24)});
		getLabel("lblCentroDestino", "lblCentro.text");
		centroDestino = getComboBox("cmbCentroDestino", "cmbCentro.toolTipText");
		centroDestino.addItemListener(comboListener);
		centroDestino.setPrototypeDisplayValue(new CenterRefDto("XXXXXXXXXX"));
		getLabel("lblAsignaturaDestino", "lblAsignatura.text");
		asignaturaDestino = getComboBox("cmbAsignaturaDestino", "cmbAsignatura.toolTipText");
		asignaturaDestino.addItemListener(comboListener);
		asignaturaDestino.setPrototypeDisplayValue(new SubjectDto("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
		getLabel("lblCursoDestino", "lblCurso.text");
		cursoDestino = getComboBox("cmbCursoDestino", "cmbCurso.toolTipText");
		cursoDestino.addItemListener(comboListener);
		cursoDestino.setPrototypeDisplayValue(new CourseDto("XXXXXXXXXXXXXXX"));
		getLabel("lblTemaDestino", "lblTema.text");
		temaDestino = getComboBox("cmbTemaDestino", "cmbTema.toolTipText");
		temaDestino.addItemListener(comboListener);
		temaDestino.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");
		preguntasDestino = getCheckboxList("lisPreguntasDestino", ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, "MoverPreguntas.lisPreguntas.toolTipText");
		preguntasDestino.addListSelectionListener(listSelectionHandler);
		temaDestino.putClientProperty("", preguntasDestino);
		totalDestino = getLabel("lblTotalDestino", "");
		btnMarcarDestino = getButton("btnMarcarDestino", "btnMarcarPreguntas.toolTipText",
				"marcar18", new String[]{AbstractKeyHandler.getText(20)});
		btnDesmarcarDestino = getButton("btnDesmarcarDestino", "btnDesmarcarPreguntas.toolTipText",
				"desmarcar18", new String[]{AbstractKeyHandler.getText(22)});
		btnMoverDerecha = getButton("btnMoverDerecha", null,
				"derecha18", new String[]{AbstractKeyHandler.getText(79)});
		btnMoverIzquierda = getButton("btnMoverIzquierda", null,
				"izquierda18", new String[]{AbstractKeyHandler.getText(78)});
		btnRefrescar = getButton("btnRefrescar", "btnRefrescar.toolTipText",
				"refrescar22", new String[]{AbstractKeyHandler.getText(13)});
		btnGuardar = getButton("btnGuardar", "btnGuardar.toolTipText",
				"guardar22", new String[]{AbstractKeyHandler.getText(14)});

		setTitle(getTitulo());

		// These links let handleNoSubjects go from a subject combo to its course combo, topic
		// combo and total label without knowing which side it is.
		asignaturaOrigen.putClientProperty("curso", cursoOrigen);
		cursoOrigen.putClientProperty("tema", temaOrigen);
		temaOrigen.putClientProperty("total", totalOrigen);

		asignaturaDestino.putClientProperty("curso", cursoDestino);
		cursoDestino.putClientProperty("tema", temaDestino);
		temaDestino.putClientProperty("total", totalDestino);

		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getWindowSize());
	}

	@PostConstruct
	private void init() {
		// Copy is the default operation. Centers are queued first, and the type is set to NINGUNO
		// before the dialog shows.
		radCopiar.setSelected(true);

		loadCenters();
		// This fires the combo listener, but as long as no origin topic is selected no question
		// load starts.
		tipoPregunta.setSelectedItem(TipoPregunta.NINGUNO);

		setVisible(true);
	}

	private void handleNoSubjects(final AplComboBox<SubjectDto> cmbAsignatura, final CenterRefDto centroItem) {
		// Clears the side that belongs to the given subject combo: courses, topics and questions,
		// then updates its total label.
		cmbAsignatura.setSelectedIndex(-1);

		AplComboBox cmbCurso = (AplComboBox)cmbAsignatura.getClientProperty("curso");

		cmbCurso.removeAllItems();

		AplComboBox cmbTema = (AplComboBox)cmbCurso.getClientProperty("tema");

		cmbTema.removeAllItems();

		AplCheckboxList lisPreguntas = (AplCheckboxList)cmbTema.getClientProperty("");

		// The total label is set from the model size after removeAll, so it shows the list's
		// remaining row count.
		lisPreguntas.removeAll();

		((AplLabel)cmbTema.getClientProperty("total")).setText(Misc.
				getBundle("totalPreguntas", new String[]{String.valueOf(lisPreguntas.getModel().getSize())}));

		updateButtons();

		AplOptionPane.showDialog(getContentPane(),
		        Misc.getBundle("msg.noExistenAsignaturas", new String[]{centroItem.getCodigo()}),
		        Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	private void transferQuestions(final AplCheckboxList<PreguntaDatosDto> lisOrigen,
	                           final AplCheckboxList<PreguntaDatosDto> lisDestino,
	                           final boolean borrar) {
		// The stored lists are edited in place; the checkbox models are then set again from them.
		List<PreguntaDatosDto> origen = getQuestions(lisOrigen);
		List<PreguntaDatosDto> destino = getQuestions(lisDestino);
		// The destination is copied before the loop, so the id check compares against what the
		// destination held before this transfer began.
		List<PreguntaDatosDto> copiaDestino = copyQuestions(lisDestino);

		for (PreguntaDatosDto pregunta : lisOrigen.getSelectedCheckboxsList()) {
			boolean agregar = true;

			if (borrar) {
				// In move mode the question leaves the source even when it is not added because
				// the destination already holds its id.
				origen.remove(pregunta);
			}

			// No se añaden preguntas que ya estaban en el destino
			for (PreguntaDatosDto existente : copiaDestino) {
				// Compares by id, so a different object for the same question counts as a
				// duplicate.
				if (pregunta.getId().equals(existente.getId())) {
					agregar = false;

					break;
				}
			}

			// contains also catches a question already added earlier in this same loop.
			if (!destino.contains(pregunta) && agregar) {
				destino.add(pregunta);
			}
		}

		// Each list gets its edited list as both model and client property, keeping the two in
		// step.
		lisOrigen.setCheckboxModel(origen);
		lisOrigen.putClientProperty("", origen);
		lisDestino.setCheckboxModel(destino);
		lisDestino.putClientProperty("", destino);
		// Both totals are updated, as a move changes both counts.
		totalOrigen.setText(Misc.getBundle("totalPreguntas",
				new String[]{String.valueOf(preguntasOrigen.getModel().getSize())}));
		totalDestino.setText(Misc.getBundle("totalPreguntas",
				new String[]{String.valueOf(preguntasDestino.getModel().getSize())}));
		updateButtons();
	}

	/**
	 * Gives the dialog the key handler that turns the action codes into button clicks.
	 */
	protected AbstractAplDialog.DialogKeyHandler createKeyHandler() {
		return new MoverPreguntasKeyHandler();
	}

	private class ComboItemListener implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Only SELECTED events act, and none while updating is set, so filling combos in code
			// does not start loads twice.
			if (e.getStateChange() == ItemEvent.SELECTED && !updating) {
				Object source = e.getSource();

				// Each source starts the next step for its own side: a center loads subjects, a
				// subject courses, a course topics, a topic questions.
				if (source == centroOrigen) {
					loadSubjects(asignaturaOrigen, getCenter(centroOrigen));
				} else if (source == centroDestino) {
					loadSubjects(asignaturaDestino, getCenter(centroDestino));
				} else if (source == asignaturaOrigen) {
					loadCourses(cursoOrigen, getSubject(asignaturaOrigen));
				} else if (source == asignaturaDestino) {
					loadCourses(cursoDestino, getSubject(asignaturaDestino));
				} else if (source == cursoOrigen) {
					loadTopics(temaOrigen, getCourse(cursoOrigen));
				} else if (source == cursoDestino) {
					loadTopics(temaDestino, getCourse(cursoDestino));
				} else if (source == temaOrigen) {
					loadQuestions(temaOrigen);
				} else if (source == temaDestino) {
					loadQuestions(temaDestino);
				} else if (source == tipoPregunta && temaOrigen.getSelectedIndex() != -1) {
					loadQuestions(temaOrigen);
				}
			}
		}
	}

	private class RadioItemListener implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Acting only on SELECTED gives one update per switch, not a second one for the button
			// that lost its selection.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				updateButtons();
			}
		}
	}

	private class ListSelectionHandler implements ListSelectionListener {
		@Override
		public void valueChanged(final ListSelectionEvent e) {
			// Waits until a selection change is finished so the buttons are recomputed only once.
			if (!e.getValueIsAdjusting()) {
				updateButtons();
			}
		}
	}

	private class MoverPreguntasKeyHandler extends AbstractAplDialog.DialogKeyHandler {
		private MoverPreguntasKeyHandler() {
			super(MoverPreguntasDialog.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			// Application-wide key handling runs first, then the dialog's own handling.
			TCap.getInstance().handleKeyEvent(e);
			super.keyPressed(e);

			// getAction turns the modifiers and key code into an action code; -1 and codes not
			// listed return without consuming the event.
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case -1:
				return;
			case 20:
				btnMarcarDestino.doClick();

				break;
			case 13:
				btnRefrescar.doClick();

				break;
			case 22:
				btnDesmarcarDestino.doClick();

				break;
			case 23:
				btnMarcarOrigen.doClick();

				break;
			case 24:
				btnDesmarcarOrigen.doClick();

				break;
			case 79:
				btnMoverDerecha.doClick();

				break;
			case 78:
				btnMoverIzquierda.doClick();

				break;
			case 14:
				btnGuardar.doClick();

				break;
			default:
				return;
			}

			// Only handled actions consume the event, so other keys still reach other listeners.
			e.consume();
		}
	}
}
