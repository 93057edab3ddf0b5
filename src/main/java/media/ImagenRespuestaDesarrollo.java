/*
 * Stores images of essay model answers in their own table, audited with the inherited Imagen
 * fields so RespuestaDesarrollo revisions can include them.
 */
package media;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.envers.AuditOverride;
import org.hibernate.envers.Audited;

import lombok.NoArgsConstructor;

/**
 * Imagen de la respuesta de una pregunta de desarrollo.
 */
@NoArgsConstructor
@Entity
@Audited
@AuditOverride(forClass = Imagen.class)
@Table(name = "red_imagen")
public class ImagenRespuestaDesarrollo extends Imagen {

	public ImagenRespuestaDesarrollo(final byte[] imagen) {
		super(imagen);
	}
}
