/*
 * One numbered variant of an exam; the exam holds the inverse set of its variants.
 */
package entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Modelo (variante de orden) de un examen.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "modelo_examen")
public class ModeloExamen {

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * Owning side of the exam link.
	 */
	@ManyToOne
	private Exam examen;

	private Integer modelo;
}
