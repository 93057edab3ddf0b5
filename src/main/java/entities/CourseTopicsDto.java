/*
 * Read-only snapshot of a course's id, code and topics.
 */
package entities;

import java.util.ArrayList;
import java.util.List;

import lombok.Value;

/**
 * Curso con sus temas ordenados por capítulo.
 */
@Value
public class CourseTopicsDto {

	Long id;

	String codigo;

	List<Tema> temas;

	public CourseTopicsDto(final Curso curso) {
		this.id = curso.getId();
		this.codigo = curso.getCodigo();
		// Copies the list so the DTO keeps its own list; the topic objects stay shared with the
		// entity.
		this.temas = new ArrayList<>(curso.getTemas());
	}
}
