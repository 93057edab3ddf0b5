/*
 * Stores one answer of a translated question, pointing at its PreguntaIdioma, with its own text,
 * position, mark and image.
 */
package entities;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import media.ImagenRespuesta;

/**
 * Traducción de una respuesta.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "respuesta_idioma")
public class RespuestaIdioma {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private PreguntaIdioma preguntaIdioma;

	@Column(length = 10000)
	private String texto;

	private Integer orden;

	private String valor;

	/**
	 * Uses the same ImagenRespuesta type, and so the same table, as untranslated answers; the
	 * image is saved and deleted with this row.
	 */
	@OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "imagen_id")
	private ImagenRespuesta imagen;
}
