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
 * Pregunta tal como se puso en un examen; {@code pregunta} queda a null si se borra la
 * pregunta del banco. {@code aciertos} y {@code total} son sus respuestas acertadas y dadas.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "pregunta_en_examen")
public class PreguntaEnExamen {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private Exam examen;

	/**
	 * Nullable, so code reading the bank question must handle null.
	 */
	@ManyToOne
	private Pregunta pregunta;

	/**
	 * A separate column, so the exam keeps its wording when the bank question changes.
	 */
	@Column(length = 10000)
	private String texto;

	private Integer orden;

	/**
	 * Defaults to false.
	 */
	private boolean invalida;

	/**
	 * Null until counted; divide only when total is above 0, e.g. 15 of 20 gives 75%.
	 */
	private Integer aciertos;

	private Integer total;

	@OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "imagen_id")
	private ImagenPregunta imagen;

	/**
	 * Orphan removal: taking an answer out of this set deletes it.
	 */
	@OneToMany(mappedBy = "preguntaEnExamen", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderBy("orden")
	private Set<RespuestaExamen> respuestas = new LinkedHashSet<>();
}
