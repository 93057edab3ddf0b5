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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import media.ImagenRespuesta;

/**
 * Traducción de una respuesta de un examen; {@code respuestaEnExamen} es la pregunta traducida
 * a la que pertenece y {@code respuesta} la respuesta del examen que traduce.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "respuesta_en_examen_idioma")
public class RespuestaEnExamenIdioma {

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * Owning side of PreguntaEnExamenIdioma.respuestas, whose mappedBy names this field; renaming
	 * it breaks that mapping.
	 */
	@ManyToOne
	private PreguntaEnExamenIdioma respuestaEnExamen;

	/**
	 * The exam answer this row translates, set apart from the parent link above.
	 */
	@ManyToOne
	private RespuestaExamen respuesta;

	@Column(length = 10000)
	private String texto;

	private Integer orden;

	private String valor;

	@OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "imagen_id")
	private ImagenRespuesta imagen;
}
