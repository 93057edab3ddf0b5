/*
 * Holds an answer as copied into an exam question, with a flag that can mark it invalid and an
 * owned image; JPQL must name it RespuestaEnExamen, as @Entity sets, not by its class name.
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
 * Respuesta de una pregunta en un examen; {@code valor} es "A+" (correcta) o "A".
 */
@Getter
@Setter
@NoArgsConstructor
@Entity(name = "RespuestaEnExamen")
@Table(name = "respuesta_en_examen")
public class RespuestaExamen {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private PreguntaEnExamen preguntaEnExamen;

	@Column(length = 10000)
	private String texto;

	private Integer orden;

	private String valor;

	/**
	 * A primitive, so it reads false until set and cannot carry null.
	 */
	private boolean invalida;

	/**
	 * Cascade and orphan removal save and delete the image with this answer.
	 */
	@OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "imagen_id")
	private ImagenRespuesta imagen;
}
