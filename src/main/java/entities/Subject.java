/*
 * Maps a subject row to its centre and to the courses that refer to it; JPQL names it Asignatura.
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
 * Asignatura de un centro.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity(name = "Asignatura")
@Table(name = "asignatura")
public class Subject {

	@Id
	@GeneratedValue
	private Long id;

	private String codigo;

	private String nombre;

	@ManyToOne
	private Center centro;

	/**
	 * Curso owns the link through asignatura; SubjectMeta.cursos holds this field's name, so both
	 * must change together.
	 */
	@OneToMany(mappedBy = "asignatura")
	private Set<Curso> cursos = new HashSet<>();
}
