/*
 * SUSTITUTO (stand-in) del traductor real: el servicio web de traducción de Google no está
 * disponible aquí. En lugar de traducir, marca cada texto con el idioma de destino, por ejemplo
 * "[en] texto". Ver DESIGN.md §5 y el README.
 */
package com.midanix.base.tool;

/**
 * Traductor de textos entre idiomas (sustituto: marca el texto con el idioma de destino).
 */
public class GoogleTranslate {

	/**
	 * @param texto texto que se traduce; {@code null} o vacío se devuelve tal cual
	 * @param origen código del idioma del texto
	 * @param destino código del idioma al que se traduce
	 * @return el texto precedido de {@code [destino]}
	 */
	public String translate(final String texto, final String origen, final String destino) {
		return texto == null || texto.isEmpty() ? texto : "[" + destino + "] " + texto;
	}
}
