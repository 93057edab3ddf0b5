package entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Imagen de un error de corrección; comparte el id del error.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "corregir_error_imagen")
public class CorregirErrorImagen {

	/**
	 * Not generated: the caller must assign the error's id.
	 */
	@Id
	private Long id;

	/**
	 * The length only sizes the column when the schema is generated.
	 */
	@Column(length = 10000000)
	private byte[] imagen;
}
