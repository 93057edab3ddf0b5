/*
 * Tests navigation and search of centres by code, with and without a group filter. Setup persists
 * four centres out of code order. C2 and C4 each get two subjects whose courses belong to group
 * G1, while C1 and C3 get none. The class-level Transactional rolls back each test's data.
 */
package com.midanix.tcap.db.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import com.midanix.tcap.gui.main.TCap;

import app.dto.CenterRefDto;
import app.dto.CentroDto;
import entities.Center;
import entities.Curso;
import entities.Grupo;
import entities.Subject;

@SpringBootTest(classes = TCap.class, properties = "spring.datasource.url=jdbc:h2:mem:tcap;MODE=MySQL;DB_CLOSE_DELAY=-1")
@Transactional
class CentroRepositoryTest {

	@Autowired
	private CentroRepository repository;

	@Autowired
	private EntityManager em;

	private Grupo grupo;

	/**
	 * Persists a centre. When grupoCurso is non-null it also adds two subjects, coded for example
	 * "C2-A0" and "C2-A1", each with a course in that group; these courses are what tie the centre
	 * to the group. With null the centre has no courses and cannot match group-filtered queries.
	 */
	private Center centro(final String codigo, final String nombre, final Grupo grupoCurso) {
		final Center c = new Center();
		c.setCodigo(codigo);
		c.setNombre(nombre);
		em.persist(c);
		if (grupoCurso != null) {
			for (int i = 0; i < 2; i++) {
				final Subject a = new Subject();
				a.setCodigo(codigo + "-A" + i);
				a.setCentro(c);
				em.persist(a);
				final Curso k = new Curso();
				k.setAsignatura(a);
				k.setGrupo(grupoCurso);
				em.persist(k);
			}
		}
		return c;
	}

	@BeforeEach
	void datos() {
		grupo = new Grupo();
		grupo.setCodigo("G1");
		em.persist(grupo);
		// The insertion order C2, C1, C4, C3 differs from code order, so the ordering seen in the
		// assertions must come from the queries themselves.
		centro("C2", "Instituto Norte", grupo);
		centro("C1", "Colegio Sur", null);
		centro("C4", "Instituto Este", grupo);
		centro("C3", "Academia", null);
		// Flushing and then clearing makes the repository queries read from the database instead
		// of returning cached entities.
		em.flush();
		em.clear();
	}

	private static String codigo(final Optional<Center> c) {
		return c.map(Center::getCodigo).orElse(null);
	}

	@Test
	void navigatesByCodeWithAndWithoutGroup() {
		// Without a group all four centres take part: the one after C2 is C3, the one before C2 is
		// C1, and asking for the one after the last centre, C4, gives an empty Optional, shown as
		// null.
		assertEquals("C1", codigo(repository.findFirstCenter(null)));
		assertEquals("C4", codigo(repository.findLastCenter(null)));
		assertEquals("C3", codigo(repository.findNextCenter(null, "C2")));
		assertEquals("C1", codigo(repository.findPreviousCenter(null, "C2")));
		assertEquals(null, codigo(repository.findNextCenter(null, "C4")));

		// With G1 only C2 and C4 qualify, so the next centre after C2 skips C3 and lands on C4,
		// and there is none before C2.
		assertEquals("C2", codigo(repository.findFirstCenter(grupo.getId())));
		assertEquals("C4", codigo(repository.findLastCenter(grupo.getId())));
		assertEquals("C4", codigo(repository.findNextCenter(grupo.getId(), "C2")));
		assertEquals("C2", codigo(repository.findPreviousCenter(grupo.getId(), "C4")));
		assertEquals(null, codigo(repository.findPreviousCenter(grupo.getId(), "C2")));
	}

	@Test
	void searchesByCodeRangeAndName() {
		// Null bounds and a null name return every centre. The code range includes both ends (C2
		// to C3 gives C2 and C3), and the name filter ignores case. The group filter combined with
		// a lower bound of C3 leaves only C4.
		assertEquals(List.of("C1", "C2", "C3", "C4"), codigos(repository.searchCenters(null, null, null, null)));
		assertEquals(List.of("C2", "C3"), codigos(repository.searchCenters(null, "C2", "C3", null)));
		assertEquals(List.of("C2", "C4"), codigos(repository.searchCenters(null, null, null, "instituto")));
		assertEquals(List.of("C2", "C4"), codigos(repository.searchCenters(null, null, null, "Instituto")));
		assertEquals(List.of("C4"), codigos(repository.searchCenters(grupo.getId(), "C3", null, null)));
	}

	@Test
	void findCentrosListsAllOrOne() {
		final List<CenterRefDto> todos = repository.findCentros(null);
		assertEquals(List.of("C1", "C2", "C3", "C4"), todos.stream().map(CenterRefDto::getCodigo).toList());
		// Looking up the id of the third listed centre, C3, returns one DTO equal to the one in
		// the full list.
		final List<CenterRefDto> uno = repository.findCentros(todos.get(2).getId());
		assertEquals(1, uno.size());
		assertTrue(uno.get(0).equals(todos.get(2)));
	}

	private static List<String> codigos(final List<CentroDto> centros) {
		return centros.stream().map(CentroDto::getCodigo).toList();
	}
}
