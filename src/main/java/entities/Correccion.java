package entities;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Corrección de una nota de desarrollo; comparte el id de la nota.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "correccion")
public class Correccion {

	@Id
	private Long id;

	@MapsId
	@ManyToOne
	private Nota nota;

	private Integer grupo;

	private String nombreGrupo;

	private String usuario;

	private String apellidos;
}
