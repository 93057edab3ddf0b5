package com.midanix.tcap.db.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import entities.Barcode;

/**
 * Rangos de códigos de barras de los exámenes.
 */
@Repository
@Transactional(readOnly = true)
public interface CodigoBarrasRepository extends BarcodeRepository, JpaRepository<Barcode, Long> {
}
