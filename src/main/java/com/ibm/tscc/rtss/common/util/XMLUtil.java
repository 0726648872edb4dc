package com.ibm.tscc.rtss.common.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Namespace-aware DOM helpers.
 */
public class XMLUtil {

	/**
	 * Each call makes its own builder, so callers on different threads never share one.
	 */
	private static DocumentBuilder newDocumentBuilder() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, parsed nodes have no local name, and isElement would never
		// match.
		factory.setNamespaceAware(true);
		try {
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return a new empty document
	 */
	public static Document newDocument() {
		return newDocumentBuilder().newDocument();
	}

	/**
	 * @param xml the XML text
	 * @return the document parsed from xml
	 */
	public static Document parseString(String xml) throws SAXException, IOException {
		return newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Serializes the node as it stands: no indenting and no XML declaration.
	 * @return the XML text of node, or null for a null node
	 */
	public static String getStringUnchanged(Node node) {
		if (node == null) {
			return null;
		}
		StringWriter out = new StringWriter();
		try {
			// The default transformer copies the node as it stands; only the XML declaration is
			// left out.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(node), new StreamResult(out));
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
		return out.toString();
	}

	/**
	 * @return true if node is an element with the given namespace URI and local name
	 */
	public static boolean isElement(Node node, String nsUri, String localName) {
		// A null nsUri matches only elements in no namespace. When node is an element, localName
		// must not be null.
		return node != null && node.getNodeType() == Node.ELEMENT_NODE
				&& localName.equals(node.getLocalName())
				&& (nsUri == null ? node.getNamespaceURI() == null : nsUri.equals(node.getNamespaceURI()));
	}

	/**
	 * @return the direct child elements of parent with the given namespace URI and local name, in
	 *         document order
	 */
	public static NodeList getChildren(Element parent, String nsUri, String localName) {
		// The children are collected once. Later changes under parent do not show in the returned
		// list, unlike a live DOM NodeList.
		final List<Node> children = new ArrayList<Node>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (isElement(n, nsUri, localName)) {
				children.add(n);
			}
		}
		return new NodeList() {
			public Node item(int index) {
				// An index past the end gives null, as NodeList requires; a negative index throws.
				return index < children.size() ? children.get(index) : null;
			}

			public int getLength() {
				return children.size();
			}
		};
	}
}
