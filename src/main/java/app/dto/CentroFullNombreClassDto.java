/*
 * Immutable, serializable pairing of a center's id, code and name with a subject code and name;
 * the generated constructor takes them in field order.
 */
package app.dto;

import java.io.Serializable;

import lombok.Value;

@Value
public class CentroFullNombreClassDto implements Serializable {

    private static final long   serialVersionUID = -6192578828253811048L;

    private final Long          id;
    private final String        codigo;
    private final String        nombre;
    private final String        asiCodigo;
    private final String        asiNombre;

}
