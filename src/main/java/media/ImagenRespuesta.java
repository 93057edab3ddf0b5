/*
 * Stores answer images in one table, used by answers, exam answers and their translations.
 */
package media;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.NoArgsConstructor;

/**
 * Imagen de una respuesta.
 */
@NoArgsConstructor
@Entity
@Table(name = "res_imagen")
public class ImagenRespuesta extends Imagen {

	public ImagenRespuesta(final byte[] imagen) {
		super(imagen);
	}
}
