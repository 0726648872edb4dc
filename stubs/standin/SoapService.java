/*
 * Stand-in for the SOAP service that the client talks to: a small server for trying the library
 * and its example, not a real service. It echoes: the response Body holds a copy of the request
 * Body's first element. A request that does not parse as a SOAP message gets a 500 whose body is a
 * SOAP Fault. It prints one line per request.
 *
 *   java -cp target/classes standin.SoapService --port 8080
 *       [--keystore server.jks --storepass pw [--client-auth]] [--user name --password pw]
 *
 * With --keystore it serves HTTPS with the keystore's key; --client-auth also requires a client
 * certificate that the keystore trusts. With --user it answers 401 with a session cookie to a
 * request without that cookie, and accepts a request with the cookie and those Basic credentials.
 */
package standin;

import com.ibm.tscc.rtss.common.util.XMLUtil;
import com.ibm.tscc.rtss.soap.client.SOAPHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.w3c.dom.Node;

public class SoapService {

	public static void main(String[] args) throws Exception {
		final Map<String, String> options = new HashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--client-auth")) {
				options.put(args[i], "true");
			} else {
				options.put(args[i], args[++i]);
			}
		}
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Integer.parseInt(options.get("--port")));
		HttpServer server;
		if (options.containsKey("--keystore")) {
			char[] storepass = options.get("--storepass").toCharArray();
			KeyStore keystore = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(options.get("--keystore"))) {
				keystore.load(in, storepass);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
			keys.init(keystore, storepass);
			TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
			trust.init(keystore);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(context) {
				public void configure(HttpsParameters params) {
					SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
					ssl.setNeedClientAuth(options.containsKey("--client-auth"));
					params.setSSLParameters(ssl);
				}
			});
			server = https;
		} else {
			server = HttpServer.create(address, 0);
		}
		final String session = "session=" + UUID.randomUUID();
		final String credentials = "Basic " + Base64.getEncoder().encodeToString(
				(options.get("--user") + ":" + options.get("--password")).getBytes(StandardCharsets.UTF_8));
		server.createContext("/", exchange -> {
			try {
				if (options.containsKey("--user") && !(session.equals(exchange.getRequestHeaders().getFirst("Cookie"))
						&& credentials.equals(exchange.getRequestHeaders().getFirst("Authorization")))) {
					exchange.getResponseHeaders().add("Set-Cookie", session + "; Path=/");
					answer(exchange, 401, "");
				} else {
					echo(exchange);
				}
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("SOAP stand-in listening on " + (options.containsKey("--keystore") ? "https" : "http")
				+ "://localhost:" + server.getAddress().getPort() + "/");
	}

	private static void echo(HttpExchange exchange) throws IOException {
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Node envelope = null;
		try {
			envelope = XMLUtil.parseString(request).getDocumentElement();
		} catch (Exception e) {
			fault(exchange, SOAPHelper.getDefaultSOAPEnvNamespace(), "The request is not XML: " + e.getMessage());
			return;
		}
		String nsUri = SOAPHelper.determineSOAPNamespaceURI(envelope);
		Node message = nsUri == null ? null : SOAPHelper.getMessageFromSoapMessage(envelope, nsUri);
		if (message == null) {
			fault(exchange, SOAPHelper.getDefaultSOAPEnvNamespace(), "The request is not a SOAP envelope with a Body element.");
			return;
		}
		answer(exchange, 200, XMLUtil.getStringUnchanged(SOAPHelper.createSOAPEnvelope(message, nsUri, null)));
	}

	private static void fault(HttpExchange exchange, String nsUri, String reason) throws IOException {
		Node fault = SOAPHelper.createSOAPFault(null, nsUri, "soapenv:Client", reason, null, null);
		answer(exchange, 500, XMLUtil.getStringUnchanged(SOAPHelper.createSOAPEnvelope(fault, nsUri, null)));
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > 0) {
			exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		}
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
