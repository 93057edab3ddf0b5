/*
 * Educational centre with its subjects and an optional logo image.
 */
package entities;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import media.ImagenCentro;

/**
 * Centro educativo.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity(name = "Centro")
@Table(name = "centro")
public class Center {

	@Id
	@GeneratedValue
	private Long id;

	private String codigo;

	private String nombre;

	/**
	 * Inverse side of Subject.centro: adding to this set alone does not store the link.
	 */
	@OneToMany(mappedBy = "centro")
	private Set<Subject> asignaturas = new HashSet<>();

	/**
	 * The image belongs to the centre. Replacing it or setting it to null deletes the old image
	 * row, and it is loaded lazily, only when first read.
	 */
	@OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "imagen_id")
	private ImagenCentro imagen;
}
