package com.midanix.tcap.db.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import entities.ExamError;

/**
 * Errores de corrección de los exámenes.
 */
@Repository
@Transactional(readOnly = true)
public interface CorregirErrorRepository extends ExamErrorRepository, JpaRepository<ExamError, Long> {
}
