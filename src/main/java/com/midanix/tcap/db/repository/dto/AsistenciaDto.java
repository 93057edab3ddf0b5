/*
 * Attendance entry for one student course, with identity fields, a date and state that setters can
 * change after construction, and a map of states by date. Both public constructors leave that map
 * null; only the builder, through the package-private all-args constructor, can fill it. The
 * generated equals and hashCode include the date and state, so their results change after a setter
 * call.
 */
package com.midanix.tcap.db.repository.dto;

import entities.StudentCourse;
import enums.AttendanceState;
import session.ConversionUtil;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

@Builder
@Value
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class AsistenciaDto implements Serializable {

    private static final long   serialVersionUID = 381205164581129099L;

    private final StudentCourse alumnoCurso;
    private final String        dni;
    private final String        nombre;
    private final String        apellidos;
    @NonFinal
    @Setter
    private LocalDate           fecha;
    @NonFinal
    @Setter
    private AttendanceState     estado;
    private final Map<LocalDate, AttendanceState> asistencias;


    public AsistenciaDto(StudentCourse alumnoCurso, String dni, String nombre, String apellidos, LocalDate fecha, AttendanceState estado) {
        this.alumnoCurso = alumnoCurso;
        this.dni = dni;
        this.nombre = nombre;
        this.apellidos = apellidos;
        this.fecha = fecha;
        this.estado = estado;
        this.asistencias = null;
    }

    public AsistenciaDto(StudentCourse alumnoCurso, LocalDate fecha, AttendanceState estado) {
        this.alumnoCurso = alumnoCurso;
        this.dni = null;
        this.nombre = null;
        this.apellidos = null;
        this.fecha = fecha;
        this.estado = estado;
        this.asistencias = null;
    }

    /**
     * After the three-argument constructor, both name parts are null and the result is whatever
     * ConversionUtil returns for two nulls.
     */
    public String getFullName() {
        return ConversionUtil.getFullName(apellidos, nombre);
    }

}
