package media;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.GenericGenerator;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Imagen guardada en la tabla de su propietario; comparte el identificador del propietario
 * cuando este se le asigna antes de guardarla (ver {@link IdImagen}).
 */
@Getter
@Setter
@NoArgsConstructor
@MappedSuperclass
public abstract class Imagen {

	/**
	 * Uses IdImagen, so an id set before saving is kept rather than drawn.
	 */
	@Id
	@GeneratedValue(generator = "idImagen")
	@GenericGenerator(name = "idImagen", strategy = "media.IdImagen")
	private Long id;

	/**
	 * Column sized for up to 10,000,000 bytes.
	 */
	@Column(length = 10000000)
	private byte[] imagen;

	@Column(length = 10000000)
	private byte[] original;

	protected Imagen(final byte[] imagen) {
		this.imagen = imagen;
	}

	/**
	 * Conserva una copia de la imagen como original.
	 */
	public void guardarCopia() {
		// Clones, so later edits to imagen leave original intact; null copies as null.
		this.original = imagen == null ? null : imagen.clone();
	}
}
