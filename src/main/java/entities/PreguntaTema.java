/*
 * Places a question in a theme with a position number, as an audited join row that links one
 * Pregunta to one Tema.
 */
package entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Enlace de una pregunta con un tema, con su orden en él.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Audited
@Table(name = "pregunta_tema")
public class PreguntaTema {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Tema is not audited, so this mode makes Envers store only the reference and load the current
	 * Tema when reading old revisions.
	 */
	@ManyToOne
	@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
	private Tema tema;

	@ManyToOne
	private Pregunta pregunta;

	private Integer orden;
}
