package attendance;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.tool.FileMisc;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.zaxxer.nuprocess.NuProcessBuilder;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import process.ProcessPaths;
import session.ProcessHandler;

/**
 * A partir de un fichero de resultados, divide los diversos lotes por cursos;
 * también arranca el proceso externo de comprobación.
 */

public class AttendanceRunner {

	/**
	 * Analiza un fichero de texto con el formato correspondiente.
	 * En una primera lectura de cada línea se determina el identificador de cada curso;
	 * las líneas que pertenecen a este curso se añaden a una lista; cuando aparece el
	 * siguiente curso se empieza una nueva lista, y así sucesivamente hasta el final
	 * del documento.
	 *
	 * @param fichero documento con el resultado tabular
	 * @return asistencia recibida a clase como objeto interno a partir del fichero generado
	 */
	public static List<AsResultado> parseCsv( final String fichero ) {

		List<AsResultado> listaResultadoCurso = new ArrayList<>();

		// Semicolon separator. The '\0' escape character keeps backslashes in fields as literal
		// text.
		final CSVParser parser = new CSVParserBuilder().withSeparator(';').withEscapeChar('\0').build();

		// The charset is detected from the file itself rather than taken from the platform
		// default.
		try ( FileReader lector = new FileReader( fichero, Charset.forName( FileMisc.getFileEncoding( fichero ) ))
		) {
			// The first line is a header and is skipped.
			try (CSVReader reader = new CSVReaderBuilder(lector).withCSVParser(parser).withSkipLines(1).build(); ) {

				AsResultado curso      = null;
				String[]     lineaFichero;
				List<AsAlumno> listaAlumno = new ArrayList<>();

				while ( ( lineaFichero = reader.readNext() ) != null ) {

					String pieza = lineaFichero[0];

					// Grouping relies on rows of one course being consecutive. A course id that
					// reappears after another one starts a new AsResultado.
					if ( curso == null || !pieza.equals( curso.getCursoIdFecha() ) ) {
						if ( curso != null ) {
							curso.setAlumnos( listaAlumno );
							listaResultadoCurso.add( curso );
						}
						curso = new AsResultado();
						curso.setCursoIdFecha( pieza );
						listaAlumno = new ArrayList<>();
					}

					AsAlumno alumno = new AsAlumno();
					// Each row needs at least four columns. A shorter row throws, and the error is
					// wrapped as InfrastructureException.
					alumno.setIdentificador( lineaFichero[1] );
					alumno.setAsiste( lineaFichero[2] );
					alumno.setError( lineaFichero[3] );
					listaAlumno.add( alumno );
				}

				// Flushes the last group. A file with only the header gives an empty list.
				if ( curso != null ) {
					curso.setAlumnos( listaAlumno );
					listaResultadoCurso.add( curso );
				}
			}
		} catch ( Exception e ) {
			throw new InfrastructureException( e );
		}
		return listaResultadoCurso;
	}

	/**
	 * @param params parametros de la asistencia
	 */
	public String run( final AsParams params ) {

		return runProcess( params.buildArgs() );
	}

	/**
	 * Arranca el proceso mediante la librería {@code NuProcess}.
	 * Sincroniza el arranque, espera a que finalice el proceso nativo arrancado
	 * y en su caso levanta error.
	 *
	 * @param argumentos  el nombre exacto del comando, más cualquier número de argumentos
	 * @return código de salida del proceso como cadena
	 */
	public String runProcess( final List<String> argumentos ) {

		// Only one process runs per runner instance at a time.
		synchronized ( this ) {

			try {
				NuProcessBuilder pb = new NuProcessBuilder(argumentos);
				ProcessHandler manejador = new ProcessHandler();
				pb.setProcessListener(manejador);
				pb.start();
				manejador.awaitCompletion();
				int exitCode = manejador.getExitCode();

				// Error output alone is not fatal while ProcessPaths.outputFile exists. The exit
				// code is never checked, only returned as text.
				if ( !manejador.getErrorOutput().isEmpty() ) {
					System.err.println( manejador.getErrorOutput() );
					if ( !new File( ProcessPaths.outputFile ).exists() )
						throw new InfrastructureException( "execProgram" );
				}

				return String.valueOf( exitCode );

			} catch ( Exception ex ) {
				throw new InfrastructureException( ex );
			}
		}
	}

	/**
	 * Runs the checker with default parameters only.
	 */
	public static void main( final String[] args ) {

		AttendanceRunner runner = new AttendanceRunner();
		AsParams params = new AsParams();

		runner.run( params );
	}
}
