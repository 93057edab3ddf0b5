/*
 * Range of barcodes for one exam's sheets, stored under the entity name CodigoBarras.
 */
package entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Rango de códigos de barras de las hojas de un examen.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity(name = "CodigoBarras")
@Table(name = "codigo_barras")
public class Barcode {

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * Owning side of the exam link.
	 */
	@ManyToOne
	private Exam examen;

	/**
	 * Both bounds are strings, so any ordering between them is text ordering, not numeric.
	 */
	private String codigoInicial;

	private String codigoFinal;
}
