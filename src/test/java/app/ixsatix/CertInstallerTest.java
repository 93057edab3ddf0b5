/*
 * Checks the certificate installer end to end: it generates a self-signed key with keytool, serves
 * it over TLS on a free local port, and runs the installer several times in a child JVM. Declining
 * leaves no trust store, choosing the certificate writes jssecacerts in the working folder, and a
 * later run reports it trusted; a run without arguments prints usage.
 */
package app.ixsatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs {@link CertInstaller} as a user would, in its own working folder, against a TLS server on
 * this machine with a self-signed certificate.
 */
class CertInstallerTest {

	@TempDir
	Path dir;

	/**
	 * Starts the installer in a fresh JVM on this test's class path, in the temporary folder, with
	 * stderr merged into stdout; it returns the whole output and fails, showing it, unless the
	 * exit code is 0.
	 */
	private String run(final String answer, final String... args) throws Exception {
		final String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		final String[] cmd = new String[args.length + 4];
		cmd[0] = java;
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = CertInstaller.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		final Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		// Closing stdin after the answer ends the input, so an installer waiting for more gets end
		// of stream.
		try (OutputStream in = p.getOutputStream()) {
			in.write(answer.getBytes());
		}
		// Output is read to the end before waitFor, so a full pipe cannot stall the child.
		final String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	@Test
	void storesServerCertificateThenFindsItTrusted() throws Exception {
		final Path serverKeys = dir.resolve("server.p12");
		final Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", serverKeys.toString(), "-storepass", "secreto").inheritIO().start();
		assertEquals(0, keytool.waitFor());

		final KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(serverKeys.toFile())) {
			ks.load(in, "secreto".toCharArray());
		}
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "secreto".toCharArray());
		final SSLContext ctx = SSLContext.getInstance("TLS");
		// Null trust managers and random source select the defaults; only the key side matters for
		// a server.
		ctx.init(kmf.getKeyManagers(), null, null);

		// Port 0 lets the system pick a free port; closing the socket at the end of this block
		// ends the accept loop.
		try (SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0)) {
			final Thread accept = new Thread(() -> {
				while (!server.isClosed()) {
					try (Socket s = server.accept()) {
						((SSLSocket) s).startHandshake();
					} catch (Exception e) {
						// handshake refused by the client: wait for the next one
					}
				}
			});
			// A daemon thread cannot keep the test JVM alive.
			accept.setDaemon(true);
			accept.start();

			final String target = "localhost:" + server.getLocalPort();
			// the certificate is stored only when the user picks it
			assertTrue(run("q\n", target).contains("no cambiado"));
			assertFalse(Files.exists(dir.resolve("jssecacerts")));
			final String first = run("1\n", target);
			assertTrue(first.contains("alias 'localhost-1'"), first);
			final KeyStore stored = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = new FileInputStream(dir.resolve("jssecacerts").toFile())) {
				stored.load(in, "changeit".toCharArray());
			}
			assertTrue(stored.isCertificateEntry("localhost-1"));

			final String second = run("", target);
			assertTrue(second.contains("ya es de confianza"), second);
		}
		// Without a target the installer prints its usage and leaves the stored file in place.
		assertTrue(run("").contains("Uso:"));
		assertTrue(Files.exists(dir.resolve("jssecacerts")));
	}
}
