/*
 * Implements the exam operations that Spring Data cannot derive, on top of the queries inherited
 * from ExamenQueryImpl. Every question-based result starts from preguntas, which loads the exam's
 * questions and sorts them by orden, so tables, summaries and generated sheets share one order.
 * State changes and deletions go through the injected EntityManager inside transactions. Sheet,
 * correction, grade, report and export work is handed to GeneradorExamenes, and sheet and export
 * calls receive the already sorted question list.
 */
package com.midanix.tcap.db.repository;

import java.io.File;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.midanix.base.tool.ProcessListener;

import app.dto.CourseDto;
import app.dto.FilaTablaDto;
import app.dto.NotaDto;
import app.ixsatix.PreguntaEnExamenDto;
import app.ixsatix.ResultadoGeneracion;
import entities.Exam;
import entities.Formula;
import entities.PreguntaEnExamen;
import entities.PreguntaEnExamenIdioma;
import entities.RespuestaExamen;
import enums.EstadoExamen;
import enums.TipoGeneracion;
import enums.TipoPregunta;
import results.ResultadoDto;
import session.ConversionUtil.TipoPlantilla;

/**
 * Operaciones propias de los exámenes; las hojas, las correcciones y los informes los hace el
 * sustituto {@link GeneradorExamenes}.
 */
public class ExamenCustomImpl extends ExamenQueryImpl implements ExamenCustom {

	/**
	 * Used to merge the exam for state changes and to run the queries, removals and bulk deletes
	 * of the delete methods.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	@Autowired
	private PreguntaEnExamenRepository preguntaEnExamenRepository;

	/**
	 * Receives every sheet, correction, grade, report and export call made below.
	 */
	@Autowired
	private GeneradorExamenes generador;

	/**
	 * @return las preguntas del examen con sus respuestas, en el orden del examen
	 */
	private List<PreguntaEnExamen> preguntas(final Exam examen) {
		// A null exam gives an empty list, so tables, maps and summaries come out empty instead of
		// failing.
		if (examen == null)
			return List.of();
		// The sort keeps exam order whatever order the repository returns, with null orden last:
		// orden 2, null, 1 becomes 1, 2, null. Stream.toList returns an unmodifiable list.
		return preguntaEnExamenRepository.findWithDetailsByExamenId(examen.getId()).stream()
				.sorted(Comparator.comparing(PreguntaEnExamen::getOrden, Comparator.nullsLast(Comparator.naturalOrder())))
				.toList();
	}

	/**
	 * @return las letras de las respuestas correctas ("A+") de la pregunta, según su orden
	 */
	static String correctas(final PreguntaEnExamen pregunta) {
		// Letters follow position in this sorted list, not the stored orden value: answers with
		// orden 3, 1, 2 and A+ on orden 2 sort to 1, 2, 3, and that answer gives B.
		final List<RespuestaExamen> respuestas = pregunta.getRespuestas().stream()
				.sorted(Comparator.comparing(RespuestaExamen::getOrden, Comparator.nullsLast(Comparator.naturalOrder())))
				.toList();
		final StringBuilder letras = new StringBuilder();
		// Each answer whose valor equals A+ adds the letter at its index; with correct answers at
		// indexes 0 and 2 the result is AC, and a null valor never matches.
		for (int i = 0; i < respuestas.size(); i++)
			if ("A+".equals(respuestas.get(i).getValor()))
				letras.append((char) ('A' + i));
		return letras.toString();
	}

	/**
	 * Row i holds the 1-based number, the text and the correct letters, so the second question
	 * gives 2, its text and, say, AC. A null exam gives an empty array.
	 */
	@Override
	public String[][] generarFichaTabla(final Exam examen) {
		final List<PreguntaEnExamen> preguntas = preguntas(examen);
		final String[][] tabla = new String[preguntas.size()][];
		for (int i = 0; i < tabla.length; i++)
			tabla[i] = new String[] {String.valueOf(i + 1), preguntas.get(i).getTexto(), correctas(preguntas.get(i))};
		return tabla;
	}

	@Override
	public Map<Long, PreguntaEnExamenDto> getPreguntasExamen(final Long idAsignatura, final Exam examen,
			final TipoPregunta tipo, final boolean duplicar) {
		// LinkedHashMap keeps the exam order of preguntas when the map is iterated.
		final Map<Long, PreguntaEnExamenDto> mapa = new LinkedHashMap<>();
		for (PreguntaEnExamen p : preguntas(examen)) {
			// sin pregunta del banco, la pregunta es del tipo del examen
			final TipoPregunta tipoPregunta = p.getPregunta() == null ? examen.getTipo() : p.getPregunta().getTipo();
			// A null or NINGUNO filter lets every question through.
			if (tipo == null || tipo == TipoPregunta.NINGUNO || tipo == tipoPregunta) {
				final PreguntaEnExamenDto dto = new PreguntaEnExamenDto().fromEntity(p);
				// The map key stays the source question's id even when the copy's own id is
				// cleared.
				if (duplicar)
					dto.setIdPreguntaEnExamen(null);
				mapa.put(p.getId(), dto);
			}
		}
		return mapa;
	}

	@Override
	public List<FilaTablaDto> generarResumen(final Exam examen) {
		// One row per question in exam order, with the text, hits and total stored on it.
		return preguntas(examen).stream().map(p -> new FilaTablaDto(p.getTexto(), p.getAciertos(), p.getTotal()))
				.collect(Collectors.toList());
	}

	@Override
	@Transactional
	public void cambiarEstado(final Exam examen, final EstadoExamen estado) {
		// merge returns the managed instance, so the state is set there and written at commit; a
		// detached examen passed in is not itself changed.
		if (examen != null)
			entityManager.merge(examen).setEstado(estado);
	}

	@Override
	@Transactional
	public void deleteNotasExamen(final Long idExamen) {
		// Ids are collected first and deleteNotas runs only when there is at least one, so an exam
		// without notes does nothing.
		final List<Long> ids = entityManager.createQuery("SELECT n.id FROM Nota n WHERE n.examen.id = :idExamen",
				Long.class).setParameter("idExamen", idExamen).getResultList();
		if (!ids.isEmpty())
			deleteNotas(ids);
	}

	@Override
	@Transactional
	public void deleteDatosExamen(final Long idExamen) {
		// traducciones y preguntas se borran como entidades: sus respuestas e imágenes van en cascada
		entityManager.createQuery("SELECT p FROM PreguntaEnExamenIdioma p WHERE p.pregunta.examen.id = :idExamen",
				PreguntaEnExamenIdioma.class).setParameter("idExamen", idExamen).getResultList()
				.forEach(entityManager::remove);
		// Questions are removed after the translations that point at them through pregunta.
		entityManager.createQuery("SELECT p FROM PreguntaEnExamen p WHERE p.examen.id = :idExamen",
				PreguntaEnExamen.class).setParameter("idExamen", idExamen).getResultList()
				.forEach(entityManager::remove);
		// Sends the pending entity removals to the database before the bulk deletes, which run as
		// direct statements outside the persistence context.
		entityManager.flush();
		// Images whose id equals an error id of this exam must go first: once the next statement
		// deletes those errors, this subquery would find none.
		entityManager.createQuery("DELETE FROM CorregirErrorImagen i WHERE i.id IN "
				+ "(SELECT e.id FROM CorregirError e WHERE e.examen.id = :idExamen)")
				.setParameter("idExamen", idExamen).executeUpdate();
		entityManager.createQuery("DELETE FROM CorregirError e WHERE e.examen.id = :idExamen")
				.setParameter("idExamen", idExamen).executeUpdate();
	}

	// ---------------------------------------------------------------------------------------------
	// Hojas, correcciones e informes: los hace el sustituto GeneradorExamenes
	// ---------------------------------------------------------------------------------------------

	@Override
	public ResultadoGeneracion generarPdfExamen(final ProcessListener<String, ?> informador, final CourseDto cursoDto,
			final Exam examen, final String directorio, final TipoGeneracion tipo, final TipoPlantilla tipoPlantilla,
			final Formula formula, final boolean renombrar, final boolean borrarNotas, final boolean mostrarPreguntas,
			final boolean mostrarCodigoBarras) {
		// Sheets are built from the questions in exam order.
		return generador.generarPdfExamen(cursoDto, examen, preguntas(examen), directorio, tipoPlantilla,
				mostrarPreguntas, mostrarCodigoBarras);
	}

	@Override
	public ResultadoGeneracion generarPdfExamen(final ProcessListener<String, ?> informador, final CourseDto cursoDto,
			final Exam examen, final String directorio, final TipoGeneracion tipo, final TipoPlantilla tipoPlantilla,
			final Integer preguntas, final Integer respuestas, final Integer columnas, final Integer preguntasColumna,
			final Formula formula, final boolean renombrar, final boolean borrarNotas, final boolean mostrarPreguntas,
			final boolean mostrarCodigoBarras) {
		return generador.generarPdfExamen(cursoDto, examen, preguntas(examen), directorio, tipoPlantilla,
				mostrarPreguntas, mostrarCodigoBarras);
	}

	@Override
	public ResultadoGeneracion generarExamenCorregido(final CourseDto cursoDto, final Exam examen,
			final Formula formula, final boolean renombrar, final boolean mostrarCodigoBarras,
			final List<ResultadoDto> resultados) {
		// The corrected sheets use the same exam-ordered questions as the printed ones, together
		// with the results.
		return generador.generarExamenCorregido(cursoDto, examen, preguntas(examen), mostrarCodigoBarras, resultados);
	}

	@Override
	public File generarFichaNota(final Long idCentro, final Exam examen, final Long idNota, final BigDecimal nota,
			final int modelo, final boolean marcar) {
		return generador.generarFichaNota(examen, idNota, nota, modelo);
	}

	@Override
	@Transactional
	public List<NotaDto> calcularNotas(final ProcessListener<String, ?> informador, final Long idCentro,
			final Exam examen, final List<NotaDto> dtos, final boolean marcar) {
		return generador.calcularNotas(examen, dtos);
	}

	@Override
	public List<File> generarInformes(final Exam examen, final List<Long> idsNota, final boolean marcar) {
		return generador.generarInformes(examen, idsNota);
	}

	@Override
	public void exportarExamen(final CourseDto cursoDto, final Exam examen, final String fichero,
			final boolean mostrarCodigo) {
		// The export also receives the exam-ordered questions.
		generador.exportarExamen(cursoDto, examen, preguntas(examen), fichero, mostrarCodigo);
	}
}
