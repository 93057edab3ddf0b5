/*
 * Saves groups and searches them by a case-insensitive name fragment and an inclusive code range,
 * ordered by code. One search fetches each group's users and maps them to full names; the other
 * projects straight into the DTO. Both searches bind their parameters through filtrar, so both
 * queries must use the parameter names nombre, codigoDesde and codigoHasta.
 */
package com.midanix.tcap.db.repository;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.springframework.transaction.annotation.Transactional;

import app.dto.GrupoDto;
import entities.Grupo;
import session.ConversionUtil;

/**
 * Operaciones propias de los grupos.
 */
public class GrupoCustomImpl implements GrupoCustom {

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	@Transactional
	public void crearGrupo(final Grupo grupo) {
		entityManager.persist(grupo);
		// los cursos se asignan después con una actualización masiva, que necesita la fila del grupo
		entityManager.flush();
	}

	@Override
	public List<GrupoDto> buscarGruposConUsuarios(final String nombre, final String codigoDesde,
			final String codigoHasta) {
		// DISTINCT is needed because the fetch joins return one row per user of a group. LEFT JOIN
		// keeps groups that have no users.
		final List<Grupo> grupos = filtrar(entityManager.createQuery("""
				SELECT DISTINCT g
				           FROM Grupo g
				LEFT JOIN FETCH g.usuarios s
				LEFT JOIN FETCH s.usuario u
				          WHERE LOWER(g.nombre) LIKE :nombre
				            AND g.codigo BETWEEN :codigoDesde AND :codigoHasta
				       ORDER BY g.codigo
				""", Grupo.class), nombre, codigoDesde, codigoHasta);
		// Each user becomes a full name built from surname and first name, and the names are
		// sorted as plain strings. A group without users gets an empty list.
		return grupos.stream().map(g -> new GrupoDto(g.getId(), g.getCodigo(), g.getNombre(),
				g.getUsuarios().stream()
						.map(s -> ConversionUtil.getFullName(s.getUsuario().getApellidos(), s.getUsuario().getNombre()))
						.sorted().toList()))
				.toList();
	}

	@Override
	public List<GrupoDto> buscarGruposSinUsuarios(final String nombre, final String codigoDesde,
			final String codigoHasta) {
		return filtrar(entityManager.createQuery("""
				SELECT new app.dto.GrupoDto(g.id, g.codigo, g.nombre)
				  FROM Grupo g
				 WHERE LOWER(g.nombre) LIKE :nombre
				   AND g.codigo BETWEEN :codigoDesde AND :codigoHasta
				 ORDER BY g.codigo
				""", GrupoDto.class), nombre, codigoDesde, codigoHasta);
	}

	/**
	 * @return los resultados de la consulta filtrada por nombre (contenido, sin distinguir
	 *         mayúsculas) y rango de códigos
	 */
	private static <T> List<T> filtrar(final TypedQuery<T> query, final String nombre, final String codigoDesde,
			final String codigoHasta) {
		// The name is lowercased and wrapped in %, so it matches anywhere in the name; for example
		// "Mat" becomes "%mat%". A null nombre throws NullPointerException here. BETWEEN compares
		// the codes as strings and includes both ends.
		return query.setParameter("nombre", "%" + nombre.toLowerCase() + "%")
				.setParameter("codigoDesde", codigoDesde)
				.setParameter("codigoHasta", codigoHasta)
				.getResultList();
	}
}
