package com.midanix.tcap.db.repository;

import com.midanix.base.tool.ProcessListener;
import com.midanix.components.table.AplTableModel;
import com.midanix.tcap.db.repository.dto.AsistenciaDto;

import java.io.File;
import java.util.Date;
import java.util.List;

import app.ixsatix.ImportResult;

/**
 * Control de la asistencia: importación desde las hojas escaneadas, consulta y exportación.
 */
public interface AttendanceRepository {

	/**
	 * Ejecuta el comprobador de listas sobre las hojas de {@code directorio} y guarda la
	 * asistencia leída.
	 */
	ImportResult importAttendance(ProcessListener<String, ?> informador, String directorio);

	/**
	 * Asistencia de los alumnos de un curso entre dos fechas (cualquiera puede ser null): una
	 * fila por alumno con su mapa de días.
	 */
	List<AsistenciaDto> findAttendance(Long idCurso, Date fechaInicio, Date fechaFin);

	/**
	 * Exporta la tabla de asistencia a un libro Excel.
	 */
	void exportToExcel(File fichero, AplTableModel modeloAsistencia, String nombreHoja);
}
