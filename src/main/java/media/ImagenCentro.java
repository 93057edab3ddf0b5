/*
 * Stores a centre's image bytes in their own table, inheriting the id rule and fields of Imagen.
 */
package media;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.NoArgsConstructor;

/**
 * Imagen de un centro.
 */
@NoArgsConstructor
@Entity
@Table(name = "cen_imagen")
public class ImagenCentro extends Imagen {

	public ImagenCentro(final byte[] imagen) {
		super(imagen);
	}
}
