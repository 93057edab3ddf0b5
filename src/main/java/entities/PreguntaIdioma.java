/*
 * Translation of a bank question into one language, holding the translated text, answers and
 * image.
 */
package entities;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import media.ImagenPregunta;

/**
 * Traducción de una pregunta a un idioma.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "pregunta_idioma")
public class PreguntaIdioma {

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * Owning side of Pregunta.traducciones, so this field decides which question the row belongs
	 * to.
	 */
	@ManyToOne
	private Pregunta pregunta;

	/**
	 * Language code of this translation.
	 */
	private String idioma;

	@Column(length = 10000)
	private String cuestion;

	/**
	 * Sorted by orden when loaded, and the LinkedHashSet keeps that order. Removing an answer from
	 * the set deletes its row.
	 */
	@OneToMany(mappedBy = "preguntaIdioma", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderBy("orden")
	private Set<RespuestaIdioma> respuestas = new LinkedHashSet<>();

	/**
	 * Owned image, loaded lazily; replacing it or setting it to null deletes the old one.
	 */
	@OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "imagen_id")
	private ImagenPregunta imagen;
}
