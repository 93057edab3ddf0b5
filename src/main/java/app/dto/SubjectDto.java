/*
 * Immutable subject reference built from a Subject entity, from a code alone, or from id, code and
 * name; toString hands code, a dash separator and name to Misc.buildString.
 */
package app.dto;

import entities.Subject;

import com.midanix.components.misc.Misc;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class SubjectDto implements CodeItem, Serializable {

    private static final long   serialVersionUID = 1342339828312524968L;

    private final Long          id;
    private final String        codigo;
    private final String        nombre;

    public SubjectDto(Subject asignatura) {
        this.id = asignatura.getId();
        this.codigo = asignatura.getCodigo();
        this.nombre = asignatura.getNombre();
    }

    /**
     * Only the code is set, so toString passes a null nombre to Misc.buildString.
     */
    public SubjectDto(String codigo) {
        this.id = null;
        this.codigo = codigo;
        this.nombre = null;
    }

    @Override
    public String toString() {
        return Misc.buildString(new Object[]{codigo, " - ", nombre});
    }

}
