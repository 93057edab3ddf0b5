/*
 * Tests barcode ranges stored per exam: saving, merging, listing and detecting overlaps with other
 * exams. Setup creates three exams of one course. rangos() gives enero 100-199, marzo 150-250 and
 * febrero 300-399, so enero and marzo overlap on 150-199. Both the repository and its
 * implementation fragment are injected so that the fragment's raw result can be compared with what
 * Spring Data returns.
 */
package com.midanix.tcap.db.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import com.midanix.tcap.gui.main.TCap;

import entities.Exam;
import enums.EstadoExamen;
import enums.TipoPregunta;

@SpringBootTest(classes = TCap.class, properties = "spring.datasource.url=jdbc:h2:mem:tcap;MODE=MySQL;DB_CLOSE_DELAY=-1")
@Transactional
class CodigoBarrasRepositoryTest {

	@Autowired
	private CodigoBarrasRepository repository;

	@Autowired
	private BarcodeRepositoryImpl fragmento;

	@Autowired
	private EntityManager em;

	private Exam enero;

	private Exam febrero;

	private Exam marzo;

	@BeforeEach
	void datos() {
		final Datos datos = new Datos(em, "B");
		enero = datos.examen("Enero", LocalDate.of(2024, 1, 1), TipoPregunta.TEST, EstadoExamen.CORREGIDO);
		febrero = datos.examen("Febrero", LocalDate.of(2024, 2, 1), TipoPregunta.TEST, EstadoExamen.NUEVO);
		marzo = datos.examen("Marzo", LocalDate.of(2024, 3, 1), TipoPregunta.TEST, EstadoExamen.CERRADO);
	}

	private void rangos() {
		repository.saveBarcodeRange(enero.getId(), "100", "199");
		repository.saveBarcodeRange(marzo.getId(), "150", "250");
		repository.saveBarcodeRange(febrero.getId(), "300", "399");
	}

	private List<String> rangosDe(final Exam examen) {
		// Renders each range of the exam as "start-end" from elements 0 and 1 of its array. If the
		// exam has no ranges, get returns null and the stream call throws.
		return repository.findAllBarcodeRanges().get(examen.getId()).stream().map(r -> r[0] + "-" + r[1]).toList();
	}

	@Test
	void findConflictingExam() {
		rangos();
		// Both enero and marzo overlap 100-200; the assertion fixes Marzo as the exam that is
		// reported.
		assertEquals("Marzo", repository.findConflictingExam(febrero.getId(), "100", "200").getDescripcion());
		// The checked exam's own range is excluded. A range lying wholly inside enero's 100-199
		// still counts as a conflict, whether or not it shares enero's start.
		assertEquals(enero.getId(), repository.findConflictingExam(marzo.getId(), "100", "120").getId());
		assertEquals(enero.getId(), repository.findConflictingExam(marzo.getId(), "110", "120").getId());
		assertNull(repository.findConflictingExam(febrero.getId(), "300", "399"));
	}

	@Test
	void findAllBarcodeRanges() {
		// el fragmento devuelve null; Spring Data entrega un Map null como Map vacío
		assertNull(fragmento.findAllBarcodeRanges());
		assertTrue(repository.findAllBarcodeRanges().isEmpty());
		rangos();
		repository.saveBarcodeRange(enero.getId(), "050", "060");
		// The map is keyed by exam id, so three exams give three entries even though enero holds
		// two ranges.
		assertEquals(3, repository.findAllBarcodeRanges().size());
		assertEquals(List.of("050-060", "100-199"), rangosDe(enero));
	}

	@Test
	void saveBarcodeRange() {
		// Saving a range with the same start and a new end replaces it (500-510 becomes 500-520).
		// An exact duplicate is stored once, and a range covering both existing ones, 400-700,
		// absorbs them into a single entry.
		repository.saveBarcodeRange(enero.getId(), "500", "510");
		repository.saveBarcodeRange(enero.getId(), "500", "520");
		assertEquals(List.of("500-520"), rangosDe(enero));
		repository.saveBarcodeRange(enero.getId(), "600", "610");
		repository.saveBarcodeRange(enero.getId(), "600", "610");
		assertEquals(List.of("500-520", "600-610"), rangosDe(enero));
		repository.saveBarcodeRange(enero.getId(), "400", "700");
		assertEquals(List.of("400-700"), rangosDe(enero));
	}
}
