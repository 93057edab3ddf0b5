/*
 * Immutable, serializable bundle of center, subject and course codes, an exam description, and an
 * initial and final code, given to the generated constructor in that order.
 */
package app.dto;

import java.io.Serializable;

import lombok.Value;

@Value
public class CodigoBarrasDto implements Serializable {

    private static final long   serialVersionUID = -7798510376622732894L;

    private final String        codigoCentro;
    private final String        codigoAsignatura;
    private final String        codigoCurso;
    private final String        descripcionExamen;
    private final String        codigoInicial;
    private final String        codigoFinal;

}
