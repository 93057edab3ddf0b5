/*
 * Immutable center reference built from a Center entity, from a code alone, or from all three
 * values; its text form is only the code.
 */
package app.dto;

import entities.Center;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class CenterRefDto implements CodeItem, Serializable {

    private static final long   serialVersionUID = 1728634142546891249L;

    private final Long          id;
    private final String        codigo;
    private final String        nombre;

    public CenterRefDto(Center centro) {
        this.id = centro.getId();
        this.codigo = centro.getCodigo();
        this.nombre = centro.getNombre();
    }

    /**
     * id and nombre stay null, so Lombok's equals, which compares all three fields, won't match a
     * reference with the same code whose id or nombre is set.
     */
    public CenterRefDto(String codigo) {
        this.id = null;
        this.codigo = codigo;
        this.nombre = null;
    }

    @Override
    public String toString() {
        return codigo;
    }

}
