/*
 * Maps a program user with login, name and centre id.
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
 * Usuario del programa.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "usuario")
public class Usuario {

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * RevisionInfo.Usuario writes this value into each audit revision as the user name.
	 */
	private String usuario;

	private String nombre;

	private String apellidos;

	private Long centroId;
}
