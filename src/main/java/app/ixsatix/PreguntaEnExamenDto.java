package app.ixsatix;

import java.util.LinkedHashMap;
import java.util.Map;

import entities.PreguntaEnExamen;
import entities.PreguntaEnExamenIdioma;
import entities.RespuestaEnExamenIdioma;
import entities.RespuestaExamen;
import lombok.Data;
import media.Imagen;

/**
 * Pregunta de un examen (o su traducción) con sus respuestas {valor, texto}, indexadas por el
 * id de la respuesta del examen.
 */
@Data
public class PreguntaEnExamenDto {

	private Long idPreguntaEnExamen;

	private Long idPregunta;

	private String texto;

	private Integer orden;

	private boolean invalida;

	private byte[] imagen;

	private Map<Long, String[]> respuestas = new LinkedHashMap<>();

	/**
	 * Rellena el DTO con una pregunta del examen.
	 */
	public PreguntaEnExamenDto fromEntity(final PreguntaEnExamen p) {
		idPreguntaEnExamen = p.getId();
		idPregunta = p.getPregunta() == null ? null : p.getPregunta().getId();
		texto = p.getTexto();
		orden = p.getOrden();
		invalida = p.isInvalida();
		imagen = bytes(p.getImagen());
		// Answers are added to the existing map. Filling the same instance again keeps the earlier
		// question's answers as well.
		for (RespuestaExamen r : p.getRespuestas())
			respuestas.put(r.getId(), new String[] {r.getValor(), r.getTexto()});
		return this;
	}

	/**
	 * Rellena el DTO con la traducción de una pregunta del examen.
	 */
	public PreguntaEnExamenDto from(final PreguntaEnExamenIdioma p) {
		// Uses the exam question's id, not the translation's, so a translation matches up with the
		// question it translates.
		idPreguntaEnExamen = p.getPregunta().getId();
		idPregunta = p.getPregunta().getPregunta() == null ? null : p.getPregunta().getPregunta().getId();
		texto = p.getTexto();
		orden = p.getOrden();
		imagen = bytes(p.getImagen());
		for (RespuestaEnExamenIdioma r : p.getRespuestas())
			respuestas.put(r.getRespuesta().getId(), new String[] {r.getValor(), r.getTexto()});
		return this;
	}

	private static byte[] bytes(final Imagen imagen) {
		// No image gives null bytes, not an empty array.
		return imagen == null ? null : imagen.getImagen();
	}
}
