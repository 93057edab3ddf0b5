/*
 * Links one correction error to a grade. It holds only a generated id and the grade reference.
 */
package entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Asignación de un error de corrección a una nota.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "asignar_error")
public class AsignarError {

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * This side owns the link, so the grade's foreign key lives in the asignar_error table.
	 */
	@ManyToOne
	private Nota nota;
}
