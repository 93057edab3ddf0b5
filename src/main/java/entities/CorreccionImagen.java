package entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Imagen de la corrección de una nota; comparte el id de la nota.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "correccion_imagen")
public class CorreccionImagen {

	/**
	 * Not generated: the caller must assign the nota's id.
	 */
	@Id
	private Long id;

	/**
	 * The length only sizes the column when the schema is generated.
	 */
	@Column(length = 10000000)
	private byte[] imagen;
}
