/*
 * Runs SOAPClientImpl against a real HTTP server on the loopback address, which is started on a
 * free port before each test and stopped after it. The one /soap handler stores the request
 * headers and body in fields and replies with whatever the answer field holds. So a test sets
 * answer first, calls send, and then checks what arrived. The tests keep three failures apart: a
 * reply that cannot be parsed, an endpoint that cannot be reached and a null message.
 */
package com.ibm.tscc.rtss.soap.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.tscc.rtss.common.util.XMLUtil;
import com.ibm.tscc.rtss.soap.client.exception.CannotParseSoapResponseException;
import com.ibm.tscc.rtss.soap.client.exception.SOAPClientException;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SOAPClientImplTest {

	/**
	 * Package-private because SOAPHelperTest imports it statically, together with parse.
	 */
	static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";

	private static final String RESPONSE = "<soapenv:Envelope xmlns:soapenv=\"" + SOAP11 + "\">"
			+ "<soapenv:Body><r:done xmlns:r=\"urn:r\"/></soapenv:Body></soapenv:Envelope>";

	private HttpServer server;
	/**
	 * JUnit 4 builds a new test instance for each test method, so a test that overwrites answer
	 * leaves the default reply in place for the others.
	 */
	private String answer = RESPONSE;
	private Headers receivedHeaders;
	/**
	 * Both stay null until the handler runs; nullMessageSendsNothing relies on that to show that
	 * no request was made.
	 */
	private String receivedBody;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which client() reads back from getAddress; a
		// backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/soap", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				receivedHeaders = ex.getRequestHeaders();
				receivedBody = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
				HttpClientImplTest.reply(ex, 200, answer);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Static and taking a port, so the unreachable-endpoint test can point a client at a port
	 * where nothing listens.
	 */
	private static SOAPClientImpl client(int port) throws Exception {
		return new SOAPClientImpl(HttpClientImplTest.configFor("http://127.0.0.1:" + port + "/soap"));
	}

	private SOAPClientImpl client() throws Exception {
		return client(server.getAddress().getPort());
	}

	static Element parse(String xml) throws Exception {
		return XMLUtil.parseString(xml).getDocumentElement();
	}

	private Element receivedEnvelope() throws Exception {
		Element envelope = parse(receivedBody);
		assertTrue(XMLUtil.isElement(envelope, SOAP11, "Envelope"));
		return envelope;
	}

	@Test
	public void bareMessageIsSentInASoap11EnvelopeAndTheResponseRootReturned() throws Exception {
		Node response = client().send(parse("<m:ask xmlns:m=\"urn:m\">what</m:ask>"));

		assertTrue(XMLUtil.isElement(response, SOAP11, "Envelope"));
		assertEquals("done", SOAPHelper.getMessageFromSoapMessage(response).getLocalName());
		// An empty SOAPAction header is expected, not an absent one.
		assertEquals("", receivedHeaders.getFirst("SOAPAction"));
		assertEquals("text/xml", receivedHeaders.getFirst("Content-Type"));
		Element envelope = receivedEnvelope();
		// SOAPHelper gives null when there is no Header element and an empty array for a Header
		// without element children, so 0 here means the client writes an empty Header.
		assertEquals(0, SOAPHelper.getHeadersFromSoapMessage(envelope).length);
		Node sent = SOAPHelper.getMessageFromSoapMessage(envelope);
		assertEquals("urn:m", sent.getNamespaceURI());
		assertEquals("what", sent.getTextContent());
	}

	@Test
	public void envelopeIsSentAsItIs() throws Exception {
		Element envelope = parse("<soapenv:Envelope xmlns:soapenv=\"" + SOAP11 + "\">"
				+ "<soapenv:Body><m:ask xmlns:m=\"urn:m\"/></soapenv:Body></soapenv:Envelope>");
		client().send(envelope);
		// Compared with the serializer's own output for the same envelope, so any wrapping or
		// rewriting by the client would break the equality.
		assertEquals(XMLUtil.getStringUnchanged(envelope), receivedBody);
	}

	@Test
	public void httpHeadersAndSoapHeadersReachTheServer() throws Exception {
		Map<String, String> httpHeaders = new HashMap<String, String>();
		httpHeaders.put("X-Tenant", "blue");
		// A header mapped to null is expected to be left out rather than sent empty.
		httpHeaders.put("X-Unset", null);
		// The null in the middle is expected to be skipped: three entries go in, and two headers
		// arrive in their given order.
		Node[] soapHeaders = { parse("<h:token xmlns:h=\"urn:h\">abc</h:token>"), null,
				parse("<h:trace xmlns:h=\"urn:h\"/>") };

		client().send(parse("<m:ask xmlns:m=\"urn:m\"/>"), httpHeaders, soapHeaders);

		assertEquals("blue", receivedHeaders.getFirst("X-Tenant"));
		assertFalse(receivedHeaders.containsKey("X-Unset"));
		Node[] headers = SOAPHelper.getHeadersFromSoapMessage(receivedEnvelope());
		assertEquals(2, headers.length);
		assertEquals("abc", headers[0].getTextContent());
		assertEquals("trace", headers[1].getLocalName());
	}

	@Test
	public void nonAsciiResponseIsReadAsUtf8WhateverThePlatformCharset() throws Exception {
		// A bare element, not an envelope, carrying non-ASCII characters; send returns the root of
		// whatever the response parses to, so getTextContent reads the text directly.
		answer = "<r:done xmlns:r=\"urn:r\">Z\u00fcrich \u20ac</r:done>";
		assertEquals("Z\u00fcrich \u20ac", client().send(parse("<m:ask xmlns:m=\"urn:m\"/>")).getTextContent());
	}

	@Test(expected = CannotParseSoapResponseException.class)
	public void responseThatIsNotXmlCannotBeParsed() throws Exception {
		answer = "plain words";
		client().send(parse("<m:ask xmlns:m=\"urn:m\"/>"));
	}

	@Test
	public void endpointWhereNothingListensGivesSOAPClientException() throws Exception {
		int port;
		// Binding port 0 finds a free port, and closing the socket at the end of the try block
		// leaves nothing listening there.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		try {
			client(port).send(parse("<m:ask xmlns:m=\"urn:m\"/>"));
		} catch (SOAPClientException e) {
			// A refused connection must be reported as a send failure, not as
			// CannotParseSoapResponseException.
			assertFalse(e instanceof CannotParseSoapResponseException);
			assertEquals("The SOAP request message cannot be sent.", e.getMessage());
			return;
		}
		throw new AssertionError("the send must fail");
	}

	@Test
	public void nullMessageSendsNothing() throws Exception {
		// A null message gives null without any request, so the handler never sets receivedBody.
		assertNull(client().send(null));
		assertNull(receivedBody);
	}
}
