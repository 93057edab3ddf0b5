package entities;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Fórmula de cálculo de la nota de un examen; comparte el id del examen.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "formula")
public class Formula {

	@Id
	private Long id;

	@MapsId
	@OneToOne
	private Exam examen;

	private String expresion;
}
