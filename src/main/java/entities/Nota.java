package entities;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Nota de un alumno matriculado en un examen; {@code codigo} es el código de su hoja.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "nota")
public class Nota {

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * Owning side of the links to the exam and the enrolment; set these fields, not the inverse
	 * sets.
	 */
	@ManyToOne
	private Exam examen;

	@ManyToOne
	private StudentCourse alumnoCurso;

	/**
	 * Compare with compareTo, since BigDecimal.equals also checks scale, so 5.0 differs from 5.00.
	 */
	private BigDecimal nota;

	private String codigo;

	private BigDecimal notaMaxima;

	@OneToMany(mappedBy = "nota")
	private Set<Correccion> correcciones = new HashSet<>();
}
