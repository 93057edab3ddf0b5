package media;

import java.io.Serializable;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.enhanced.SequenceStyleGenerator;

/**
 * Identificador de una imagen: el ya asignado (el de su propietario) o, si no lo tiene, el
 * siguiente de la secuencia común.
 */
public class IdImagen extends SequenceStyleGenerator {

	@Override
	public Serializable generate(final SharedSessionContractImplementor session, final Object object) {
		// The cast fails for any entity that does not extend Imagen.
		final Long id = ((Imagen) object).getId();
		// A preset id is kept, so the image row shares its owner's key.
		return id != null ? id : super.generate(session, object);
	}
}
