package app.ixsatix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;

import lombok.Data;

/**
 * Pregunta leída de un fichero de importación. Cada respuesta es {tipo, texto}, con tipo
 * "A+" (correcta) o "A" (incorrecta); las imágenes son pares (bytes, ruta), con bytes null si
 * la ruta no se pudo leer; {@code capitulos} son los números de capítulo de sus temas y
 * {@code tags} sus etiquetas separadas por espacios.
 */
@Data
public class PreguntaDto {

	private String text;

	private Map<Integer, String[]> answers = new LinkedHashMap<>();

	private Map<Integer, ImmutablePair<byte[], String>> answerImages = new LinkedHashMap<>();

	private Map<Integer, Boolean> answerLatex = new LinkedHashMap<>();

	private ImmutablePair<byte[], String> image;

	private List<Integer> capitulos;

	private String tags;

	private Integer difficulty;

	private Boolean latex;

	/** Traducción de la pregunta (una copia con los textos traducidos), que se guarda con ella. */
	private PreguntaDto traduccion;

	/** Idioma de la pregunta cuando es una traducción. */
	private String idioma;

	/**
	 * @return una copia independiente (las respuestas se pueden cambiar sin tocar el original)
	 */
	public PreguntaDto copy() {
		final PreguntaDto copia = new PreguntaDto();
		copia.text = text;
		// Answer arrays are cloned, so editing a copy's answer text leaves the original untouched.
		// Images, image pairs and the LaTeX flags stay shared.
		answers.forEach((k, v) -> copia.answers.put(k, v.clone()));
		copia.answerImages.putAll(answerImages);
		copia.answerLatex.putAll(answerLatex);
		copia.image = image;
		copia.capitulos = capitulos == null ? null : new ArrayList<>(capitulos);
		copia.tags = tags;
		copia.difficulty = difficulty;
		copia.latex = latex;
		// The translation is shared, not copied. Changes made through the copy's translation also
		// show in the original's.
		copia.traduccion = traduccion;
		copia.idioma = idioma;
		return copia;
	}
}
