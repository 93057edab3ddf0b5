/*
 * Each public method builds lists of text lines (one list per sheet) from cabecera and hojaExamen
 * or hojaNota, then hands them to escribir. escribir passes each sheet through partir and limpiar
 * and opens a new A4 page whenever the text would go below the margin.
 */
package com.midanix.tcap.db.repository;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.springframework.stereotype.Component;

import com.midanix.base.exception.ProcessException;

import app.dto.CourseDto;
import app.dto.NotaDto;
import app.ixsatix.ResultadoGeneracion;
import entities.Alumno;
import entities.Exam;
import entities.ModeloExamen;
import entities.Nota;
import entities.PreguntaEnExamen;
import entities.RespuestaExamen;
import results.ResultadoDto;
import session.ConversionUtil;
import session.ConversionUtil.TipoPlantilla;

/**
 * SUSTITUTO del generador y corrector de hojas de examen. El real maqueta las hojas (plantillas,
 * columnas, códigos de barras), corrige las hojas leídas y calcula las notas con la fórmula del
 * examen; ningún paquete lo hace. Este escribe páginas PDF de texto con los datos del examen: una
 * por modelo para un examen, una por resultado para un examen corregido y una por nota para las
 * fichas y los informes (sin carpeta dada, en {@code ~/TCap}); {@link #calcularNotas} guarda la
 * nota de cada alumno tal como viene.
 */
@Component
class GeneradorExamenes {

	private static final PDFont FUENTE = PDType1Font.HELVETICA;

	private static final float TAMANO = 11;

	private static final float MARGEN = 50;

	private static final float INTERLINEA = 14;

	private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

	@PersistenceContext
	private EntityManager entityManager;

	ResultadoGeneracion generarPdfExamen(final CourseDto cursoDto, final Exam examen,
			final List<PreguntaEnExamen> preguntas, final String directorio, final TipoPlantilla plantilla,
			final boolean mostrarPreguntas, final boolean mostrarCodigo) {
		final List<File> ficheros = new ArrayList<>();
		for (Integer modelo : modelos(examen))
			ficheros.add(escribir(new File(directorio, "examen-" + examen.getId() + "-" + modelo + ".pdf"),
					List.of(hojaExamen(cursoDto, examen, preguntas, modelo, plantilla, mostrarPreguntas, mostrarCodigo))));
		return new ResultadoGeneracion(ficheros);
	}

	void exportarExamen(final CourseDto cursoDto, final Exam examen, final List<PreguntaEnExamen> preguntas,
			final String fichero, final boolean mostrarCodigo) {
		escribir(new File(fichero), modelos(examen).stream()
				.map(m -> hojaExamen(cursoDto, examen, preguntas, m, null, true, mostrarCodigo)).toList());
	}

	ResultadoGeneracion generarExamenCorregido(final CourseDto cursoDto, final Exam examen,
			final List<PreguntaEnExamen> preguntas, final boolean mostrarCodigo, final List<ResultadoDto> resultados) {
		final List<File> ficheros = new ArrayList<>();
		for (ResultadoDto resultado : resultados) {
			final List<String> hoja = cabecera(cursoDto, examen);
			hoja.add("Hoja: " + resultado.getCodigo() + "   Modelo: " + resultado.getModelo());
			final String marcadas = Objects.toString(resultado.getRespuestas(), "");
			for (int i = 0; i < preguntas.size(); i++) {
				hoja.add((i + 1) + ". " + preguntas.get(i).getTexto());
				hoja.add("    Marcada: " + (i < marcadas.length() ? marcadas.charAt(i) : ' ') + "   Correcta: "
						+ ExamenCustomImpl.correctas(preguntas.get(i)));
			}
			ficheros.add(escribir(carpeta("corregido-" + examen.getId() + "-" + (ficheros.size() + 1)), List.of(hoja)));
		}
		return new ResultadoGeneracion(ficheros);
	}

	File generarFichaNota(final Exam examen, final Long idNota, final BigDecimal nota, final int modelo) {
		final Nota n = entityManager.find(Nota.class, idNota);
		final List<String> hoja = hojaNota(examen, n, nota == null ? n.getNota() : nota);
		hoja.add("Modelo: " + modelo);
		return escribir(carpeta("nota-" + idNota), List.of(hoja));
	}

	List<File> generarInformes(final Exam examen, final List<Long> idsNota) {
		final List<File> ficheros = new ArrayList<>();
		for (Long idNota : idsNota) {
			final Nota n = entityManager.find(Nota.class, idNota);
			final List<String> hoja = hojaNota(examen, n, n.getNota());
			hoja.add("Nota máxima: " + Objects.toString(n.getNotaMaxima(), ""));
			ficheros.add(escribir(carpeta("informe-" + idNota), List.of(hoja)));
		}
		return ficheros;
	}

	/**
	 * Guarda la nota de cada dto en la nota del examen del alumno con su código.
	 */
	List<NotaDto> calcularNotas(final Exam examen, final List<NotaDto> dtos) {
		for (NotaDto dto : dtos)
			entityManager.createQuery("""
					UPDATE Nota n
					   SET n.nota = :nota
					 WHERE n.examen.id = :idExamen
					   AND n.alumnoCurso.id IN (SELECT l.id FROM AlumnoCurso l WHERE l.alumno.codigo = :codigo)
					""")
					.setParameter("nota", dto.getNota())
					.setParameter("idExamen", existente(examen).getId())
					.setParameter("codigo", dto.getCodigo())
					.executeUpdate();
		return dtos;
	}

	/**
	 * @return los números de modelo del examen; sin modelos, el 1
	 */
	private static List<Integer> modelos(final Exam examen) {
		final List<Integer> modelos = existente(examen).getModelos().stream().map(ModeloExamen::getModelo)
				.filter(Objects::nonNull).sorted().toList();
		return modelos.isEmpty() ? List.of(1) : modelos;
	}

	private static Exam existente(final Exam examen) {
		if (examen == null)
			throw new ProcessException("El examen no existe");
		return examen;
	}

	private static List<String> cabecera(final CourseDto cursoDto, final Exam examen) {
		final List<String> lineas = new ArrayList<>();
		lineas.add("Examen: " + Objects.toString(existente(examen).getDescripcion(), "")
				+ (examen.getFecha() == null ? "" : " - " + FECHA.format(examen.getFecha())));
		if (cursoDto != null)
			lineas.add("Curso: " + cursoDto);
		return lineas;
	}

	private static List<String> hojaExamen(final CourseDto cursoDto, final Exam examen,
			final List<PreguntaEnExamen> preguntas, final int modelo, final TipoPlantilla plantilla,
			final boolean mostrarPreguntas, final boolean mostrarCodigo) {
		final List<String> hoja = cabecera(cursoDto, examen);
		hoja.add("Modelo: " + modelo + (plantilla == null ? "" : "   Plantilla: " + plantilla));
		if (mostrarCodigo)
			hoja.add("Código: " + examen.getId() + "-" + modelo);
		for (int i = 0; mostrarPreguntas && i < preguntas.size(); i++) {
			hoja.add((i + 1) + ". " + preguntas.get(i).getTexto());
			final List<RespuestaExamen> respuestas = preguntas.get(i).getRespuestas().stream()
					.sorted(Comparator.comparing(RespuestaExamen::getOrden, Comparator.nullsLast(Comparator.naturalOrder())))
					.toList();
			for (int j = 0; j < respuestas.size(); j++)
				hoja.add("    " + (char) ('A' + j) + ") " + respuestas.get(j).getTexto());
		}
		return hoja;
	}

	private static List<String> hojaNota(final Exam examen, final Nota nota, final BigDecimal calificacion) {
		final List<String> hoja = cabecera(null, examen);
		final Alumno alumno = nota.getAlumnoCurso().getAlumno();
		hoja.add("Alumno: " + ConversionUtil.getFullName(alumno.getApellidos(), alumno.getNombre()));
		hoja.add("DNI: " + Objects.toString(alumno.getDni(), "") + "   Código: " + Objects.toString(alumno.getCodigo(), ""));
		hoja.add("Hoja: " + Objects.toString(nota.getCodigo(), ""));
		hoja.add("Nota: " + Objects.toString(calificacion, ""));
		return hoja;
	}

	private static File carpeta(final String nombre) {
		return new File(new File(System.getProperty("user.home"), "TCap"), nombre + ".pdf");
	}

	/**
	 * Escribe cada hoja (sus líneas, partidas al ancho de la página) desde una página nueva.
	 */
	private static File escribir(final File fichero, final List<List<String>> hojas) {
		fichero.getAbsoluteFile().getParentFile().mkdirs();
		try (PDDocument documento = new PDDocument()) {
			for (List<String> hoja : hojas) {
				PDPageContentStream texto = null;
				float y = 0;
				for (String linea : partir(hoja)) {
					if (texto == null || y < MARGEN) {
						cerrar(texto);
						final PDPage pagina = new PDPage(PDRectangle.A4);
						documento.addPage(pagina);
						texto = new PDPageContentStream(documento, pagina);
						texto.beginText();
						texto.setFont(FUENTE, TAMANO);
						texto.setLeading(INTERLINEA);
						y = pagina.getMediaBox().getHeight() - MARGEN;
						texto.newLineAtOffset(MARGEN, y);
					}
					texto.showText(linea);
					texto.newLine();
					y -= INTERLINEA;
				}
				cerrar(texto);
			}
			documento.save(fichero);
		} catch (IOException e) {
			throw new ProcessException("No se puede escribir " + fichero, e);
		}
		return fichero;
	}

	private static void cerrar(final PDPageContentStream texto) throws IOException {
		if (texto != null) {
			texto.endText();
			texto.close();
		}
	}

	/**
	 * Parte las líneas por palabras al ancho de la página, con los caracteres que la fuente no
	 * puede escribir cambiados por '?'.
	 */
	private static List<String> partir(final List<String> lineas) throws IOException {
		final float ancho = (PDRectangle.A4.getWidth() - 2 * MARGEN) * 1000 / TAMANO;
		final List<String> partidas = new ArrayList<>();
		for (String linea : lineas) {
			final String limpia = limpiar(linea);
			if (FUENTE.getStringWidth(limpia) <= ancho) {
				partidas.add(limpia);
				continue;
			}
			final StringBuilder actual = new StringBuilder();
			for (String palabra : limpia.split(" ")) {
				if (actual.length() > 0 && FUENTE.getStringWidth(actual + " " + palabra) > ancho) {
					partidas.add(actual.toString());
					actual.setLength(0);
				}
				actual.append(actual.length() > 0 ? " " : "").append(palabra);
			}
			partidas.add(actual.toString());
		}
		return partidas;
	}

	private static String limpiar(final String texto) {
		final StringBuilder limpio = new StringBuilder();
		for (char c : Objects.toString(texto, "").toCharArray()) {
			if (Character.isWhitespace(c)) {
				limpio.append(' ');
				continue;
			}
			try {
				FUENTE.encode(String.valueOf(c));
				limpio.append(c);
			} catch (IllegalArgumentException | IOException e) {
				limpio.append('?');
			}
		}
		return limpio.toString();
	}
}
