/*
 * Checks the audit history that Envers records for questions and their model answers, against an
 * in-memory H2 database named apart from the other repository tests. Envers writes audit rows only
 * when a transaction commits, so each step runs in its own TransactionTemplate transaction and is
 * committed before the next one starts. The test then reads revisions back through the
 * repository's audit and history queries. The session user is set before the first commit so that
 * every revision carries a user name.
 */
package com.midanix.tcap.db.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigInteger;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Tuple;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.support.TransactionTemplate;

import com.midanix.tcap.gui.main.TCap;

import app.dto.PreguntaHistorialDto;
import app.ixsatix.PreguntaDto;
import entities.Grupo;
import entities.Pregunta;
import entities.Tema;
import entities.Usuario;
import enums.Operacion;
import enums.TipoPregunta;
import session.AppSession;

/**
 * Auditoría escrita por Envers al confirmar cada transacción (base de datos propia).
 */
@SpringBootTest(classes = TCap.class, properties = "spring.datasource.url=jdbc:h2:mem:auditoria;MODE=MySQL;DB_CLOSE_DELAY=-1")
class AuditoriaPreguntaTest {

	@Autowired
	private PreguntaRepository repository;

	@Autowired
	private RespuestaDesarrolloRepository desarrolloRepository;

	@Autowired
	private EntityManager em;

	@Autowired
	private TransactionTemplate tx;

	/**
	 * AppSession is a singleton that lives for the whole JVM, so the user and group set during the
	 * test are cleared afterwards rather than left for later test classes.
	 */
	@AfterAll
	static void sesion() {
		AppSession.getInstance().setUsuario(null);
		AppSession.getInstance().setGrupo(null);
	}

	@Test
	void envers() {
		final Usuario usuario = new Usuario();
		usuario.setUsuario("eva");
		// This is set before any transaction commits, because the revision user name that is
		// asserted later is "eva".
		AppSession.getInstance().setUsuario(usuario);
		// The fixture is committed on its own and the Tema is returned, so the later transactions
		// can reference it by id. The new group is linked both to the course and to the session.
		final Tema tema = tx.execute(s -> {
			final Datos datos = new Datos(em, "H");
			final Grupo grupo = new Grupo();
			em.persist(grupo);
			datos.curso.setGrupo(grupo);
			AppSession.getInstance().setGrupo(grupo);
			return datos.tema("Historia", 1);
		});
		final PreguntaDto dto = PreguntaRepositoryTest.dto("original");
		// Each question is created in a separate committed transaction and so gets its own
		// revision. Both come from the same "original" DTO: one is TEST with position 1 and the
		// other is DESARROLLO with position 2.
		final Pregunta test = tx.execute(s -> repository.savePregunta(repository.crearPregunta(dto, TipoPregunta.TEST, tema, 1, null, false)));
		final Pregunta desarrollo = tx.execute(s -> repository.savePregunta(repository.crearPregunta(dto, TipoPregunta.DESARROLLO, tema, 2, null, false)));
		// A third transaction edits the TEST question's cuestion and saves it. It changes the
		// DESARROLLO question's model answer through the managed entity without an explicit save,
		// relying on dirty checking at commit.
		tx.executeWithoutResult(s -> {
			final Pregunta p = repository.findById(test.getId()).get();
			p.setCuestion("cambiada");
			repository.savePregunta(p);
			repository.findById(desarrollo.getId()).get().getRespuestaDesarrollo().setTexto("modelo cambiado");
		});

		assertEquals(3, repository.findAuditoriaPreguntas().size());
		final List<Tuple> revisiones = repository.findAuditoriaPregunta(test.getId());
		assertEquals(List.of("original", "cambiada"), revisiones.stream().map(t -> t.get("cuestion")).toList());
		// Both revisions flag cuestion as modified: the creation counts as a change, and the edit
		// changes the text.
		assertEquals(List.of(true, true), revisiones.stream().map(t -> t.get("cuestionMod")).toList().subList(0, 2));
		assertEquals("eva", revisiones.get(1).get("userName"));
		assertArrayEquals(new byte[] {1, 2}, (byte[]) revisiones.get(0).get("imagen"));
		// The value 0 matches Envers' ADD revision type for the creation revision that carries the
		// image bytes.
		assertEquals(0, ((Number) revisiones.get(0).get("revisionTypeImagen")).intValue());
		assertNull(revisiones.get(1).get("imagen"));

		// The course code "KH" comes from Datos, which builds it as "K" plus the suffix "H".
		final List<PreguntaHistorialDto> creadas = repository.findHistorialPreguntas(null, null, null, tema.getId(), Operacion.CREACION);
		assertEquals(List.of("original", "original"), creadas.stream().map(PreguntaHistorialDto::getCuestion).toList());
		assertEquals("Historia", creadas.get(0).getTituloTema());
		assertEquals("KH", creadas.get(0).getCodigoCurso());
		final List<PreguntaHistorialDto> modificadas = repository.findHistorialPreguntas(null, null, null, null, Operacion.MODIFICACION);
		assertEquals(List.of("cambiada"), modificadas.stream().map(PreguntaHistorialDto::getCuestion).toList());
		// The delete is committed before the history is queried, so the BORRADO revision exists
		// and shows the last state: cuestion "cambiada" and type TEST.
		tx.executeWithoutResult(s -> repository.deletePreguntaCascade(test.getId()));
		final List<PreguntaHistorialDto> borradas = repository.findHistorialPreguntas(null, null, null, null, Operacion.BORRADO);
		assertEquals(List.of("cambiada"), borradas.stream().map(PreguntaHistorialDto::getCuestion).toList());
		assertEquals("TEST", borradas.get(0).getTipo());

		// The id of the DESARROLLO question's first revision bounds the answer-audit query, so
		// only the answer text from creation comes back. A bound of 1000 is taken to be above
		// every revision made here, so it returns both texts.
		final List<Tuple> primera = desarrolloRepository.findAuditoriaRespuestasDesarrollo(desarrollo.getId(),
				BigInteger.valueOf(((Number) repository.findAuditoriaPregunta(desarrollo.getId()).get(0).get("revisionId")).longValue()));
		assertEquals(List.of("original r1"), primera.stream().map(t -> t.get("texto")).toList());
		assertArrayEquals(null, (byte[]) primera.get(0).get("imagen"));
		final List<Tuple> todas = desarrolloRepository.findAuditoriaRespuestasDesarrollo(desarrollo.getId(), BigInteger.valueOf(1000));
		assertEquals(List.of("original r1", "modelo cambiado"), todas.stream().map(t -> t.get("texto")).toList());
	}
}
