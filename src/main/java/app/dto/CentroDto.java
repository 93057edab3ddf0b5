/*
 * Immutable, serializable center value of id, code and name, with Lombok-generated getters,
 * constructor, equals and hashCode.
 */
package app.dto;

import java.io.Serializable;

import lombok.Value;

@Value
public class CentroDto implements Serializable {

    private static final long   serialVersionUID = -8735239188064665196L;

    private final Long          id;
    private final String        codigo;
    private final String        nombre;

}
