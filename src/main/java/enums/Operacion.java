package enums;

import java.awt.Color;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Operación registrada en una revisión de auditoría, con su código de tipo de revisión y sus
 * colores en las tablas de historial.
 */
@Getter
@AllArgsConstructor
public enum Operacion {

	/**
	 * Codes match Envers RevisionType ordinals: 0 add, 1 modify, 2 delete.
	 */
	CREACION((byte) 0, new Color(220, 255, 220), new Color(150, 220, 150)),
	MODIFICACION((byte) 1, new Color(255, 250, 205), new Color(240, 220, 120)),
	BORRADO((byte) 2, new Color(255, 220, 220), new Color(230, 150, 150));

	private final byte codigo;

	private final Color color;

	private final Color selectedColor;
}
