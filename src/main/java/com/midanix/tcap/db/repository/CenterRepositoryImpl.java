/*
 * Finds Centro entities for record navigation (the first, last, previous or next centre by codigo,
 * within an optional group) and searches centres into CentroDto rows through the Criteria API. The
 * navigation queries join centre, subjects, courses and group only to filter by group, and a null
 * idGrupo turns that filter off. Each of these queries fetches the image eagerly and returns only
 * the first row of an ordered stream.
 */
package com.midanix.tcap.db.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import app.dto.CentroDto;
import entities.Center;
import entities.CenterMeta;
import entities.CourseMeta;
import entities.GroupMeta;
import entities.SubjectMeta;

/**
 * Acciones sobre la entidad Centro.
 */
public class CenterRepositoryImpl implements CenterRepository {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<Center> findFirstCenter(final Long idGrupo) {
	// LEFT joins keep centres that have no subjects when idGrupo is null; a centre with many
	// courses can repeat in the results, but findFirst takes a single row.
	return entityManager.createQuery(
		"         SELECT c\n"
			+ "           FROM Centro c\n"
			+ "     LEFT JOIN c.asignaturas a\n"
			+ "     LEFT JOIN a.cursos k\n"
			+ "     LEFT JOIN k.grupo g\n"
			+ "LEFT JOIN FETCH c.imagen i\n"
			+ "          WHERE :idGrupo IS NULL OR g.id = :idGrupo\n"
			+ "       ORDER BY c.codigo\n", Center.class)
		.setParameter("idGrupo", idGrupo)
		.getResultStream()
		.findFirst();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<Center> findPreviousCenter(final Long idGrupo, final String codigo) {
	// Strictly lower codes in descending order give the nearest preceding centre, e.g. with codes
	// A01, A02 and A05 and a current code of A05, the result is A02.
	return entityManager.createQuery(
		"         SELECT c\n"
			+ "            FROM Centro c\n"
			+ "     LEFT JOIN c.asignaturas a\n"
			+ "     LEFT JOIN a.cursos k\n"
			+ "     LEFT JOIN k.grupo g\n"
			+ "LEFT JOIN FETCH c.imagen i\n"
			+ "          WHERE (:idGrupo IS NULL OR g.id = :idGrupo)\n"
			+ "            AND c.codigo < :codigo\n"
			+ "       ORDER BY c.codigo DESC\n", Center.class)
		.setParameter("idGrupo", idGrupo)
		.setParameter("codigo", codigo)
		.getResultStream()
		.findFirst();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<Center> findNextCenter(final Long idGrupo, final String codigo) {
	// Strictly higher codes in ascending order give the nearest following centre: from A02 the
	// result is A05, and past the last code the Optional is empty.
	return entityManager.createQuery(
		"         SELECT c\n"
			+ "            FROM Centro c\n"
			+ "     LEFT JOIN c.asignaturas a\n"
			+ "     LEFT JOIN a.cursos k\n"
			+ "     LEFT JOIN k.grupo g\n"
			+ "LEFT JOIN FETCH c.imagen i\n"
			+ "          WHERE (:idGrupo IS NULL OR g.id = :idGrupo)\n"
			+ "            AND c.codigo > :codigo\n"
			+ "       ORDER BY c.codigo\n", Center.class)
		.setParameter("idGrupo", idGrupo)
		.setParameter("codigo", codigo)
		.getResultStream()
		.findFirst();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<Center> findLastCenter(final Long idGrupo) {
	// Descending order puts the highest code first.
	return entityManager.createQuery(
		"         SELECT c\n"
			+ "           FROM Centro c\n"
			+ "     LEFT JOIN c.asignaturas a\n"
			+ "     LEFT JOIN a.cursos k\n"
			+ "     LEFT JOIN k.grupo g\n"
			+ "LEFT JOIN FETCH c.imagen i\n"
			+ "          WHERE :idGrupo IS NULL OR g.id = :idGrupo\n"
			+ "       ORDER BY c.codigo DESC\n", Center.class)
		.setParameter("idGrupo", idGrupo)
		.getResultStream()
		.findFirst();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public List<CentroDto> searchCenters(final Long idGrupo, final String codigoDesde, final String codigoHasta,
	    final String nombre) {

	final CriteriaBuilder cb = entityManager.getCriteriaBuilder();
	final CriteriaQuery<CentroDto> cq = cb.createQuery(CentroDto.class);
	final Root<Center> c = cq.from(Center.class);

	// The raw Join types are what the suppressed warnings cover; LEFT joins keep centres that have
	// no subjects or courses.
	final Join asignaturas = c.join(CenterMeta.asignaturas, JoinType.LEFT);
	final Join cursos = asignaturas.join(SubjectMeta.cursos, JoinType.LEFT);

	// distinct(true) collapses the repeated rows that the joins produce when a centre has several
	// courses.
	cq.select(cb.construct(CentroDto.class, c.get(CenterMeta.id), c.get(CenterMeta.codigo),
		c.get(CenterMeta.nombre))).distinct(true);

	final List<Predicate> preds = new ArrayList<>();

	// valores por defecto para los filtros nulos
	final String desde = codigoDesde == null ? "" : codigoDesde;
	// Null bounds are replaced by defaults so the between predicate always applies; the empty
	// string sorts before every code, so it sets no lower limit.
	final String hasta = codigoHasta == null ? "zzzzzzzzzz" : codigoHasta;
	final String campoNombre = nombre == null ? "" : nombre;

	preds.add(cb.between(c.get(CenterMeta.codigo), desde, hasta));
	// This is a case-insensitive contains match, and a null name becomes "%%", which matches every
	// non-null name.
	preds.add(cb.like(cb.lower(c.get(CenterMeta.nombre)), "%" + campoNombre.toLowerCase() + "%"));

	if (idGrupo != null) {
	    // The group join is added only when filtering; since the condition is on the joined group,
	    // centres with no course in that group drop out.
	    preds.add(cb.equal(cursos.join(CourseMeta.grupo, JoinType.LEFT).get(GroupMeta.id), idGrupo));
	}
	cq.where(preds.stream().toArray(Predicate[]::new));
	cq.orderBy(cb.asc(c.get(CenterMeta.codigo)));

	return entityManager.createQuery(cq).getResultList();
    }
}
