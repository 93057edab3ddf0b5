package app.ixsatix;

import entities.Tema;
import entities.CourseTopicsDto;
import entities.Pregunta;

import app.dto.CenterRefDto;
import app.dto.CourseDto;
import app.dto.SubjectDto;

import enums.LanguageType;
import enums.Operacion;
import enums.TipoPregunta;

import session.AppSession;
import session.ConfigurableCellRenderer;
import session.ConversionUtil;

import com.midanix.base.tool.GoogleTranslate;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplImageField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.OptionDialog;
import com.midanix.components.table.AbstractEditorDelegate;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellEditor;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.PreguntaIdiomaRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.gui.main.TCap;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.PostConstruct;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Diálogo que permite revisar las preguntas leídas de un fichero y configurar los datos necesarios para su importación.
 */
@Component
@Scope("prototype")
public class DatosImportarPreguntasDialog extends AbstractAplDialog implements OptionDialog<Boolean> {

	/**
	 * Model column order. These indices must match, one to one, the ColumnConfig array built in
	 * configureTables and the width array there. COL_WRONG_FLAG through COL_IMAGE_PATH are kept in
	 * the model but removed from the visible column model.
	 */
	private static final long serialVersionUID = 578183582205808317L;
	private static final int COL_NUMBER = 0;
	private static final int COL_TOPIC = 1;
	private static final int COL_TYPE = 2;
	private static final int COL_TAGS = 3;
	private static final int COL_DIFFICULTY = 4;
	private static final int COL_LATEX = 5;
	private static final int COL_TEXT = 6;
	private static final int COL_IMAGE = 7;
	/**
	 * Hidden flag columns. COL_WRONG_FLAG is false on a TEST question with no correct answer, and
	 * COL_DUPLICATE_FLAG and COL_MULTI_FLAG are true on rows that getRowColor highlights.
	 */
	private static final int COL_WRONG_FLAG = 8;
	private static final int COL_DUPLICATE_FLAG = 9;
	private static final int COL_MULTI_FLAG = 10;
	/**
	 * The bytes and the path stay in the model so the image renderer, editor and viewer can read
	 * them by row.
	 */
	private static final int COL_IMAGE_BYTES = 11;
	private static final int COL_IMAGE_PATH = 12;
	/**
	 * Row types are told apart by comparing with these labels, so getTypeLabel must give one of
	 * them for every row. A TEST answer code other than "A" or "A+" gives null and fails at
	 * label.equals in fillTable.
	 */
	private static final String QUESTION_LABEL = Misc.getBundle("DatosImportarPreguntas.pregunta");
	private static final String ANSWER_LABEL = Misc.getBundle("DatosImportarPreguntas.respuesta");
	private static final String CORRECT_ANSWER_LABEL = Misc.getBundle("DatosImportarPreguntas.respuestaCorrecta");
	private static final String WRONG_ANSWER_LABEL = Misc.getBundle("DatosImportarPreguntas.respuestaIncorrecta");
	private static final String CARD_QUESTIONS = "cardPreguntas";
	private static final String CARD_TRANSLATE = "cardPreguntasTraducir";
	private static final Color COLOR_DUPLICATE_ANSWER = new Color(204, 246, 255);
	/**
	 * Used only as the selected background of duplicate answer rows (see getRowColor), not for
	 * duplicate questions.
	 */
	private static final Color COLOR_DUPLICATE_QUESTION = new Color(170, 221, 255);
	private static final Color COLOR_MULTI_ANSWER = new Color(214, 214, 214);
	private static final Color COLOR_SELECTED_MULTI = new Color(171, 171, 171);

	// Repositories
	@Autowired
	private AsignaturaRepository subjectRepository;
	@Autowired
	private CentroRepository centerRepository;
	@Autowired
	private CursoRepository courseRepository;
	@Autowired
	private PreguntaRepository questionRepository;
	@Autowired
	private PreguntaIdiomaRepository questionLanguageRepository;

	// Widgets
	private AplComboBox<CenterRefDto> centerCombo;
	private AplComboBox<SubjectDto> subjectCombo;
	private AplComboBox<CourseDto> courseCombo;
	private AplComboBox<String> topicCombo;
	private AplComboBox<LanguageType> languageCombo;
	private AplComboBox<LanguageType> translateCombo;
	private AplLabel duplicateQuestionsLabel;
	private AplLabel duplicateAnswersLabel;
	private AplLabel noCorrectLabel;
	private AplLabel multiAnswerLabel;
	private AplLabel duplicateQuestionsColorLabel;
	private AplLabel duplicateAnswersColorLabel;
	private AplLabel noCorrectColorLabel;
	private AplLabel multiAnswerColorLabel;
	private AplTable questionTable;
	private AplTable baseTable;
	private AplTable translateTable;
	private JButton translateButton;
	private JButton acceptButton;
	private JCheckBox shuffleQuestionsCheck;
	private JCheckBox shuffleAnswersCheck;
	private JPanel cardPanel;

	// Listeners
	private final ComboItemListener comboListener = new ComboItemListener();
	private final LanguageComboListener languageListener = new LanguageComboListener();
	private final ImageCellRenderer imageRenderer = new ImageCellRenderer();

	// Parámetros
	private final CenterRefDto centerDto;
	private final SubjectDto subjectDto;
	private final CourseDto courseDto;
	private final Long topicId;
	private final List<PreguntaDto> questions;
	private final TipoPregunta questionType;
	private final boolean hasImages;
	/**
	 * Keyed by topic title. Equal titles keep the last topic added, and as a Hashtable it throws
	 * on a null title.
	 */
	private final Map<String, Tema> topicsByName = new Hashtable<>();
	private final Icon okIcon = MiscComponent.getIcon("ver18.png");
	private final Icon disabledIcon = MiscComponent.getIcon("ver18Disabled.png");
	private final Icon errorIcon = MiscComponent.getIcon("verError18.png");

	// Otros
	private List<PreguntaDto> translatedQuestions;
	private AplTableModel questionModel;
	private AplTableModel baseModel;
	private AplTableModel translateModel;
	private boolean accepted = false;
	private boolean translating = false;
	private boolean updatingCombos = false;
	private int noCorrectCount;
	private int duplicateQuestionCount;
	private int duplicateAnswerCount;
	private int questionCount;
	private JButton imageButton;
	private JLabel imageLabel;
	/**
	 * -1 means no row of the current duplicate group has been visited yet. duplicateRowCount
	 * counts the visited rows of that group.
	 */
	private int lastDuplicateRow = -1;
	private int duplicateIndex = 0;
	private int duplicateRowCount = 0;
	/**
	 * Key is the model row of a question's first appearance, and the value is the group size (2 or
	 * more). Only the filling of questionModel writes it.
	 */
	private Map<Integer, Integer> duplicateGroupSizes = new TreeMap<>();
	private int noCorrectIndex = 0;
	private int multiAnswerIndex = 0;
	private boolean hasTopics = false;
	/**
	 * fillTable adds the topic numbers from the file here. loadTopics checks them again against
	 * the course selected in the combo.
	 */
	private TreeSet<Integer> missingTopics = new TreeSet<>();
	private TreeSet<Integer> foundTopics = new TreeSet<>();
	
	/**
	 * Inicializa el diálogo.
	 * 
	 * @param parent Ventana padre
	 * @param centerItem Centro seleccionado previamente desde la clase principal
	 * @param subjectItem Asignatura seleccionada previamente desde la clase principal 
	 * @param courseItem Curso seleccionado previamente desde la clase principal
	 * @param topicId Tema seleccionado previamente desde la clase principal
	 * @param questions Preguntas a importar
	 * @param questionType Tipo de las preguntas a importar
	 * @param hasImages Indica si alguna de las preguntas importadas desde el fichero contiene una imagen
	 */
	public DatosImportarPreguntasDialog(final Window parent, final CenterRefDto centerItem, final SubjectDto subjectItem,
		final CourseDto courseItem, final Long topicId, final List<PreguntaDto> questions, final TipoPregunta questionType,
		final boolean hasImages) {

		super(parent, "jfd/DatosImportarPreguntas.jfd", "DatosImportarPreguntas");

		this.centerDto = centerItem;
		this.subjectDto = subjectItem;
		this.courseDto = courseItem;
		this.topicId = topicId;
		this.questions = questions;
		this.questionType = questionType;
		this.hasImages = hasImages;
		// Starts in translation mode when the session already has a translation language. The
		// translate combo listener keeps this flag in sync afterwards.
		this.translating = AppSession.getInstance().getTranslationLanguage() != LanguageType.NINGUNO;

		initComponents();
		configureTables();

		setFocusTraversalPolicy(new java.awt.Component[] { centerCombo, subjectCombo, courseCombo, topicCombo,
			languageCombo, translateCombo, shuffleQuestionsCheck, shuffleAnswersCheck });
		ajustarControles();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {

		super.actionPerformed(e);

		Object source = e.getSource();

		if (source == translateButton) {
			
			translateQuestions();
			
		} else if (source == acceptButton) {
			
			importQuestions();
			
		}
	}

	/**
	 * @return	si se ha importado
	 */
	public Boolean getAccepted() {
		
		return this.accepted;
		
	}

	@Override
	public void salir() {
		
		// Clears the table before disposing, since the dialog is prototype-scoped and its data is
		// not reused.
		questionModel.removeAll();
		this.dispose();
		
	}

	@Override
	public final void setFoco() {
		
		if (translating) {
			
			baseTable.setSelectedRow(0);
			baseTable.requestFocus();
			
		} else {
			
			questionTable.setSelectedRow(0);
			questionTable.requestFocus();
			
		}
	}

	/**
	 * Muestra el diálogo.
	 */
	public void showDialog() {
		
		setVisible(true);
		
	}

	/**
	 * @see com.midanix.components.form.AbstractAplDialog#ajustarControles
	 */
	@Override
	protected void ajustarControles() {
		
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.activar();
		
	}

	/**
	 * @see com.midanix.components.form.AbstractAplDialog#ayuda
	 */
	@Override
	protected void ayuda() {
		
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
			Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
		
	}

	/**
	 * @see com.midanix.components.form.AbstractAplDialog#createKeyHandler()
	 */
	@Override
	protected DialogKeyHandler createKeyHandler() {
		
		return new ImportKeyHandler();
		
	}

	/**
	 * @see com.midanix.components.form.AbstractAplDialog#validar(java.awt.Component)
	 */
	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component componente) {
		
		// No bean validation is applied. Checks happen in validateSelections when accepting.
		return null;
	}

	/**
	 * Procesa la importación de las preguntas.
	 */
	private void importQuestions() {

		LanguageType sessionLanguage = AppSession.getInstance().getLanguage();
		LanguageType selectedLanguage = (LanguageType) languageCombo.getSelectedItem();

		if (!validateSelections()) {
			return;
		}
		
		// Every topic number in the file is missing from the course, so the import is refused. If
		// some topics are found, the user may continue.
		if (foundTopics.size() == 0 && missingTopics.size() != 0) { 
			
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("DatosImportarPreguntas.msg.temasAusentes_1",
					missingTopics.toString().replaceAll("[\\[\\]]", "")), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE, false);
			
			return;
		} else if (foundTopics.size() != 0 && missingTopics.size() != 0) { 
			
			if (AplOptionPane.showDialog(getContentPane(), Misc.getBundle("DatosImportarPreguntas.msg.temasAusentes_2",
					missingTopics.toString().replaceAll("[\\[\\]]", "")), Misc.getBundle("msg.aviso"), 
						JOptionPane.WARNING_MESSAGE, AplOptionPane.Opcion.YES_NO, 
						JOptionPane.NO_OPTION, false) != JOptionPane.YES_OPTION) { 
				
					return;
				}
			
			setFoco();
		}

		// Each translation is stored with the question created from the row it translates.
		for (int i = 0; i < questions.size(); i++) {
			// Relies on translatedQuestions having one entry per question, in the same order.
			// validateSelections compares base and translated row counts before this point.
			questions.get(i).setTraduccion(translating ? translatedQuestions.get(i) : null);
		}

		// Duplicate questions are removed only at insert time. The tables still show every row of
		// the file.
		List<PreguntaDto> uniqueQuestions = removeDuplicateQuestions(questions);
		// When translating, translations are deduplicated by their own keys, independently of the
		// source list.
		List<PreguntaDto> uniqueTranslations = translating && translatedQuestions != null
			? removeDuplicateQuestions(translatedQuestions)
			: new ArrayList<>();
		// The confirmation shows how many unique rows will be inserted, not how many rows the file
		// had.
		int count = translating ? uniqueTranslations.size() : uniqueQuestions.size();
		String message = translating
			? Misc.getBundle("DatosImportarPreguntas.msg.importarTraducir",
				String.valueOf(count), selectedLanguage.getDescription(),
				((LanguageType) translateCombo.getSelectedItem()).getDescription())
			: Misc.getBundle("DatosImportarPreguntas.msg.importar", String.valueOf(count),
				selectedLanguage.getDescription());

		// With no session language, the import proceeds without a confirmation prompt.
		boolean importOk = sessionLanguage == LanguageType.NINGUNO || AplOptionPane.showDialog(this, message,
			Misc.getBundle("DatosImportarPreguntas.title"),
			JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, JOptionPane.NO_OPTION) == JOptionPane.YES_OPTION;

		if (importOk) {

			cargandoDatos("cargar");

			new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnAceptar") {

				// An empty selection exists only when the questions carry their own topics (see
				// loadTopics). In that case a null topic is passed to the repository.
				final Tema topic = ((String) topicCombo.getSelectedItem()).equals("") ? null
					: DatosImportarPreguntasDialog.this.topicsByName.get(topicCombo.getSelectedItem());
				// Exactly one of the two branches below runs, because their conditions are
				// complementary. It stays null only if the repository returns null, and finished
				// then keeps the dialog open.
				Pregunta inserted;

				@Override
				public Boolean construct() {

					/**
					 * Si el idioma de la sesión es NINGUNO o coincide con el seleccionado,
					 * se importan las preguntas en el idioma principal, con sus traducciones
					 */
					if (sessionLanguage == LanguageType.NINGUNO || sessionLanguage == selectedLanguage) {
						
						// A null language code means no session language, and the questions go in
						// as the main language.
						inserted = questionRepository.insertarPreguntas(uniqueQuestions, 
								questionType,
								getSelectedCourse().getId(), 
								topic,
								sessionLanguage == LanguageType.NINGUNO ? null : selectedLanguage.getCode(), 
								shuffleQuestionsCheck.isSelected(),
								shuffleAnswersCheck.isSelected());
						
					}

					/**
					 * Si el idioma de la sesión es diferente a NINGUNO, y no coincide con el idioma
					 * seleccionado, se procede con la importación como idioma secundario
					 */
					if (sessionLanguage != LanguageType.NINGUNO && selectedLanguage != sessionLanguage) {
						
						// Secondary-language rows are always inserted with type TEST, whatever
						// questionType is.
						inserted = questionLanguageRepository.insertarTraducciones(uniqueQuestions, TipoPregunta.TEST, 
								getSelectedCourse().getId(), topic, selectedLanguage.getCode());
						
					}

					// Returns true whenever the repository calls finish, so success is judged by
					// inserted in finished.
					return true;
				}

				@Override
				public void finished(final Boolean data) {

					// A null result or nothing inserted leaves the dialog open and reactivates the
					// controls. The dialog is closed and marked accepted only after a successful
					// insert.
					if (data != null && inserted != null) {
						
						// inserted must carry at least one topic, because iterator().next() on an
						// empty set throws.
						if (data) {
							
							// Opens the main form on the first topic of the returned question.
							TCap.getInstance().getMainForm().showImportedQuestions(centerCombo.getSelectedItem(),
								subjectCombo.getSelectedItem(), courseCombo.getSelectedItem(),
								inserted.getTemas().iterator().next().getTema().getId(), inserted.getId(), selectedLanguage);

							accepted = true;
							dispose();
							
						}

					} else {
						
						ajustarControles();
						setFoco();
						
					}
				}
			}.queue(this.getContentPane());

		} else {
			
			setFoco();
			
		}
	}

	/**
	 * Traduce en segundo plano las preguntas al idioma seleccionado mediante GoogleTranslate.
	 */
	private void translateQuestions() {

		cargandoDatos(Misc.getBundle("traduciendo"));

		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnTraducir") {

			// The translator is obtained when the worker is created, before construct runs.
			final GoogleTranslate translator = ConversionUtil.getTranslator();

			@Override
			public Boolean construct() {
				
				// Each run replaces the previous translations entirely.
				translatedQuestions = new ArrayList<>();
				
				// translatedQuestions is rebuilt in construct and read in finished. Until the loop
				// ends, it holds only part of the questions.
				for (PreguntaDto question : questions) {
					
					// Works on copies, so the original questions stay in the source language.
					PreguntaDto copy = question.copy();
					// The target language is read from the combo again for each question.
					copy.setIdioma(((LanguageType) translateCombo.getSelectedItem()).getCode());
					copy.setText(translateText(copy.getText()));
					
					for (Integer key : copy.getAnswers().keySet()) {
						
						// Element 1 of each answer array is its text, and element 0 is its type
						// code.
						copy.getAnswers().get(key)[1] = translateText(copy.getAnswers().get(key)[1]);
					}
					
					translatedQuestions.add(copy);
				}
				
				return true;
			}

			private String translateText(final String texto) {
				
				// The source is always the session language, whatever is chosen in languageCombo.
				return translator.translate(texto, AppSession.getInstance().getLanguage().getCode(),
					((LanguageType) translateCombo.getSelectedItem()).getCode());
				
			}

			@Override
			public void finished(final Boolean data) {
				
				ajustarControles();

				// A null result means construct did not complete, and the table is left as it was.
				if (data == null) {
					
					AplOptionPane.showDialog(DatosImportarPreguntasDialog.this, 
							Misc.getBundle("msg.errorTraducir"), Misc.getBundle("msg.aviso"),
							JOptionPane.WARNING_MESSAGE);
					setFoco();
					
				} else if (data) {
					
					// Cleared before refilling, so translated rows line up one to one with the
					// base table rows.
					translateModel.removeAll();
					fillTable(translateModel, translateTable, translatedQuestions);
					translateTable.setSelectedRow(0);
					translateTable.requestFocus();
					
				}
			}
		}.queue(this.getContentPane());
	}

	/**
	 * Localiza las preguntas cuyo número de respuestas difiere del más habitual
	 * en la lista. Se utiliza para marcar, unicamente a título informativo en la
	 * grilla, las preguntas que no cumplen esa condición.
	 * 
	 * @return números de pregunta (empezando en 1) afectados
	 */
	private List<Integer> findOutlierAnswerCounts(final List<PreguntaDto> questions) {
		
		// Counts how many questions have each answer count. A question with null answers counts as
		// 0.
		Map<Integer, Integer> countsBySize = new Hashtable<>();
		// One entry per question, in list order, so index + 1 is the question number.
		List<Integer> sizes = new ArrayList<>();
		
		// Cuenta cuántas preguntas hay para cada número de respuestas
		for (PreguntaDto question : questions) {
			
			int size = question.getAnswers() != null ? question.getAnswers().size() : 0;
			sizes.add(size);
			countsBySize.put(size, countsBySize.getOrDefault(size, 0) + 1);
			
		}

		// Detecta cual es la cantidad normal de respuestas
		int mostCommon = -1;
		// With an empty list no entry is seen, mostCommon stays -1 and no outliers are returned.
		int maxCount = -1;
		// The first entry with a strictly greater count wins. On a tie, the result depends on
		// Hashtable iteration order.
		for (Map.Entry<Integer, Integer> entry : countsBySize.entrySet()) {
			
			if (entry.getValue() > maxCount) {
				
				maxCount = entry.getValue();
				mostCommon = entry.getKey();
				
			}
		}

		// Detecta los números de pregunta que no concuerdan con la cantidad normal de respuestas
		List<Integer> outliers = new ArrayList<>();
		for (int index = 0; index < sizes.size(); index++) {
			
			// Unboxed int comparison. For example, sizes [4, 4, 3, 4] give mostCommon 4 and
			// outliers [3]. The returned numbers are 1-based question numbers, not table rows.
			if (sizes.get(index) != mostCommon) {
				
				outliers.add(index + 1);
				
			}
		}

		return outliers;
	}

	/**
	 * Construye una clave de pregunta, en base al texto de la misma y al
	 * texto ordenado de sus respuestas, para detectar preguntas duplicadas.
	 */
	private String buildQuestionKey(final PreguntaDto question) {

		// Duplicate key: the question text trimmed and lowercased, then the trimmed answer texts
		// sorted, all joined with "|". The answer order in the file does not affect the key, but
		// answer case does. For example, "Capital?" with answers "Roma", "Paris" and " capital? "
		// with "Paris", "Roma" both give "capital?|Paris|Roma".
		String text = question.getText() != null ? question.getText().trim().toLowerCase() : "";
		List<String> answers = new ArrayList<>();
		
		if (question.getAnswers() != null) {
			
			for (Integer key : question.getAnswers().keySet()) {
				
				String answer = question.getAnswers().get(key)[1];
				
				// When an answer has no text, getAnswerImages() must hold an entry for its key. An
				// image-only answer contributes the fixed marker "#onlyImage", so two image-only
				// answers count as equal text.
				if ((answer == null || answer.isEmpty()) && question.getAnswerImages().get(key).getLeft() != null) {
					
					answer = "#onlyImage";
					
				}

				// Answers are trimmed but keep their case, unlike the question text.
				answers.add(answer != null ? answer.trim() : "");
			}
		}

		// Order the answers alphabetically
		Collections.sort(answers);

		// A question without answers gives the text and a trailing separator. For example, "Abc"
		// gives "abc|".
		return text + "|" + String.join("|", answers);
	}

	/**
	 * Elimina duplicados de las preguntas contenidas en una lista, y devuelve
	 * otro listado solo con copias de las preguntas no repetidas
	 */
	private List<PreguntaDto> removeDuplicateQuestions(final List<PreguntaDto> questions) {

		// Keeps the first occurrence of each key and returns copies, so the lists shown in the
		// tables are never changed. seenKeys is a list, so each lookup is linear in the number of
		// unique questions so far.
		List<PreguntaDto> unique = new ArrayList<>();
		List<String> seenKeys = new ArrayList<>();

		for (PreguntaDto question : questions) {
			
			String key = buildQuestionKey(question);
			
			if (!seenKeys.contains(key)) {
				
				seenKeys.add(key);
				unique.add(question.copy());
				
			}
		}

		return unique;
	}

	/**
	 * Carga las asignaturas coincidentes con el centro indicado 
	 */
	private void loadSubjects() {
		
		// Emptied before the query runs, so no subject is selected until finished refills the
		// combo.
		subjectCombo.removeAllItems();
		
		new AbstractAplSwingWorker<List<SubjectDto>, Void>(CLASE + ".cargarAsignaturas") {

			@Override
			public List<SubjectDto> construct() {
				
				// Needs a selected center. It is only called after loadCenters has filled the
				// combo or after a user selection.
				return subjectRepository.findByCentro(getSelectedCenter().getId());
				
			}

			@Override
			public void finished(final List<SubjectDto> lista) {

				if (lista == null || lista.size() == 0) {
					
					showNoSubjectsMessage();
					
				} else {
					
					// updatingCombos suppresses ComboItemListener while the combo is filled and
					// preselected. Without it, every addItem would start a nested reload. The next
					// level is loaded explicitly afterwards.
					updatingCombos = true;
					
					for (SubjectDto subject : lista) {
						
						subjectCombo.addItem(subject);
						
					}
					
					// Preselects the subject passed in by the caller, if it is among the loaded
					// items.
					subjectCombo.setSelectedItem(subjectDto);
					updatingCombos = false;
					loadCourses();
					
				}
			}
		}.queue(this.getContentPane());
	}

	/**
	 * Carga los centros a los que puede acceder el usuario actual.
	 */
	private void loadCenters() {

		new AbstractAplSwingWorker<List<CenterRefDto>, Void>(CLASE + ".cargarCentros") {

			@Override
			public List<CenterRefDto> construct() {
				
				// Administrators get every center (null filter). Other users get only their own
				// center.
				return centerRepository.findCentros(AppSession.getInstance().isAdmin() ? null
					: AppSession.getInstance().getUsuario().getCentroId());
				
			}

			@Override
			public void finished(final List<CenterRefDto> lista) {

				if (lista == null || lista.size() == 0) {
					
					AplOptionPane.showDialog(getContentPane(),
							Misc.getBundle("msg.noExistenCentros"),
							Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					// With no center, validateSelections refuses the import on the empty
					// selection.
					centerCombo.setSelectedIndex(-1);
					
				} else {
					
					updatingCombos = true;
					
					for (CenterRefDto center : lista) {
						
						centerCombo.addItem(center);
						
					}
					
					centerCombo.setSelectedItem(centerDto);
					updatingCombos = false;
					// Each level loads the next from its finished, so the chain runs center,
					// subject, course, then topic, one worker at a time.
					loadSubjects();
					
				}
			}
		}.queue(this.getContentPane());
	}

	/**
	 * Carga los cursos coincidentes con la asignatura indicada 
	 */
	private void loadCourses() {

		// Emptied first, so getSelectedCourse() returns null until the new list arrives.
		courseCombo.removeAllItems();

		new AbstractAplSwingWorker<List<CourseDto>, Void>(CLASE + ".cargarCursos") {

			@Override
			public List<CourseDto> construct() {
				
				return courseRepository.findByAsignatura(getSelectedSubject().getId());
				
			}

			@Override
			public void finished(final List<CourseDto> lista) {
				
				// An empty list still clears the courses and then loads topics. A null list stops
				// the chain.
				if (lista != null) {
					
					updatingCombos = true;
					
					for (CourseDto course : lista) {
						
						courseCombo.addItem(course);
						
					}
					
					// Preselects the caller's course, which CourseDto equality matches on id, code
					// and name.
					courseCombo.setSelectedItem(courseDto);
					updatingCombos = false;
					loadTopics();
					
				}
			}
		}.queue(this.getContentPane());
	}

	/**
	 * Rellena la tabla con los datos de las preguntas importadas desde el fichero.
	 * 
	 * @param model Modelo de la tabla original, de la tabla base o de la tabla de traducción
	 * @param table Tabla original, tabla base o tabla de traducción
	 * @param questions Listado de las preguntas a mostrar
	 */
	private void fillTable(final AplTableModel model, final AplTable table, final List<PreguntaDto> questions) {

		// A single array is reused for every row. Every column is reassigned for each row except
		// the flag columns, which are set only on their own branch.
		Object[] rowData = new Object[model.getColumnCount()];
		// Copies keep the caller's questions untouched. Their index equals questionCount before it
		// is incremented, which buildQuestionKey relies on.
		List<PreguntaDto> copies = new ArrayList<>();
		List<String> answersInQuestion = new ArrayList<>();
		// Caches one lookup per topic number for this fill, including misses, so each number hits
		// the repository once.
		Map<Integer, Optional<Tema>> topics = new HashMap<>();
		List<String> foundQuestions = new ArrayList<>();
		List<Integer> questionRows = new ArrayList<>();
		// Model row of the question being processed. Its answer rows follow it at questionRow + 1
		// and onward.
		int questionRow = 0;
		// Whether the current question has a correct answer so far. It is checked when the next
		// question starts and once more after the loop.
		boolean correct = false;

		// Números de pregunta con un número de respuestas distinto del habitual
		List<Integer> outlierIndices = findOutlierAnswerCounts(questions);
		noCorrectCount = 0;
		List<Integer> noCorrectIndices = new ArrayList<>();
		duplicateQuestionCount = 0;
		List<Integer> duplicateQuestionIndices = new ArrayList<>();
		duplicateAnswerCount = 0;
		List<Integer> duplicateAnswerIndices = new ArrayList<>();
		List<Integer> multiAnswerIndices = new ArrayList<>();

		// Reinicia el contador de preguntas
		questionCount = 0;

		// Guarda copias de las preguntas contenidas en la lista
		questions.forEach(q -> copies.add(q.copy()));

		// Recorre cada una de las filas de preguntas y respuestas
		for (Object[] row : buildRows(copies)) {
			
			// Obtiene el tipo de pregunta o respuesta
			String label = getTypeLabel(row[1]);

			// Datos generales de cada una de las preguntas o respuestas
			rowData[COL_NUMBER] = label.equals(QUESTION_LABEL) ? String.valueOf(questionCount + 1) : "";
			// Element layout comes from buildRows: 0 topics, 1 type code, 2 tags, 3 difficulty, 4
			// LaTeX, 5 text, 6 image bytes, 7 image path.
			rowData[COL_TOPIC] = label.equals(QUESTION_LABEL) ? row[0] : null;
			rowData[COL_TYPE] = label;
			rowData[COL_TAGS] = label.equals(QUESTION_LABEL) ? row[2] : null;
			rowData[COL_DIFFICULTY] = row[3];
			rowData[COL_LATEX] = isTrue(row[4]);
			rowData[COL_TEXT] = row[5];
			// Every row holds the same imageLabel, and ImageCellRenderer sets its icon per row
			// when painting.
			rowData[COL_IMAGE] = imageLabel;
			// The image bytes column holds element 6, the path column the path (element 7).
			rowData[COL_IMAGE_BYTES] = row[6];
			rowData[COL_IMAGE_PATH] = row[7];

			// Si es una pregunta
			if (label.equals(QUESTION_LABEL)) {
				
				/**
				 * Guarda un Optional por cada tema detectado, de manera que solo se
				 * realice una consulta por tema, y anota si existe o no en el curso.
				 */
				if (rowData[COL_TOPIC] != null) {
					
					// Obtiene los números de tema indicados en la pregunta
					List<Integer> questionTopics = Arrays.stream(((String) rowData[COL_TOPIC])
						.trim().replaceAll(",\\s*", " ").split("\\s+"))
						.filter(token -> token.matches("\\d+")).map(Integer::parseInt)
						.distinct().sorted().toList();

					// The cell text is the topic list without brackets. For example, "3, 1 1 x"
					// becomes [1, 3]: commas become spaces, non-numeric tokens are dropped, then
					// duplicates are removed and the rest sorted. A digit run beyond int range
					// makes parseInt throw. While initData runs the combos are empty, so the
					// caller's course is used for the lookup.
					for (Integer number : questionTopics) { 
					
						// Comprueba si no se ha guardado previamente el Optional de ese capitulo
						if (topics.get(number) == null) {
							
							// Lo busca en el repositorio
							Optional<Tema> topicOptional = topics.computeIfAbsent(number, key -> questionRepository
									.findTemaByCursoAndCapitulo((getSelectedCourse() != null ? getSelectedCourse()
										: courseDto).getId(), number));
							
							// Lo guarda como ausente o encontrado, segun corresponda
							if (topicOptional.isEmpty()) {
								
								missingTopics.add(number);
								
							}  else {
								
								foundTopics.add(number);
								
							}
						}
					}
				}

				/**
				 * En el caso de que sea un test y ninguna de las respuestas de la pregunta anterior
				 * sea la correcta, se marca en la tabla como un error para su posterior corrección
				 */
				if (questionType == TipoPregunta.TEST && questionCount > 0 && !correct) {
					
					model.setValueAt(false, questionRow, COL_WRONG_FLAG);
					noCorrectIndices.add(questionRow);
					noCorrectCount++;
					
				}

				// Integra un flag de acierto por defecto
				rowData[COL_WRONG_FLAG] = true;

				// Obtiene la clave que identifica la pregunta
				String questionKey = buildQuestionKey(copies.get(questionCount));

				/**
				 * Si se trata de una pregunta previamente cargada, se marca
				 * como duplicada junto con la fila de su primera aparición
				 */
				if (foundQuestions.contains(questionKey)) {
					
					rowData[COL_DUPLICATE_FLAG] = true;
					duplicateQuestionCount++;
					// foundQuestions and questionRows are parallel lists. The same index gives the
					// model row of the key's first appearance.
					int previousRow = questionRows.get(foundQuestions.indexOf(questionKey));
					// The group size counts the first appearance as well. The first repeat stores
					// 2, and each further repeat adds 1. The navigation listener uses this to know
					// when it has visited every row of a group, so only the question table counts.
					if (model == questionModel) {
						duplicateGroupSizes.put(previousRow, duplicateGroupSizes.get(previousRow) != null
							? duplicateGroupSizes.get(previousRow) + 1
							: 2);
					}
					
					// The first appearance is marked and listed only once, however many repeats
					// follow. duplicateQuestionIndices therefore holds one row per group.
					if (Boolean.FALSE.equals(model.getValueAt(previousRow, COL_DUPLICATE_FLAG))) {
						
						duplicateQuestionIndices.add(previousRow);
						model.setValueAt(true, previousRow, COL_DUPLICATE_FLAG);
						
					}

				} else {
					
					foundQuestions.add(questionKey);
					// Taken before addRow, so this is the row index this question is about to
					// occupy.
					questionRows.add(model.getRowCount());
					rowData[COL_DUPLICATE_FLAG] = false;
					
				}

				// Incremented before the outlier check because findOutlierAnswerCounts returns
				// 1-based numbers. Incremented before questionRow is set, so the "previous
				// question" check above still refers to the old row.
				questionCount++;

				// A repeated question still gets its own multi flag, but the index list records
				// its first appearance.
				boolean mod = outlierIndices.contains(questionCount);
				rowData[COL_MULTI_FLAG] = mod;

				if (mod) {
					
					// For a repeated question, this is the row of its first appearance, not of the
					// repeat.
					multiAnswerIndices.add(questionRows.get(foundQuestions.indexOf(questionKey)));
					
				}

				// addRow has not run yet, so getRowCount() is the row this question will take. Its
				// answer rows follow directly below it.
				questionRow = model.getRowCount();
				answersInQuestion.clear();
				correct = false;

			} else { // Si trata de una respuesta

				// The comparison within a question is trimmed and case-sensitive. " Roma " repeats
				// "Roma", but "roma" does not.
				String text = rowData[COL_TEXT] != null ? rowData[COL_TEXT].toString().trim() : "";

				// Si la respuesta contiene unicamente una imagen
				if ("#onlyImage".equals(rowData[COL_TEXT])) {
					
					// Image-only answers are shown with the bundle text for key "onlyImage". They
					// are never checked for duplicates within the question.
					rowData[COL_TEXT] = Misc.getBundle("onlyImage");
					rowData[COL_DUPLICATE_FLAG] = false;
					
				} else if (answersInQuestion.contains(text)) { // Comprueba si esta duplicada
					
					// The earlier answer's row is derived from the question row plus its position
					// in answersInQuestion. Every answer row is added to that list in order.
					int index = questionRow + 1 + answersInQuestion.indexOf(text);

					if (Boolean.FALSE.equals(model.getValueAt(index, COL_DUPLICATE_FLAG))) {
						
						// The first occurrence is flagged only once. Every repeat adds its index
						// and increments the count, so with three equal answers the count is 2.
						model.setValueAt(true, index, COL_DUPLICATE_FLAG);
						
					}

					rowData[COL_DUPLICATE_FLAG] = true;
					duplicateAnswerIndices.add(index);
					duplicateAnswerCount++;
					
				} else {
					
					rowData[COL_DUPLICATE_FLAG] = false;
					
				}

				// Cada respuesta se añade al listado, en orden
				answersInQuestion.add(text);

				// Identifica las respuestas correctas
				if (rowData[COL_TYPE].equals(CORRECT_ANSWER_LABEL)) {
					
					correct = true;
					
				}
			}

			// Añade la fila a la tabla
			model.addRow(rowData);
		}

		/**
		 * Si es una pregunta de tipo test y la última pregunta no tiene ninguna respuesta correcta,
		 * se marca el error en la tabla y en el recuento
		 */
		if (questionType == TipoPregunta.TEST && questionCount > 0 && !correct) {
			
			model.setValueAt(false, questionRow, COL_WRONG_FLAG);
			noCorrectIndices.add(questionRow);
			noCorrectCount++;
			
		}

		// Escribe la etiqueta con las respuestas duplicadas encontradas
		duplicateAnswersLabel.setText(Misc.getBundle("DatosImportarPreguntas.lblRespuestasDuplicadas.text",
			String.valueOf(duplicateAnswerCount)));

		// Escribe la etiqueta con las preguntas duplicadas encontradas
		duplicateQuestionsLabel.setText(Misc.getBundle("DatosImportarPreguntas.lblPreguntasDuplicadas.text",
			String.valueOf(duplicateQuestionCount)));

		// Escribe la etiqueta con las posibles preguntas sin respuestas correctas encontradas
		noCorrectLabel.setText(Misc.getBundle("DatosImportarPreguntas.lblSinCorrecta.text",
			String.valueOf(noCorrectCount)));

		// Escribe la etiqueta con las posibles preguntas con número normal de respuesta alterado
		multiAnswerLabel.setText(Misc.getBundle("DatosImportarPreguntas.lblMasMenosRespuestas.text",
			String.valueOf(outlierIndices.size())));
		
		// Escribe la etiqueta con los totales de preguntas y líneas
		lblEstado.setText(Misc.getBundle("totalPreguntas", String.valueOf(questionCount)) + " / "
			+ Misc.getBundle("totalLineas", String.valueOf(model.getRowCount())));

		// The indicators navigate the question table, so only its filling assigns their listeners.
		if (model != questionModel) {
			setFoco();
			return;
		}

		// Asigna el listener para respuestas duplicadas
		MouseAdapter duplicateAnswersAdapter = createNavigationListener(duplicateAnswerIndices);
		// questionModel is filled only from initData, so each indicator label gets a single
		// listener of each kind.
		duplicateAnswersLabel.addMouseListener(duplicateAnswersAdapter);
		duplicateAnswersColorLabel.addMouseListener(duplicateAnswersAdapter);

		// Asigna el listener para preguntas duplicadas
		duplicateQuestionIndices.sort(Comparator.naturalOrder());
		// First appearances are listed in the order their first repeat was met. Sorting makes
		// clicks walk top to bottom. For example, rows A 0, B 5, B 10, A 15 give [5, 0], sorted to
		// [0, 5].
		MouseAdapter duplicateQuestionsAdapter = createNavigationListener(duplicateQuestionIndices);
		duplicateQuestionsLabel.addMouseListener(duplicateQuestionsAdapter);
		duplicateQuestionsColorLabel.addMouseListener(duplicateQuestionsAdapter);

		// Asigna el listener para preguntas sin respuestas correctas
		MouseAdapter noCorrectAdapter = createNavigationListener(noCorrectIndices);
		noCorrectLabel.addMouseListener(noCorrectAdapter);
		noCorrectColorLabel.addMouseListener(noCorrectAdapter);

		// Asigna el listener para preguntas con un número de respuestas distinto del habitual
		MouseAdapter multiAnswerAdapter = createNavigationListener(multiAnswerIndices);
		multiAnswerLabel.addMouseListener(multiAnswerAdapter);
		multiAnswerColorLabel.addMouseListener(multiAnswerAdapter);

		setFoco();
	}

	/**
	 * Crea un listener para los elementos por los que se puede navegar entre
	 * las distintas filas de la tabla.
	 */
	private MouseAdapter createNavigationListener(final List<Integer> indices) {

		return new MouseAdapter() {
			
			@Override
			public void mouseClicked(final MouseEvent e) {
		
				// Each indicator keeps its own cyclic cursor. After the last entry, the next click
				// starts again at the first.
				Integer rowToGo = 0;

				if (e.getButton() == MouseEvent.BUTTON1 && indices.size() != 0) {
					
					// Ir al duplicado de pregunta
					if (e.getSource() == duplicateQuestionsColorLabel || e.getSource() == duplicateQuestionsLabel) {

						if (duplicateIndex >= indices.size()) {
							
							duplicateIndex = 0;
							
						}

						// Walks forward through every row whose text equals the group's first row,
						// one per click. lastDuplicateRow remembers the last row visited. Once
						// duplicateRowCount reaches the group size, it moves to the next group.
						for (int i = 0; i < questionTable.getRowCount(); i++) {
							
							// getValueAt takes a view column here. View index 6 is still the text
							// column, because only columns 7 and up are removed from the view.
							if (questionTable.getValueAt(i, COL_TEXT)
									.equals(questionTable.getValueAt(indices.get(duplicateIndex), COL_TEXT))
									&& i > lastDuplicateRow) {
								
								lastDuplicateRow = i;
								duplicateRowCount++;
								break;
								
							}
						}

						rowToGo = lastDuplicateRow;

						// The group size comes from duplicateGroupSizes, written only for rows
						// that start a group, which is what indices holds.
						if (duplicateRowCount == duplicateGroupSizes.get(indices.get(duplicateIndex))) {
							
							duplicateIndex++;
							duplicateRowCount = 0;
							lastDuplicateRow = -1;
							
						}

						// Ir al error de pregunta sin respuesta correcta
					} else if (e.getSource() == noCorrectColorLabel || e.getSource() == noCorrectLabel) {

						if (noCorrectIndex >= indices.size()) {
							
							noCorrectIndex = 0;
							
						}

						rowToGo = indices.get(noCorrectIndex);
						noCorrectIndex++;

						// Ir al error de más o menos respuestas
					} else if (e.getSource() == multiAnswerColorLabel || e.getSource() == multiAnswerLabel) {

						if (multiAnswerIndex >= indices.size()) {
							
							multiAnswerIndex = 0;
							
						}

						rowToGo = indices.get(multiAnswerIndex);
						multiAnswerIndex++;

					} else {
						
						// Duplicate answers have no cursor, so they always go to the first listed
						// row.
						rowToGo = indices.get(0);
					}

					// Indices are model rows. Column sorting is off on this table, so they are
					// also view rows.
					questionTable.setRowSelectionInterval(rowToGo, rowToGo);
					
					Rectangle rect = questionTable.getCellRect(rowToGo, 0, true);
					// Extending the rectangle to the visible height scrolls the target row to the
					// top of the viewport rather than the bottom.
					rect.height = questionTable.getVisibleRect().height;
					questionTable.scrollRectToVisible(rect);
					
				}
			}
		};
	}

	/**
	 * Carga en el combobox los temas existentes para el curso seleccionado.
	 * Si las preguntas indican sus propios temas, se añade y selecciona una
	 * opción vacía y se bloquea el combobox; si no, se selecciona el tema
	 * indicado desde la clase principal.
	 */
	private void loadTopics() {

		// Cleared before the query, so a topic from the previous course can never be looked up by
		// title.
		topicsByName.clear();
		topicCombo.removeAllItems();

		new AbstractAplSwingWorker<CourseTopicsDto, Void>(CLASE + ".cargarTemas") {		
				
			@Override
			public CourseTopicsDto construct() {
				
				// A subject without courses leaves no course selected, and then no topics.
				return getSelectedCourse() == null ? null
					: courseRepository.findConTemasById(getSelectedCourse().getId()).orElse(null);
				
			}

			@Override
			public void finished(final CourseTopicsDto course) {
				
				if (course != null) {
					
					course.getTemas().forEach(topic -> {
						
						topicCombo.addItem(topic.getTitulo());
						topicsByName.put(topic.getTitulo(), topic);
						
					});

					// If the questions carry their own topics, the combo is locked on an empty
					// entry. The per-question topic numbers then apply, checked against this course.
					if (hasTopics) {
						
						// Re-splits the file's topic numbers for this course. For example, file
						// topics {1, 2, 5} with course chapters 1 and 2 give found {1, 2} and
						// missing {5}.
						missingTopics.addAll(foundTopics);
						foundTopics.clear();
						course.getTemas().forEach(t -> {
							// remove returns true only for numbers the file used, so chapters
							// absent from the file are never added to foundTopics.
							if (t.getCapitulo() != null && missingTopics.remove(t.getCapitulo())) foundTopics.add(t.getCapitulo());
						});
						topicCombo.addItem("");
						topicCombo.setSelectedItem("");
						// Locked, so the user cannot set one topic for all questions while they
						// carry their own.
						topicCombo.setEnabled(false);
						
					} else if (topicId != null) {
						
						// Selects topicId when it is one of the course's topics. Otherwise the
						// course's first topic stays selected.
						topicsByName.values().stream().filter(t -> t.getId().equals(topicId)).findFirst()
							.ifPresent(t -> topicCombo.setSelectedItem(t.getTitulo()));
						
					}
				}
			}
		}.queue(this.getContentPane());
	}

	/**
	 * Validaciones previas a la importación de preguntas
	 */
	private boolean validateSelections() {
		
		// Comprueba si no existen centros disponibles
		if (centerCombo.getSelectedIndex() == -1) { 
			
			AplOptionPane.showDialog(this, Misc.getBundle("DatosImportarPreguntas.msg.sinCentro"),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			centerCombo.requestFocus();
			return false;
		}

		// Comprueba si no existen asignaturas disponibles
		if (subjectCombo.getSelectedIndex() == -1) { 
			
			AplOptionPane.showDialog(this, Misc.getBundle("DatosImportarPreguntas.msg.sinAsignatura"), 
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			subjectCombo.requestFocus();
			return false;
		}

		// Comprueba si no existen cursos disponibles
		if (courseCombo.getSelectedIndex() == -1) { 
			
			AplOptionPane.showDialog(this, Misc.getBundle("DatosImportarPreguntas.msg.sinCurso"), 
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			courseCombo.requestFocus();
			return false;
			
		} else if (topicCombo.getSelectedIndex() == -1) { // Comprueba si no existen temas disponibles
			
			AplOptionPane.showDialog(this, Misc.getBundle("DatosImportarPreguntas.msg.sinTema"), 
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			topicCombo.requestFocus();
			return false;
			
		} else { // Verificaciones de las anomalías detectadas en el fichero
			
			// Answering No to either warning cancels the import so the file can be reviewed.
			if (duplicateQuestionCount != 0 || duplicateAnswerCount != 0) { // En el caso de que existan duplicados
				
				// Mostrar mensaje de aviso por si se encontraron duplicados
				if (AplOptionPane.showDialog(this, Misc.getBundle("DatosImportarPreguntas.msg.duplicadas"), 
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE, AplOptionPane.Opcion.YES_NO, 
						JOptionPane.NO_OPTION) == JOptionPane.NO_OPTION) { // Procede a cancelar para que se pueda revisar

					// Reached only on an explicit No. Any other result of the prompt continues,
					// unlike the missing-topics prompt, where only Yes continues.
					setFoco();
					return false;
					
				}
			}

			// Muestra, si existen, preguntas test sin ninguna respuesta correcta para su revisión
			if (noCorrectCount != 0) {
				
				// The bundle key ends in "1" for a single question and "n" otherwise, to pick the
				// singular or plural text.
				if (AplOptionPane.showDialog(this, Misc.getBundle("DatosImportarPreguntas.msg.sinCorrecta."
					+ (noCorrectCount == 1 ? "1" : "n"), String.valueOf(noCorrectCount)),
					Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE, AplOptionPane.Opcion.YES_NO, JOptionPane.NO_OPTION) == JOptionPane.NO_OPTION) {
					setFoco();
					return false;
					
				}
			}

			// Comprueba que la tabla traducida tiene el mismo número de filas que la tabla base
			if (translating && baseTable.getRowCount() != translateTable.getRowCount()) {
				
				AplOptionPane.showDialog(this, Misc.getBundle("DatosImportarPreguntas.msg.traducir"), 
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				baseTable.requestFocus();
				return false;
				
			}
		}

		return true;
	}

	/**
	 * Construye el listado de filas con las preguntas y respuestas recibidas
	 */
	private List<Object[]> buildRows(final List<PreguntaDto> objetos) {
		
		List<Object[]> rows = new ArrayList<>();

		for (PreguntaDto question : objetos) {
			
			ImmutablePair<?, ?> image = question.getImage();
			// The type code "Q" is what getTypeLabel turns into QUESTION_LABEL.
			rows.add(new Object[] { 
					question.getCapitulos() == null ? null : question.getCapitulos().toString().replaceAll("[\\[\\]]", ""), // Temas asociados a la pregunta (sin corchetes)
					"Q", // Identificador de que se trata de una pregunta
					question.getTags() == null ? null : question.getTags().trim().replaceAll("\\s+", " "), // Etiquetas asociadas a la pregunta (con un único espacio entre ellas)
					question.getDifficulty() == null ? null : question.getDifficulty().toString(), // Dificultad de la pregunta (convertida a texto)
					question.getLatex(), // ¿Pregunta con fórmulas en LaTeX?
					question.getText(), // Texto asociado a la pregunta
					image != null ? image.getLeft() : null, // bytes de la imagen asociada a la pregunta
					image != null ? image.getRight() : null });

			// Answer rows follow the iteration order of the answers map, directly under their
			// question row. fillTable relies on this ordering.
			for (Integer key : question.getAnswers().keySet()) { // Recorre cada una de las posibles respuesta

				// Unlike buildQuestionKey, this assumes getAnswers() is not null. An answer
				// without text needs an entry in getAnswerImages() for its key.
				String answerText = question.getAnswers().get(key)[1];
				
				// Same rule as buildQuestionKey, so fillTable can find the marker by exact match.
				if ((answerText == null || answerText.length() == 0)
						&& question.getAnswerImages().get(key).getLeft() != null) {
					
					answerText = "#onlyImage"; // Marca solo si contiene imagen la respuesta y no texto
					
				}

				ImmutablePair<?, ?> answerImage = question.getAnswerImages().get(key);
				rows.add(new Object[] { 
						null, // Columna tema, en blanco en las respuestas
						question.getAnswers().get(key)[0], // Tipo de respuesta (correcta o incorrecta)
						null, // Columna de etiquetas, en blanco en las respuestas
						null, // Columna de dificultad, en blanco en las respuestas
						question.getAnswerLatex().get(key), // ¿Respuesta con fórmulas en LaTeX?
						answerText, // Texto de la respuesta
						answerImage != null ? answerImage.getLeft() : null, // bytes de la imagen asociada a la respuesta
						answerImage != null ? answerImage.getRight() : null });
			}
		}

		return rows;
	}

	/**
	 * @return	Item seleccionado para la asignatura
	 */
	private SubjectDto getSelectedSubject() {
		
		return (SubjectDto) subjectCombo.getSelectedItem();
		
	}

	/**
	 * @return	Item seleccionado para el centro
	 */
	private CenterRefDto getSelectedCenter() {
		
		return (CenterRefDto) centerCombo.getSelectedItem();
		
	}

	/**
	 * Centra el texto en las columnas donde es necesario, para ajustar el formato
	 */
	private java.awt.Component alignCell(final java.awt.Component componente, final int column) {

		// column is a view index. Columns 0 and 4 are never removed from the view, so it matches
		// the model constant.
		if (column == COL_NUMBER || column == COL_DIFFICULTY) {
			
			((AplTableCellRenderer.InertLabel) componente).setHorizontalAlignment(SwingConstants.CENTER);
			
		}

		return componente;
	}

	/**
	 * @return	Item seleccionado para el curso
	 */
	private CourseDto getSelectedCourse() {
		
		return (CourseDto) courseCombo.getSelectedItem();
		
	}

	/**
	 * Establece el color de la línea en función de su contenido y tipo
	 */
	private Color getRowColor(final AplTableModel model, final boolean selected, final int row,
		final int column) {

		// Flags are read from questionModel at the given row. Priority order is: duplicate
		// question, duplicate answer, no correct answer, odd answer count, selection, then plain
		// row type.
		boolean question = questionModel.getValueAt(row, COL_TYPE).toString().equals(QUESTION_LABEL);
		// All three tables are filled from the same questions in the same order, so a row in any
		// of them reads the right flags from questionModel.
		boolean hasNoCorrectError = question && !Boolean.TRUE.equals(questionModel.getValueAt(row, COL_WRONG_FLAG));
		boolean duplicatedQuestion = question && Boolean.TRUE.equals(questionModel.getValueAt(row, COL_DUPLICATE_FLAG));
		boolean duplicatedAnswer = !question && Boolean.TRUE.equals(questionModel.getValueAt(row, COL_DUPLICATE_FLAG));
		boolean correctAnswer = questionModel.getValueAt(row, COL_TYPE).toString().equals(CORRECT_ANSWER_LABEL);
		boolean multiAnswer = question && Boolean.TRUE.equals(questionModel.getValueAt(row, COL_MULTI_FLAG));

		if (duplicatedQuestion) {

			return selected ? AplTableCellRenderer.ERROR_SELECTED : AplTableCellRenderer.ERROR;

		} else if (duplicatedAnswer) {

			return selected ? COLOR_DUPLICATE_QUESTION : COLOR_DUPLICATE_ANSWER;

		} else if (hasNoCorrectError) {

			return selected ? Operacion.MODIFICACION.getSelectedColor() : Operacion.MODIFICACION.getColor();

		} else if (multiAnswer) {

			return selected ? COLOR_SELECTED_MULTI : COLOR_MULTI_ANSWER;

		} else if (selected) {

			return ConversionUtil.SELECTION_COLOR;

		} else if (question) {

			return Operacion.CREACION.getSelectedColor();

		} else if (correctAnswer) {

			return Operacion.CREACION.getColor();

		} else {

			return AplTableCellRenderer.BASE;

		}
	}

	/**
	 * Selecciona la descripción en función del tipo de pregunta o respuesta
	 */
	private String getTypeLabel(final Object object) {
		
		// "Q" marks a question row. For TEST, "A+" is a correct answer and "A" a wrong one, and
		// any other code gives null. Other question types label every answer the same.
		if ("Q".equals(object)) {
			
			return QUESTION_LABEL;
			
		}
		
		if (questionType == TipoPregunta.TEST) {
			
			if ("A+".equals(object)) {
				
				return CORRECT_ANSWER_LABEL;
				
			} else if ("A".equals(object)) {
				
				return WRONG_ANSWER_LABEL;
				
			} else {
				
				return null;
			}
		}
		
		return ANSWER_LABEL;
	}

	/**
	 * Inicializa el diálogo y todos sus componentes
	 */
	private void initComponents() {

		// CENTRO
		getLabel("lblCentro", "lblCentro.text");
		centerCombo = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		centerCombo.addItemListener(comboListener);
		// The prototype only sets the combo width. It is never added as an item.
		centerCombo.setPrototypeDisplayValue(new CenterRefDto("XXXXXXXXXX"));

		// ASIGNATURA
		getLabel("lblAsignatura", "lblAsignatura.text");
		subjectCombo = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		subjectCombo.addItemListener(comboListener);
		subjectCombo.setPrototypeDisplayValue(new SubjectDto("XXXXXXXXXXXXXXXXXXXX"));

		// CURSO
		getLabel("lblCurso", "lblCurso.text");
		courseCombo = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		courseCombo.addItemListener(comboListener);
		courseCombo.setPrototypeDisplayValue(new CourseDto("XXXXXXXXXXXXXXX"));

		// TEMA
		getLabel("lblTema", "lblTema.text");
		topicCombo = getComboBox("cmbTema", "cmbTema.toolTipText");
		topicCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");

		// IDIOMA
		AplLabel lblIdioma = getLabel("lblIdioma", "lblIdioma.text");
		languageCombo = getComboBox("cmbIdioma", LanguageType.getLanguages(), "cmbIdioma.toolTipText");
		// Shows every language at once without a scrollbar.
		languageCombo.setMaximumRowCount(languageCombo.getItemCount());
		languageCombo.addItemListener(languageListener);

		// TRADUCIR A
		AplLabel lblTraducir = getLabel("lblTraducir", "lblTraducir.text");
		translateCombo = getComboBox("cmbTraducir", LanguageType.getTranslationLanguages(),
			"cmbIdioma.toolTipText");
		translateCombo.setMaximumRowCount(translateCombo.getItemCount());
		// The session language cannot be a translation target, because it is always the source.
		translateCombo.removeItem(AppSession.getInstance().getLanguage());
		translateCombo.addItemListener(languageListener);

		// BARAJAR PREGUNTAS
		shuffleQuestionsCheck = getCheckBox("chkBarajarPreguntas",
			"chkBarajarPreguntas.text");

		// BARAJAR RESPUESTAS
		shuffleAnswersCheck = getCheckBox("chkBarajarRespuestas",
			"chkBarajarRespuestas.text");

		// Oculta las etiquetas e inputs si el usuario no tiene activo algún idioma secundario
		if (AppSession.getInstance().getLanguage() == LanguageType.NINGUNO) {
			
			lblIdioma.setVisible(false);
			languageCombo.setVisible(false);
			lblTraducir.setVisible(false);
			translateCombo.setVisible(false);

			// Reajusta el layout del panel superior
			((MigLayout) lblIdioma.getParent().getLayout())
				.setColumnConstraints("[fill][100:n,fill]unrel[fill][450:n,grow,fill]"
					+ "unrel[fill][140:n,fill]unrel[fill][200:n,grow,fill]"
					+ "0[fill]0[fill]0[fill]0[fill]");
			
		} else { // Con un idioma activo, oculta los controles para el barajado de preguntas y respuestas
			
			shuffleQuestionsCheck.setVisible(false);
			shuffleAnswersCheck.setVisible(false);
		}

		cardPanel = getPanel("pnlPreguntas");

		questionTable = getTable("tblPreguntas");
		baseTable = getTable("tblPreguntasBase");
		translateTable = getTable("tblPreguntasTraducir");

		imageLabel = new JLabel();
		imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		imageLabel.setOpaque(true);
		// A single button serves as the editor for every image cell.
		imageButton = new JButton(MiscComponent.getIcon("ver18.png"));
		imageButton.setContentAreaFilled(false);
		imageButton.setFocusPainted(false);

		// Traducir (acción 87 del gestor de teclado)
		translateButton = getButton("btnTraducir", "btnTraducir.toolTipText",
			"traducir22", new String[] { AbstractKeyHandler.getText(87) });

		// Color y texto de preguntas duplicadas
		duplicateQuestionsColorLabel = getLabel("lblColorPreguntasDuplicadas", "");
		duplicateQuestionsColorLabel.setBackground(AplTableCellRenderer.ERROR_SELECTED);
		duplicateQuestionsColorLabel.setToolTipText(
			Misc.getBundle("DatosImportarPreguntas.lblPreguntasDuplicadas.toolTipText"));
		duplicateQuestionsLabel = getLabel("lblPreguntasDuplicadas", "");
		duplicateQuestionsLabel.setToolTipText(
			Misc.getBundle("DatosImportarPreguntas.lblPreguntasDuplicadas.toolTipText"));

		// Color y texto de las respuestas duplicadas
		duplicateAnswersColorLabel = getLabel("lblColorRespuestasDuplicadas", "");
		duplicateAnswersColorLabel.setBackground(COLOR_DUPLICATE_ANSWER);
		duplicateAnswersColorLabel.setToolTipText(
			Misc.getBundle("DatosImportarPreguntas.lblRespuestasDuplicadas.toolTipText"));
		duplicateAnswersLabel = getLabel("lblRespuestasDuplicadas", "");
		duplicateAnswersLabel.setToolTipText(
			Misc.getBundle("DatosImportarPreguntas.lblRespuestasDuplicadas.toolTipText"));

		// Color y texto de las preguntas sin respuestas correctas
		noCorrectColorLabel = getLabel("lblColorSinCorrecta", "");
		noCorrectColorLabel.setBackground(Operacion.MODIFICACION.getSelectedColor());
		noCorrectColorLabel
			.setToolTipText(Misc.getBundle("DatosImportarPreguntas.lblSinCorrecta.toolTipText"));
		noCorrectLabel = getLabel("lblSinCorrecta", "");
		noCorrectLabel
			.setToolTipText(Misc.getBundle("DatosImportarPreguntas.lblSinCorrecta.toolTipText"));

		// Color y texto para los errores con más o menos respuestas
		multiAnswerColorLabel = getLabel("lblColorMasMenosRespuestas", "");
		multiAnswerColorLabel.setBackground(COLOR_MULTI_ANSWER);
		multiAnswerColorLabel
			.setToolTipText(Misc.getBundle("DatosImportarPreguntas.lblMasMenosRespuestas.toolTipText"));
		multiAnswerLabel = getLabel("lblMasMenosRespuestas", "");
		multiAnswerLabel
			.setToolTipText(Misc.getBundle("DatosImportarPreguntas.lblMasMenosRespuestas.toolTipText"));

		// Essay-type questions have no shuffling or answer checks, so both panels are hidden.
		if (questionType == TipoPregunta.DESARROLLO) { // En el caso de que sean de desarrollo, oculta los paneles de barajado y de indicadores
			
			shuffleQuestionsCheck.getParent().setVisible(false);
			duplicateAnswersLabel.getParent().setVisible(false);
			
		}

		// Aceptar (acción 14 del gestor de teclado)
		acceptButton = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22",
			new String[] { AbstractKeyHandler.getText(14) });

		setTitle(getTitulo()); 
		MiscComponent.setWindowSize(this, 6);
	}

	/**
	 * Inicializa algunos datos necesarios previos
	 */
	@PostConstruct
	private void initData() {

		// Runs after construction, so the models and widgets from initComponents and
		// configureTables already exist. The tables must be filled before loadCenters starts the
		// center, subject, course and topic chain.
		accepted = false;
		updatingCombos = false;
		noCorrectCount = 0;
		duplicateQuestionCount = 0;
		duplicateAnswerCount = 0;
		questionCount = 0;
		topicsByName.clear();
		
		((CardLayout) cardPanel.getLayout()).show(cardPanel,
			translating ? CARD_TRANSLATE : CARD_QUESTIONS);
		// Filled before loadCenters, while the combos are empty, so topic lookups use the caller's
		// course.
		fillTable(questionModel, questionTable, questions);
		
		if (AppSession.getInstance().getLanguage() != LanguageType.NINGUNO) { 
			
			// The base table mirrors the questions only when a session language is active, because
			// only then can translation be shown.
			fillTable(baseModel, baseTable, questions);
			
		}

		// Runs asynchronously. The language combos below are set before the center list arrives.
		loadCenters();
		// Setting these items fires LanguageComboListener, which enables the translate combo and
		// picks the visible card.
		languageCombo.setSelectedItem(AppSession.getInstance().getLanguage());
		translateCombo.setSelectedItem(AppSession.getInstance().getTranslationLanguage());
	}

	/**
	 * Indica si el valor es un Boolean distinto de FALSE (columna LaTeX)
	 */
	private boolean isTrue(final Object obj) {
		
		// Null or FALSE gives false. Any other Boolean gives true.
		return obj != null && obj != Boolean.FALSE;
		
	}

	/**
	 * Retorna los bytes de la imagen importada desde el fichero
	 */
	private Object getImageValue(final AplTableModel model, final int row) {
		
		// Reads the model column, so it works whether or not the image column is visible.
		return model.getValueAt(row, COL_IMAGE_BYTES);
		
	}

	/**
	 * Inicializa las tablas y los subcomponentes necesarios
	 */
	private void configureTables() {

		ColumnConfig[] configString = new ColumnConfig[] {  
			new ColumnConfig("Nº", String.class),
			new ColumnConfig(Misc.getBundle("lblTemas.text"), String.class),
			new ColumnConfig(Misc.getBundle("lblTipo.text"), String.class),
			new ColumnConfig(Misc.getBundle("lblEtiquetas.text"), String.class),
			new ColumnConfig(Misc.getBundle("lblDificultad.text"), String.class), 
			new ColumnConfig("LaTeX", Boolean.class), 
			new ColumnConfig(Misc.getBundle("lblTexto.text"), String.class), 
			new ColumnConfig(Misc.getBundle("imagen"), Object.class), 
			new ColumnConfig("", Boolean.class),
			new ColumnConfig("", Boolean.class),
			new ColumnConfig("", Boolean.class),
			new ColumnConfig("", Byte[].class),
			new ColumnConfig("", String.class)};

		// All three models share the same column configuration, so their columns line up by index.
		questionModel = new QuestionTableModel(configString);
		baseModel = new QuestionTableModel(configString);
		translateModel = new QuestionTableModel(configString);

		// A width of 0 hides a column without removing it, as with the topics column when no
		// question carries topics.
		int[] columnSize = new int[] { 7, 7, 12, 20, 8, 8, 120, 15, 0, 0, 0, 0, 0 };

		// Comprueba si las preguntas enviadas desde el fichero importado incluyen temas
		hasTopics = questions.stream().anyMatch(p -> p.getCapitulos() != null);
		
		// Si no tienen temas directamente oculta la columna destinada a estos
		if (!hasTopics) {
			
			columnSize[COL_TOPIC] = 0;
			
		}

		// columnSize is indexed by model column and needs one entry per ColumnConfig.
		MiscComponent.initTable(questionModel, questionTable, new QuestionCellRenderer(), columnSize, new int[] {});
		MiscComponent.initTable(baseModel, baseTable, new BaseSelectionSync(), new BaseCellRenderer(), columnSize, 
				new int[] {});
		MiscComponent.initTable(translateModel, translateTable, new TranslatedSelectionSync(), 
				new TranslatedCellRenderer(), columnSize, new int[] {});

		questionTable.setColumnSorting(false);
		baseTable.setColumnSorting(false);
		translateTable.setColumnSorting(false);

		baseTable.getScrollPane().getVerticalScrollBar().addAdjustmentListener(new BaseScrollSync());
		translateTable.getScrollPane().getVerticalScrollBar().addAdjustmentListener(new TranslatedScrollSync());

		// Quita de la vista las columnas de indicadores
		questionTable.getColumnModel().removeColumn(questionTable.getColumnModel().getColumn(COL_MULTI_FLAG));
		// In each table the flags are removed from the highest index down (10, 9, then 8). Each
		// removal shifts later view columns left, so removing 8 first would make getColumn(9) hit
		// the multi flag.
		baseTable.getColumnModel().removeColumn(baseTable.getColumnModel().getColumn(COL_MULTI_FLAG));
		translateTable.getColumnModel().removeColumn(translateTable.getColumnModel().getColumn(COL_MULTI_FLAG));
		questionTable.getColumnModel().removeColumn(questionTable.getColumnModel().getColumn(COL_DUPLICATE_FLAG));
		baseTable.getColumnModel().removeColumn(baseTable.getColumnModel().getColumn(COL_DUPLICATE_FLAG));
		translateTable.getColumnModel().removeColumn(translateTable.getColumnModel().getColumn(COL_DUPLICATE_FLAG));
		questionTable.getColumnModel().removeColumn(questionTable.getColumnModel().getColumn(COL_WRONG_FLAG));
		baseTable.getColumnModel().removeColumn(baseTable.getColumnModel().getColumn(COL_WRONG_FLAG));
		translateTable.getColumnModel().removeColumn(translateTable.getColumnModel().getColumn(COL_WRONG_FLAG));

		if (!hasImages) { 
			
			// COL_IMAGE (7) is removed only after the three flag columns. They all sit to its
			// right, so view index 7 still points at the image column here.
			questionTable.getColumnModel().removeColumn(questionTable.getColumnModel().getColumn(COL_IMAGE));
			baseTable.getColumnModel().removeColumn(baseTable.getColumnModel().getColumn(COL_IMAGE));
			translateTable.getColumnModel().removeColumn(translateTable.getColumnModel().getColumn(COL_IMAGE));
			
		}

		questionTable.addMouseMotionListener(new MouseAdapter() {
			
			@Override
			public void mouseMoved(final MouseEvent e) {
				
				int rowIndex = questionTable.rowAtPoint(e.getPoint());
				// columnAtPoint returns a view index. View index 7 exists only when the image
				// column was kept.
				int vColIndex = questionTable.columnAtPoint(e.getPoint());

				// Cambia el cursor si el cursor se mueve sobre una columna que contiene una imagen
				questionTable.setCursor(vColIndex == COL_IMAGE && getImageValue(questionModel, rowIndex) != null
					? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
					: Cursor.getDefaultCursor());
			}
		});

		// Asigna el renderizador para las imágenes
		questionTable.getColumnModel().getColumn(COL_IMAGE).setCellRenderer(imageRenderer);
		// Asigna el editor para las imágenes
		questionTable.setColumnEditor(COL_IMAGE, new ImageCellEditor(questionTable.getColumnConfig(COL_IMAGE)));
	}

	/**
	 * Muestra un aviso en el caso de que no existan asignaturas para el centro seleccionado
	 */
	private void showNoSubjectsMessage() {
		
		subjectCombo.setSelectedIndex(-1);
		courseCombo.removeAllItems();
		topicCombo.removeAllItems();
		// Stays disabled until a later user selection finds courses, through ComboItemListener.
		acceptButton.setEnabled(false);
		
		AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenAsignaturas", 
				((CenterRefDto) centerCombo.getSelectedItem()).getCodigo()), Misc.getBundle("msg.informacion"), 
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * @return	true en el caso de que se haya aceptado la importación, false en caso contrario
	 */
	@Override
	public Boolean getValue() {
		return getAccepted();
	}

	/**
	 * Editor para los iconos de visualización de imagen incrustada
	 */
	private class ImageCellEditor extends AplTableCellEditor {

		private static final long serialVersionUID = 9055848367220422969L;

		public ImageCellEditor(final ColumnConfig column) {
			
			super(column);
			
		}

		/**
		 * Every image cell shares the single imageButton as its editor component.
		 */
		protected void setEditor(final ColumnConfig column) {

			// The delegate reads the bytes of the editing row when the button is pressed.
			delegate = new ImageEditorDelegate(this, imageButton);
		}
	}
	
	/**
	 * Renderizador de celdas para las imágenes
	 */
	private class ImageCellRenderer extends ConfigurableCellRenderer {

		@Override
		public java.awt.Component getTableCellRendererComponent(final JTable jTable, final Object valor,
			final boolean seleccionado, final boolean foco, final int fila, final int columna) {

			imageLabel.setBackground(this.getBackgroundColor(seleccionado, fila, columna));

			// The renderer always reads questionModel, so it is only assigned to questionTable.
			Object image = DatosImportarPreguntasDialog.this.getImageValue(questionModel, fila);
			Object questionImagePath = questionModel.getValueAt(fila, COL_IMAGE_PATH);

			if (image != null) { // Asigna el icono si la celda contiene la imagen en bytes
				
				imageLabel.setIcon(DatosImportarPreguntasDialog.this.okIcon);
				imageLabel.setToolTipText(Misc.getBundle("btnVerImagenNoAtajo.toolTipText"));

			} else if (questionImagePath != null && ((String) questionImagePath).length() != 0) { // Asigna el icono si no se ha encontrado la ruta de la imagen

				imageLabel.setIcon(DatosImportarPreguntasDialog.this.errorIcon);
				imageLabel.setToolTipText(Misc.getBundle("btnVerImagenRutaIncorrecta.toolTipText"));
				
			} else { // Asigna el icono si la celda no contiene ni imagen, ni ruta
				
				imageLabel.setIcon(DatosImportarPreguntasDialog.this.disabledIcon);
				imageLabel.setToolTipText(Misc.getBundle("btnVerImagenNoContieneImagen.toolTipText"));
			}

			return imageLabel;
		}
		
		@Override
		protected Color getBackgroundColor(final boolean seleccionado, final int fila, final int columna) {
			
			// Reuses the row color so the image cell matches the rest of its row.
			return getRowColor(baseModel, seleccionado, fila, columna);
			
		}
	}

	/**
	 * Listeners para tratar los eventos sobre los comboBox del diálogo
	 */
	private class ComboItemListener implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent evento) {

			// Programmatic fills are ignored, and only user selections trigger a reload of the
			// next level.
			if (evento.getStateChange() == ItemEvent.SELECTED && !DatosImportarPreguntasDialog.this.updatingCombos) {
				
				Object source = evento.getSource();
				
				// Import stays disabled while no course is available.
				DatosImportarPreguntasDialog.this.acceptButton.setEnabled(courseCombo.getItemCount() != 0);
				
				if (source == centerCombo) {
					
					loadSubjects();
					
				} else if (source == subjectCombo) {
					
					loadCourses();
					
				} else if (source == courseCombo) {
					
					loadTopics();
					
				}
			}
		}
	}
	
	/**
	 * Listeners para tratar los eventos sobre el comboBox de idiomas
	 */
	private class LanguageComboListener implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent evento) {
			
			if (evento.getStateChange() == ItemEvent.SELECTED) {
				
				if (evento.getSource() == languageCombo) {
					
					// Translating is only offered when importing in the session language. Any
					// other choice resets the target to NINGUNO.
					boolean enabled = languageCombo.getSelectedItem() == AppSession.getInstance().getLanguage();
					translateCombo.setEnabled(enabled);
					
					if (!enabled) {
						
						// This fires the translate combo listener, which turns translating off and
						// shows the question card.
						translateCombo.setSelectedItem(LanguageType.NINGUNO);
						
					}
				} else if (evento.getSource() == translateCombo) {
					
					translating = translateCombo.getSelectedItem() != LanguageType.NINGUNO;
					((CardLayout) cardPanel.getLayout()).show(cardPanel,
						translating ? CARD_TRANSLATE : CARD_QUESTIONS);

					// Changing the target language discards translations already made, so the
					// table never shows text in a language other than the selected one.
					if (translating && translateTable.getRowCount() != 0) {
						
						// translatedQuestions keeps the old list, but the empty table fails the
						// row-count check in validateSelections until translation runs again.
						translateModel.removeAll();
						
					}				
				}
			}
		}
	}

	/**
	 * Modelo de datos para las tablas de preguntas
	 */
	private class QuestionTableModel extends AplTableModel {

		private static final long serialVersionUID = 5518256326773641386L;

		public QuestionTableModel(final ColumnConfig... columnConfig) {
			
			super(columnConfig);
			
		}

		@Override
		public boolean isCellEditable(final int row, final int column) {
			
			// Only image cells with bytes are editable. The editor is the button that opens the
			// image viewer.
			if (column == COL_IMAGE && getImageValue(questionModel, row) != null) {
				
				// Every QuestionTableModel checks questionModel, so the base and translated tables
				// follow the question table's image bytes for the same row.
				return true;
				
			}
			
			return false;
		}
	}

	/**
	 * Renderizadores de celdas para las distintas tablas
	 */
	private class BaseCellRenderer extends ConfigurableCellRenderer {

		@Override
		protected Color getBackgroundColor(final boolean selected, final int row,
			final int column) {
			
			return getRowColor(baseModel, selected, row, column);
		}

		@Override
		public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value,
			final boolean isSelected, final boolean hasFocus, final int row, final int column) {

			return alignCell(
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column),
				column);
		}
	}
	
	private class QuestionCellRenderer extends ConfigurableCellRenderer {

		@Override
		protected Color getBackgroundColor(final boolean selected, final int row,
			final int column) {
			
			return getRowColor(questionModel, selected, row, column);
			
		}

		@Override
		public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value,
			final boolean isSelected, final boolean hasFocus, final int row, final int column) {

			return alignCell(
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column),
				column);
			
		}
	}
	
	private class TranslatedCellRenderer extends ConfigurableCellRenderer {

		@Override
		protected Color getBackgroundColor(final boolean selected, final int row,
			final int column) {
			
			return getRowColor(translateModel, selected, row, column);
			
		}

		@Override
		public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value,
			final boolean isSelected, final boolean hasFocus, final int row, final int column) {

			return alignCell(
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column),
				column);
		}		
	}

	/**
	 * Listeners para sincronizar la selección de las distintas
	 * tablas entre si, y el scroll de filas en caso de que las
	 * tablas sean más grandes que el panel donde se encuentran.
	 */
	private class TranslatedSelectionSync implements ListSelectionListener {

		@Override
		public void valueChanged(final ListSelectionEvent e) {

			// Base and translated tables have the same row layout, so the same row index is
			// selected in both.
			baseTable.setSelectedRow(translateTable.getSelectedRow());
			// Follows the translated table's selection into the base table and scrolls it into
			// view.
			baseTable.scrollToSelection();
			
		}
	}
	
	private class TranslatedScrollSync implements AdjustmentListener {

		@Override
		public void adjustmentValueChanged(final AdjustmentEvent e) {

			// The two scroll listeners set each other's value. The loop stops because setting an
			// equal value fires no further change event.
			baseTable.getScrollPane().getVerticalScrollBar().setValue(e.getValue());
			
		}
	}
	
	private class BaseScrollSync implements AdjustmentListener {

		@Override
		public void adjustmentValueChanged(final AdjustmentEvent e) {

			translateTable.getScrollPane().getVerticalScrollBar().setValue(e.getValue());
			
		}
	}
	
	private class BaseSelectionSync implements ListSelectionListener {

		@Override
		public void valueChanged(final ListSelectionEvent e) {

			translateTable.setSelectedRow(baseTable.getSelectedRow());
			translateTable.scrollToSelection();
			
		}
	}


	/**
	 * Especifica el gestionador de acciones estándar para este formulario
	 */
	private class ImportKeyHandler extends AbstractAplDialog.DialogKeyHandler {

		private ImportKeyHandler() {
			
			super(DatosImportarPreguntasDialog.this);
			
		}

		@Override
		public void keyPressed(final KeyEvent evento) {

			super.keyPressed(evento);

			// 87: traducir, 14: aceptar
			if (getAction(evento.getModifiersEx(), evento.getKeyCode()) == 87) {
				
				translateButton.doClick();
				evento.consume();
				
			} else if (getAction(evento.getModifiersEx(), evento.getKeyCode()) == 14) {
					
				acceptButton.doClick();
				evento.consume();
				
			}
		}
	}

	/**
	 * Editor para las celdas que contienen imágenes
	 */
	private class ImageEditorDelegate extends AbstractEditorDelegate<Void, JButton> {

		private static final long serialVersionUID = -4285464787999811767L;

		public ImageEditorDelegate(final AplTableCellEditor editor, final JButton button) {

			super(editor, button);
			getComponent().addActionListener(this);
			
		}

		@Override
		public void actionPerformed(final ActionEvent evento) {
			
			// Read before editingStopped, which ends editing and resets the editing row.
			byte[] data = (byte[]) DatosImportarPreguntasDialog.this.getImageValue(questionModel,
				DatosImportarPreguntasDialog.this.questionTable.getEditingRow());

			// Finaliza la edición
			DatosImportarPreguntasDialog.this.questionTable.editingStopped(null); 

			if (data != null) { // Si se ha recuperado la imagen, la muestra
				
				// The image is built from the raw bytes kept in COL_IMAGE_BYTES.
				AplImageField imageField = new AplImageField(new ImageIcon(data));
				imageField.setForm(DatosImportarPreguntasDialog.this);
				imageField.showImageInNewFrame();
				
			}
		}

		public Void emptyValue() {
			
			return null;
			
		}

		public void setValue(final Object value) {
			
		}

		public Void getCellEditorValue() {
			
			return emptyValue();
			
		}
	}
}
