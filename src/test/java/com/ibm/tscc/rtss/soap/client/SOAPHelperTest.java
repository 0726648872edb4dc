/*
 * Checks SOAPHelper's static functions on DOM trees parsed from small strings, and borrows SOAP11
 * and parse from SOAPClientImplTest. The envelope helper wraps raw markup in an Envelope root of
 * any namespace, so the same inputs can be tried as SOAP 1.1, as SOAP 1.2 or as neither. Built
 * envelopes and faults are serialized and parsed again before they are checked, so the assertions
 * see what a receiver would read.
 */
package com.ibm.tscc.rtss.soap.client;

import static com.ibm.tscc.rtss.soap.client.SOAPClientImplTest.SOAP11;
import static com.ibm.tscc.rtss.soap.client.SOAPClientImplTest.parse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.tscc.rtss.common.util.XMLUtil;

import java.net.URI;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SOAPHelperTest {

	private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

	/**
	 * The e prefix is bound to nsUri on the root, so the inside markup can use e:Header and
	 * e:Body.
	 */
	private static Element envelope(String nsUri, String inside) throws Exception {
		return parse("<e:Envelope xmlns:e=\"" + nsUri + "\">" + inside + "</e:Envelope>");
	}

	@Test
	public void createSOAPEnvelopeCopiesHeadersAndMessageIntoTheGivenNamespace() throws Exception {
		Element message = parse("<m:ask xmlns:m=\"urn:m\">q</m:ask>");
		Node env = SOAPHelper.createSOAPEnvelope(message, SOAP12, new Node[] { parse("<h:id xmlns:h=\"urn:h\"/>") });

		// serialized and read back, so the namespace declarations are written as well
		Element read = parse(XMLUtil.getStringUnchanged(env));
		assertEquals(SOAP12, SOAPHelper.determineSOAPNamespaceURI(read));
		assertEquals("id", SOAPHelper.getHeadersFromSoapMessage(read, SOAP12)[0].getLocalName());
		assertEquals("q", SOAPHelper.getMessageFromSoapMessage(read, SOAP12).getTextContent());
		// The envelope lives in a different document from the message, so the message is copied
		// into it rather than moved.
		assertNotSame(message.getOwnerDocument(), env.getOwnerDocument());
	}

	@Test
	public void getMessageFromSoapMessageTakesTheFirstBodyElementIntoANewDocument() throws Exception {
		Element env = envelope(SOAP11, "<e:Header/><e:Body> <!-- note --> <m:a xmlns:m=\"urn:m\"/><m:b xmlns:m=\"urn:m\"/></e:Body>");
		// Header is the first child and Body the last, and Body's first child is the whitespace
		// text before the comment, so a text node stands in for the message here.
		Node bodyChild = env.getLastChild().getFirstChild();

		Node message = SOAPHelper.getMessageFromSoapMessage(bodyChild); // any node of the message will do
		assertEquals("a", message.getLocalName());
		// The result is the root of its own document, not a node of the envelope's document.
		assertSame(message, message.getOwnerDocument().getDocumentElement());
		assertEquals("a", SOAPHelper.getMessageFromSoapMessage(env.getOwnerDocument(), SOAP11).getLocalName());
	}

	@Test
	public void getMessageFromSoapMessageGivesNullWithoutABodyElement() throws Exception {
		assertNull(SOAPHelper.getMessageFromSoapMessage(envelope(SOAP11, "<e:Body> text </e:Body>")));
		assertNull(SOAPHelper.getMessageFromSoapMessage(envelope(SOAP11, "<e:Header/>"), SOAP11));
		// the one-argument form reads SOAP 1.1 only
		Element soap12 = envelope(SOAP12, "<e:Body><m:a xmlns:m=\"urn:m\"/></e:Body>");
		assertNull(SOAPHelper.getMessageFromSoapMessage(soap12));
		assertEquals("a", SOAPHelper.getMessageFromSoapMessage(soap12, SOAP12).getLocalName());
	}

	@Test
	public void getHeadersFromSoapMessage() throws Exception {
		// No Header gives null, while a Header holding only whitespace gives an empty array.
		assertNull(SOAPHelper.getHeadersFromSoapMessage(envelope(SOAP11, "<e:Body/>")));
		assertEquals(0, SOAPHelper.getHeadersFromSoapMessage(envelope(SOAP11, "<e:Header> </e:Header><e:Body/>")).length);
		// Text between the header elements is skipped, so x and y come back as two entries with y
		// second.
		Node[] headers = SOAPHelper.getHeadersFromSoapMessage(
				envelope(SOAP12, "<e:Header><h:x xmlns:h=\"urn:h\"/>text<h:y xmlns:h=\"urn:h\"/></e:Header>"), SOAP12);
		assertEquals(2, headers.length);
		assertEquals("y", headers[1].getLocalName());
	}

	@Test
	public void determineSOAPNamespaceURI() throws Exception {
		assertEquals(SOAP11, SOAPHelper.determineSOAPNamespaceURI(envelope(SOAP11, "")));
		assertEquals(SOAP12, SOAPHelper.determineSOAPNamespaceURI(envelope(SOAP12, "")));
		assertNull(SOAPHelper.determineSOAPNamespaceURI(envelope("urn:other", "")));
		// The root must be Envelope itself; an element in the SOAP namespace under another name
		// gives null.
		assertNull(SOAPHelper.determineSOAPNamespaceURI(parse("<Body xmlns=\"" + SOAP11 + "\"/>")));
	}

	@Test
	public void createSOAPFaultWithActorAndDetail() throws Exception {
		Element detail = parse("<d><why>late</why><when>now</when></d>");
		// No namespace is passed, yet the result still passes isSOAPFault, the same check that
		// rejects the SOAP 1.2 Fault in isSOAPFaultKnowsSoap11FaultsOnly.
		Node fault = SOAPHelper.createSOAPFault(null, null, "soapenv:Server", "it broke",
				new URI("http://actor.example/é"), detail.getChildNodes());

		Element read = parse(XMLUtil.getStringUnchanged(fault));
		assertTrue(SOAPHelper.isSOAPFault(read));
		assertEquals("soapenv:Server", read.getElementsByTagName("faultcode").item(0).getTextContent());
		assertEquals("it broke", read.getElementsByTagName("faultstring").item(0).getTextContent());
		// The é in the actor URI comes out in the URI's ASCII form, percent-encoded as its UTF-8
		// bytes.
		assertEquals("http://actor.example/%C3%A9", read.getElementsByTagName("faultactor").item(0).getTextContent());
		// The detail markup has no whitespace, so the two children counted are why and when,
		// copied from the NodeList.
		assertEquals(2, read.getElementsByTagName("detail").item(0).getChildNodes().getLength());
	}

	@Test
	public void createSOAPFaultNeedsCodeAndString() {
		// A missing fault string or fault code gives null instead of an exception.
		assertNull(SOAPHelper.createSOAPFault(null, SOAP11, "soapenv:Server", null, null, null));
		assertNull(SOAPHelper.createSOAPFault(null, SOAP11, null, "it broke", null, null));
	}

	@Test
	public void isSOAPFaultKnowsSoap11FaultsOnly() throws Exception {
		assertTrue(SOAPHelper.isSOAPFault(parse("<f:Fault xmlns:f=\"" + SOAP11 + "\"/>")));
		assertFalse(SOAPHelper.isSOAPFault(parse("<f:Fault xmlns:f=\"" + SOAP12 + "\"/>")));
		assertFalse(SOAPHelper.isSOAPFault(parse("<Fault/>")));
		// Null input gives false rather than throwing.
		assertFalse(SOAPHelper.isSOAPFault(null));
	}
}
