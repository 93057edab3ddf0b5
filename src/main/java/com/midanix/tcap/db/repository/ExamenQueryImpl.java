/*
 * Reads grade and exam listings for a course and deletes grades together with their dependent
 * rows, using Criteria and JPQL queries on the injected EntityManager. Both grade listings build
 * NotaDto rows through constructor projections and then work on them in memory. They can re-sort
 * by first name with a locale Collator and can mask the DNI using the formats held in the
 * AppSession singleton. The multi-exam listing takes the caller's exam list as the set of grade
 * columns, one per exam. getEstadosPorTipo supplies the exam states accepted by both date-range
 * queries.
 */
package com.midanix.tcap.db.repository;

import entities.Nota;
import entities.Nota_;
import entities.Alumno_;
import entities.Correccion_;
import entities.Curso_;
import entities.Exam;
import entities.Exam_;
import entities.StudentCourse;
import entities.StudentCourse_;

import app.dto.CourseDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import app.dto.NotaDto;
import enums.EstadoExamen;
import enums.TipoPregunta;
import session.AppSession;
import session.ConversionUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.springframework.transaction.annotation.Transactional;

public class ExamenQueryImpl implements ExamenQuery {

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public List<NotaDto> findNotasPorCurso(final CourseDto cursoDto, final ExamenDto examenDto,
            final boolean mostrarNombre, final boolean ocultarDni, final boolean noPresentados) {

        // 1. Preparación de CriteriaBuilder y CriteriaQuery

        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<NotaDto> query = cb.createQuery(NotaDto.class);
        Root<StudentCourse> root = query.from(StudentCourse.class);


        // 2. Joins

        Join joinAlumno = root.join(StudentCourse_.alumno, JoinType.INNER);
        Join joinCurso = root.join(StudentCourse_.curso, JoinType.INNER);

        // With noPresentados the join is LEFT, so every enrolled student appears even without a
        // grade for this exam, and the grade and correction columns come back null; otherwise only
        // students with a grade are listed.
        Join<StudentCourse, Nota> joinNota = root.join(StudentCourse_.notas,
                noPresentados ? JoinType.LEFT : JoinType.INNER);
        // The exam condition sits in ON rather than WHERE so the LEFT join keeps students without
        // a grade, whose null rows a WHERE test would drop; it also keeps grades from other exams
        // from adding rows.
        joinNota.on(cb.equal(joinNota.get(Nota_.examen).get(Exam_.id), examenDto.getId()));

        // LEFT JOIN correcciones
        Join joinCorreccion = joinNota.join(Nota_.correcciones, JoinType.LEFT);

        // Arguments must match a NotaDto constructor in order and type; the LEFT correction join
        // gives a grade with no correction one row, while a grade with several corrections yields
        // one row per correction.
        query.select(cb.construct(NotaDto.class,
                joinAlumno.get(Alumno_.apellidos),
                joinAlumno.get(Alumno_.nombre),
                joinAlumno.get(Alumno_.dni),
                joinAlumno.get(Alumno_.codigo),
                joinAlumno.get(Alumno_.correo),
                joinAlumno.get(Alumno_.centro),
                joinNota.get(Nota_.nota),
                joinNota.get(Nota_.codigo),
                joinNota.get(Nota_.notaMaxima),
                joinCorreccion.get(Correccion_.grupo),
                joinCorreccion.get(Correccion_.nombreGrupo),
                joinCorreccion.get(Correccion_.usuario),
                joinCorreccion.get(Correccion_.apellidos)));
        
        List<Predicate> predicates = new ArrayList<>();


        if (cursoDto != null) {
            predicates.add(cb.equal(joinCurso.get(Curso_.id), cursoDto.getId()));

        } else {
            // Sin curso: se filtran los cursos con alguna nota en el examen
            Subquery<Long> subquery = query.subquery(Long.class);
            // Without a course the rows are limited to courses where at least one student has a
            // grade for the exam, so a course with no grades never shows up even when
            // noPresentados is set.
            Root<Nota> rootNota = subquery.from(Nota.class);
            subquery.select(rootNota.get(Nota_.alumnoCurso).get(StudentCourse_.curso).get(Curso_.id));
            subquery.where(cb.equal(rootNota.get(Nota_.examen).get(Exam_.id), examenDto.getId()));
            predicates.add(joinCurso.get(Curso_.id).in(subquery));

        }
        query.where(predicates.stream().toArray(Predicate[]::new));


        // The database orders by surname only; students with the same surname keep whatever order
        // the database returns.
        query.orderBy(cb.asc(joinAlumno.get(Alumno_.apellidos)));

        List<NotaDto> lista = entityManager.createQuery(query).getResultList();

        // The sort runs after the query and replaces the surname order with first-name order;
        // Collections.sort is stable, so students with equal first names stay in surname order.
        if (mostrarNombre) {
            ordenarPorNombre(lista);
        }

        // DNIs are masked in place after sorting, so the order never depends on the masked value.
        if (ocultarDni) {
            for (NotaDto dto : lista) {
                dto.setDni(ConversionUtil.ocultarDni(dto.getDni(),
                        AppSession.getInstance().getFormatoDni(), AppSession.getInstance().getCentro(),
                        AppSession.getInstance().getDecimales(), AppSession.getInstance().getEnteros()));
            }
        }

        return lista;
    }

    private void ordenarPorNombre(final List<NotaDto> notas) {
        // PRIMARY strength compares base letters only, so under a Spanish locale names that differ
        // just in accents or case, such as Ángel and angel, compare as equal.
        Collator collator = Collator.getInstance(AppSession.getInstance().getLocale());
        collator.setStrength(Collator.PRIMARY);

        Collections.sort(notas, Comparator.comparing(NotaDto::getNombre, collator));
    }

    @Override
    public List<ExamenDto> findExamenesPorFechas(final Long idCurso, final TipoPregunta tipo,
            final Date fechaInicio, final Date fechaFin) {
        // DISTINCT collapses the many grades of one exam into one row, and an exam appears only if
        // some student of the course has a grade in it. A null date leaves that side of the range
        // open through the IS NULL test. Results are ordered by date, then id.
        return entityManager.createQuery(
                """
                SELECT DISTINCT new com.midanix.tcap.db.repository.dto.ExamenDto (e.id, e.fecha)
                          FROM Nota n
                    INNER JOIN n.examen e
                    INNER JOIN n.alumnoCurso l
                         WHERE l.curso.id = :idCurso
                           AND (:fechaInicio IS NULL OR e.fecha >= :fechaInicio)
                           AND (:fechaFin IS NULL OR e.fecha <= :fechaFin)
                           AND e.estado IN :estados
                      ORDER BY e.fecha, e.id
                """, ExamenDto.class)
                .setParameter("idCurso", idCurso)
                .setParameter("fechaInicio", ConversionUtil.toLocalDate(fechaInicio))
                .setParameter("fechaFin", ConversionUtil.toLocalDate(fechaFin))
                .setParameter("estados", getEstadosPorTipo(tipo))
                .getResultList();
    }

    @Override
    public List<NotaDto> findNotasPorExamenes(final Long idCurso, final TipoPregunta tipo,
            final Date fechaInicio, final Date fechaFin, final boolean ocultarDni, final List<ExamenDto> listaExamenes) {

        // 1. Preparación de CriteriaBuilder y CriteriaQuery
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<NotaDto> query = cb.createQuery(NotaDto.class);

        // 2. Configuración de Roots y Joins
        // La raíz es Nota
        Root<Nota> root = query.from(Nota.class);

        // JOINs (Equivalente a INNER JOIN n.examen)
        Join<Nota, Exam> joinExamen = root.join(Nota_.examen, JoinType.INNER);
        Join<Nota, StudentCourse> joinAlumnoCurso = root.join(Nota_.alumnoCurso, JoinType.INNER);

        // JOIN adicional para acceder a Curso y Alumno desde la entidad intermedia StudentCourse
        Join joinCurso = joinAlumnoCurso.join(StudentCourse_.curso, JoinType.INNER);
        Join joinAlumno = joinAlumnoCurso.join(StudentCourse_.alumno, JoinType.INNER);

        // 3. Construcción de la Consulta SELECT (Select) usando el constructor NotaDto

        query.select(cb.construct(NotaDto.class,
                joinAlumno.get(Alumno_.id),
                joinAlumno.get(Alumno_.apellidos),
                joinAlumno.get(Alumno_.dni),
                joinAlumno.get(Alumno_.codigo),
                root.get(Nota_.nota),
                joinExamen.get(Exam_.id)));

        // 4. Construcción de la Cláusula WHERE

        List<Predicate> predicates = new ArrayList<>();

        // Condiciones fijas
        predicates.add(cb.equal(joinCurso.get(Curso_.id), idCurso));

        // Condiciones opcionales

        // :fechaInicio IS NULL OR e.fecha >= :fechaInicio
        if (fechaInicio != null) {
            // Unlike the JPQL query above, each date bound is added as a predicate only when the
            // date is given, so no null parameter reaches the query.
            predicates.add(cb.greaterThanOrEqualTo(joinExamen.get(Exam_.fecha), ConversionUtil.toLocalDate(fechaInicio)));
        }

        // :fechaFin IS NULL OR e.fecha <= :fechaFin
        if (fechaFin != null) {
            predicates.add(cb.lessThanOrEqualTo(joinExamen.get(Exam_.fecha), ConversionUtil.toLocalDate(fechaFin)));
        }

        // e.estado IN :estados
        List<EstadoExamen> estados = getEstadosPorTipo(tipo);
        // This is the same state filter as findExamenesPorFechas, so both queries accept the same
        // exams.
        predicates.add(joinExamen.get(Exam_.estado).in(estados));

        // Aplicar predicados al query
        query.where(predicates.stream().toArray(Predicate[]::new));

        // 5. Cláusula ORDER BY
        query.orderBy(
                cb.asc(joinAlumno.get(Alumno_.codigo)),
                cb.asc(joinAlumno.get(Alumno_.dni))
        );
        // Maps each exam id to its column index in listaExamenes; ids 7 and 9 in that order give
        // {7=0, 9=1}. Hashtable rejects null keys, so every exam in the list needs an id.
        Map<Long, Integer> pos = new Hashtable<>();
        int p = 0;

        for (ExamenDto e : listaExamenes) {
            pos.put(e.getId(), p++);
        }
        
        // 6. Ejecución y mapeo
        List<NotaDto> queryResult = entityManager.createQuery(query).getResultList();


        List<NotaDto> lista = new ArrayList<>();
        
        for (NotaDto dto : queryResult) {
            
            // Rows arrive sorted by student code, so a change of code starts a new student: the
            // first row becomes that student's DTO and later rows only add grades to it. Rows (A,
            // exam 7), (A, exam 9), (B, exam 7) give A with grades in columns 0 and 1 and B with a
            // grade in column 0. This grouping depends on the ORDER BY above.
            if (lista.isEmpty() || !dto.getCodigo().equals(lista.getLast().getCodigo())) {
                lista.add(dto);
            }

            if (dto.getIdExamen() != null) {
                // Every row, the student's first included, writes its grade into the column that
                // pos gives for its exam.
                lista.getLast().setNotaExamen(pos.get(dto.getIdExamen()), dto.getNota());
            }
        }

        // Unlike findNotasPorCurso, this name sort always runs; it replaces the code order that
        // the grouping needed.
        ordenarPorNombre(lista);
        
        if (ocultarDni) {
            // Masking every query row also masks the DTOs kept in lista, because lista holds those
            // same objects.
            for (NotaDto dto : queryResult) {
                dto.setDni(ConversionUtil.ocultarDni(dto.getDni(),
                        AppSession.getInstance().getFormatoDni(), AppSession.getInstance().getCentro(),
                        AppSession.getInstance().getDecimales(), AppSession.getInstance().getEnteros()));
            }
        }

        return lista;
    }

    /**
     * Devuelve la lista de estados de examen que corresponden al tipo de
     * pregunta dado.
     */
    private List<EstadoExamen> getEstadosPorTipo(final TipoPregunta tipo) {
        // TEST accepts three states and DESARROLLO two; any other value, null included, accepts
        // all five.
        if (tipo == TipoPregunta.TEST) {
            return List.of(EstadoExamen.CORREGIDO, EstadoExamen.CERRADO, EstadoExamen.CERRADO_SIN_CALCULAR);
        }
        if (tipo == TipoPregunta.DESARROLLO) {
            return List.of(EstadoExamen.DESARROLLO_CORREGIDO, EstadoExamen.DESARROLLO_CERRADO);
        }
        return List.of(EstadoExamen.CORREGIDO, EstadoExamen.CERRADO, EstadoExamen.CERRADO_SIN_CALCULAR,
                EstadoExamen.DESARROLLO_CORREGIDO, EstadoExamen.DESARROLLO_CERRADO);
    }

    /**
     * Elimina las imágenes de corrección, las correcciones, las asignaciones
     * de errores y las notas indicadas.
     */
    @Override
    @Transactional
    public void deleteNotas(final List<Long> ids) {

        // The four bulk deletes run in this order so rows that point to a grade go before the
        // grade itself. Bulk JPQL deletes skip entity cascades and do not update entities already
        // loaded in the persistence context. The CorreccionImagen and Correccion deletes match
        // their own id against the same list of grade ids.
        entityManager.createQuery(
                """
                DELETE FROM CorreccionImagen c
                      WHERE c.id IN :ids
                """)
                .setParameter("ids", ids).executeUpdate();

        entityManager.createQuery(
                """
                DELETE FROM Correccion c
                      WHERE c.id IN :ids
                """)
                .setParameter("ids", ids).executeUpdate();

        entityManager.createQuery(
                """
                DELETE FROM AsignarError e
                      WHERE e.nota.id IN :ids
                """)
                .setParameter("ids", ids).executeUpdate();

        entityManager.createQuery(
                """
                DELETE FROM Nota n
                      WHERE n.id IN :ids
                """)
                .setParameter("ids", ids).executeUpdate();

    }

}
