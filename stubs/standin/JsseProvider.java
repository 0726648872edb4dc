/*
 * Stand-in for the vendor JRE's JSSE provider "IBMJSSE2", which this JRE does not have. It offers
 * the names that the library asks for and hands the work on to this JRE's JSSE:
 * TrustManagerFactory "IbmX509" to PKIX, KeyManagerFactory "IbmX509" to SunX509 and SSLContext
 * "SSL_TLS" to TLS. It is installed as a JRE installs a provider: stubs/java.security lists it,
 * passed with -Djava.security.properties=stubs/java.security.
 */
package standin;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

public class JsseProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public JsseProvider() {
		super("IBMJSSE2", "1.0", "Stand-in for the vendor JSSE provider, on this JRE's JSSE");
		// Only these three names are registered, so asking this provider for any other algorithm,
		// such as SSLContext TLS, fails with NoSuchAlgorithmException, whereas the vendor JSSE
		// provider also offers TLS contexts and further algorithm names.
		put("TrustManagerFactory.IbmX509", TrustManagers.class.getName());
		put("KeyManagerFactory.IbmX509", KeyManagers.class.getName());
		put("SSLContext.SSL_TLS", Context.class.getName());
	}

	public static class TrustManagers extends TrustManagerFactorySpi {
		private final TrustManagerFactory delegate;

		public TrustManagers() throws NoSuchAlgorithmException {
			delegate = TrustManagerFactory.getInstance("PKIX");
		}

		protected void engineInit(KeyStore ks) throws KeyStoreException {
			delegate.init(ks);
		}

		protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
			delegate.init(spec);
		}

		protected TrustManager[] engineGetTrustManagers() {
			return delegate.getTrustManagers();
		}
	}

	public static class KeyManagers extends KeyManagerFactorySpi {
		private final KeyManagerFactory delegate;

		public KeyManagers() throws NoSuchAlgorithmException {
			delegate = KeyManagerFactory.getInstance("SunX509");
		}

		protected void engineInit(KeyStore ks, char[] password)
				throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
			delegate.init(ks, password);
		}

		protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
			delegate.init(spec);
		}

		protected KeyManager[] engineGetKeyManagers() {
			return delegate.getKeyManagers();
		}
	}

	public static class Context extends SSLContextSpi {
		private final SSLContext delegate;

		public Context() throws NoSuchAlgorithmException {
			delegate = SSLContext.getInstance("TLS");
		}

		protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random)
				throws KeyManagementException {
			delegate.init(km, tm, random);
		}

		protected SSLSocketFactory engineGetSocketFactory() {
			return delegate.getSocketFactory();
		}

		protected SSLServerSocketFactory engineGetServerSocketFactory() {
			return delegate.getServerSocketFactory();
		}

		protected SSLEngine engineCreateSSLEngine() {
			return delegate.createSSLEngine();
		}

		protected SSLEngine engineCreateSSLEngine(String host, int port) {
			return delegate.createSSLEngine(host, port);
		}

		protected SSLSessionContext engineGetServerSessionContext() {
			return delegate.getServerSessionContext();
		}

		protected SSLSessionContext engineGetClientSessionContext() {
			return delegate.getClientSessionContext();
		}
	}
}
