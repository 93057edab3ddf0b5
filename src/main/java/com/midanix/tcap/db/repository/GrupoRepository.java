/*
 * Group repository that loads groups with their user memberships and users fetched, either by id
 * or by code, and either unrestricted or limited to groups the configured user coordinates.
 * findGrupo picks among these four queries from the session's group configuration. Saving and
 * deleting a group keep the group link on courses in step through bulk updates on Curso, which run
 * before the entity is saved or deleted, in the same transaction. findById is redirected to the
 * fetching query.
 */
package com.midanix.tcap.db.repository;

import entities.ConfiguracionGrupos;
import entities.Grupo;
import app.dto.GrupoDto;
import session.AppSession;
import com.midanix.tcap.db.repository.dto.CursoDto;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * 📚======================================================================== 📚
 * <i>Interfaz Repository para Gestionar Grupos de Exámenes</i>
 * <p>
 * This interface defines the standard Data Access Object (DAO) operations for
 * the {@code Grupo} entity, providing database interaction via Spring Data JPA.
 * <p>
 * It leverages {@code JpaRepository<Grupo, Long>} for basic CRUD operations and
 * query execution, and extends {@code GrupoCustom} to facilitate the definition
 * and implementation of complex or custom database queries.
 *
 * @see Grupo The entity managed by this repository.
 * @see GrupoCustom The custom interface for defining non-standard queries.
 * @see JpaRepository Base interface providing standard Spring Data methods.
 * <p>
 * 📚======================================================================== 📚
 */
@Repository
@Transactional(readOnly = true)
public interface GrupoRepository extends GrupoCustom, JpaRepository<Grupo, Long>
{

    @Query(
        """
                 SELECT g
                   FROM Grupo g
        LEFT JOIN FETCH g.usuarios s
        LEFT JOIN FETCH s.usuario u
                  WHERE g.id = :idGrupo
        """)
    public Optional<Grupo> findGrupoCompleto(final Long idGrupo);


    /**
     * The subquery keeps the group only if the given user has a membership in it flagged as
     * coordinator with 'T'; otherwise the result is empty.
     */
    @Query(
        """
                 SELECT g
                   FROM Grupo g
        LEFT JOIN FETCH g.usuarios s
        LEFT JOIN FETCH s.usuario u
                  WHERE g.id = :idGrupo
                    AND g.id IN (SELECT r.grupo.id
                                   FROM UsuarioGrupo r
                                  WHERE r.usuario.id = :idUsuario
                                    AND r.coordinador = 'T')
        """)
    public Optional<Grupo> findGrupoCoordinadoPorUsuario(final Long idGrupo, final Long idUsuario);

   
    @Query(
        """
                 SELECT g
                   FROM Grupo g
        LEFT JOIN FETCH g.usuarios s
        LEFT JOIN FETCH s.usuario u
                  WHERE g.codigo = :codigo
        """)
    public Optional<Grupo> findGrupoPorCodigo(final String codigo);

    public boolean existsByCodigo(final String codigo);

    @Query(
        """
                 SELECT g
                   FROM Grupo g
        LEFT JOIN FETCH g.usuarios s
        LEFT JOIN FETCH s.usuario u
                  WHERE g.codigo = :codigo
                    AND g.id IN (SELECT r.grupo.id
                                   FROM UsuarioGrupo r
                                  WHERE r.usuario.id = :idUsuario
                                    AND r.coordinador = 'T')
        """)
    public Optional<Grupo> findGrupoCoordinadoPorCodigo(final String codigo, final Long idUsuario);


    /**
     * The id takes precedence over the code. With porCodigo the lookup is unrestricted; otherwise
     * it is limited to groups coordinated by the configured user, so a group with id 5 and
     * porCodigo false goes to findGrupoCoordinadoPorUsuario(5, idUsuario).
     */
    public default Optional<Grupo> findGrupo(final Grupo grupo) {
        ConfiguracionGrupos conf = AppSession.getInstance().getConfiguracionGrupos();
        if (grupo.getId() != null) {
            return conf.isPorCodigo() ? findGrupoCompleto(grupo.getId())
                : findGrupoCoordinadoPorUsuario(grupo.getId(), conf.getIdUsuario());
        } else {
            return conf.isPorCodigo() ? findGrupoPorCodigo(grupo.getCodigo())
                : findGrupoCoordinadoPorCodigo(grupo.getCodigo(), conf.getIdUsuario());
        }
    }

    /**
     * Returns the group's courses as DTOs carrying subject and centre codes, ordered by centre,
     * subject and course code.
     */
    @Query(
        """
                SELECT new com.midanix.tcap.db.repository.dto.CursoDto (
                    k.id, k.codigo, a.codigo, a.nombre, c.codigo)
                  FROM Curso k
            INNER JOIN k.asignatura a
            INNER JOIN a.centro c
                 WHERE k.grupo.id = :idGrupo
              ORDER BY c.codigo, a.codigo, k.codigo
        """)
    public List<CursoDto> findCursosDeGrupo(final Long idGrupo);

    /**
     * Null filters are replaced by wide defaults: an empty name and an empty lower code, and
     * "zzzzzzzzzz" as the upper code.
     */
    public default List<GrupoDto> buscarGrupos(String nombre, String codigoDesde, String codigoHasta, boolean usuarios) {

        if (nombre == null) {
            nombre = "";
        }

        if (codigoDesde == null) {
            codigoDesde = "";
        }

        if (codigoHasta == null) {
            codigoHasta = "zzzzzzzzzz";
        }

        if (usuarios) {
            return buscarGruposConUsuarios(nombre, codigoDesde, codigoHasta);
        } else {
            return buscarGruposSinUsuarios(nombre, codigoDesde, codigoHasta);
        }

    }

   
    /**
     * Returns the number of courses updated; ids that match no course are ignored.
     */
    @Modifying
    @Transactional
    @Query(
        """
            UPDATE Curso k
               SET k.grupo = null
             WHERE k.id IN :ids
        """)
    public int desasignarCursos(final Set<Long> ids);

    @Modifying
    @Transactional
    @Query(
        """
            UPDATE Curso k
               SET k.grupo.id = :idGrupo
             WHERE k.id IN :ids
        """)
    public int asignarGrupoACursos(final Set<Long> ids, final Long idGrupo);

    @Transactional
    public default Grupo guardarGrupo(final Grupo grupo) {

        // A new group is inserted through crearGrupo first, which must leave the generated id on
        // the entity, because the course assignment and the reload both read grupo.getId().
        if (grupo.getId() == null) {
            this.crearGrupo(grupo);

            // Asignamos los cursos al Grupo.
            if (!grupo.getCursos().isEmpty()) {
                this.asignarGrupoACursos(grupo.getCursos(), grupo.getId());
            }

            return findGrupoCompleto(grupo.getId()).orElse(null);
        } else {
            Grupo g = findGrupoCompleto(grupo.getId()).orElse(null);
            
            // For an existing group, removed courses are unlinked before the current ones are
            // linked, and only then is the entity saved; getCursos and getCursosEliminados must
            // not be null.
            if (!grupo.getCursosEliminados().isEmpty()) {
                // Desasignamos los cursos eliminados.
                this.desasignarCursos(grupo.getCursosEliminados());
            }
            
            if (!grupo.getCursos().isEmpty()) {
                // Asignamos los nuevos cursos.
                this.asignarGrupoACursos(grupo.getCursos(), grupo.getId());
            }

            return save(grupo);
        }
    }

   
    @Modifying
    @Transactional
    @Query(
        """
            UPDATE Curso k
               SET k.grupo = null
             WHERE k.grupo.id = :idGrupo
        """)
    public int desasignarCursosDeGrupo(final Long idGrupo);

    @Transactional
    public default void eliminarGrupo(final Long idGrupo) {
        // Desasignamos el grupo de sus cursos.
        desasignarCursosDeGrupo(idGrupo);
       
        // Courses are unlinked first so none still refers to the group when it is deleted. An
        // unknown id makes the lookup return null and getId throw NullPointerException, which
        // rolls back the unlinking.
        deleteById(findGrupoCompleto(idGrupo).orElse(null).getId());
    }
    
     @Query(
        """
                 SELECT g
                   FROM Grupo g
        LEFT JOIN FETCH g.usuarios s
        LEFT JOIN FETCH s.usuario u
                  WHERE g.id = :idGrupo
        """)
     @Override
    public default Optional<Grupo> findById(final Long idGrupo) {
        // Callers of findById get the group with members and users fetched.
        return findGrupoCompleto(idGrupo);
    }
   
}
