/*
 * Student record mapped to table alumno; the id is generated on first persist.
 */
package entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Alumno.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "alumno")
public class Alumno {

	@Id
	@GeneratedValue
	private Long id;

	private String dni;

	private String nombre;

	private String apellidos;

	private String codigo;

	private String correo;

	/**
	 * The centre is kept as plain text, not as a relation to the centre entity.
	 */
	private String centro;
}
