/*
 * Stores a question's image in its own table; the audit override makes Envers track the fields
 * inherited from Imagen too.
 */
package media;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.envers.AuditOverride;
import org.hibernate.envers.Audited;

import lombok.NoArgsConstructor;

/**
 * Imagen de una pregunta.
 */
@NoArgsConstructor
@Entity
@Audited
@AuditOverride(forClass = Imagen.class)
@Table(name = "pre_imagen")
public class ImagenPregunta extends Imagen {

	public ImagenPregunta(final byte[] imagen) {
		super(imagen);
	}
}
