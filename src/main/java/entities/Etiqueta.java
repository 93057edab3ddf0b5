package entities;

import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Etiqueta de preguntas, identificada por su nombre.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "etiqueta")
public class Etiqueta {

	/**
	 * The name is the key: tags with the same name are one row, and renaming means a new row.
	 */
	@Id
	private String nombre;

	/** Preguntas que llevan la etiqueta: un borrado masivo de etiquetas las desvincula. */
	@ManyToMany(mappedBy = "etiquetas")
	private Set<Pregunta> preguntas;

	public Etiqueta(final String nombre) {
		this.nombre = nombre;
	}
}
