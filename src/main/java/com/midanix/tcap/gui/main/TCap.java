package com.midanix.tcap.gui.main;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;

import javax.annotation.PostConstruct;
import javax.swing.SwingUtilities;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

import com.midanix.tcap.db.repository.GrupoRepository;
import com.midanix.tcap.db.repository.UsuarioRepository;

import entities.ConfiguracionGrupos;
import entities.Grupo;
import entities.Usuario;
import enums.LanguageType;
import session.AppSession;

/**
 * Arranque del programa y configuración de Spring: rellena la sesión con los ajustes de
 * {@code application.properties} y muestra la ventana principal.
 * <p>
 * La identificación de usuarios es del programa completo; aquí la sustituye el ajuste
 * {@code tcap.usuario}, que nombra al usuario de la sesión (se busca en la base de datos).
 */
@SpringBootApplication(scanBasePackages = {"com.midanix", "app", "torvotor"})
@EntityScan(basePackages = {"entities", "media"})
@EnableJpaRepositories(basePackages = "com.midanix.tcap.db.repository")
public class TCap {

	// Set when Spring builds the bean, so getInstance returns null before startup.
	private static TCap instance;

	@Autowired
	private ApplicationContext context;

	@Autowired
	private UsuarioRepository usuarioRepository;

	@Autowired
	private GrupoRepository grupoRepository;

	@Value("${tcap.idioma:}")
	private String idioma;

	@Value("${tcap.idioma-traduccion:}")
	private String idiomaTraduccion;

	@Value("${tcap.codigo-barras:false}")
	private boolean codigoBarras;

	@Value("${tcap.dni.formato:*}")
	private String formatoDni;

	@Value("${tcap.dni.centro:false}")
	private boolean dniCentro;

	@Value("${tcap.dni.decimales:0}")
	private int dniDecimales;

	@Value("${tcap.dni.enteros:0}")
	private int dniEnteros;

	@Value("${tcap.usuario:}")
	private String usuario;

	@Value("${tcap.grupo:}")
	private String grupo;

	@Value("${tcap.grupo.por-codigo:true}")
	private boolean grupoPorCodigo;

	private MainForm mainForm;

	@PostConstruct
	void registrar() {
		instance = this;
	}

	public static TCap getInstance() {
		return instance;
	}

	public static void main(final String[] args) {
		// Spring Boot makes the JVM headless by default, and Swing windows need that turned off.
		new SpringApplicationBuilder(TCap.class).headless(false).run(args).getBean(TCap.class).iniciar();
	}

	/**
	 * Rellena la sesión y muestra la ventana principal.
	 */
	public void iniciar() {
		// The session is filled before the window bean is created, because MainForm reads it while
		// loading centres.
		final AppSession sesion = AppSession.getInstance();
		sesion.setLanguage(LanguageType.fromCode(idioma));
		sesion.setTranslationLanguage(LanguageType.fromCode(idiomaTraduccion));
		sesion.setCodigoBarras(codigoBarras);
		sesion.setFormatoDni(formatoDni);
		sesion.setCentro(dniCentro);
		sesion.setDecimales(dniDecimales);
		sesion.setEnteros(dniEnteros);
		// With no matching user, u stays null: the session is admin and groups are not limited to
		// a user.
		final Usuario u = usuarioRepository.findByUsuario(usuario).orElse(null);
		sesion.setUsuario(u);
		// un usuario sin centro ve todos los centros
		sesion.setAdmin(u == null || u.getCentroId() == null);
		sesion.setConfiguracionGrupos(new ConfiguracionGrupos(grupoPorCodigo, u == null ? null : u.getId()));
		// The group is looked up with a probe Grupo that carries only the configured code.
		final Grupo buscado = new Grupo();
		buscado.setCodigo(grupo);
		sesion.setGrupo(grupoRepository.findGrupo(buscado).orElse(null));
		// Swing components are created and shown on the event dispatch thread.
		SwingUtilities.invokeLater(() -> {
			mainForm = context.getBean(MainForm.class);
			mainForm.setVisible(true);
		});
	}

	public MainForm getMainForm() {
		return mainForm;
	}

	/**
	 * @return el lector de códigos de barras conectado; no hay ninguno (null)
	 */
	public Object getLector() {
		return null;
	}

	/**
	 * Atajos de la ventana principal: Ctrl+I importa preguntas y Ctrl+P las mueve. Solo actúan
	 * sobre teclas pulsadas en la propia ventana principal.
	 */
	public void handleKeyEvent(final KeyEvent e) {
		// Ignored before the window exists, without Ctrl, or when the key comes from another
		// window such as a dialog.
		if (mainForm == null || !e.isControlDown() || SwingUtilities.getWindowAncestor(e.getComponent()) != mainForm)
			return;
		if (e.getKeyCode() == KeyEvent.VK_I)
			mainForm.importarPreguntas();
		else if (e.getKeyCode() == KeyEvent.VK_P)
			mainForm.moverPreguntas();
	}

	/**
	 * @return el tamaño de la ventana principal, o el del escritorio si aún no se muestra
	 */
	public Dimension getWindowSize() {
		// Before the window is shown, the maximum window bounds of the desktop are returned
		// instead.
		return mainForm != null && mainForm.isShowing() ? mainForm.getSize()
				: GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getSize();
	}
}
