package app.ixsatix;

import java.io.File;
import java.util.List;

import lombok.Value;

/**
 * Ficheros escritos al generar las hojas de un examen.
 */
@Value
public class ResultadoGeneracion {

	List<File> ficheros;
}
