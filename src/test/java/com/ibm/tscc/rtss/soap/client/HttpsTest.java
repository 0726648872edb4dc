/*
 * Checks HttpClientImpl over HTTPS against two JDK HttpsServer instances on loopback, both keyed
 * from server.jks; one requires a client certificate. Keystores are generated once per class into
 * a temporary directory, and the servers start only after them and stop after all tests. Each test
 * either names client.jks, its encrypted password and a trusted alias in the configuration, or
 * points rtss.cell.root at a directory holding rtss.jks and registration preferences. It then
 * posts and checks the echoed path, or expects an IOException or an
 * SSLInitializationFailedException.
 */
package com.ibm.tscc.rtss.soap.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.tscc.rtss.obfuscate.des.DoDesObfuscation;
import com.ibm.tscc.rtss.soap.client.exception.SSLInitializationFailedException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTTPS through HttpClientImpl. The keystores are made here with the JDK's keytool: server.jks
 * holds the server key (CN=localhost) and trusts the client; client.jks holds the client key
 * "client", another key "other" and the server's certificate "servercert".
 */
public class HttpsTest {

	/**
	 * Static because the class-level setup creates them once, and every test shares them.
	 */
	private static File keys;
	private static HttpsServer server;
	private static HttpsServer clientAuthServer;

	@BeforeClass
	public static void makeKeystoresAndStartServers() throws Exception {
		keys = Files.createTempDirectory("rtss-keys").toFile();
		// Order matters: each export follows the genkeypair of its key and precedes the import
		// that reads its .cer file. Afterwards server.jks holds server and clientcert, and
		// client.jks holds client, other and servercert.
		keytool("-genkeypair", "-alias", "server", "-dname", "CN=localhost", "-keystore", "server.jks", "-storepass", "serverpw");
		keytool("-genkeypair", "-alias", "client", "-dname", "CN=client", "-keystore", "client.jks", "-storepass", "clientpw");
		keytool("-genkeypair", "-alias", "other", "-dname", "CN=other", "-keystore", "client.jks", "-storepass", "clientpw");
		keytool("-exportcert", "-alias", "server", "-file", "server.cer", "-keystore", "server.jks", "-storepass", "serverpw");
		keytool("-importcert", "-alias", "servercert", "-file", "server.cer", "-keystore", "client.jks", "-storepass", "clientpw");
		keytool("-exportcert", "-alias", "client", "-file", "client.cer", "-keystore", "client.jks", "-storepass", "clientpw");
		keytool("-importcert", "-alias", "clientcert", "-file", "client.cer", "-keystore", "server.jks", "-storepass", "serverpw");
		// Both servers load server.jks, so they can only start once clientcert has been imported
		// into it.
		server = startServer(false);
		clientAuthServer = startServer(true);
	}

	/** Runs keytool in the key directory on a JKS keystore whose key password is its store password. */
	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		// Uses the keytool of the JDK that runs the tests rather than whatever is on the PATH.
		command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		command.addAll(Arrays.asList(args));
		command.addAll(Arrays.asList("-storetype", "JKS", "-noprompt"));
		if (args[0].equals("-genkeypair")) {
			// The last argument of every genkeypair call here is the store password. Key and store
			// therefore share a password, which lets KeyManagerFactory.init open the keys with the
			// store password alone.
			command.addAll(Arrays.asList("-keyalg", "RSA", "-keypass", args[args.length - 1]));
		}
		// Input comes from /dev/null so keytool can never wait for typing, and stderr is merged so
		// the assertion message shows all its output.
		Process p = new ProcessBuilder(command).directory(keys).redirectErrorStream(true)
				.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
		// Output is read fully before waitFor, so a full pipe cannot stall the process.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}

	private static HttpsServer startServer(final boolean needClientAuth) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(new File(keys, "server.jks"))) {
			ks.load(in, "serverpw".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "serverpw".toCharArray());
		// The server trusts the entries of server.jks, which include clientcert, so only the
		// client's key "client" passes client authentication.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(ks);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(context) {
			public void configure(HttpsParameters params) {
				SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
				// true makes the handshake fail unless the client presents a certificate the
				// server trusts; false asks for none.
				ssl.setNeedClientAuth(needClientAuth);
				params.setSSLParameters(ssl);
			}
		});
		s.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.getRequestBody().readAllBytes();
				// Echoes the path so each test can see which request reached the server.
				HttpClientImplTest.reply(ex, 200, "secure " + ex.getRequestURI().getPath());
			}
		});
		s.start();
		return s;
	}

	@AfterClass
	public static void stopServers() {
		server.stop(0);
		clientAuthServer.stop(0);
	}

	@After
	public void clearCellRoot() {
		// Tests that set the cell root would otherwise change how later tests resolve relative
		// keystores and preferences.
		System.clearProperty("rtss.cell.root");
	}

	private static Map<Object, Object> config(String host, HttpsServer s, String path, String... keysAndValues) {
		return HttpClientImplTest.configFor("https://" + host + ":" + s.getAddress().getPort() + path, keysAndValues);
	}

	/** The supplied keystore client.jks, trusting the server's certificate under trustedAlias. */
	private static Map<Object, Object> supplied(String host, HttpsServer s, String path, String trustedAlias,
			String... more) throws Exception {
		Map<Object, Object> config = config(host, s, path, more);
		// An absolute path, which the configuration service takes as it is.
		config.put(SOAPClientConstants.KEYSTORE, new File(keys, "client.jks").getPath());
		config.put(SOAPClientConstants.KEYSTORE_PASSWORD, DoDesObfuscation.encrypt("clientpw"));
		config.put(SOAPClientConstants.KEYSTORE_TYPE, "JKS");
		// A null alias leaves SERVER_AUTHENTICATION_PUBLIC_KEY unset.
		if (trustedAlias != null) {
			config.put(SOAPClientConstants.SERVER_AUTHENTICATION_PUBLIC_KEY, trustedAlias);
		}
		return config;
	}

	private static String post(Map<Object, Object> config) throws Exception {
		HttpPostRequest request = new HttpPostRequestImpl();
		request.setBody("hello".getBytes());
		return new String(new HttpClientImpl(config).doRequest(request).getBody());
	}

	private static void assertRefused(Map<Object, Object> config) throws Exception {
		try {
			post(config);
			fail("the request must fail");
		} catch (IOException expected) {
		}
	}

	@Test
	public void suppliedKeystoreTrustsTheServerAndItsPerfectMatchPassesForAnotherHostName() throws Exception {
		assertEquals("secure /supplied", post(supplied("localhost", server, "/supplied", "servercert")));
		assertEquals("secure /supplied", post(supplied("127.0.0.1", server, "/supplied", "servercert")));
	}

	@Test
	public void anotherHostNameIsRefusedWithoutATrustedCertificateToMatch() throws Exception {
		// With no trusted alias to match, the host name mismatch alone must refuse the connection.
		assertRefused(supplied("127.0.0.1", server, "/nomatch", null));
	}

	@Test
	public void serverWhoseChainLacksTheTrustedCertificateIsRefused() throws Exception {
		// other is the client's own key, not the certificate the server presents, so the server
		// must be refused.
		assertRefused(supplied("localhost", server, "/wrongtrust", "other"));
	}

	@Test
	public void clientCertificateIsTheNamedKey() throws Exception {
		// Needed because the keystore set just below is relative and resolves under the cell root.
		System.setProperty("rtss.cell.root", keys.getPath());
		Map<Object, Object> config = supplied("localhost", clientAuthServer, "/clientauth", "servercert",
				SOAPClientConstants.CLIENT_AUTHENTICATION_KEY, "client");
		// Replaces the absolute path that supplied put in.
		config.put(SOAPClientConstants.KEYSTORE, "client.jks"); // relative: under the cell root
		assertEquals("secure /clientauth", post(config));
		// server.jks does not trust the key "other", so the handshake with the
		// client-authenticating server fails.
		assertRefused(supplied("localhost", clientAuthServer, "/otherkey", "servercert",
				SOAPClientConstants.CLIENT_AUTHENTICATION_KEY, "other"));
	}

	/** A cell root with rtss.jks (client.jks) and the registration preferences given. */
	private static void cellRoot(String name, String preferences) throws Exception {
		// Files.copy throws if rtss.jks already exists, so each test passes its own directory
		// name.
		File dir = new File(keys, name);
		dir.mkdir();
		Files.copy(new File(keys, "client.jks").toPath(), new File(dir, "rtss.jks").toPath());
		// The file name is the qualified name of the Admin / Configuration / Registration
		// component plus ".properties", the file Prefs reads.
		Files.write(new File(dir, "Admin.Configuration.Registration.properties").toPath(), preferences.getBytes());
		System.setProperty("rtss.cell.root", dir.getPath());
	}

	@Test
	public void defaultKeystoreIsTheCellRootsWithItsRegisteredPassword() throws Exception {
		// The configuration names no keystore, so the client is expected to use rtss.jks under the
		// cell root, opened with the password from the registration preferences.
		cellRoot("cell", "https_enabled=true\nkeystore_password.obf=" + DoDesObfuscation.encrypt("clientpw") + "\n");
		assertEquals("secure /default", post(config("localhost", server, "/default",
				SOAPClientConstants.SERVER_AUTHENTICATION_PUBLIC_KEY, "servercert")));
	}

	@Test(expected = SSLInitializationFailedException.class)
	public void defaultKeystoreNeedsHttpsEnabled() throws Exception {
		// Without https_enabled=true, the default keystore is expected to be refused while the
		// client is being built.
		cellRoot("disabled", "keystore_password.obf=" + DoDesObfuscation.encrypt("clientpw") + "\n");
		new HttpClientImpl(config("localhost", server, "/disabled",
				SOAPClientConstants.SERVER_AUTHENTICATION_PUBLIC_KEY, "servercert"));
	}

	@Test(expected = SSLInitializationFailedException.class)
	public void httpsWithoutAnyKeystoreSettingThrows() throws Exception {
		// There is no keystore setting and, after the previous test's cleanup, no cell root, so
		// building the client must fail.
		new HttpClientImpl(config("localhost", server, "/unset"));
	}
}
