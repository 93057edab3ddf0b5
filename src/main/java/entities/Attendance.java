/*
 * Attendance row for one enrolled student on one date. It is built with the Lombok builder or the
 * all-arguments constructor.
 */
package entities;

import java.time.LocalDate;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import enums.AttendanceState;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Asistencia de un alumno matriculado en una fecha.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity(name = "Asistencia")
@Table(name = "asistencia")
public class Attendance {

	/**
	 * Queries must use the entity name Asistencia, not the class name.
	 */
	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private StudentCourse alumnoCurso;

	private LocalDate fecha;

	/**
	 * Stored as the constant's name, so renaming an AttendanceState constant orphans existing
	 * rows.
	 */
	@Enumerated(EnumType.STRING)
	private AttendanceState estado;
}
