/*
 * Exam repository whose default methods let callers work with exam ids. Most of them load the exam
 * with its formula and models through one fetch query, then pass the loaded entity to a method
 * that takes an Exam; when no exam matches, null is passed on. The generation methods also decide
 * whether a barcode is shown, from the generation type and the session setting. Deletion runs a
 * fixed chain of bulk deletes, children before the exam row, in one transaction. findById is
 * redirected to the same fetch query.
 */
package com.midanix.tcap.db.repository;

import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.ProcessListener;
import com.midanix.tcap.gui.main.TCap;

import app.dto.CourseDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import app.dto.FilaTablaDto;
import app.dto.NotaDto;
import app.ixsatix.PreguntaEnExamenDto;
import app.ixsatix.ResultadoGeneracion;
import entities.Exam;
import entities.Formula;
import enums.EstadoExamen;
import enums.TipoGeneracion;
import enums.TipoPregunta;
import results.ResultadoDto;
import session.ConversionUtil.TipoPlantilla;
import session.AppSession;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface ExamenRepository extends ExamenCustom, JpaRepository<Exam, Long> {

    /**
     * Carga el examen con su fórmula y sus modelos.
     */
    @Query(
            """
                     SELECT e
                       FROM Examen e
            LEFT JOIN FETCH e.formula f
            LEFT JOIN FETCH e.modelos m
                      WHERE e.id = :idExamen
            """)
    Optional<Exam> findExamenCompleto(final Long idExamen);

    /**
     * The formula is fetched together with its exam so the exam can be read without a second
     * query; getFormulaByExamen turns an empty result into null.
     */
    @Query(
            """
                      SELECT f
                        FROM Formula f
            INNER JOIN FETCH f.examen e
                       WHERE e.id = :idExamen
            """)
    Optional<Formula> findFormulaByExamenId(final Long idExamen);

    default Formula getFormulaByExamen(final Long idExamen) {
        return findFormulaByExamenId(idExamen)
                .orElse(null);
    }

    /**
     * A missing exam reaches generarFichaTabla as null.
     */
    default String[][] getTablaExamen(final Long idExamen) {
        Exam examCon = findExamenCompleto(idExamen)
                .orElse(null);
        return generarFichaTabla(examCon);
    }

    /**
     * A missing exam is passed on as null to the overload that builds the question map.
     */
    default Map<Long, PreguntaEnExamenDto> getPreguntasExamen(final Long idAsignatura,
            final Long idExamen, final TipoPregunta tipo, final boolean duplicar) {
        Exam examen = findExamenCompleto(idExamen)
                .orElse(null);
        return getPreguntasExamen(idAsignatura, examen, tipo, duplicar);
    }

   /**
     * Carga el examen indicado y genera sus plantillas según el tipo de
     * plantilla.
     */
    @Transactional
    public default ResultadoGeneracion generarPdfExamen(
            final ProcessListener<String, ?> informador,
            final CourseDto cursoDto,
            final ExamenDto examenDto,
            final String directorio,
            final TipoGeneracion tipo,
            final TipoPlantilla tipoPlantilla,
            final Integer preguntas,
            final Integer respuestas,
            final Integer columnas,
            final Integer preguntasColumna,
            final Formula formula,
            final boolean renombrar,
            final boolean borrarNotas) throws ProcessException {
        
        Exam examDb = findExamenCompleto(examenDto.getId())
                .orElse(null);

        // The SECUNDARIA template uses the shorter overload, without the question, answer and
        // column layout arguments, and always shows the barcode. Every other template passes the
        // layout arguments and shows the barcode only for CODIGO_BARRAS generation or when the
        // session enables barcodes.
        if (tipoPlantilla == TipoPlantilla.SECUNDARIA) {
            return generarPdfExamen(informador, cursoDto, examDb, directorio, tipo, 
                    tipoPlantilla, formula, renombrar, borrarNotas, true, true);
        } else {
            boolean mostrarCodigoBarras = tipo == TipoGeneracion.CODIGO_BARRAS || AppSession.getInstance().isCodigoBarras();
            return generarPdfExamen(informador, cursoDto, examDb, directorio, tipo, tipoPlantilla,
                    preguntas, respuestas, columnas, preguntasColumna, formula, renombrar, borrarNotas, true, mostrarCodigoBarras);
        }
    }


    /**
     * Carga el examen indicado y genera el examen corregido con los
     * resultados dados.
     */
    @Transactional
    public default ResultadoGeneracion generarExamenCorregido(
            final List<ResultadoDto> resultados,
            final CourseDto cursoDto,
            final Long idExamen,
            final TipoGeneracion tipo,
            final TipoPlantilla tipoPlantilla,
            final Formula formula,
            final boolean renombrar) throws ProcessException {
        
        Exam examDb = findExamenCompleto(idExamen).orElse(null);
        // && binds tighter than ||, so this reads as (reader present and CODIGO_BARRAS) or session
        // flag. With no reader and CODIGO_BARRAS it is false unless the session enables barcodes;
        // with the session flag on it is always true.
        boolean mostrarCodigoBarras = TCap.getInstance().getLector() != null && tipo == TipoGeneracion.CODIGO_BARRAS || AppSession.getInstance().isCodigoBarras();
        
        return generarExamenCorregido(cursoDto, examDb, formula, renombrar, mostrarCodigoBarras, resultados);
    }


    /**
     * Carga el examen indicado y genera el examen corregido con los
     * resultados dados.
     */
    @Transactional
    public default ResultadoGeneracion generarExamenCorregidoSimple(
            final List<ResultadoDto> resultados,
            final CourseDto cursoDto,
            final Long idExamen,
            final TipoGeneracion tipo,
            final TipoPlantilla tipoPlantilla,
            final Formula formula,
            final boolean renombrar) throws ProcessException {
        
        Exam examDb = findExamenCompleto(idExamen).orElse(null);
        // Same as generarExamenCorregido except that no reader is required: CODIGO_BARRAS alone is
        // enough to show the barcode.
        boolean mostrarCodigoBarras = tipo == TipoGeneracion.CODIGO_BARRAS || AppSession.getInstance().isCodigoBarras();
        
        return generarExamenCorregido(cursoDto, examDb, formula, renombrar, mostrarCodigoBarras, resultados);
    }


    // Para generar el resumen del examen (Necesita cargar Examen)
    default List<FilaTablaDto> getResumenExamen(final Long idExamen) {
        Exam examCon = findExamenCompleto(idExamen).orElse(null);
        return generarResumen(examCon);
    }

    // Para generar la ficha de una nota (Necesita cargar Examen)
    default File generarFichaNota(final Long idCentro, final Long idExamen, final Long idNota, final BigDecimal nota,
            final int modelo, final boolean marcar) {
        Exam examCon = findExamenCompleto(idExamen).orElse(null);
        return generarFichaNota(idCentro, examCon, idNota, nota, modelo, marcar);
    }

    // Para calcular notas (Necesita cargar Examen)
    default List<NotaDto> calcularNotas(final ProcessListener<String, ?> informador, final Long idCentro,
                                        final Long idExamen, final List<NotaDto> dtos, final boolean marcar) {
        Exam examCon = findExamenCompleto(idExamen).orElse(null);
        return calcularNotas(informador, idCentro, examCon, dtos, marcar);
    }

    // Para generar informes de notas (Necesita cargar Examen)
    default List<File> generarInformes(final Long idExamen, final List<Long> idsNota, final boolean marcar) throws IOException {
        Exam examCon = findExamenCompleto(idExamen).orElse(null);
        return generarInformes(examCon, idsNota, marcar);
    }
    
    @Transactional
    public default void cambiarEstado(final Long idExamen, final EstadoExamen estado) {
        // The method-level @Transactional overrides the read-only default, so changes made through
        // the loaded exam can be flushed.
        Exam examenCompleto = findExamenCompleto(idExamen).orElse(null);
        cambiarEstado(examenCompleto, estado);
    }

    // Para exportar el examen (Necesita cargar Examen)
    default void exportarExamen(final CourseDto cursoDto, final Long idExamen, final String fichero,
            final boolean mostrarCodigo) {
        Exam examCon = findExamenCompleto(idExamen).orElse(null);
        exportarExamen(cursoDto, examCon, fichero, mostrarCodigo);
    }

    /**
     * Bulk deletes bypass cascades, so deleteExamenCompleto removes each kind of dependent row
     * explicitly.
     */
    @Modifying
    @Transactional
    @Query(
            """
            DELETE FROM ModeloExamen m
                  WHERE m.examen.id = :idExamen
            """)
    void deleteModelos(final Long idExamen);

    /**
     * Matches the formula whose own id equals the exam id.
     */
    @Modifying
    @Transactional
    @Query(
            """
            DELETE FROM Formula f
                  WHERE f.id = :idExamen
            """)
    void deleteFormulaByExamen(final Long idExamen);

    @Modifying
    @Transactional
    @Query(
            """
            DELETE FROM CodigoBarras b
                  WHERE b.examen.id = :idExamen
            """)
    void deleteCodigosBarras(final Long idExamen);

    @Modifying
    @Transactional
    @Query(
            """
            DELETE FROM Examen e
                  WHERE e.id = :idExamen
            """)
    void deleteExamenById(final Long idExamen);

    /**
     * Método Default unificado para borrar el examen y toda su estructura interna.
     */
    @Transactional
    public default void deleteExamenCompleto(final Long idExamen) {
        // Borramos las calificaciones de los alumnos
        deleteNotasExamen(idExamen);
        // Grades and exam data go first, then models, formula and barcodes, and the exam row last,
        // so no remaining row refers to the exam when it is deleted. All steps share one
        // transaction and roll back together on a runtime failure.
        deleteDatosExamen(idExamen);
        // Borramos la relación con los modelos
        deleteModelos(idExamen);
        // Borramos la fórmula
        deleteFormulaByExamen(idExamen);
        // Borramos los códigos de barras
        deleteCodigosBarras(idExamen);
        // Borramos definitivamente el examen raíz
        deleteExamenById(idExamen);
    }
    
    /**
     * Sustituye la búsqueda por id de Spring Data para cargar el examen con
     * su fórmula y sus modelos.
     */
    @Query(
            """
                     SELECT e
                       FROM Examen e
            LEFT JOIN FETCH e.formula f
            LEFT JOIN FETCH e.modelos m
                      WHERE e.id = :idExamen
            """)
    @Override
    public default Optional<Exam> findById(final Long idExamen) {
        // Callers of the inherited findById get the exam with formula and models already fetched,
        // instead of the plain lookup.
        return findExamenCompleto(idExamen);
    }
}
