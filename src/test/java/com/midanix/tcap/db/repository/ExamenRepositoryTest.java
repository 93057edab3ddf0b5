/*
 * Tests exam queries, grading, state changes, cascading deletes and PDF generation, with each test
 * rolled back. Setup builds the TEST exam "Parcial" with two copied questions, one formula, two
 * models and one graded student, then flushes and clears. The PDF tests read the generated files
 * back with PDFBox and look for text fragments in them.
 */
package com.midanix.tcap.db.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.gui.main.TCap;

import app.dto.CourseDto;
import app.dto.NotaDto;
import app.ixsatix.PreguntaEnExamenDto;
import app.ixsatix.ResultadoGeneracion;
import entities.Barcode;
import entities.Correccion;
import entities.Exam;
import entities.ExamError;
import entities.Formula;
import entities.ModeloExamen;
import entities.Nota;
import entities.PreguntaEnExamen;
import entities.PreguntaEnExamenIdioma;
import enums.EstadoExamen;
import enums.TipoGeneracion;
import enums.TipoPregunta;
import media.ImagenPregunta;
import results.ResultadoDto;
import session.ConversionUtil.TipoPlantilla;

@SpringBootTest(classes = TCap.class, properties = "spring.datasource.url=jdbc:h2:mem:tcap;MODE=MySQL;DB_CLOSE_DELAY=-1")
@Transactional
class ExamenRepositoryTest {

	/**
	 * These are JPQL entity names rather than table names, because filas builds a JPQL COUNT query
	 * from them.
	 */
	private static final List<String> TABLAS = List.of("Examen", "PreguntaEnExamen", "RespuestaEnExamen",
			"PreguntaEnExamenIdioma", "Nota", "Correccion", "CorregirError", "ModeloExamen", "Formula", "CodigoBarras");

	@Autowired
	private ExamenRepository repository;

	@Autowired
	private ExamenDesarrolloRepository desarrolloRepository;

	@Autowired
	private EntityManager em;

	@TempDir
	Path carpeta;

	private Datos datos;

	private Exam examen;

	private PreguntaEnExamen pe1;

	private PreguntaEnExamen pe2;

	private Nota nota;

	/**
	 * Course DTO with a null id and code KX, matching the Datos suffix. It is passed only to the
	 * document generators, which print it in headers.
	 */
	private final CourseDto curso = new CourseDto(null, "KX", "Curso X");

	@BeforeEach
	void datos() {
		datos = new Datos(em, "X");
		final var tema = datos.tema("Tema", 1);
		examen = datos.examen("Parcial", LocalDate.of(2024, 5, 20), TipoPregunta.TEST, EstadoExamen.NUEVO);
		pe1 = datos.enExamen(examen, datos.pregunta(tema, TipoPregunta.TEST, "¿Cuánto vale π?", 1), 1);
		pe2 = datos.enExamen(examen, datos.pregunta(tema, TipoPregunta.TEST, "Capital de Francia", 2), 2);
		// Both of pe2's answers become "A+", so its correct key reads "AB", while pe1 keeps "A"
		// because only its first answer is "A+".
		pe2.getRespuestas().forEach(r -> r.setValor("A+"));
		// Only pe1 gets hit counts, so pe2's summary shows null/null.
		pe1.setAciertos(3);
		pe1.setTotal(4);
		final Formula formula = new Formula();
		formula.setExamen(examen);
		formula.setExpresion("aciertos - errores / 3");
		em.persist(formula);
		for (int m = 1; m <= 2; m++) {
			final ModeloExamen modelo = new ModeloExamen();
			modelo.setExamen(examen);
			modelo.setModelo(m);
			em.persist(modelo);
		}
		// The single grade is 6, for Ana Zapata with DNI 22222222B.
		nota = datos.nota(examen, datos.matricula("Ana", "Zapata", "22222222B"), "6");
		em.flush();
		em.clear();
	}

	private static String texto(final File fichero) throws Exception {
		// Loads the PDF, returns all of its text, and closes the document through
		// try-with-resources.
		try (PDDocument documento = PDDocument.load(fichero)) {
			return new PDFTextStripper().getText(documento);
		}
	}

	private static void muestraPreguntas(final List<File> ficheros, final int numero) throws Exception {
		assertEquals(numero, ficheros.size());
		for (File fichero : ficheros)
			assertTrue(texto(fichero).contains("¿Cuánto vale ?") && texto(fichero).contains("Capital de Francia"));
	}

	@Test
	void findExamenCompleto() {
		final Exam leido = repository.findExamenCompleto(examen.getId()).get();
		assertEquals("aciertos - errores / 3", leido.getFormula().getExpresion());
		assertEquals(2, leido.getModelos().size());
		// An unknown id yields an empty Optional rather than an exception.
		assertTrue(repository.findExamenCompleto(-1L).isEmpty());
	}

	@Test
	void findById() {
		assertEquals(2, repository.findById(examen.getId()).get().getModelos().size());
	}

	@Test
	void getFormulaByExamen() {
		// The returned formula's id equals the exam id. An unknown exam gives null.
		assertEquals(examen.getId(), repository.getFormulaByExamen(examen.getId()).getId());
		assertNull(repository.getFormulaByExamen(-1L));
	}

	@Test
	void getTablaExamen() {
		assertArrayEquals(new String[][] {{"1", "¿Cuánto vale π?", "A"}, {"2", "Capital de Francia", "AB"}},
				repository.getTablaExamen(examen.getId()));
	}

	@Test
	void getPreguntasExamen() {
		final Map<Long, PreguntaEnExamenDto> preguntas = repository.getPreguntasExamen(null, examen.getId(), TipoPregunta.TEST, false);
		// Copying the key set into a list checks that entries come back in question order, pe1
		// then pe2. With the copy flag set the DTO loses its idPreguntaEnExamen but keeps its
		// text, and asking for DESARROLLO on this TEST exam returns nothing.
		assertEquals(List.of(pe1.getId(), pe2.getId()), List.copyOf(preguntas.keySet()));
		assertEquals(pe2.getId(), preguntas.get(pe2.getId()).getIdPreguntaEnExamen());
		final Map<Long, PreguntaEnExamenDto> copias = repository.getPreguntasExamen(null, examen.getId(), TipoPregunta.TEST, true);
		assertNull(copias.get(pe2.getId()).getIdPreguntaEnExamen());
		assertEquals("Capital de Francia", copias.get(pe2.getId()).getTexto());
		assertTrue(repository.getPreguntasExamen(null, examen.getId(), TipoPregunta.DESARROLLO, false).isEmpty());
	}

	@Test
	void getResumenExamen() {
		assertEquals(List.of("¿Cuánto vale π?:3/4", "Capital de Francia:null/null"), repository.getResumenExamen(examen.getId())
				.stream().map(f -> f.getTexto() + ":" + f.getAciertos() + "/" + f.getTotal()).toList());
	}

	@Test
	void calcularNotas() {
		final NotaDto dto = new NotaDto(null, "Zapata", "22222222B", "22222222B", new BigDecimal("9.25"), null);
		// The returned list equals the input. After clearing, the stored grade is compared with
		// compareTo so that a different scale, such as 9.250, still matches 9.25.
		assertEquals(List.of(dto), repository.calcularNotas(null, null, examen.getId(), List.of(dto), false));
		em.clear();
		assertEquals(0, new BigDecimal("9.25").compareTo(em.find(Nota.class, nota.getId()).getNota()));
	}

	@Test
	void cambiarEstado() {
		repository.cambiarEstado(examen.getId(), EstadoExamen.CERRADO);
		// Flushing and clearing make find reload the exam from the database instead of returning
		// the managed instance.
		em.flush();
		em.clear();
		assertEquals(EstadoExamen.CERRADO, em.find(Exam.class, examen.getId()).getEstado());
	}

	private long filas(final String entidad) {
		return em.createQuery("SELECT COUNT(x) FROM " + entidad + " x", Long.class).getSingleResult();
	}

	@Test
	void deleteExamenCompleto() {
		// Adds one row of each dependent kind that setup does not create: a correction, a
		// translation, an error and a barcode range. This way each of the ten counted entities has
		// rows before the delete.
		final Exam e = em.find(Exam.class, examen.getId());
		final Correccion correccion = new Correccion();
		correccion.setNota(em.find(Nota.class, nota.getId()));
		em.persist(correccion);
		em.persist(PreguntaEnExamenIdioma.builder().examen(e).pregunta(em.find(PreguntaEnExamen.class, pe1.getId()))
				.texto("How much is pi?").idioma("en").imagen(new ImagenPregunta(new byte[] {1})).build());
		final ExamError error = new ExamError();
		error.setExamen(e);
		em.persist(error);
		em.persist(Barcode.builder().examen(e).codigoInicial("1").codigoFinal("9").build());
		em.flush();
		em.clear();
		repository.deleteExamenCompleto(examen.getId());
		// The context is cleared after the delete so that entities still held in it do not affect
		// the checks that follow.
		em.clear();
		for (String tabla : TABLAS)
			assertEquals(0, filas(tabla), tabla);
	}

	@Test
	void deleteExamenConDependencias() {
		// A second exam of type DESARROLLO gets its own student, grade, correction and formula.
		// After the delete only the setup grade remains, no corrections remain, and one formula
		// remains, the setup exam's.
		final Exam e = datos.examen("Desarrollo", LocalDate.of(2024, 6, 1), TipoPregunta.DESARROLLO, EstadoExamen.DESARROLLO_CERRADO);
		final Correccion correccion = new Correccion();
		correccion.setNota(datos.nota(e, datos.matricula("Luis", "Moreno", "3C"), "5"));
		em.persist(correccion);
		final Formula formula = new Formula();
		formula.setExamen(e);
		em.persist(formula);
		em.flush();
		em.clear();
		desarrolloRepository.deleteExamenConDependencias(e.getId());
		em.clear();
		assertNull(em.find(Exam.class, e.getId()));
		assertEquals(List.of(nota.getId()), em.createQuery("SELECT n.id FROM Nota n", Long.class).getResultList());
		assertEquals(0, filas("Correccion"));
		assertEquals(1, filas("Formula"));
	}

	@Test
	void generarPdfExamen() throws Exception {
		final ExamenDto dto = new ExamenDto(examen.getId(), null);
		// The NORMAL generation with the SECUNDARIA template produces two files, and the second is
		// marked "Modelo: 2". The CODIGO_BARRAS generation writes to a subfolder with the GENERAL
		// template, and its header carries "KX - Curso X" from the course DTO.
		final ResultadoGeneracion secundaria = repository.generarPdfExamen(null, curso, dto, carpeta.toString(),
				TipoGeneracion.NORMAL, TipoPlantilla.SECUNDARIA, null, null, null, null, null, false, false);
		muestraPreguntas(secundaria.getFicheros(), 2);
		assertTrue(texto(secundaria.getFicheros().get(1)).contains("Modelo: 2"));
		final ResultadoGeneracion general = repository.generarPdfExamen(null, curso, dto, carpeta.resolve("g").toString(),
				TipoGeneracion.CODIGO_BARRAS, TipoPlantilla.GENERAL, 2, 2, 1, 2, null, false, false);
		muestraPreguntas(general.getFicheros(), 2);
		assertTrue(texto(general.getFicheros().get(0)).contains("KX - Curso X"));
	}

	@Test
	void generarExamenCorregido() throws Exception {
		// Two scanned results, with marked answers "BA" and "A". Full correction gives two files.
		// The simple variant, given only the first result, gives one file, which shows B as marked
		// and pe2's key AB as correct.
		final List<ResultadoDto> resultados = List.of(new ResultadoDto("H1", 1, "BA"), new ResultadoDto("H2", 2, "A"));
		muestraPreguntas(repository.generarExamenCorregido(resultados, curso, examen.getId(), TipoGeneracion.NORMAL,
				TipoPlantilla.GENERAL, null, false).getFicheros(), 2);
		final List<File> simple = repository.generarExamenCorregidoSimple(resultados.subList(0, 1), curso,
				examen.getId(), TipoGeneracion.CODIGO_BARRAS, TipoPlantilla.SECUNDARIA, null, false).getFicheros();
		muestraPreguntas(simple, 1);
		assertTrue(texto(simple.get(0)).contains("Marcada: B") && texto(simple.get(0)).contains("Correcta: AB"));
	}

	@Test
	void generarFichaNota() throws Exception {
		// The sheet shows the name as "surname, first name" and the grade passed in, 7.5, rather
		// than the stored 6.
		final String ficha = texto(repository.generarFichaNota(null, examen.getId(), nota.getId(), new BigDecimal("7.5"), 2, false));
		assertTrue(ficha.contains("Zapata, Ana") && ficha.contains("22222222B") && ficha.contains("Nota: 7.5"), ficha);
	}

	@Test
	void generarInformes() throws Exception {
		// One report is made per grade id, and it shows the stored grade of 6.
		final List<File> informes = repository.generarInformes(examen.getId(), List.of(nota.getId()), false);
		assertEquals(1, informes.size());
		assertTrue(texto(informes.get(0)).contains("Zapata, Ana") && texto(informes.get(0)).contains("Nota: 6"));
	}

	@Test
	void exportarExamen() throws Exception {
		final File fichero = carpeta.resolve("exportado.pdf").toFile();
		// Writes a single PDF to the given path. Its header joins the description and the date as
		// dd/MM/yyyy.
		repository.exportarExamen(curso, examen.getId(), fichero.getPath(), true);
		muestraPreguntas(List.of(fichero), 1);
		assertTrue(texto(fichero).contains("Parcial - 20/05/2024"));
	}
}
