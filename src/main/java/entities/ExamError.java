/*
 * Records one problem found while grading an exam, with its kind, a code and a free-text
 * description.
 */
package entities;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import enums.ExamErrorType;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Error detectado al corregir un examen (hoja ilegible, código de barras desconocido...).
 */
@Getter
@Setter
@NoArgsConstructor
@Entity(name = "CorregirError")
@Table(name = "corregir_error")
public class ExamError {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private Exam examen;

	/**
	 * Kept as the enum constant name.
	 */
	@Enumerated(EnumType.STRING)
	private ExamErrorType tipo;

	/**
	 * Starts false on a new instance.
	 */
	private boolean asignado;

	/**
	 * The code read from the sheet that caused the error, if any.
	 */
	private String codigo;

	private String descripcion;
}
