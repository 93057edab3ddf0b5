/*
 * Course of one subject, optionally tied to a work group, with its topics.
 */
package entities;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Curso de una asignatura, con sus temas por capítulo.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "curso")
public class Curso {

	@Id
	@GeneratedValue
	private Long id;

	private String codigo;

	private String nombre;

	private LocalDate fecha;

	@ManyToOne
	private Subject asignatura;

	/**
	 * Set when the course belongs to a work group.
	 */
	@ManyToOne
	private Grupo grupo;

	/**
	 * Loaded sorted by the topic's capitulo. It is the inverse of Tema.curso, so only setting the
	 * topic's curso persists the link.
	 */
	@OneToMany(mappedBy = "curso")
	@OrderBy("capitulo")
	private List<Tema> temas = new ArrayList<>();
}
