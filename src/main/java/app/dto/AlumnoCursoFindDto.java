/*
 * Immutable, serializable row pairing a student's identity and email with center, subject and
 * course codes; Lombok generates its getters, constructor, equals and hashCode.
 */
package app.dto;

import session.ConversionUtil;

import java.io.Serializable;

import lombok.Value;

@Value
public class AlumnoCursoFindDto implements Serializable {

    private static final long serialVersionUID = -3686269191352675415L;

    private final String        dni;
    private final Integer       identificador;
    private final String        nombre;
    private final String        apellidos;
    private final String        codigoCentro;
    private final String        codigoAsignatura;
    private final Long          idCurso;
    private final String        codigoCurso;
    private final String        correo;

    /**
     * Recomputed on each call by passing apellidos first, then nombre, to ConversionUtil.
     */
    public String getFullName() {
        return ConversionUtil.getFullName(apellidos, nombre);
    }
}
