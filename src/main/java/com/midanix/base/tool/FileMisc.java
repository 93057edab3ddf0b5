package com.midanix.base.tool;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Utilidades de ficheros.
 */
public final class FileMisc {

	private FileMisc() {
	}

	/**
	 * Detecta la codificación de un fichero de texto: la de su BOM si lo tiene,
	 * UTF-8 si su contenido es UTF-8 válido, y si no ISO-8859-1.
	 *
	 * @param fichero ruta del fichero
	 * @return nombre de la codificación
	 */
	public static String getFileEncoding(final String fichero) {
		final byte[] bytes;
		try {
			// Reads the whole file into memory; read errors come out unchecked.
			bytes = Files.readAllBytes(Paths.get(fichero));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// BOMs are checked first. A UTF-16 BOM is not valid UTF-8, so without these checks UTF-16
		// files would fall through to ISO-8859-1.
		if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF)
			return StandardCharsets.UTF_8.name();
		if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF)
			return StandardCharsets.UTF_16BE.name();
		if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE)
			return StandardCharsets.UTF_16LE.name();
		try {
			// The strict decoder throws on any invalid sequence instead of replacing it. Pure
			// ASCII and an empty file both report UTF-8.
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
			return StandardCharsets.UTF_8.name();
		} catch (CharacterCodingException e) {
			// ISO-8859-1 maps every byte, so this fallback never fails.
			return StandardCharsets.ISO_8859_1.name();
		}
	}
}
