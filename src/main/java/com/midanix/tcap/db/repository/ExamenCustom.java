package com.midanix.tcap.db.repository;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

import com.midanix.base.tool.ProcessListener;

import app.dto.CourseDto;
import app.dto.FilaTablaDto;
import app.dto.NotaDto;
import app.ixsatix.PreguntaEnExamenDto;
import app.ixsatix.ResultadoGeneracion;
import entities.Exam;
import entities.Formula;
import enums.EstadoExamen;
import enums.TipoGeneracion;
import enums.TipoPregunta;
import results.ResultadoDto;
import session.ConversionUtil.TipoPlantilla;

/**
 * Operaciones propias de los exámenes (fragmento de {@link ExamenRepository}); reciben el
 * examen ya cargado, o null si no existe. Las hojas, las correcciones y los informes los hace
 * {@link GeneradorExamenes}.
 */
public interface ExamenCustom extends ExamenQuery {

	/**
	 * Una fila por pregunta, en el orden del examen: número, texto y letras de las respuestas
	 * correctas.
	 */
	String[][] generarFichaTabla(Exam examen);

	/**
	 * Preguntas del examen del tipo dado, por id de pregunta en examen; con {@code duplicar},
	 * copias sin guardar (sin id de pregunta en examen).
	 */
	Map<Long, PreguntaEnExamenDto> getPreguntasExamen(Long idAsignatura, Exam examen, TipoPregunta tipo,
			boolean duplicar);

	/**
	 * Hojas del examen con plantilla de secundaria, una por modelo.
	 */
	ResultadoGeneracion generarPdfExamen(ProcessListener<String, ?> informador, CourseDto cursoDto, Exam examen,
			String directorio, TipoGeneracion tipo, TipoPlantilla tipoPlantilla, Formula formula, boolean renombrar,
			boolean borrarNotas, boolean mostrarPreguntas, boolean mostrarCodigoBarras);

	/**
	 * Hojas del examen con la disposición dada, una por modelo.
	 */
	ResultadoGeneracion generarPdfExamen(ProcessListener<String, ?> informador, CourseDto cursoDto, Exam examen,
			String directorio, TipoGeneracion tipo, TipoPlantilla tipoPlantilla, Integer preguntas,
			Integer respuestas, Integer columnas, Integer preguntasColumna, Formula formula, boolean renombrar,
			boolean borrarNotas, boolean mostrarPreguntas, boolean mostrarCodigoBarras);

	/**
	 * Examen corregido, una hoja por resultado.
	 */
	ResultadoGeneracion generarExamenCorregido(CourseDto cursoDto, Exam examen, Formula formula, boolean renombrar,
			boolean mostrarCodigoBarras, List<ResultadoDto> resultados);

	/**
	 * Una fila por pregunta: su texto, sus aciertos y su total.
	 */
	List<FilaTablaDto> generarResumen(Exam examen);

	/**
	 * One-student grade sheet for this exam, built from the grade id, its value and the exam model
	 * number.
	 */
	File generarFichaNota(Long idCentro, Exam examen, Long idNota, BigDecimal nota, int modelo, boolean marcar);

	/**
	 * Guarda la nota de cada alumno en su nota del examen.
	 */
	@Transactional
	List<NotaDto> calcularNotas(ProcessListener<String, ?> informador, Long idCentro, Exam examen, List<NotaDto> dtos,
			boolean marcar);

	/**
	 * One report file per grade id in idsNota. Writing the files may throw IOException.
	 */
	List<File> generarInformes(Exam examen, List<Long> idsNota, boolean marcar) throws IOException;

	/**
	 * Runs in a transaction so that the new state is written on commit. A null exam changes
	 * nothing.
	 */
	@Transactional
	void cambiarEstado(Exam examen, EstadoExamen estado);

	/**
	 * Writes the exam, with its questions in exam order, to the file named by fichero.
	 */
	void exportarExamen(CourseDto cursoDto, Exam examen, String fichero, boolean mostrarCodigo);

	/**
	 * Borra las notas del examen con lo que depende de ellas.
	 */
	@Transactional
	void deleteNotasExamen(Long idExamen);

	/**
	 * Borra las preguntas del examen con sus respuestas y traducciones, y sus errores de
	 * corrección.
	 */
	@Transactional
	void deleteDatosExamen(Long idExamen);
}
