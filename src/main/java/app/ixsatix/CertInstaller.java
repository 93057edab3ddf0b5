/*
 * Opens a TLS connection to a host with a trust manager built from a local keystore, and records
 * the server's certificate chain during the handshake. If the handshake succeeds, the keystore
 * already trusts the server, and its path is set as the JVM key and trust store. If the handshake
 * fails with an SSL error, each certificate in the chain is logged with its SHA-1 and MD5
 * fingerprints. The user then picks one from standard input, and it is saved to the data-directory
 * keystore under the alias host-index. main parses host[:port] and an optional passphrase before
 * calling install.
 */
package app.ixsatix;

import com.midanix.base.aspect.AplLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import session.ConversionUtil;

/**
 * Permite instalar un certificado de confianza para un servidor dado.
 * El nombre de un certificado aceptado se añade a 'jssecacerts' en tiempo de ejecución.
 */
public class CertInstaller {

	private String host;
	private int     port;
	/**
	 * The same passphrase is used to load the keystore, to store it and to set the
	 * keyStorePassword property.
	 */
	private char[]  passphrase = "changeit".toCharArray();
	private String  socksProxyHost;
	private String  socksProxyPort;
	private String  keyStoreName;

	{
		this.socksProxyHost = null;
		this.socksProxyPort = null;
		this.keyStoreName   = "jssecacerts";
	}

	public void install() throws Exception {
		// The keystore is always written to store, in the data directory, even when file below
		// switches to a keystore under java.home for reading.
		File store = new File( ConversionUtil.getDataDir(), this.getKeyStoreName() );
		File file = store;
		// An empty or missing data-dir file falls back to keyStoreName under
		// java.home/lib/security, then to cacerts; an empty file is deleted first.
		if ( file.length() == 0 || !file.isFile() ) {
			if( file.length() == 0 ) file.delete();
			File dir = new File(Paths.get(System.getProperty("java.home"),"lib","security").toString());
			file = new File(dir, this.getKeyStoreName());
			if (!file.isFile())
				file = new File(dir, "cacerts");
		}
		// These are JVM-wide system properties, so they must be set before the socket is created
		// to take effect on it.
		if ( this.getSocksProxyHost() != null )
			System.setProperty("socksProxyHost", this.getSocksProxyHost());
		if ( this.getSocksProxyPort() != null )
			System.setProperty("socksProxyPort", this.getSocksProxyPort());

		AplLogger.LOG.info("Cargando Almacén de Claves " + file + "...");
		InputStream in = new FileInputStream(file);
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(in, this.getPassphrase());
		in.close();

		SSLContext context = SSLContext.getInstance("TLS");
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		// The first trust manager from the default factory is wrapped, so normal validation still
		// decides the handshake while the chain is captured.
		X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
		RecordingTrustManager tm = new RecordingTrustManager(defaultTrustManager);
		context.init(null, new TrustManager[]{ tm }, null);
		SSLSocketFactory factory = context.getSocketFactory();

		AplLogger.LOG.info("Abriendo conexión con " + this.getHost() + ":" + this.getPort() + "...");
		SSLSocket socket = ( SSLSocket ) factory.createSocket( this.getHost(), this.getPort() );
		socket.setSoTimeout(10000);
		try {
			AplLogger.LOG.info("Arrancando apretón de manos SSL...");
			socket.startHandshake();
			socket.close();
			AplLogger.LOG.info("No hay errores, el certificado ya es de confianza");
			// On success, the properties point at the file that was read, which may be the JDK
			// keystore rather than store.
			this.setTrustProperties(file);
		} catch (SSLException e) {
			AplLogger.LOG.info(e.getLocalizedMessage());

			X509Certificate[] chain = tm.chain;
			// The chain stays null if the handshake failed before the server certificate was
			// checked.
			if (chain == null) {
				AplLogger.LOG.info("No pude obtener la cadena de certificado del servidor");
				return;
			}

			AplLogger.LOG.info("El servidor envió " + chain.length + " certificado(s):");
			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			for (int i = 0; i < chain.length; i++) {
				X509Certificate cert = chain[i];
				AplLogger.LOG.info(" " + (i + 1) + " Asunto " + cert.getSubjectDN());
				AplLogger.LOG.info("   Expedidor  " + cert.getIssuerDN());
				// digest() resets each digest, so every certificate gets its own fingerprint.
				sha1.update(cert.getEncoded());
				AplLogger.LOG.info("   sha1    " + toHex(sha1.digest()));
				md5.update(cert.getEncoded());
				AplLogger.LOG.info("   md5     " + toHex(md5.digest()));
			}

			// El usuario elige el certificado de la cadena que se añade (el primero si solo pulsa Intro)
			AplLogger.LOG.info("Introduzca el número del certificado que añadir al almacén fiable de claves o 'q' para salir: [1]");
			String line = new BufferedReader(new InputStreamReader(System.in)).readLine();
			// End of input becomes "q", which fails parsing and leaves the keystore unchanged; an
			// empty line keeps k at 0, the first certificate; input "2" gives k=1, chain[1] and
			// alias "host-2".
			String arg = line == null ? "q" : line.trim();
			int k = 0;

			X509Certificate cert = null;

			try {
				if (arg.length() != 0)
					k = Integer.parseInt(arg) - 1;
			} catch (NumberFormatException nfe) {
				AplLogger.LOG.info("Almacén de claves no cambiado");
				return;
			}

			AplLogger.LOG.info("Cogiendo certificado " + (k + 1) + " para añadirlo al almacén fiable de claves");
			cert = chain[k];
			String alias = this.getHost() + "-" + (k + 1);
			ks.setCertificateEntry(alias, cert);

			// Everything loaded, for example every cacerts entry when that was the source, is
			// written to store together with the new entry.
			OutputStream out = new java.io.FileOutputStream(store);
			ks.store(out, this.getPassphrase() );
			out.close();

			AplLogger.LOG.info(cert.toString());
			AplLogger.LOG.info("Añadido certificado al almacén de claves 'jssecacerts' mediante alias '" + alias + "'");
			this.setTrustProperties(store);
		}
	}

	private void setTrustProperties(final File store) {
		System.setProperty("javax.net.ssl.keyStore", store.getPath() );
		System.setProperty("javax.net.ssl.keyStorePassword", new String( this.getPassphrase()) );
		System.setProperty("javax.net.ssl.trustStore", store.getPath() );
	}

	public static void main(String[] args) throws Exception {
		CertInstaller installCert = new CertInstaller();
		// "example.org:8443 secret" gives port 8443 and passphrase "secret"; "example.org" alone
		// gives port 443 and "changeit".
		if ((args.length == 1) || (args.length == 2)) {
			String[] c = args[0].split(":");
			installCert.host = c[0];
			installCert.port = (c.length == 1) ? 443 : Integer.parseInt(c[1]);
			installCert.setPassphrase( (args.length == 1) ? "changeit".toCharArray() : args[1].toCharArray());
		} else {
			System.out.println("Uso: java InstallCert <máquina>[:puerto] [fraseDePaso]");
			return;
		}
		installCert.install();
	}

	private final static char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Each byte becomes two lowercase hex digits and a space; the byte -85 is sign-extended to an
	 * int, masked to 171, and emitted as "ab ".
	 */
	private static String toHex(final byte[] bytes) {
		StringBuilder sb = new StringBuilder( bytes.length * 3 );
		for ( int b : bytes) {
			b &= 0xff;
			sb.append(HEX_DIGITS[b >> 4]);
			sb.append(HEX_DIGITS[b & 15]);
			sb.append(' ');
		}
		return sb.toString();
	}

	public String getHost() {
		return host;
	}

	public void setHost(final String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(final int port) {
		this.port = port;
	}

	public char[] getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(final char[] passphrase) {
		this.passphrase = passphrase;
	}

	public String getSocksProxyHost() {
		return socksProxyHost;
	}

	public void setSocksProxyHost(final String socksProxyHost) {
		this.socksProxyHost = socksProxyHost;
	}

	public String getSocksProxyPort() {
		return socksProxyPort;
	}

	public void setSocksProxyPort(final String socksProxyPort) {
		this.socksProxyPort = socksProxyPort;
	}

	public String getKeyStoreName() {
		return keyStoreName;
	}

	public void setKeyStoreName(final String keyStoreName) {
		this.keyStoreName = keyStoreName;
	}

	/**
	 * Delegates every check to the wrapped manager and keeps the last server chain it was offered.
	 */
	private static class RecordingTrustManager implements X509TrustManager {
		private final X509TrustManager tm;
		private X509Certificate[] chain;
		RecordingTrustManager(final X509TrustManager tm) {
			this.tm = tm;
		}
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return tm.getAcceptedIssuers();
		}
		@Override
		public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			// Only the client side of a connection is set up here, so client checks are never
			// expected.
			throw new UnsupportedOperationException();
		}
		@Override
		public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			// The chain is stored before delegating, so it is still available after the wrapped
			// check throws.
			this.chain = chain;
			tm.checkServerTrusted(chain, authType);
		}
	}
}
