/*
 * Exam of one course. Its status goes through a custom converter, and its formula and models are
 * inverse sides owned by those entities.
 */
package entities;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import enums.EstadoExamen;
import enums.TipoPregunta;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Examen de un curso.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity(name = "Examen")
@Table(name = "examen")
public class Exam {

	@Id
	@GeneratedValue
	private Long id;

	private LocalDate fecha;

	private String descripcion;

	/**
	 * The column value is whatever EstadoExamen.Conversor produces, not the enum's ordinal or
	 * name.
	 */
	@Convert(converter = EstadoExamen.Conversor.class)
	private EstadoExamen estado;

	/**
	 * Stored by constant name, so renamed TipoPregunta constants no longer match saved rows.
	 */
	@Enumerated(EnumType.STRING)
	private TipoPregunta tipo;

	@ManyToOne
	private Curso curso;

	/**
	 * Formula owns this link and shares the exam's id, so setting only this field does not save
	 * it.
	 */
	@OneToOne(mappedBy = "examen")
	private Formula formula;

	/**
	 * Inverse of ModeloExamen.examen; each model must point at its exam to be stored.
	 */
	@OneToMany(mappedBy = "examen")
	private Set<ModeloExamen> modelos = new HashSet<>();
}
