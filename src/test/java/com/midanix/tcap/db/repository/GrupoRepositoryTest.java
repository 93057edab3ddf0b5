/*
 * Runs integration tests of GrupoRepository and EtiquetaRepository against an in-memory H2
 * database in MySQL mode, inside a Spring Boot context, and rolls each test back through the
 * class-level transaction. Before each test, datos persists a centre, a subject, two courses and
 * two users. It then saves group GA with a coordinating member and group GB with a
 * non-coordinating one through guardarGrupo. The tests check group lookup under the session's
 * group configuration, course assignment and removal on save, group search with and without member
 * names, and tag deletion. AppSession is a shared singleton, so sesion resets its group
 * configuration after every test.
 */
package com.midanix.tcap.db.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import com.midanix.tcap.db.repository.dto.CursoDto;
import com.midanix.tcap.gui.main.TCap;

import app.dto.GrupoDto;
import entities.Center;
import entities.ConfiguracionGrupos;
import entities.Curso;
import entities.Etiqueta;
import entities.Grupo;
import entities.Pregunta;
import entities.Subject;
import entities.Usuario;
import entities.UsuarioGrupo;
import session.AppSession;

@SpringBootTest(classes = TCap.class, properties = "spring.datasource.url=jdbc:h2:mem:tcap;MODE=MySQL;DB_CLOSE_DELAY=-1")
@Transactional
class GrupoRepositoryTest {

	@Autowired
	private GrupoRepository repository;

	@Autowired
	private EtiquetaRepository etiquetaRepository;

	@Autowired
	private EntityManager em;

	/**
	 * These fixture entities come from datos; the tests read their ids and codes in assertions.
	 */
	private Usuario coordinador;

	private Grupo grupoA;

	private Curso k1;

	private Curso k2;

	/**
	 * Persists a course for the given subject directly through the entity manager, without going
	 * through a repository; the tests later read its id for course sets and em.find.
	 */
	private Curso curso(final Subject a, final String codigo) {
		final Curso k = new Curso();
		k.setCodigo(codigo);
		k.setAsignatura(a);
		em.persist(k);
		return k;
	}

	/**
	 * Sets both sides of the single membership: the membership points at the group and the group's
	 * user collection holds it. It then saves through guardarGrupo, so the repository's own save
	 * path also builds the fixture.
	 */
	private Grupo grupo(final String codigo, final String nombre, final Usuario usuario, final boolean coordina) {
		final Grupo g = new Grupo();
		g.setCodigo(codigo);
		g.setNombre(nombre);
		final UsuarioGrupo s = new UsuarioGrupo();
		s.setGrupo(g);
		s.setUsuario(usuario);
		s.setCoordinador(coordina);
		g.getUsuarios().add(s);
		return repository.guardarGrupo(g);
	}

	@BeforeEach
	void datos() {
		final Center c = new Center();
		c.setCodigo("C1");
		em.persist(c);
		final Subject a = new Subject();
		a.setCodigo("MAT");
		a.setNombre("Matemáticas");
		a.setCentro(c);
		em.persist(a);
		k1 = curso(a, "K1");
		k2 = curso(a, "K2");
		coordinador = new Usuario();
		coordinador.setNombre("Eva");
		coordinador.setApellidos("Pons");
		em.persist(coordinador);
		// Only GA has a coordinating membership, and it belongs to coordinador; GB's only member
		// is a different user. The lookup test relies on this to tell the groups apart.
		grupoA = grupo("GA", "Grupo de ciencias", coordinador, true);
		final Usuario otro = new Usuario();
		otro.setNombre("Juan");
		em.persist(otro);
		grupo("GB", "Grupo de letras", otro, false);
	}

	@AfterEach
	void sesion() {
		// AppSession state lives outside the rolled-back transaction, so a configuration set by
		// one test would otherwise carry into the next.
		AppSession.getInstance().setConfiguracionGrupos(new ConfiguracionGrupos());
	}

	@Test
	void findGrupoByIdAndCodeByConfiguration() {
		final Grupo porId = new Grupo();
		porId.setId(grupoA.getId());
		final Grupo porCodigo = new Grupo();
		porCodigo.setCodigo("GB");

		// With the first flag true and no user id, both groups are reachable: GA by id and GB by
		// code.
		AppSession.getInstance().setConfiguracionGrupos(new ConfiguracionGrupos(true, null));
		assertEquals("GA", repository.findGrupo(porId).get().getCodigo());
		assertEquals("GB", repository.findGrupo(porCodigo).get().getCodigo());

		// With the flag false and the coordinator's id, GA still resolves with its one membership.
		// Looking up GB by code gives empty because that user is not in GB, and switching the
		// probe to GA's code finds it again.
		AppSession.getInstance().setConfiguracionGrupos(new ConfiguracionGrupos(false, coordinador.getId()));
		assertEquals(1, repository.findGrupo(porId).get().getUsuarios().size());
		assertTrue(repository.findGrupo(porCodigo).isEmpty());
		porCodigo.setCodigo("GA");
		assertTrue(repository.findGrupo(porCodigo).isPresent());
	}

	@Test
	void saveAssignsAndUnassignsCoursesAndDeletes() {
		final Grupo nuevo = new Grupo();
		nuevo.setCodigo("GC");
		nuevo.setNombre("Nuevo");
		nuevo.setCursos(Set.of(k1.getId(), k2.getId()));
		final Grupo creado = repository.guardarGrupo(nuevo);
		// Clearing the persistence context makes findCursosDeGrupo read the course links from the
		// database, not from cached entities.
		em.clear();
		// Both courses are expected in code order, K1 then K2. The first CursoDto also carries the
		// subject code MAT and the centre code C1.
		assertEquals(List.of("K1", "K2"), repository.findCursosDeGrupo(creado.getId()).stream().map(CursoDto::getCodigo).toList());
		final CursoDto resumen = repository.findCursosDeGrupo(creado.getId()).get(0);
		assertEquals("MAT", resumen.getCodigoAsignatura());
		assertEquals("C1", resumen.getCodigoCentro());

		final Grupo cambio = repository.findById(creado.getId()).get();
		cambio.setNombre("Renombrado");
		// cursosEliminados holds the ids of courses to detach on save; only K1 is listed, so K2
		// must stay linked.
		cambio.setCursosEliminados(Set.of(k1.getId()));
		repository.guardarGrupo(cambio);
		// flush writes the pending rename and detach before clear, since clear discards changes
		// that were not flushed.
		em.flush();
		em.clear();
		assertEquals(List.of("K2"), repository.findCursosDeGrupo(creado.getId()).stream().map(CursoDto::getCodigo).toList());
		assertEquals("Renombrado", repository.findGrupoCompleto(creado.getId()).get().getNombre());

		// Deleting the group is expected to keep course K2 but leave its group reference null.
		repository.eliminarGrupo(creado.getId());
		em.flush();
		em.clear();
		assertFalse(repository.existsByCodigo("GC"));
		assertNull(em.find(Curso.class, k2.getId()).getGrupo());
	}

	@Test
	void buscarGruposWithAndWithoutUsers() {
		// The text CIENCIAS matches GA's name despite the case difference. With the last flag
		// true, each result lists its members as surname, comma, given name.
		final List<GrupoDto> con = repository.buscarGrupos("CIENCIAS", null, null, true);
		assertEquals(List.of("GA"), con.stream().map(GrupoDto::getCodigo).toList());
		assertEquals(List.of("Pons, Eva"), con.get(0).getUsuarios());
		// The second and third arguments bound the group code here: GB to GZ takes GB and leaves
		// out GA. With the flag false, usuarios stays null instead of being an empty list.
		final List<GrupoDto> sin = repository.buscarGrupos(null, "GB", "GZ", false);
		assertEquals(List.of("GB"), sin.stream().map(GrupoDto::getCodigo).toList());
		assertNull(sin.get(0).getUsuarios());
	}

	@Test
	void deleteEtiquetasRemovesTheNamedOnes() {
		// All three saved tags are attached to one question, so deleting two of them must also
		// remove that question's links to them.
		final List<Etiqueta> etiquetas = etiquetaRepository.saveAll(List.of(new Etiqueta("álgebra"), new Etiqueta("física"), new Etiqueta("química")));
		final Pregunta pregunta = new Pregunta();
		pregunta.getEtiquetas().addAll(etiquetas);
		em.persist(pregunta);
		em.flush();
		etiquetaRepository.deleteEtiquetas(List.of("álgebra", "química"));
		assertEquals(List.of("física"), etiquetaRepository.findAll().stream().map(Etiqueta::getNombre).toList());
		em.clear();
		// The question is reloaded after clear, so this check sees the stored join rows rather
		// than the in-memory set that still held all three tags.
		assertEquals(Set.of("física"), em.find(Pregunta.class, pregunta.getId()).getEtiquetas().stream().map(Etiqueta::getNombre).collect(java.util.stream.Collectors.toSet()));
	}
}
