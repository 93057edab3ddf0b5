/*
 * Exercises AsistenciaRepository against an in-memory H2 database in MySQL mode inside the full
 * application context, covering scan import, per-student day grouping with date bounds, and Excel
 * export of a table model. Each test runs in a transaction that is rolled back, so rows persisted
 * here never outlive the test.
 */
package com.midanix.tcap.db.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.dto.AsistenciaDto;
import com.midanix.tcap.gui.main.TCap;

import app.ixsatix.ImportResult;
import attendance.AsParams;
import entities.Alumno;
import entities.Attendance;
import entities.Curso;
import entities.StudentCourse;
import enums.AttendanceState;

/**
 * DB_CLOSE_DELAY=-1 keeps the in-memory database open while the JVM runs, not only while one
 * connection is open.
 */
@SpringBootTest(classes = TCap.class, properties = "spring.datasource.url=jdbc:h2:mem:tcap;MODE=MySQL;DB_CLOSE_DELAY=-1")
@Transactional
class AttendanceRepositoryTest {

	@Autowired
	private AsistenciaRepository repository;

	@Autowired
	private EntityManager em;

	@TempDir
	Path scans;

	private Curso curso;

	/**
	 * Persists a student with a DNI built from name and list number, so each is distinct, and
	 * enrols them in the current course under that number.
	 */
	private StudentCourse alumno(final String nombre, final String apellidos, final int identificador) {
		final Alumno a = new Alumno();
		a.setNombre(nombre);
		a.setApellidos(apellidos);
		a.setDni(nombre + identificador);
		em.persist(a);
		final StudentCourse l = new StudentCourse();
		l.setAlumno(a);
		l.setCurso(curso);
		l.setIdentificador(identificador);
		em.persist(l);
		return l;
	}

	@BeforeEach
	void curso() throws Exception {
		curso = new Curso();
		curso.setCodigo("K1");
		curso.setFecha(LocalDate.of(2024, 9, 1));
		em.persist(curso);
		// Removes any results file from a previous run so an import cannot read stale rows.
		Files.deleteIfExists(Path.of(AsParams.resultsCsv));
	}

	@Test
	void importUpdatesCreatesAndReportsUnknownStudents() throws Exception {
		final StudentCourse ana = alumno("Ana", "Zapata", 1);
		final StudentCourse luis = alumno("Luis", "Álvarez", 2);
		// Ana already has an absent record for the later day, so importing that day must update
		// this row rather than add one.
		em.persist(Attendance.builder().alumnoCurso(ana).fecha(LocalDate.of(2024, 3, 15)).estado(AttendanceState.AUSENTE).build());
		// Files are named by course id and day; list number 9 is not enrolled and should come back
		// as an error.
		Files.writeString(scans.resolve(curso.getId() + "-15032024.txt"), "1;X\n2;\n9;X\n");
		Files.writeString(scans.resolve(curso.getId() + "-14032024.txt"), "2;X\n");

		final ImportResult result = repository.importAttendance(null, scans.toString());

		assertFalse(result.isEmpty());
		assertEquals(List.of(LocalDate.of(2024, 3, 14), LocalDate.of(2024, 3, 15)), result.getDates());
		// The last date reported is the course's own date, not the latest imported day.
		assertEquals(LocalDate.of(2024, 9, 1), result.getLastDate());
		assertEquals(1, result.getErrors().size());
		assertTrue(result.getErrors().get(0).contains("9"));
		assertEquals(AttendanceState.PRESENTE,
				repository.findByAlumnoCursoAndFecha(ana, LocalDate.of(2024, 3, 15)).get().getEstado());
		assertEquals(AttendanceState.AUSENTE,
				repository.findByAlumnoCursoAndFecha(luis, LocalDate.of(2024, 3, 15)).get().getEstado());
		// Three rows: Ana's updated one plus Luis's two, one for each day.
		assertEquals(3, repository.count());

		// sin hojas no hay fichero de resultados: el resultado queda vacío
		final Path vacio = Files.createDirectory(scans.resolve("vacio"));
		assertTrue(repository.importAttendance(null, vacio.toString()).isEmpty());
	}

	@Test
	void findAttendanceGroupsDaysByStudentInSurnameOrder() {
		final StudentCourse zapata = alumno("Ana", "Zapata", 1);
		final StudentCourse alvarez = alumno("Luis", "Álvarez", 2);
		final StudentCourse bueno = alumno("Eva", "bueno", 3);
		for (final StudentCourse l : List.of(zapata, alvarez, bueno)) {
			em.persist(Attendance.builder().alumnoCurso(l).fecha(LocalDate.of(2024, 3, 1)).estado(AttendanceState.PRESENTE).build());
			em.persist(Attendance.builder().alumnoCurso(l).fecha(LocalDate.of(2024, 3, 8)).estado(AttendanceState.AUSENTE).build());
		}

		final List<AsistenciaDto> todas = repository.findAttendance(curso.getId(), null, null);
		// Surnames sort ignoring case and the accent: plain string order would put Zapata before
		// bueno and Álvarez last.
		assertEquals(List.of("Álvarez, Luis", "bueno, Eva", "Zapata, Ana"), todas.stream().map(AsistenciaDto::getFullName).toList());
		assertEquals(Map.of(LocalDate.of(2024, 3, 1), AttendanceState.PRESENTE, LocalDate.of(2024, 3, 8), AttendanceState.AUSENTE),
				todas.get(0).getAsistencias());

		// A from-date between the two days keeps only the later day; the matching to-date below
		// keeps only the earlier one.
		final List<AsistenciaDto> desde = repository.findAttendance(curso.getId(),
				java.sql.Date.valueOf(LocalDate.of(2024, 3, 5)), null);
		assertEquals(List.of(LocalDate.of(2024, 3, 8)), List.copyOf(desde.get(0).getAsistencias().keySet()));
		final List<AsistenciaDto> hasta = repository.findAttendance(curso.getId(), null,
				java.sql.Date.valueOf(LocalDate.of(2024, 3, 5)));
		assertEquals(List.of(LocalDate.of(2024, 3, 1)), List.copyOf(hasta.get(0).getAsistencias().keySet()));
	}

	@Test
	void exportToExcelWritesAllColumnsButTheLast(@TempDir final Path dir) throws Exception {
		final AplTableModel model = new AplTableModel(new ColumnConfig("Alumno", String.class),
				new ColumnConfig("Faltas", Integer.class), new ColumnConfig("01/03", AttendanceState.class),
				new ColumnConfig("oculta", String.class));
		model.addRow(new Object[] {"Zapata, Ana", 2, AttendanceState.PRESENTE, "x"});
		final File file = dir.resolve("asistencia.xlsx").toFile();

		repository.exportToExcel(file, model, "Asistencia");

		try (Workbook wb = new XSSFWorkbook(file)) {
			final Sheet sheet = wb.getSheet("Asistencia");
			// getLastCellNum is one past the last index, so 3 means cells 0 to 2 and the fourth,
			// 'oculta', column was left out.
			assertEquals(3, sheet.getRow(0).getLastCellNum());
			assertEquals("01/03", sheet.getRow(0).getCell(2).getStringCellValue());
			assertEquals("Zapata, Ana", sheet.getRow(1).getCell(0).getStringCellValue());
			// The Integer column becomes a numeric cell and the enum cell its label.
			assertEquals(2.0, sheet.getRow(1).getCell(1).getNumericCellValue());
			assertEquals(AttendanceState.PRESENTE.getLabel(), sheet.getRow(1).getCell(2).getStringCellValue());
		}
	}
}
