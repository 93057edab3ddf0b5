/*
 * Combines the attendance import, query and export operations of AttendanceRepository with Spring
 * Data JPA access to Attendance entities.
 */
package com.midanix.tcap.db.repository;

import java.time.LocalDate;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import entities.Attendance;
import entities.StudentCourse;

/**
 * Asistencia de los alumnos.
 */
@Repository
public interface AsistenciaRepository extends AttendanceRepository, JpaRepository<Attendance, Long> {

	/**
	 * Derived query returning the attendance of one enrolment on one date, empty when there is
	 * none.
	 */
	Optional<Attendance> findByAlumnoCursoAndFecha(StudentCourse alumnoCurso, LocalDate fecha);
}
