/*
 * Stores the model answer of an essay question, linked one-to-one to its Pregunta, with text, a
 * LaTeX flag and an owned image, all tracked by Envers.
 */
package entities;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import media.ImagenRespuestaDesarrollo;

/**
 * Respuesta modelo de una pregunta de desarrollo, auditada.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Audited
@Table(name = "res_desarrollo")
public class RespuestaDesarrollo {

	@Id
	@GeneratedValue
	private Long id;

	@Column(length = 10000)
	private String texto;

	private Boolean esLatex;

	@OneToOne
	private Pregunta pregunta;

	/**
	 * The image class is audited too, so image changes get revisions; cascade and orphan removal
	 * save and delete it with this answer.
	 */
	@OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "imagen_id")
	private ImagenRespuestaDesarrollo imagen;
}
