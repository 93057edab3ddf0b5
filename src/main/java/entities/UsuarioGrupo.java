package entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Pertenencia de un usuario a un grupo; {@code coordinador} se guarda como 'T'/'F'.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "usuario_grupo")
public class UsuarioGrupo {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private Grupo grupo;

	@ManyToOne
	private Usuario usuario;

	/**
	 * Stored as 'T' or 'F'; a null column cannot load into the primitive.
	 */
	@Type(type = "true_false")
	private boolean coordinador;
}
