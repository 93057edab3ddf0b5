package entities;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Grupo de trabajo: usuarios que comparten unos cursos.
 * {@link #cursos} y {@link #cursosEliminados} son los ids de los cursos que se asignan y
 * desasignan al guardar el grupo.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "grupo")
public class Grupo {

	@Id
	@GeneratedValue
	private Long id;

	private String codigo;

	private String nombre;

	/**
	 * Orphan removal: taking a UsuarioGrupo out of this set deletes its row. Change the set in
	 * place, because Hibernate rejects a replaced collection instance.
	 */
	@OneToMany(mappedBy = "grupo", cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<UsuarioGrupo> usuarios = new HashSet<>();

	/**
	 * Not stored, so it is empty again after a reload and must be filled before each save.
	 */
	@Transient
	private Set<Long> cursos = new HashSet<>();

	@Transient
	private Set<Long> cursosEliminados = new HashSet<>();
}
