/*
 * Builds test data through the caller's EntityManager. The constructor persists a centre, a
 * subject and a course chained together and coded "C", "A" and "K" plus the suffix, so suffix "X"
 * gives CX, AX and KX. The other methods attach new topics, exams and student enrolments to that
 * course and persist each entity at once. Callers must therefore run inside a transaction and
 * handle flushing and clearing themselves.
 */
package com.midanix.tcap.db.repository;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.persistence.EntityManager;

import entities.Alumno;
import entities.Center;
import entities.Curso;
import entities.Exam;
import entities.Nota;
import entities.Pregunta;
import entities.PreguntaEnExamen;
import entities.PreguntaTema;
import entities.Respuesta;
import entities.RespuestaExamen;
import entities.StudentCourse;
import entities.Subject;
import entities.Tema;
import enums.EstadoExamen;
import enums.TipoPregunta;

/**
 * Datos de prueba: centro, asignatura, curso, temas, preguntas y exámenes.
 */
public class Datos {

	/**
	 * The caller's EntityManager; every persist in this class goes through it.
	 */
	final EntityManager em;

	public final Center centro = new Center();

	public final Subject asignatura = new Subject();

	public final Curso curso = new Curso();

	/**
	 * Each entity is persisted after the one it references: first the centre, then the subject,
	 * then the course.
	 */
	public Datos(final EntityManager em, final String codigo) {
		this.em = em;
		centro.setCodigo("C" + codigo);
		em.persist(centro);
		asignatura.setCodigo("A" + codigo);
		asignatura.setCentro(centro);
		em.persist(asignatura);
		curso.setCodigo("K" + codigo);
		curso.setAsignatura(asignatura);
		em.persist(curso);
	}

	public Tema tema(final String titulo, final Integer capitulo) {
		final Tema t = new Tema();
		t.setTitulo(titulo);
		t.setCapitulo(capitulo);
		t.setCurso(curso);
		em.persist(t);
		return t;
	}

	/**
	 * Pregunta enlazada al tema con el orden dado y con respuestas "A+" y "A".
	 */
	public Pregunta pregunta(final Tema tema, final TipoPregunta tipo, final String cuestion, final int orden) {
		final Pregunta p = new Pregunta();
		p.setCuestion(cuestion);
		p.setTipo(tipo);
		// The first answer gets value "A+" and the second "A". The answer text is the question
		// text plus " r1" or " r2".
		for (int i = 1; i <= 2; i++) {
			final Respuesta r = new Respuesta();
			r.setPregunta(p);
			r.setTexto(cuestion + " r" + i);
			r.setValor(i == 1 ? "A+" : "A");
			r.setOrden(i);
			p.getRespuestas().add(r);
		}
		p.getTemas().add(new PreguntaTema(null, tema, p, orden));
		// Only the question is persisted, so its answers and its topic link are stored only if
		// Pregunta cascades persist to them.
		em.persist(p);
		return p;
	}

	public Exam examen(final String descripcion, final LocalDate fecha, final TipoPregunta tipo, final EstadoExamen estado) {
		final Exam e = new Exam();
		e.setDescripcion(descripcion);
		e.setFecha(fecha);
		e.setTipo(tipo);
		e.setEstado(estado);
		e.setCurso(curso);
		em.persist(e);
		return e;
	}

	/**
	 * Pregunta del examen copiada de una del banco, con sus respuestas.
	 */
	public PreguntaEnExamen enExamen(final Exam examen, final Pregunta pregunta, final int orden) {
		final PreguntaEnExamen pe = new PreguntaEnExamen();
		pe.setExamen(examen);
		pe.setPregunta(pregunta);
		// Copies the question text and each answer's text, value and order into new exam entities,
		// so later edits to the exam copies leave the bank question unchanged.
		pe.setTexto(pregunta.getCuestion());
		pe.setOrden(orden);
		for (Respuesta r : pregunta.getRespuestas()) {
			final RespuestaExamen re = new RespuestaExamen();
			re.setPreguntaEnExamen(pe);
			re.setTexto(r.getTexto());
			re.setValor(r.getValor());
			re.setOrden(r.getOrden());
			pe.getRespuestas().add(re);
		}
		em.persist(pe);
		return pe;
	}

	/**
	 * Alumno matriculado en el curso; su código es el DNI.
	 */
	StudentCourse matricula(final String nombre, final String apellidos, final String dni) {
		final Alumno a = new Alumno();
		a.setNombre(nombre);
		a.setApellidos(apellidos);
		a.setDni(dni);
		// The student code equals the DNI.
		a.setCodigo(dni);
		em.persist(a);
		final StudentCourse l = new StudentCourse();
		l.setAlumno(a);
		l.setCurso(curso);
		em.persist(l);
		return l;
	}

	Nota nota(final Exam examen, final StudentCourse matricula, final String nota) {
		final Nota n = new Nota();
		n.setExamen(examen);
		n.setAlumnoCurso(matricula);
		// The grade is built from a string, so "6" keeps an exact decimal value. The grade code is
		// "H" plus the DNI, for example "H22222222B".
		n.setNota(new BigDecimal(nota));
		n.setCodigo("H" + matricula.getAlumno().getDni());
		em.persist(n);
		return n;
	}
}
