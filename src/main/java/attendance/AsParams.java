package attendance;

import com.midanix.base.exception.ProcessException;
import com.midanix.components.misc.Misc;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Todos los parámetros requeridos por el proceso.
 * <p>
 * @see #buildArgs
 */

@Getter
@Setter
@ToString
@SuppressWarnings("JavadocReference")
public class AsParams {

	/**
	 * Created by the static block when the class loads. If creation fails, the class fails to
	 * initialise.
	 */
	public static final String appDir = Paths.get( Misc.getHomeDir(), "TCapCoPy" ).toString();

	/**
	 * Resolved against the working directory, not appDir, once at class load.
	 */
	private static final String workDir = Paths.get( System.getProperty("user.dir"), "TCapCoPy" ).toString();
	private static final String checkExecutable = Misc.getExe( Paths.get( workDir, "check_class_list" ).toString() );

	/**
	 * Mutable statics. resultsCsv is derived once from resultsDir, so reassigning resultsDir later
	 * does not change resultsCsv.
	 */
	public static        String failListFile = Paths.get( appDir, "lista_fallos" ).toString();
	public static        String resultsDir   = Paths.get( appDir, "resultados" ).toString();
	public static        String resultsCsv   = Paths.get( resultsDir, "resxall.csv" ).toString();

	static {
		// exists() is checked first because mkdirs() returns false for a directory that already
		// exists.
		if ( !new File( appDir ).exists() && !new File( appDir ).mkdirs() )
			throw new ProcessException( Misc.getBundle( "ProcessExam.error.mkdir" ) );
	}

	// --infile
	private String infile;

	// --class_list_dir
	private String classListDir;

	// --debug
	private boolean debug;

	private String debugFile;

	{
		this.infile       = "";
		this.classListDir = Paths.get( appDir, "asistencias" ).toString();
		this.debug        = false;
		this.debugFile    = "";
	}

	/**
	 * Da formato a los argumentos que {@link AttendanceRunner} usará en la
	 * construcción del objeto {@code NuProcessBuilder}.
	 * <p>
	 * Por ejemplo:
	 * <pre>{@code
	 * check_class_list --infile /ruta/al/fichero --class_list_dir /ruta/a/asistencias
	 *                  --class_list_corr /ruta/a/resultados --class_list_fail /ruta/fallos
	 *                  --debug /ruta/al/fichero
	 * }</pre>
	 * Donde:
	 * <ul>
	 *     <li>{@code check_class_list} se obtiene como sigue:
	 *       <pre>{@code Misc.getExe( Paths.get( workDir, "check_class_list" ).toString() );}</pre>
	 *     </li>
	 *     <li>{@code workDir} será:
	 *        <pre>{@code  private static final String workDir = Paths.get( System.getProperty("user.dir"), "TCapCoPy" ).toString();}</pre>
	 *     </li>
	 *     <li>{@code appDir} es un directorio propio:
	 *        <pre>{@code Paths.get( Misc.getHomeDir(), "TCapCoPy" ).toString();}</pre>
	 *     </li>
	 *     <li>{@code --infile} sólo se añade si {@code infile} no está vacío, y {@code --debug}
	 *     sólo si {@code debug} está activo.</li>
	 * </ul>
	 */
	public final List<String> buildArgs() {

		List<String> args = new ArrayList<>();

		args.add( checkExecutable );

		// With the default empty infile, --infile is left out entirely.
		if ( !infile.equals( "" ) ) {
			args.add( "--infile" );
			args.add( infile );
		}

		args.add("--class_list_dir");
		args.add( classListDir );

		args.add("--class_list_corr");
		args.add( resultsDir );

		args.add("--class_list_fail");
		args.add( failListFile );

		// debugFile is passed even when empty, giving --debug followed by an empty argument.
		if ( debug ) {
			args.add( "--debug" );
			args.add( debugFile );
		}

		return args;
	}
}
