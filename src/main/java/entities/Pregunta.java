/*
 * Question-bank entry with answers, topics, tags, translations, image and criteria. Envers audits
 * it, but the tag, answer, translation and criteria collections are excluded, so changing only
 * those does not create a revision. Children with cascade ALL and orphanRemoval are owned:
 * removing one from its set deletes its row. The lifecycle callback stamps the modification time
 * on every insert and update.
 */
package entities;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;

import enums.TipoPregunta;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import media.ImagenPregunta;

/**
 * Pregunta del banco, auditada.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Audited
@Table(name = "pregunta")
public class Pregunta {

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * Allows up to 10000 characters.
	 */
	@Column(length = 10000)
	private String cuestion;

	private String observaciones;

	private Boolean esBarajar;

	private Boolean esBasica;

	private Boolean esLatex;

	private Integer dificultad;

	private Integer estAcierto;

	private Integer estTotal;

	@Enumerated(EnumType.STRING)
	private TipoPregunta tipo;

	private LocalDateTime fechaModificacion;

	private String idioma;

	@OneToMany(mappedBy = "pregunta", cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<PreguntaTema> temas = new HashSet<>();

	@OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "imagen_id")
	private ImagenPregunta imagen;

	/**
	 * Owning side of the many-to-many; Etiqueta.preguntas maps back to this field.
	 */
	@NotAudited
	@ManyToMany
	private Set<Etiqueta> etiquetas = new HashSet<>();

	/**
	 * A LinkedHashSet keeps the order-by-orden sequence in which answers are loaded.
	 */
	@NotAudited
	@OneToMany(mappedBy = "pregunta", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderBy("orden")
	private Set<Respuesta> respuestas = new LinkedHashSet<>();

	@OneToOne(mappedBy = "pregunta", cascade = CascadeType.ALL, orphanRemoval = true)
	private RespuestaDesarrollo respuestaDesarrollo;

	/** Traducciones: se guardan y se borran con la pregunta. */
	@NotAudited
	@OneToMany(mappedBy = "pregunta", cascade = {CascadeType.PERSIST, CascadeType.REMOVE})
	private Set<PreguntaIdioma> traducciones = new HashSet<>();

	@NotAudited
	@ElementCollection
	private Set<String> criterios = new HashSet<>();

	@PrePersist
	@PreUpdate
	void marcarModificacion() {
		fechaModificacion = LocalDateTime.now();
	}
}
