/*
 * Handles deleting an essay exam's marks, with their corrections and error assignments, by passing
 * the exam id to the exam repository's delete inside a transaction.
 */
package com.midanix.tcap.db.repository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Operaciones propias de los exámenes de desarrollo.
 */
public class ExamenDesarrolloCustomImpl implements ExamenDesarrolloCustom {

	@Autowired
	private ExamenRepository examenRepository;

	@Override
	@Transactional
	public void deleteNotasByExamen(final Long idExamen) {
		examenRepository.deleteNotasExamen(idExamen);
	}
}
