package com.midanix.tcap.db.repository;

import org.springframework.transaction.annotation.Transactional;

/**
 * Operaciones propias de los exámenes de desarrollo (fragmento de
 * {@link ExamenDesarrolloRepository}).
 */
public interface ExamenDesarrolloCustom {

	/**
	 * Borra las notas del examen con sus correcciones y asignaciones de errores.
	 */
	@Transactional
	void deleteNotasByExamen(Long idExamen);
}
