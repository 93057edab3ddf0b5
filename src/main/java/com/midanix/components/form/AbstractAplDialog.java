package com.midanix.components.form;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FocusTraversalPolicy;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.XMLDecoder;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;
import javax.validation.ConstraintViolation;

/**
 * Diálogo modal de la aplicación construido desde un fichero de formulario.
 * <p>
 * El formulario es un recurso del classpath (por ejemplo {@code jfd/MoverPreguntas.jfd}) escrito con
 * {@link java.beans.XMLEncoder}: su objeto raíz es el panel de contenido del diálogo, y cada
 * componente que usa el código lleva su nombre ({@code setName}). Las subclases piden los
 * componentes por nombre ({@code getLabel}, {@code getComboBox}...), que les pone textos y ayudas
 * del fichero de mensajes, y los registra en {@link #controles}. El nombre del formulario
 * ({@link #CLASE}) da la clave del título ({@code CLASE + ".title"}).
 */
public abstract class AbstractAplDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	/** Nombre del formulario: prefijo de la clave de su título y nombre de sus tareas. */
	protected final String CLASE;

	/** Controles del formulario, que se desactivan mientras se cargan datos. */
	protected final Controles controles = new Controles();

	/** Etiqueta de estado del formulario (componente {@code lblEstado}). */
	protected final AplLabel lblEstado;

	private final Map<String, Component> componentes = new HashMap<>();
	private final Map<Container, ButtonGroup> grupos = new HashMap<>();
	private final String formulario;
	private String estadoPrevio;

	/**
	 * Carga el formulario, lo pone como contenido del diálogo y atiende el teclado y el cierre.
	 *
	 * @param padre ventana padre
	 * @param formulario recurso del classpath con el formulario
	 * @param nombre nombre del formulario ({@link #CLASE})
	 */
	protected AbstractAplDialog(final Window padre, final String formulario, final String nombre) {
		// Blocks input to every other window of the application while open.
		super(padre, ModalityType.APPLICATION_MODAL);
		this.formulario = formulario;
		this.CLASE = nombre;
		// The content pane is set first, because registrar walks getContentPane() to index the
		// named components.
		setContentPane(cargar(formulario));
		registrar(getContentPane());
		// Every form must contain a component named lblEstado, or construction fails with
		// InfrastructureException.
		lblEstado = buscar("lblEstado");

		// The window never closes by itself; windowClosing calls salir, which decides what
		// happens.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				salir();
			}
		});
		// createKeyHandler runs inside this constructor, before subclass field initializers, so
		// overrides must not rely on subclass fields. Only components present now get the
		// listener.
		atenderTeclado(getContentPane(), createKeyHandler());
	}

	/**
	 * Las subclases atienden aquí las acciones de sus botones, tras llamar a este método.
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		// Sin acciones comunes: todos los botones son de cada formulario
	}

	/**
	 * Salida del formulario (tecla Escape o cierre de la ventana).
	 */
	public abstract void salir();

	/**
	 * Pone el foco en el componente inicial del formulario.
	 */
	public abstract void setFoco();

	/**
	 * Ajusta el estado de los controles tras abrir el formulario o cargar datos.
	 */
	protected abstract void ajustarControles();

	/**
	 * Ayuda del formulario (tecla F1).
	 */
	protected abstract void ayuda();

	/**
	 * @return las violaciones de las restricciones de los datos del componente, o {@code null}
	 */
	protected abstract Set<ConstraintViolation<?>> validar(Component componente);

	/**
	 * @return el gestor de teclado del formulario; las subclases lo amplían con sus atajos
	 */
	protected DialogKeyHandler createKeyHandler() {
		return new DialogKeyHandler(this);
	}

	/**
	 * @return el título del formulario ({@code CLASE + ".title"} del fichero de mensajes)
	 */
	public String getTitulo() {
		return Misc.getBundle(CLASE + ".title");
	}

	/**
	 * Fija el orden del foco: los componentes dados, en ese orden y de forma circular, saltando los
	 * que no pueden tenerlo.
	 */
	public void setFocusTraversalPolicy(final Component[] orden) {
		// Arrays.asList wraps the array without copying it, so later changes to the array change
		// the order.
		setFocusTraversalPolicy(new OrdenFoco(orden));
	}

	/**
	 * Vacía el formulario: quita la selección de las listas desplegables, casillas y grupos de
	 * botones de opción, y el texto de la etiqueta de estado.
	 */
	protected void limpiarForm() {
		for (Component componente : controles.lista) {
			// Only controls obtained through the get methods are reset. Index -1 leaves a combo
			// with no selection.
			if (componente instanceof JComboBox<?> combo) {
				combo.setSelectedIndex(-1);
			} else if (componente instanceof JCheckBox casilla) {
				casilla.setSelected(false);
			}
		}
		// Radio buttons are not JCheckBox, so they are cleared through their groups.
		grupos.values().forEach(ButtonGroup::clearSelection);
		lblEstado.setText("");
	}

	/**
	 * Indica que se están cargando datos: cursor de espera, controles desactivados y un texto en la
	 * etiqueta de estado. {@link #ajustarCarga()} y {@code controles.activar()} lo deshacen.
	 *
	 * @param accion acción en curso: su texto es {@code cargandoDatos.<accion>} del fichero de
	 *            mensajes, o la propia acción si no existe esa clave
	 */
	protected void cargandoDatos(final String accion) {
		// Saved only on the first of nested calls, so ajustarCarga restores the text from before
		// loading, not an earlier loading message.
		if (estadoPrevio == null) {
			estadoPrevio = lblEstado.getText();
		}
		String texto;
		try {
			texto = Misc.getBundle("cargandoDatos." + accion);
		} catch (MissingResourceException e) {
			// A missing key shows the action name itself.
			texto = accion;
		}
		lblEstado.setText(texto);
		// Repeated calls keep the enabled states recorded by the first call.
		controles.desactivar();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/**
	 * Acaba la carga de datos: cursor normal y el texto de estado que había antes.
	 */
	protected void ajustarCarga() {
		// Does not re-enable the controls; callers also call controles.activar().
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		// Without a previous cargandoDatos the status text is left as it is.
		if (estadoPrevio != null) {
			lblEstado.setText(estadoPrevio);
			estadoPrevio = null;
		}
	}

	/**
	 * @param claveTexto clave de su texto, o vacía o {@code null} para dejarla sin texto
	 */
	protected AplLabel getLabel(final String nombre, final String claveTexto) {
		final AplLabel etiqueta = buscar(nombre);
		// A null or empty key keeps the text set in the form file.
		if (tieneClave(claveTexto)) {
			etiqueta.setText(Misc.getBundle(claveTexto));
		}
		return etiqueta;
	}

	/**
	 * @param claveAyuda clave de su texto de ayuda, o {@code null}
	 */
	protected <T> AplComboBox<T> getComboBox(final String nombre, final String claveAyuda) {
		return control(buscar(nombre), claveAyuda);
	}

	/**
	 * La lista desplegable con los elementos dados (el primero, seleccionado).
	 */
	protected <T> AplComboBox<T> getComboBox(final String nombre, final T[] elementos, final String claveAyuda) {
		final AplComboBox<T> combo = getComboBox(nombre, claveAyuda);
		// DefaultComboBoxModel selects the first element when the array is not empty.
		combo.setModel(new DefaultComboBoxModel<>(elementos));
		return combo;
	}

	/**
	 * @param modoSeleccion modo de selección de {@code ListSelectionModel}
	 */
	protected <T> AplCheckboxList<T> getCheckboxList(final String nombre, final int modoSeleccion,
			final String claveAyuda) {
		final AplCheckboxList<T> lista = control(buscar(nombre), claveAyuda);
		lista.setSelectionMode(modoSeleccion);
		return lista;
	}

	/**
	 * El botón, con su icono, su ayuda seguida de los atajos de teclado, y el diálogo como oyente.
	 *
	 * @param icono nombre del icono sin extensión, en {@code icons/} de los recursos
	 * @param atajos textos de los atajos de teclado
	 */
	protected JButton getButton(final String nombre, final String claveAyuda, final String icono,
			final String[] atajos) {
		// Null help key: the tooltip is built below from the help text and the shortcuts together.
		final JButton boton = control(buscar(nombre), null);
		boton.setIcon(MiscComponent.getIcon(icono + ".png"));
		final String ayuda = tieneClave(claveAyuda) ? Misc.getBundle(claveAyuda) : "";
		final String teclas = atajos == null || atajos.length == 0 ? "" : "(" + String.join(", ", atajos) + ")";
		// Example: help "Guardar" with shortcuts {"F2", "Ctrl+S"} gives "Guardar (F2, Ctrl+S)";
		// without help it is "(F2, Ctrl+S)".
		boton.setToolTipText((ayuda + " " + teclas).trim());
		// Call once per button. Each call adds the dialog as a listener and registers the button
		// in controles again.
		boton.addActionListener(this);
		return boton;
	}

	protected JPanel getPanel(final String nombre) {
		return buscar(nombre);
	}

	/**
	 * El panel, con un borde con título.
	 */
	protected JPanel getPanel(final String nombre, final String claveTitulo) {
		final JPanel panel = getPanel(nombre);
		panel.setBorder(new TitledBorder(Misc.getBundle(claveTitulo)));
		return panel;
	}

	protected AplTable getTable(final String nombre) {
		return control(buscar(nombre), null);
	}

	protected JCheckBox getCheckBox(final String nombre, final String claveTexto) {
		final JCheckBox casilla = control(buscar(nombre), null);
		casilla.setText(Misc.getBundle(claveTexto));
		return casilla;
	}

	/**
	 * El botón de opción; los de un mismo panel forman un grupo.
	 */
	protected JRadioButton getRadioButton(final String nombre, final String claveAyuda, final String claveTexto) {
		final JRadioButton opcion = control(buscar(nombre), claveAyuda);
		opcion.setText(Misc.getBundle(claveTexto));
		// Grouped by parent container. Radios in the same panel exclude each other; radios in
		// different panels never do.
		grupos.computeIfAbsent(opcion.getParent(), panel -> new ButtonGroup()).add(opcion);
		return opcion;
	}

	private static Container cargar(final String formulario) {
		// ClassLoader resource: the path is relative to the classpath root, with no leading slash.
		final InputStream entrada = AbstractAplDialog.class.getClassLoader().getResourceAsStream(formulario);
		if (entrada == null) {
			throw new InfrastructureException("No existe el formulario " + formulario);
		}
		final List<Exception> errores = new ArrayList<>();
		// Decoding errors are collected instead of only printed, so the first one is rethrown
		// here.
		try (XMLDecoder lector = new XMLDecoder(entrada, null, errores::add,
				AbstractAplDialog.class.getClassLoader())) {
			final Object raiz = lector.readObject();
			if (!errores.isEmpty()) {
				throw new InfrastructureException(errores.get(0));
			}
			// The root object must be a Container; anything else fails with ClassCastException.
			return (Container) raiz;
		}
	}

	private void registrar(final Container contenedor) {
		for (Component componente : contenedor.getComponents()) {
			if (componente.getName() != null) {
				// For duplicate names the last component found in the walk wins. Unnamed
				// containers are still walked.
				componentes.put(componente.getName(), componente);
			}
			if (componente instanceof Container hijo) {
				registrar(hijo);
			}
		}
	}

	private static void atenderTeclado(final Container contenedor, final DialogKeyHandler gestor) {
		for (Component componente : contenedor.getComponents()) {
			// Every component gets the listener, down to labels and panels, but the content pane
			// itself does not.
			componente.addKeyListener(gestor);
			if (componente instanceof Container hijo) {
				atenderTeclado(hijo, gestor);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private <C extends Component> C buscar(final String nombre) {
		// The cast is unchecked. A component of another type fails with ClassCastException where
		// the caller uses it.
		final Component componente = componentes.get(nombre);
		if (componente == null) {
			throw new InfrastructureException("El formulario " + formulario + " no tiene el componente " + nombre);
		}
		return (C) componente;
	}

	private <C extends JComponent> C control(final C componente, final String claveAyuda) {
		if (tieneClave(claveAyuda)) {
			componente.setToolTipText(Misc.getBundle(claveAyuda));
		}
		// Every control lands here, so it is reset by limpiarForm and disabled during loads.
		controles.lista.add(componente);
		return componente;
	}

	private static boolean tieneClave(final String clave) {
		// Null and empty both mean "no key".
		return clave != null && !clave.isEmpty();
	}

	/**
	 * Controles del formulario. Mientras se cargan datos están desactivados; {@link #activar()}
	 * devuelve a cada uno el estado que tenía antes.
	 */
	public static class Controles {

		private final List<Component> lista = new ArrayList<>();
		private final Map<Component, Boolean> estados = new LinkedHashMap<>();

		private void desactivar() {
			// Only the first call records states. A repeat call before activar would otherwise
			// save false for everything and leave the controls disabled.
			if (estados.isEmpty()) {
				for (Component componente : lista) {
					estados.put(componente, componente.isEnabled());
					componente.setEnabled(false);
				}
			}
		}

		/**
		 * Reactiva los controles desactivados durante una carga de datos; sin carga no hace nada.
		 */
		public void activar() {
			// Restores the recorded states; after activar, or with no load in progress, the map is
			// empty and nothing changes.
			estados.forEach(Component::setEnabled);
			estados.clear();
		}
	}

	/**
	 * Gestor de teclado de los formularios: Escape sale y F1 muestra la ayuda. Las subclases llaman a
	 * {@code super.keyPressed} y atienden después sus atajos con {@link #getAction(int, int)}.
	 */
	public static class DialogKeyHandler extends AbstractKeyHandler {

		private final AbstractAplDialog dialogo;

		protected DialogKeyHandler(final AbstractAplDialog dialogo) {
			this.dialogo = dialogo;
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			final int accion = getAction(e.getModifiersEx(), e.getKeyCode());
			if (accion == SALIR) {
				dialogo.salir();
				// Consumed, so the key goes no further once handled.
				e.consume();
			} else if (accion == AYUDA) {
				dialogo.ayuda();
				e.consume();
			}
		}
	}

	/**
	 * Orden del foco sobre una lista fija de componentes.
	 */
	private static final class OrdenFoco extends FocusTraversalPolicy {

		private final List<Component> orden;

		OrdenFoco(final Component[] orden) {
			this.orden = Arrays.asList(orden);
		}

		private Component siguiente(final Component actual, final int paso) {
			int indice = orden.indexOf(actual);
			if (indice == -1) {
				// An unknown or null current component starts just before the first (forward) or
				// just after the last (backward). The first candidate is then index 0 or size-1.
				indice = paso > 0 ? -1 : orden.size();
			}
			// At most one full lap, then null if nothing can take focus. An empty order returns
			// null without reaching floorMod.
			for (int n = 1; n <= orden.size(); n++) {
				// floorMod keeps backward steps in range. Example: with size 3, index 0 and step
				// -1 give index 2.
				final Component candidato = orden.get(Math.floorMod(indice + paso * n, orden.size()));
				if (candidato.isShowing() && candidato.isEnabled() && candidato.isFocusable()) {
					return candidato;
				}
			}
			return null;
		}

		@Override
		public Component getComponentAfter(final Container raiz, final Component actual) {
			return siguiente(actual, 1);
		}

		@Override
		public Component getComponentBefore(final Container raiz, final Component actual) {
			return siguiente(actual, -1);
		}

		@Override
		public Component getFirstComponent(final Container raiz) {
			return siguiente(null, 1);
		}

		@Override
		public Component getLastComponent(final Container raiz) {
			return siguiente(null, -1);
		}

		@Override
		public Component getDefaultComponent(final Container raiz) {
			// The default component is the first one that can take focus.
			return getFirstComponent(raiz);
		}
	}
}
