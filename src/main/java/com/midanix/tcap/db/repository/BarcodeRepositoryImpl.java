package com.midanix.tcap.db.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Tuple;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.midanix.tcap.db.repository.dto.ExamenDto;
import entities.Barcode;
import entities.Exam;
import enums.EstadoExamen;

/**
 * Acciones sobre la entidad CodigoBarras.
 */
public class BarcodeRepositoryImpl implements BarcodeRepository {

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private ExamenRepository examRepository;

    /**
     * {@inheritDoc}
     */
    @Override
    public ExamenDto findConflictingExam(final Long idExamen, final String codigoInicial, final String codigoFinal) {
	// A conflict is any range of another exam that shares a code with the given range: it starts
	// before the given range ends and ends after it starts.
	// The newest exam is returned first.
	final List<ExamenDto> dtoList = entityManager
		.createQuery(
			"    SELECT new com.midanix.tcap.db.repository.dto.ExamenDto (e.id, e.fecha, e.descripcion)\n"
				+ "      FROM CodigoBarras b\n"
				+ "INNER JOIN b.examen e\n"
				+ "     WHERE e.id <> :idExamen\n"
				+ "       AND b.codigoInicial <= :codigoFinal\n"
				+ "       AND b.codigoFinal >= :codigoInicial\n"
				+ "       AND e.estado IN :estados\n"
				+ "  ORDER BY e.fecha DESC\n", ExamenDto.class)
		.setParameter("idExamen", idExamen)
		.setParameter("codigoInicial", codigoInicial)
		.setParameter("codigoFinal", codigoFinal)
		.setParameter("estados", List.of(EstadoExamen.values()))
		.getResultList();
	// Returns null, not an empty value, when no other exam overlaps.
	return dtoList.isEmpty() ? null : dtoList.get(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<Long, List<String[]>> findAllBarcodeRanges() {
	final List<Tuple> codigosBarra = entityManager.createQuery(
		"  SELECT b.examen.id, b.codigoInicial, b.codigoFinal\n"
			+ "    FROM CodigoBarras b\n"
			+ "ORDER BY b.codigoInicial\n", Tuple.class)
		.getResultList();
	// Callers get null, not an empty map, when there are no ranges.
	if (codigosBarra.isEmpty()) {
	    return null;
	}
	final Map<Long, List<String[]>> codigosBarrasPorExamen = new HashMap<>();
	List<String[]> listaCodigos = null;
	for (final Tuple tuple : codigosBarra) {
	    final Long idExamen = (Long) tuple.get(0);
	    // Ranges are grouped by exam id. Within each exam they keep ascending start-code order
	    // from the query.
	    listaCodigos = codigosBarrasPorExamen.get(idExamen);
	    if (listaCodigos == null) {
		listaCodigos = new ArrayList<>();
	    }
	    listaCodigos.add(new String[] {(String) tuple.get(1), (String) tuple.get(2)});
	    codigosBarrasPorExamen.put(idExamen, listaCodigos);
	}
	return codigosBarrasPorExamen;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void saveBarcodeRange(final Long idExamen, final String codigoInicial, final String codigoFinal) {
	// para que se pueda o introducir un solo código, o un rango
	final List<Tuple> ultimoCodigo = entityManager.createQuery(
		"  SELECT b.id, b.codigoInicial, b.codigoFinal\n"
			+ "    FROM CodigoBarras b\n"
			+ "   WHERE b.examen.id = :idExamen\n"
			+ "ORDER BY b.codigoInicial DESC\n", Tuple.class)
		.setParameter("idExamen", idExamen)
		.getResultList();
	// Only the range with the highest start code is considered for extension.
	if (!ultimoCodigo.isEmpty()) {
	    final String codigoInicialTup = (String) ultimoCodigo.get(0).get(1);
	    final String codigoFinalTup = (String) ultimoCodigo.get(0).get(2);
	    // mismo código inicial con distinto código final ...
	    if (codigoInicial.equals(codigoInicialTup) && !codigoFinal.equals(codigoFinalTup)) {
		// ... se actualiza el final del último rango
		final Barcode codigoBarras = entityManager
			.find(Barcode.class, (Long) ultimoCodigo.get(0).get(0));
		codigoBarras.setCodigoFinal(codigoFinal);
		entityManager.merge(codigoBarras);
		return; // ya está todo hecho
	    }
	}
	// se comprueba si el rango ya existe
	final List<Tuple> existeCodigoBarra = entityManager.createQuery(
		"SELECT b.id\n"
			+ "  FROM CodigoBarras b\n"
			+ " WHERE b.examen.id = :idExamen\n"
			+ "   AND b.codigoInicial = :codigoInicial\n"
			+ "   AND b.codigoFinal = :codigoFinal\n", Tuple.class)
		.setParameter("idExamen", idExamen)
		.setParameter("codigoInicial", codigoInicial)
		.setParameter("codigoFinal", codigoFinal)
		.getResultList();
	// An identical range for the exam is not stored twice.
	if (existeCodigoBarra.isEmpty()) {
	    // solo lo guardo si no ha sido guardado ya
	    final Exam examen = examRepository
		    .findExamenCompleto(idExamen)
		    .orElse(null);
	    final Barcode codigoBarras = Barcode
		    .builder()
		    .examen(examen)
		    .codigoInicial(codigoInicial)
		    .codigoFinal(codigoFinal)
		    .build();
	    entityManager.persist(codigoBarras);
	}
	// Elimina los rangos del examen que quedan dentro del nuevo rango
	entityManager.createQuery(
		"DELETE FROM CodigoBarras\n"
			+ "      WHERE examen.id = :idExamen\n"
			+ "        AND codigoInicial >= :codigoInicial\n"
			+ "        AND codigoFinal < :codigoFinal\n")
	.setParameter("idExamen", idExamen)
	.setParameter("codigoInicial", codigoInicial)
	.setParameter("codigoFinal", codigoFinal)
	.executeUpdate();
    }
}
