package app.dto;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Tuple;

import lombok.Value;

/**
 * Fila del historial de preguntas: la pregunta, su revisión (fecha y usuario) y dónde está
 * (tema, curso, asignatura, centro).
 */
@Value
public class PreguntaHistorialDto implements Serializable {

	private static final long serialVersionUID = 1L;

	Long id;

	String tipo;

	String cuestion;

	Date fecha;

	String usuario;

	Integer orden;

	Long idTema;

	String tituloTema;

	String codigoCurso;

	String codigoAsignatura;

	String codigoCentro;

	public PreguntaHistorialDto(final Tuple tuple) {
		// id and idTema must be present, because a null throws here. Reading through Number
		// accepts any numeric column type.
		this.id = ((Number) tuple.get("id")).longValue();
		this.tipo = (String) tuple.get("tipo");
		this.cuestion = (String) tuple.get("cuestion");
		// la fecha es la de modificación (fecha) o la marca de tiempo de la revisión (milisegundos)
		final Object valor = tuple.get("fecha");
		// A null fecha stays null through the cast.
		this.fecha = valor instanceof Number n ? new Date(n.longValue()) : (Date) valor;
		this.usuario = (String) tuple.get("usuario");
		// orden may be null, and it is then kept as null instead of failing.
		this.orden = tuple.get("orden") == null ? null : ((Number) tuple.get("orden")).intValue();
		this.idTema = ((Number) tuple.get("idTema")).longValue();
		this.tituloTema = (String) tuple.get("tituloTema");
		this.codigoCurso = (String) tuple.get("codigoCurso");
		this.codigoAsignatura = (String) tuple.get("codigoAsignatura");
		this.codigoCentro = (String) tuple.get("codigoCentro");
	}
}
