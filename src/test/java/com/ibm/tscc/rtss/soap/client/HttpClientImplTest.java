/*
 * Checks HttpClientImpl over plain HTTP against a JDK HttpServer on a free loopback port. A new
 * server is started before each test and stopped after it. Each test registers handlers for its
 * own paths with serve or serveLogin and builds a configuration map aimed at that path. It then
 * sends a request and checks the code and body it gets back, along with what the server wrote into
 * seen. The static configFor and reply are also used by HttpsTest.
 */
package com.ibm.tscc.rtss.soap.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.tscc.rtss.obfuscate.des.DoDesObfuscation;
import com.ibm.tscc.rtss.soap.client.exception.InvalidEndPointException;
import com.ibm.tscc.rtss.soap.client.exception.SSLInitializationFailedException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpClientImplTest {

	/**
	 * Bound to port 0, so config reads the port actually given from getAddress.
	 */
	private HttpServer server;

	/** One line per request the server saw: method, the X-Test, Cookie and Authorization headers, body. */
	private final List<String> seen = new ArrayList<String>();

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, and a backlog of 0 means the system default. No
		// executor is set, so the server uses its default one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	@After
	public void stopServer() {
		// stop(0) closes at once without waiting for exchanges to finish. A new server per test
		// keeps one test's contexts from clashing with the next's.
		server.stop(0);
	}

	/** Serves path with the given code and body, recording each request in seen. */
	private void serve(String path, final int code, final String body) {
		// Recording comes first, so seen holds the request even when the client later fails on the
		// reply.
		server.createContext(path, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				record(ex);
				reply(ex, code, body);
			}
		});
	}

	private void record(HttpExchange ex) throws IOException {
		// Headers.get returns the list of all values, so a missing header prints as null and
		// cookies print in brackets, for example [a=1, b=2]. getFirst prints Authorization as a
		// bare string. The body is always read, so a GET ends in one space followed by an empty
		// body.
		seen.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().get("X-Test") + " "
				+ ex.getRequestHeaders().get("Cookie") + " " + ex.getRequestHeaders().getFirst("Authorization") + " "
				+ new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
	}

	static void reply(HttpExchange ex, int code, String body) throws IOException {
		// A null body becomes zero bytes.
		byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
		// Length -1 tells HttpExchange there is no body, which a 204 needs; otherwise the length
		// is sent as Content-Length, for example 4 for "made".
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		// Closing ends the exchange; without it the client would wait for more of the response.
		ex.close();
	}

	private Map<Object, Object> config(String path, String... keysAndValues) {
		return configFor("http://127.0.0.1:" + server.getAddress().getPort() + path, keysAndValues);
	}

	/** A client configuration for the endpoint, with the given keys and values. */
	static Map<Object, Object> configFor(String endpointURL, String... keysAndValues) {
		Map<Object, Object> config = new HashMap<Object, Object>();
		config.put(SOAPClientConstants.SOAP_END_POINT, endpointURL);
		// keysAndValues alternates key and value. An odd count throws
		// ArrayIndexOutOfBoundsException on the last key, and a later pair overwrites an earlier
		// one, the endpoint included.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			config.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return config;
	}

	private static String text(HttpResponse response) {
		// Decodes with the platform default charset; every body in these tests is ASCII, so it
		// matches the UTF-8 the server sends.
		return new String(response.getBody());
	}

	@Test
	public void getSendsHeadersAndCookiesAndReturnsCodeAndBody() throws Exception {
		serve("/get", 200, "got it");
		HttpRequest request = new HttpGetRequestImpl();
		request.addHeader("X-Test", "one");
		request.addCookie("a=1");
		request.addCookie("b=2");
		HttpResponse response = new HttpClientImpl(config("/get")).doRequest(request);
		assertEquals(200, response.getReturnCode());
		assertEquals("got it", text(response));
		// Method, X-Test list, Cookie list, no Authorization, then the empty GET body.
		assertEquals("GET [one] [a=1, b=2] null ", seen.get(0));
	}

	@Test
	public void postSendsBody() throws Exception {
		serve("/post", 201, "made");
		HttpPostRequest request = new HttpPostRequestImpl();
		request.setBody("<a>body</a>".getBytes());
		HttpResponse response = new HttpClientImpl(config("/post")).doRequest(request);
		assertEquals(201, response.getReturnCode());
		assertEquals("made", text(response));
		// Nothing was added to this request, so all three headers print as null and the body
		// follows the last space.
		assertEquals("POST null null null <a>body</a>", seen.get(0));
	}

	@Test
	public void noContentGivesNull() throws Exception {
		serve("/none", 204, null);
		// The server answers 204 with no body, and the client is expected to return null rather
		// than an empty response.
		assertNull(new HttpClientImpl(config("/none")).doRequest(new HttpGetRequestImpl()));
	}

	@Test
	public void errorCodesWithAnErrorBodyReturnIt() throws Exception {
		// Each code gets its own path, since HttpServer.createContext throws for a path that is
		// already registered.
		for (int code : new int[] { 500, 400, 406 }) {
			serve("/error" + code, code, "why " + code);
			HttpResponse response = new HttpClientImpl(config("/error" + code)).doRequest(new HttpGetRequestImpl());
			assertEquals(code, response.getReturnCode());
			assertEquals("why " + code, text(response));
		}
		serve("/empty", 500, null);
		// A 500 with no body still yields a response, and its body is empty rather than null.
		HttpResponse empty = new HttpClientImpl(config("/empty")).doRequest(new HttpGetRequestImpl());
		assertEquals(500, empty.getReturnCode());
		assertEquals("", text(empty));
	}

	@Test(expected = IOException.class)
	public void otherErrorCodesThrow() throws Exception {
		// 404 is not among the error codes whose body is returned, so the client is expected to
		// throw IOException.
		serve("/missing", 404, "not here");
		new HttpClientImpl(config("/missing")).doRequest(new HttpGetRequestImpl());
	}

	@Test
	public void timeoutInSecondsIsSetOnTheConnection() throws Exception {
		serve("/timeout", 200, "ok");
		// TIMEOUT is in seconds: "3" must become 3000 ms on both the connect and the read timeout
		// of the connection that the response exposes.
		HttpResponse response = new HttpClientImpl(config("/timeout", SOAPClientConstants.TIMEOUT, "3"))
				.doRequest(new HttpGetRequestImpl());
		assertEquals(3000, response.getConnection().getConnectTimeout());
		assertEquals(3000, response.getConnection().getReadTimeout());
		// A value that is not a number must not fail; the read timeout stays 0,
		// HttpURLConnection's default of no timeout.
		response = new HttpClientImpl(config("/timeout", SOAPClientConstants.TIMEOUT, "soon"))
				.doRequest(new HttpGetRequestImpl());
		assertEquals(0, response.getConnection().getReadTimeout());
	}

	/** Answers 401 with a session cookie until a request carries that cookie. */
	private void serveLogin(String path, final boolean everAccept) {
		// With everAccept false, every request gets 401 and a fresh cookie.
		server.createContext(path, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				record(ex);
				// Only a first Cookie value of exactly session=s1 passes, so the client must send
				// back the name and value without the Path or HttpOnly attributes.
				if (everAccept && "session=s1".equals(ex.getRequestHeaders().getFirst("Cookie"))) {
					reply(ex, 200, "welcome");
				} else {
					// Response headers must be added before reply calls sendResponseHeaders.
					ex.getResponseHeaders().add("Set-Cookie", "session=s1; Path=/; HttpOnly");
					reply(ex, 401, null);
				}
			}
		});
	}

	@Test
	public void basicAuthenticationSendsDecryptedPasswordAndResendsOnceWithTheSessionCookie() throws Exception {
		serveLogin("/login", true);
		HttpClientImpl client = new HttpClientImpl(config("/login", SOAPClientConstants.BASIC_AUTHENTICATION_USERID,
				"alice", SOAPClientConstants.BASIC_AUTHENTICATION_PASSWORD, DoDesObfuscation.encrypt("s3cret")));
		HttpResponse response = client.doRequest(new HttpGetRequestImpl());
		assertEquals(200, response.getReturnCode());
		assertEquals("welcome", text(response));
		// The Basic value is the Base64 of userid, colon and password, here of alice:s3cret.
		String auth = "Basic " + Base64.getEncoder().encodeToString("alice:s3cret".getBytes());
		// The first request carries credentials but no cookie and gets 401 along with session=s1.
		// The single resend carries both and gets 200, and a size of 2 shows there was no third
		// request.
		assertEquals("GET null null " + auth + " ", seen.get(0));
		assertEquals("GET null [session=s1] " + auth + " ", seen.get(1));
		assertEquals(2, seen.size());
	}

	@Test
	public void basicAuthenticationRejectedAfterTheResendThrows() throws Exception {
		serveLogin("/never", false);
		HttpClientImpl client = new HttpClientImpl(config("/never", SOAPClientConstants.BASIC_AUTHENTICATION_USERID,
				"alice", SOAPClientConstants.BASIC_AUTHENTICATION_PASSWORD, DoDesObfuscation.encrypt("wrong")));
		try {
			client.doRequest(new HttpGetRequestImpl());
			fail("a second 401 must throw");
		} catch (IOException expected) {
			// The resend also gets 401, so exactly two requests show the client stops after one
			// resend.
			assertEquals(2, seen.size());
		}
	}

	@Test
	public void redirectsAreFollowedUnlessFollowRedirectsIsFalse() throws Exception {
		// This handler does not call record, so only the target's request appears in seen.
		server.createContext("/moved", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// The relative Location resolves against the request URL, to /target on the same
				// server.
				ex.getResponseHeaders().add("Location", "/target");
				reply(ex, 302, null);
			}
		});
		serve("/target", 200, "arrived");
		HttpResponse followed = new HttpClientImpl(config("/moved")).doRequest(new HttpGetRequestImpl());
		assertEquals("arrived", text(followed));
		// With FOLLOW_REDIRECTS false, the 302 itself comes back instead of the target's body.
		HttpResponse kept = new HttpClientImpl(config("/moved", SOAPClientConstants.FOLLOW_REDIRECTS, "false"))
				.doRequest(new HttpGetRequestImpl());
		assertEquals(302, kept.getReturnCode());
	}

	@Test
	public void droppedConnectionsAreRetried() throws Exception {
		// An AtomicInteger, because the server thread increments it and the test thread reads it.
		final AtomicInteger connections = new AtomicInteger();
		server.createContext("/flaky", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// Throwing from the handler makes the server close the connection without an answer.
				// The JRE resends once by itself, so three drops need a retry of the client's own.
				if (connections.incrementAndGet() <= 3) {
					throw new IllegalStateException("dropped");
				}
				reply(ex, 200, "at last");
			}
		});
		HttpResponse response = new HttpClientImpl(config("/flaky")).doRequest(new HttpGetRequestImpl());
		assertEquals("at last", text(response));
		// Three dropped connections and then an answer make four. Exactly four shows nothing more
		// was sent after the success.
		assertEquals(4, connections.get());
	}

	@Test
	public void malformedEndpointThrowsInvalidEndPointNamingIt() throws Exception {
		try {
			// nowhere:/x names no usable protocol, and the constructor must reject it before any
			// request is sent.
			new HttpClientImpl(configFor("nowhere:/x"));
			fail("a malformed endpoint must throw");
		} catch (InvalidEndPointException e) {
			// This is the INVALID_SOAP_END_POINT_PASSED text of SecuritySTSMessages, with the
			// endpoint as {0}.
			assertEquals("The SOAP endpoint URL nowhere:/x is not valid.", e.getMessage());
		}
	}

	@Test(expected = SSLInitializationFailedException.class)
	public void undecodablePasswordThrows() throws Exception {
		new HttpClientImpl(config("/", SOAPClientConstants.BASIC_AUTHENTICATION_USERID, "alice",
				SOAPClientConstants.BASIC_AUTHENTICATION_PASSWORD, "not obfuscated"));
	}
}
