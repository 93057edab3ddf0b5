/*
 * Enrols an Alumno in a Curso under a list number and gathers the Nota rows that refer to the
 * enrolment; JPQL names it AlumnoCurso.
 */
package entities;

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
 * Matrícula de un alumno en un curso, con su número de lista ({@code identificador}).
 */
@Getter
@Setter
@NoArgsConstructor
@Entity(name = "AlumnoCurso")
@Table(name = "alumno_curso")
public class StudentCourse {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private Alumno alumno;

	@ManyToOne
	private Curso curso;

	private Integer identificador;

	/**
	 * Nota owns the link, so adding to this set alone stores nothing; the set starts empty, never
	 * null.
	 */
	@OneToMany(mappedBy = "alumnoCurso")
	private Set<Nota> notas = new HashSet<>();
}
