/*
 * Maps a theme with its title and chapter number to the course it belongs to.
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
 * Tema (capítulo) de un curso.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "tema")
public class Tema {

	@Id
	@GeneratedValue
	private Long id;

	private String titulo;

	private Integer capitulo;

	/**
	 * Many themes may point at the same course.
	 */
	@ManyToOne
	private Curso curso;
}
