/*
 * Persists one answer option of a question, with its text, its correctness mark, its position and
 * an optional image owned by the answer.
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
 * Respuesta de una pregunta de test; {@code valor} es "A+" (correcta) o "A" (incorrecta).
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "respuesta")
public class Respuesta {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private Pregunta pregunta;

	@Column(length = 10000)
	private String texto;

	private String valor;

	private Integer orden;

	private Boolean esLatex;

	/**
	 * Cascade and orphan removal tie the image to this answer: it is saved and deleted with it,
	 * and replacing it or setting null deletes the old image row.
	 */
	@OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "imagen_id")
	private ImagenRespuesta imagen;
}
