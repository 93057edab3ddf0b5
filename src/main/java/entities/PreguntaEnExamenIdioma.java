/*
 * Translated copy of a question as it was placed in an exam, with its own text, order, language,
 * image and answers.
 */
package entities;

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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import media.ImagenPregunta;

/**
 * Traducción de una pregunta de un examen.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "pregunta_en_examen_idioma")
public class PreguntaEnExamenIdioma {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private Exam examen;

	/**
	 * Points at the exam question being translated; the exam is also kept directly.
	 */
	@ManyToOne
	private PreguntaEnExamen pregunta;

	/**
	 * Allows up to 10000 characters.
	 */
	@Column(length = 10000)
	private String texto;

	private Integer orden;

	private String idioma;

	/**
	 * Owned image, loaded lazily: replacing it or setting it to null deletes the old image row.
	 */
	@OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "imagen_id")
	private ImagenPregunta imagen;

	/**
	 * Answers load sorted by orden and are saved and deleted with this translation.
	 */
	@OneToMany(mappedBy = "respuestaEnExamen", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderBy("orden")
	private Set<RespuestaEnExamenIdioma> respuestas;
}
