package app.dto;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Nota de un alumno en un examen, o fila de un alumno con sus notas de varios exámenes
 * ({@code notasExamen}: posición del examen, nota).
 */
@Data
@NoArgsConstructor
public class NotaDto {

	private Long idAlumno;

	private String apellidos;

	private String nombre;

	private String dni;

	/** Código del alumno. */
	private String codigo;

	private String correo;

	private String centro;

	private BigDecimal nota;

	/** Código de la hoja de la nota. */
	private String codigoNota;

	private BigDecimal notaMaxima;

	private Integer grupo;

	private String nombreGrupo;

	private String usuario;

	private String apellidosUsuario;

	private Long idExamen;

	/**
	 * A TreeMap keeps the exam columns in ascending position order. Each instance gets its own
	 * map.
	 */
	private Map<Integer, BigDecimal> notasExamen = new TreeMap<>();

	/**
	 * Nota de un alumno del curso en el examen, con los datos de su corrección (null si no tiene).
	 */
	public NotaDto(final String apellidos, final String nombre, final String dni, final String codigo,
			final String correo, final String centro, final BigDecimal nota, final String codigoNota,
			final BigDecimal notaMaxima, final Integer grupo, final String nombreGrupo, final String usuario,
			final String apellidosUsuario) {
		// This constructor leaves idAlumno and idExamen null.
		this.apellidos = apellidos;
		this.nombre = nombre;
		this.dni = dni;
		this.codigo = codigo;
		this.correo = correo;
		this.centro = centro;
		this.nota = nota;
		this.codigoNota = codigoNota;
		this.notaMaxima = notaMaxima;
		this.grupo = grupo;
		this.nombreGrupo = nombreGrupo;
		this.usuario = usuario;
		this.apellidosUsuario = apellidosUsuario;
	}

	/**
	 * Nota de un alumno en un examen; las filas se ordenan por nombre, que aquí son los apellidos.
	 */
	public NotaDto(final Long idAlumno, final String apellidos, final String dni, final String codigo,
			final BigDecimal nota, final Long idExamen) {
		this.idAlumno = idAlumno;
		this.apellidos = apellidos;
		// nombre is never null here, because a null apellidos becomes an empty string, so sorting
		// by nombre meets no null.
		this.nombre = Objects.toString(apellidos, "");
		this.dni = dni;
		this.codigo = codigo;
		this.nota = nota;
		this.idExamen = idExamen;
	}

	/**
	 * Pone la nota en la columna del examen; sin columna (examen no listado) no se pone.
	 */
	public void setNotaExamen(final Integer indice, final BigDecimal nota) {
		// A repeated index overwrites the earlier nota for that column.
		if (indice != null)
			notasExamen.put(indice, nota);
	}
}
