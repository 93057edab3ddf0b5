/*
 * Immutable, serializable center id, code and name plus a subject code and name; Lombok's all-args
 * constructor follows the field order shown.
 */
package app.dto;

import java.io.Serializable;

import lombok.Value;

@Value
public class CentroFullNombreCtorClassDto implements Serializable {

    private static final long   serialVersionUID = 7266208697276919330L;

    private final Long          id;
    private final String        codigo;
    private final String        nombre;
    private final String        asiCodigo;
    private final String        asiNombre;

}
