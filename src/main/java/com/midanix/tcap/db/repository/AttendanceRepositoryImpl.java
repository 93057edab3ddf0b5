/*
 * Imports attendance from a class-list directory by running AttendanceRunner, reading the CSV it
 * leaves at AsParams.resultsCsv, and creating or updating one Attendance row per student and date.
 * importAttendance drives the runner and hands the parsed results to applyImportResults, which
 * looks up each student's enrolment and saves every built row in a single saveAll. findAttendance
 * reads a course's attendance back as one DTO per student, holding a date-sorted map of states.
 * exportToExcel writes any table model to an .xlsx file. Neither of those last two depends on the
 * import; the methods share only the injected EntityManager and repositories.
 */
package com.midanix.tcap.db.repository;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.ProcessListener;
import com.midanix.components.misc.Misc;
import com.midanix.components.table.AplTableModel;
import com.midanix.tcap.db.repository.dto.AsistenciaDto;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.Collator;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import app.ixsatix.ImportResult;
import attendance.AsAlumno;
import attendance.AsParams;
import attendance.AsResultado;
import attendance.AttendanceRunner;
import entities.Attendance;
import entities.StudentCourse;
import enums.AttendanceState;
import session.AppSession;
import session.ConversionUtil;

/**
 * Control de la asistencia: importación desde fichero, consulta y exportación
 * a Excel.
 */
public class AttendanceRepositoryImpl implements AttendanceRepository {

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private AlumnoCursoRepository studentCourseRepository;

    @Autowired
    private AsistenciaRepository attendanceRepository;

    /**
     * Reads the date half of a course key: two-digit day, two-digit month and four-digit year,
     * with no separators.
     */
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("ddMMyyyy");

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public ImportResult importAttendance(final ProcessListener<String, ?> informador, final String directorio) {
	final AttendanceRunner runner = new AttendanceRunner();
	final AsParams params = new AsParams();

	params.setClassListDir(directorio);

	try {
	    // Any failure of the runner is wrapped in InfrastructureException and rethrown, so no
	    // results file is read and nothing is saved.
	    runner.run(params);
	} catch (final Exception e) {
	    throw new InfrastructureException(e);
	}

	// The runner writes its results to the fixed path in AsParams.resultsCsv, so this file is
	// read from there rather than from the given directory.
	final File resultsFile = new File(AsParams.resultsCsv);
	final ImportResult resultados = new ImportResult();

	// A missing file and a zero-length file are handled alike: the result is only marked empty,
	// with no errors and no dates.
	if (resultsFile.exists() && resultsFile.length() != 0) {
	    // Tengo que actualizar la asistencia de los alumnos como vienen en el fichero
	    final List<AsResultado> listaCursos = AttendanceRunner.parseCsv(resultsFile.toString());
	    return applyImportResults(informador, resultados, listaCursos);
	}
	// Si el fichero no existe o está vacío
	resultados.markEmpty();

	return resultados;
    }

    @Transactional
    private ImportResult applyImportResults(final ProcessListener<String, ?> informador, final ImportResult resultados,
	    final List<AsResultado> listaCursos) {

	final List<Attendance> listaAsistencia = new ArrayList<>();

	for (final AsResultado curso : listaCursos) {
	    // The key has the form "<courseId>-<ddMMyyyy>", so index 0 holds the course id and index 1
	    // the date, e.g. "7-..." gives course 7; a key with no "-" or a non-numeric id throws
	    // here.
	    final String[] valores = curso.getCursoIdFecha().split("-");
	    final Long idCurso = Long.valueOf(valores[0]);
	    final LocalDate fecha = LocalDate.parse(valores[1], dateFormatter);

	    for (final AsAlumno alumnoFichero : curso.getAlumnos()) {
		// The student identifier is parsed with Integer.valueOf, so a non-numeric value throws
		// NumberFormatException and stops the whole import.
		final StudentCourse alumnoCurso = studentCourseRepository
			.findByCourseAndIdentifier(idCurso, Integer.valueOf(alumnoFichero.getIdentificador()))
			.orElse(null);
		// A student not enrolled in that course is reported as an error and skipped, while the
		// rest of the file is still applied.
		if (alumnoCurso == null) {
		    resultados.addError(Misc.getBundle("AsistenciaRepository.error.alumno", alumnoFichero.getIdentificador()));
		    continue;
		}
		// Compruebo si el alumno tiene asistencia en fecha
		final Attendance asistencia = attendanceRepository.findByAlumnoCursoAndFecha(alumnoCurso, fecha).orElse(null);
		// Existing rows are changed in place but are still added to the list, so the batch save
		// and the date collection cover them too.
		if (asistencia == null) {
		    // El alumno no tiene asistencia en esa fecha, se la tengo que crear
		    listaAsistencia.add(Attendance.builder().alumnoCurso(alumnoCurso).fecha(fecha).estado(alumnoFichero.attendance()).build());
		} else {
		    // El alumno sí tiene asistencia en esa fecha, se la tengo que actualizar
		    asistencia.setEstado(alumnoFichero.attendance());
		    listaAsistencia.add(asistencia);
		}
	    }
	}

	if (!listaAsistencia.isEmpty()) {
	    // Saving happens only when at least one row was built; if every student failed the lookup,
	    // no dates and no last date are set.
	    attendanceRepository.saveAll(listaAsistencia);
	    // obtengo las fechas de asistencia, ordenadas y sin repetir
	    final TreeSet<LocalDate> listaFechasOrdenada = listaAsistencia.stream()
		    .map(Attendance::getFecha)
		    .collect(Collectors.toCollection(TreeSet::new));
	    final List<LocalDate> listaTodasFechas = new ArrayList<>(listaFechasOrdenada);
	    resultados.setDates(listaTodasFechas);
	    // Fecha del curso de la última asistencia de la lista
	    final LocalDate ultimaFecha = listaAsistencia.getLast().getAlumnoCurso().getCurso().getFecha();
	    resultados.setLastDate(ultimaFecha);
	}
	return resultados;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<AsistenciaDto> findAttendance(final Long idCurso, final Date fechaInicio, final Date fechaFin) {
	final List<AsistenciaDto> listaResultado = new ArrayList<>();
	// A null start or end date switches that bound off; both are converted from Date to LocalDate
	// before binding.
	final List<AsistenciaDto> listaAsistencia = entityManager
		.createQuery("SELECT DISTINCT new com.midanix.tcap.db.repository.dto.AsistenciaDto (\n"
			+ "  l, a.dni, a.nombre, a.apellidos, s.fecha, s.estado)\n"
			+ "           FROM Asistencia s\n"
			+ "     INNER JOIN s.alumnoCurso l\n"
			+ "     INNER JOIN l.alumno a\n"
			+ "          WHERE l.curso.id = :idCurso\n"
			+ "            AND (:fechaInicio IS NULL OR s.fecha >= :fechaInicio)\n"
			+ "            AND (:fechaFin IS NULL OR s.fecha <= :fechaFin)\n",
			AsistenciaDto.class)
		.setParameter("idCurso", idCurso)
		.setParameter("fechaInicio", ConversionUtil.toLocalDate(fechaInicio))
		.setParameter("fechaFin", ConversionUtil.toLocalDate(fechaFin))
		.getResultList();

	final Collator collator = Collator.getInstance(AppSession.getInstance().getLocale()); // locale
	// With PRIMARY strength, "Ángel" and "angel" compare as equal.
	collator.setStrength(Collator.PRIMARY); // sin distinguir mayúsculas ni acentos
	// Ordeno por apellidos, nombre
	Collections.sort(listaAsistencia, Comparator.comparing(AsistenciaDto::getFullName, collator));

	// agrupo por dni del alumno, conservando el orden
	final Map<String, List<AsistenciaDto>> mapAsistencia = listaAsistencia.stream()
		.collect(Collectors.groupingBy(AsistenciaDto::getDni, LinkedHashMap::new, Collectors.toList()));

	// Each group is one student, and the groups come in name order because the LinkedHashMap keeps
	// the order in which each dni first appears in the sorted list.
	for (final List<AsistenciaDto> listaDia : mapAsistencia.values()) {
	    final AsistenciaDto dtoAsistencia = listaDia.get(0); // en cada DTO viene los datos de la persona
	    // The TreeMap keeps days in date order; if a date repeats for a student, the merge
	    // function keeps the first state instead of letting toMap throw IllegalStateException.
	    final Map<LocalDate, AttendanceState> mapDias = listaDia.stream()
		    .collect(Collectors.toMap(AsistenciaDto::getFecha, AsistenciaDto::getEstado, (v1, v2) -> v1, TreeMap::new));
	    // Person data is copied from the first row of the group, and the per-day states go into
	    // asistencias rather than fecha and estado.
	    listaResultado.add(AsistenciaDto.builder()
		    .alumnoCurso(dtoAsistencia.getAlumnoCurso())
		    .dni(dtoAsistencia.getDni())
		    .nombre(dtoAsistencia.getNombre())
		    .apellidos(dtoAsistencia.getApellidos())
		    .asistencias(mapDias)
		    .build());
	}
	return listaResultado;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void exportToExcel(final File fichero, final AplTableModel modeloAsistencia, final String nombreHoja) {
	// Try-with-resources closes the workbook even on failure, and any exception, including an I/O
	// error, is rethrown below as ProcessException.
	try (Workbook wb = new XSSFWorkbook()) {
	    final Sheet sheet = wb.createSheet(nombreHoja);
	    // The model's last column is left out of the header, the data and the sizing; a model with
	    // 5 columns exports columns 0 to 3.
	    final int columnas = modeloAsistencia.getColumnCount() - 1;

	    // Estilos
	    final CellStyle headerStyle = wb.createCellStyle();
	    final Font boldFont = wb.createFont();
	    boldFont.setBold(true);
	    headerStyle.setFont(boldFont);

	    // This style is applied only to BigDecimal values, so they show two decimals.
	    final CellStyle decimalStyle = wb.createCellStyle();
	    final DataFormat format = wb.createDataFormat();
	    decimalStyle.setDataFormat(format.getFormat("0.00"));

	    // Fila de cabecera
	    final Row headerRow = sheet.createRow(0);
	    for (int col = 0; col < columnas; col++) {
		final Cell cell = headerRow.createCell(col);
		cell.setCellValue(modeloAsistencia.getColumnName(col));
		cell.setCellStyle(headerStyle);
	    }

	    // Filas de datos
	    for (int row = 0; row < modeloAsistencia.getRowCount(); row++) {
		// Data rows are shifted down by one because row 0 holds the header.
		final Row currentRow = sheet.createRow(row + 1);

		for (int col = 0; col < columnas; col++) {
		    final Cell cell = currentRow.createCell(col);
		    final Object value = modeloAsistencia.getValueAt(row, col);
		    // A null value leaves its cell created but blank.
		    if (value != null) {
			// BigDecimal is tested before Number because it is also a Number; in the other order
			// it would lose the 0.00 format.
			if (value instanceof final BigDecimal currencyValue) {
			    cell.setCellValue(currencyValue.doubleValue());
			    cell.setCellStyle(decimalStyle);
			} else if (value instanceof final Number numberValue) {
			    cell.setCellValue(numberValue.doubleValue());
			} else if (value instanceof final AttendanceState estadoAsistencia) {
			    // A state is written as its label text, not as the enum name.
			    cell.setCellValue(estadoAsistencia.getLabel());
			} else {
			    cell.setCellValue(value.toString());
			}
		    }
		}
	    }

	    // Ajustar columnas
	    for (int col = 0; col < columnas; col++) {
		// Columns are sized only after all data is written, so the widths fit the contents.
		sheet.autoSizeColumn(col);
	    }

	    // Guardar archivo
	    try (FileOutputStream out = new FileOutputStream(fichero)) {
		// FileOutputStream truncates an existing file, so the workbook replaces it.
		wb.write(out);
	    }

	} catch (final Exception e) {
	    // The message is the bundle text, a newline and the cause's localized message.
	    throw new ProcessException(
		    Misc.buildString(Misc.getBundle("msg.errorFichero"), "\n" + e.getLocalizedMessage()), e);
	}
    }
}
