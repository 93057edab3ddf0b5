package com.midanix.tcap.db.repository;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import entities.Exam;
import entities.ExamError;
import enums.ExamErrorType;

/**
 * Acciones sobre la entidad {@code CorregirError}.
 */
public class ExamErrorRepositoryImpl implements ExamErrorRepository {

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private ExamenRepository examRepository;

    /**
     * {@inheritDoc}
     */
    @Transactional
    @Override
    public void saveErrors(final Long idExamen, final ExamErrorType tipo, final List<ExamError> lista) {
	replaceErrors(idExamen, tipo, lista, false);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    @Override
    public void saveBarcodeErrors(final Long idExamen, final List<ExamError> lista) {
	replaceErrors(idExamen, ExamErrorType.CODIGO_BARRAS, lista, true);
    }

    @Transactional
    private void replaceErrors(final Long idExamen, final ExamErrorType tipo, final List<ExamError> lista,
	    final boolean asignar) {

	// Primero se borran los errores grabados del examen y del tipo que ya no están en la
	// lista; se conservan los que siguen en ella
	final List<Long> idsLista = lista.stream()
		.filter(e -> e.getId() != null)
		.map(ExamError::getId)
		.collect(Collectors.toList());
	// If no incoming error has an id, every stored error of the type is deleted: NOT IN takes no
	// empty list, so -1, an id that no error has, stands in for it.
	final List<Long> ids = idsLista.isEmpty() ? List.of(-1L) : idsLista;
	// Images are deleted before their errors, matched by the same id.
	entityManager.createQuery("DELETE FROM CorregirErrorImagen i\n"
		+ "      WHERE i.id IN (\n"
		+ "          SELECT e.id\n"
		+ "            FROM CorregirError e\n"
		+ "           WHERE e.examen.id = :idExamen\n"
		+ "             AND e.tipo = :tipo\n"
		+ "             AND e.id NOT IN :ids)\n")
	.setParameter("idExamen", idExamen)
	.setParameter("tipo", tipo)
	.setParameter("ids", ids)
	.executeUpdate();
	entityManager.createQuery(
		"DELETE FROM CorregirError e\n"
			+ "      WHERE e.examen.id = :idExamen\n"
			+ "        AND e.tipo = :tipo\n"
			+ "        AND e.id NOT IN :ids\n")
	.setParameter("idExamen", idExamen)
	.setParameter("tipo", tipo)
	.setParameter("ids", ids)
	.executeUpdate();
	// Guardo solo los errores nuevos (sin id)
	final Exam exam = examRepository
		.findExamenCompleto(idExamen)
		.orElse(null);

	// Only errors without an id are new. They get the exam, the type and the assigned flag, which
	// is true only for barcode errors.
	lista.stream()
	.filter(e -> e.getId() == null)
	.forEach(e -> {
	    e.setExamen(exam);
	    e.setTipo(tipo);
	    e.setAsignado(asignar);
	    entityManager.persist(e);
	});
    }
}
