/*
 * Runs the attendance checker on scan files and checks how AttendanceRunner.parseCsv groups its
 * results by course and day, and that a short results row is rejected.
 */
package attendance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.util.FileSystemUtils;

import com.midanix.base.exception.InfrastructureException;

import enums.AttendanceState;

/**
 * Runs the checker stand-in from {@code stubs/} (the tests' working folder) on text scans under
 * {@code ~/TCapCoPy/asistencias}, with {@code user.home} in a temporary folder.
 */
class AttendanceRunnerTest {

	@Test
	void runsCheckerAndParsesResultsByCourse() throws Exception {
		final Path scans = Paths.get(AsParams.appDir, "asistencias");
		// Removes scans left by earlier runs so only the three files below are processed.
		FileSystemUtils.deleteRecursively(scans);
		Files.createDirectories(scans);
		// Each line is list number;mark: X and S read as present, an empty mark or N as absent.
		Files.writeString(scans.resolve("42-15032024.txt"), "3;X\n4;\n5;S\n");
		Files.writeString(scans.resolve("43-16032024.txt"), "7;N\n");
		// This name has no course and day part, so the file is expected in the failure list rather
		// than the results.
		Files.writeString(scans.resolve("lista.txt"), "8;X\n");

		assertEquals("0", new AttendanceRunner().run(new AsParams()));

		final List<AsResultado> cursos = AttendanceRunner.parseCsv(AsParams.resultsCsv);
		assertEquals(List.of("42-15032024", "43-16032024"), cursos.stream().map(AsResultado::getCursoIdFecha).toList());
		assertEquals(List.of("3", "4", "5"), cursos.get(0).getAlumnos().stream().map(AsAlumno::getIdentificador).toList());
		assertEquals(List.of(AttendanceState.PRESENTE, AttendanceState.AUSENTE, AttendanceState.PRESENTE),
				cursos.get(0).getAlumnos().stream().map(AsAlumno::attendance).toList());
		assertEquals(AttendanceState.AUSENTE, cursos.get(1).getAlumnos().get(0).attendance());
		assertTrue(Files.readString(Paths.get(AsParams.failListFile)).contains("lista.txt"));
	}

	@Test
	void shortResultRowIsAnError(@TempDir final Path dir) throws Exception {
		// The second data row has two of the four fields, which parseCsv must reject.
		final Path csv = Files.writeString(dir.resolve("resxall.csv"), "cursoIdFecha;identificador;asiste;error\n42-15032024;3;S;\n42-15032024;4\n");
		assertThrows(InfrastructureException.class, () -> AttendanceRunner.parseCsv(csv.toString()));
	}
}
