package com.midanix.components.misc;

import static com.midanix.base.aspect.AplLogger.LOG;

import java.awt.Component;
import java.awt.Cursor;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingWorker;

/**
 * Tarea en segundo plano de los formularios. Las tareas encoladas se ejecutan de una en una, en el
 * orden en que se encolan: {@link #construct()} fuera del hilo de eventos y después
 * {@link #finished(Object)} en él, con el resultado, o con {@code null} si {@code construct} falló.
 *
 * @param <T> tipo del resultado
 * @param <V> tipo de los resultados intermedios
 */
public abstract class AbstractAplSwingWorker<T, V> extends SwingWorker<T, V> {

	/**
	 * A single worker thread runs queued tasks one at a time and in order. It is a daemon thread,
	 * so pending tasks never keep the JVM alive on exit.
	 */
	private static final ExecutorService COLA = Executors.newSingleThreadExecutor(tarea -> {
		final Thread hilo = new Thread(tarea, "AplSwingWorker");
		hilo.setDaemon(true);
		return hilo;
	});

	private final String nombre;
	private Component componente;

	/**
	 * @param nombre nombre de la tarea en el registro, como {@code "Formulario.accion"}
	 */
	protected AbstractAplSwingWorker(final String nombre) {
		this.nombre = nombre;
	}

	/**
	 * Trabajo en segundo plano (fuera del hilo de eventos).
	 */
	protected abstract T construct() throws Exception;

	/**
	 * Se ejecuta en el hilo de eventos al acabar.
	 *
	 * @param datos el resultado de {@link #construct()}, o {@code null} si falló
	 */
	protected abstract void finished(T datos);

	/**
	 * Encola la tarea; el componente muestra el cursor de espera hasta que acaba.
	 */
	public void queue(final Component componente) {
		// Kept so done() can restore the cursor. A SwingWorker runs only once, so each instance is
		// queued only once.
		this.componente = componente;
		componente.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		COLA.execute(this);
	}

	@Override
	protected final T doInBackground() throws Exception {
		return construct();
	}

	@Override
	protected final void done() {
		T datos = null;
		try {
			// done() runs after the task has ended, so get() does not block. On failure or
			// cancellation datos stays null.
			datos = get();
		} catch (ExecutionException e) {
			LOG.error("Error en la tarea {}", nombre, e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (CancellationException e) {
			LOG.info("Tarea {} cancelada", nombre);
		}
		// The cursor is restored before finished(), so it is reset even if finished() throws.
		componente.setCursor(null);
		finished(datos);
	}
}
