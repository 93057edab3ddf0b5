/*
 * Collects a native process's stderr as text, drops its stdout and lets a caller block until exit
 * to read the status code. Output callbacks and the caller run on different threads, so stderr
 * appends and reads share one lock.
 */
package session;

import com.zaxxer.nuprocess.NuAbstractProcessHandler;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.CountDownLatch;

/**
 * Manejador de un proceso nativo: recoge su salida de error y su código de salida.
 */
public class ProcessHandler extends NuAbstractProcessHandler {

	private final CountDownLatch fin = new CountDownLatch(1);
	private final StringBuilder errorOutput = new StringBuilder();
	private volatile int exitCode;

	@Override
	public void onStderr(final ByteBuffer buffer, final boolean closed) {
		final byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		synchronized (errorOutput) {
			errorOutput.append(new String(bytes, Charset.defaultCharset()));
		}
	}

	@Override
	public void onStdout(final ByteBuffer buffer, final boolean closed) {
		buffer.position(buffer.limit());
	}

	@Override
	public void onExit(final int statusCode) {
		exitCode = statusCode;
		fin.countDown();
	}

	/**
	 * Returns once onExit has counted the latch down; before then getExitCode returns 0.
	 */
	public void awaitCompletion() throws InterruptedException {
		fin.await();
	}

	public int getExitCode() {
		return exitCode;
	}

	public String getErrorOutput() {
		synchronized (errorOutput) {
			return errorOutput.toString();
		}
	}
}
