/*
 * Tests how an exam's reading errors and barcode errors are stored and replaced. Setup saves
 * LECTURA errors "1" and "2", adds a CorregirErrorImagen sharing the id of the second, and clears
 * the context so each test starts from detached entities. errores() renders every stored error as
 * code:type:assigned:examId, sorted so that assertions do not depend on row order.
 */
package com.midanix.tcap.db.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import com.midanix.tcap.gui.main.TCap;

import entities.CorregirErrorImagen;
import entities.Exam;
import entities.ExamError;
import enums.EstadoExamen;
import enums.ExamErrorType;
import enums.TipoPregunta;

@SpringBootTest(classes = TCap.class, properties = "spring.datasource.url=jdbc:h2:mem:tcap;MODE=MySQL;DB_CLOSE_DELAY=-1")
@Transactional
class CorregirErrorRepositoryTest {

	@Autowired
	private CorregirErrorRepository repository;

	@Autowired
	private EntityManager em;

	private Exam examen;

	private ExamError guardado;

	private ExamError quitado;

	/**
	 * Builds an unsaved error with only a code. The type, assigned flag and exam seen in the
	 * stored rows are filled in by the save methods.
	 */
	private static ExamError error(final String codigo) {
		final ExamError e = new ExamError();
		e.setCodigo(codigo);
		return e;
	}

	@BeforeEach
	void datos() {
		examen = new Datos(em, "R").examen("Examen", LocalDate.of(2024, 1, 1), TipoPregunta.TEST, EstadoExamen.NUEVO);
		repository.saveErrors(examen.getId(), ExamErrorType.LECTURA, List.of(error("1"), error("2")));
		em.flush();
		final List<ExamError> errores = repository.findAll();
		// This assignment relies on findAll returning "1" before "2".
		guardado = errores.get(0);
		quitado = errores.get(1);
		final CorregirErrorImagen imagen = new CorregirErrorImagen();
		// The image row shares the error's id, which lets a test check that removing the error
		// also removes its image.
		imagen.setId(quitado.getId());
		em.persist(imagen);
		em.flush();
		em.clear();
	}

	private List<String> errores() {
		// Flushes pending writes and clears the context so the repository reads the saved state
		// back from the database.
		em.flush();
		em.clear();
		return repository.findAll().stream()
				.map(e -> e.getCodigo() + ":" + e.getTipo() + ":" + e.isAsignado() + ":" + e.getExamen().getId())
				.sorted().toList();
	}

	@Test
	void saveErrors() {
		// Saving the kept error "1" together with a new "3" drops "2", and its image goes with it.
		repository.saveErrors(examen.getId(), ExamErrorType.LECTURA, new ArrayList<>(List.of(guardado, error("3"))));
		final String id = ":" + examen.getId();
		assertEquals(List.of("1:LECTURA:false" + id, "3:LECTURA:false" + id), errores());
		assertNull(em.find(CorregirErrorImagen.class, quitado.getId()));
	}

	@Test
	void saveErrorsReplacesOnlyStoredErrorsOfItsType() {
		// Barcode errors are stored with type CODIGO_BARRAS and assigned true. Later LECTURA saves
		// replace only LECTURA rows, so "9" survives both replacements.
		repository.saveBarcodeErrors(examen.getId(), List.of(error("9")));
		repository.saveErrors(examen.getId(), ExamErrorType.LECTURA, List.of(guardado));
		final String id = ":" + examen.getId();
		assertEquals(List.of("1:LECTURA:false" + id, "9:CODIGO_BARRAS:true" + id), errores());
		repository.saveErrors(examen.getId(), ExamErrorType.LECTURA, List.of(error("3")));
		assertEquals(List.of("3:LECTURA:false" + id, "9:CODIGO_BARRAS:true" + id), errores());
	}

	@Test
	void saveBarcodeErrors() {
		repository.saveBarcodeErrors(examen.getId(), List.of(error("9")));
		final String id = ":" + examen.getId();
		// saveBarcodeErrors adds its error and leaves the existing LECTURA errors in place.
		assertEquals(List.of("1:LECTURA:false" + id, "2:LECTURA:false" + id, "9:CODIGO_BARRAS:true" + id), errores());
	}
}
