package com.midanix.tcap.db.repository;

import java.util.List;

import app.dto.GrupoDto;
import entities.Grupo;

/**
 * Operaciones propias de los grupos (fragmento de {@link GrupoRepository}).
 */
public interface GrupoCustom {

	/**
	 * Guarda un grupo nuevo y le asigna su id.
	 */
	void crearGrupo(Grupo grupo);

	/**
	 * Grupos con nombre que contiene {@code nombre} y código entre {@code codigoDesde} y
	 * {@code codigoHasta}, con los nombres de sus usuarios.
	 */
	List<GrupoDto> buscarGruposConUsuarios(String nombre, String codigoDesde, String codigoHasta);

	/**
	 * Los mismos grupos que {@link #buscarGruposConUsuarios}, sin sus usuarios.
	 */
	List<GrupoDto> buscarGruposSinUsuarios(String nombre, String codigoDesde, String codigoHasta);
}
