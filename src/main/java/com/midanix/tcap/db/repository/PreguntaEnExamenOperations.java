package com.midanix.tcap.db.repository;

import entities.PreguntaEnExamen;

/**
 * Operaciones propias de las preguntas de los exámenes; {@link PreguntaEnExamenRepository}
 * las implementa como métodos por defecto.
 */
public interface PreguntaEnExamenOperations {

	/**
	 * Guarda la pregunta de un examen con sus respuestas.
	 */
	PreguntaEnExamen savePreguntaEnExamen(PreguntaEnExamen preguntaEnExamen);
}
