package com.ibm.tscc.rtss.soap.client;

import com.ibm.tscc.rtss.common.constants.NamespaceConstants;
import com.ibm.tscc.rtss.common.util.XMLUtil;
import com.ibm.tscc.rtss.i18n.msgs.SecurityCommonMessages;
import com.ibm.tscc.rtss.resources.MsgUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOAPHelper {
    
    /*
     *  =================================================================
     *  Class Data
     *  =================================================================
     */
    
    /** Eye-catcher containing the source file ID */
    public static final String SOAPHelper_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";

    /** Eye-catcher containing Copyright */
    public static final String SOAPHelper_java_copyright =
    	"Licensed Materials - Property of Example\n" +
    	"5724-S24\n" +
    	"(C) Copyright Example Corporation 2009. All Rights Reserved.\n" +
    	"U.S. Government Users Restricted Rights - Use, duplication or disclosure\n" +
    	"restricted by GSA ADP Schedule Contract with Example Corp.\n"; 
    
    /**
     * The logger is named after SoapClientKeyManager, so messages from this class appear under
     * that logger name.
     */
    private static final Logger _logger = Logger.getLogger(SoapClientKeyManager.class.getName());
    
    /*
     *  =================================================================
     *  Static Methods
     *  =================================================================
     */

    /**
     * Gets the String for the namespace of the SOAP envelope that will be created.
     * @return the namespace URI
     */
    public static String getDefaultSOAPEnvNamespace() {
        return "http://schemas.xmlsoap.org/soap/envelope/"; //$NON_NLS-N$
    }
    
    /**
     * Gets the String for the prefix of the SOAP envelope that will be created.
     * @return the prefix
     */
    public static String getDefaultSOAPEnvPrefix() {
        return NamespaceConstants.getNSPrefix(getDefaultSOAPEnvNamespace());
    }
    
    /**
     * Get the Namespace URI for a SOAP envelope.
     * @param soapenv the Envelope Node that hold the SOAP message
     * @return the namespace URI
     */
    public static String determineSOAPNamespaceURI(Node soapenv) {
        String result = null;
        // Only an element whose local name is Envelope is checked; any other node, or an unknown
        // namespace, yields null.
        if ((soapenv != null) && "Envelope".equals(soapenv.getLocalName())) {
            if("http://schemas.xmlsoap.org/soap/envelope/".equals(soapenv.getNamespaceURI())) {
                result = "http://schemas.xmlsoap.org/soap/envelope/";
            } else if("http://www.w3.org/2003/05/soap-envelope".equals(soapenv.getNamespaceURI())) {
                result = "http://www.w3.org/2003/05/soap-envelope";
            }
        }
        return result;
    }

    /**
     * Create a SOAP envelope around the passed in message.
     * @param libMessage the message to place in the SOAP envelope
     * @return the Node that holds the newly created SOAP envelope with the message placed in the body.
     */
    public static Node createSOAPEnvelope(Node libMessage) {
        return createSOAPEnvelope(libMessage, null);
    }

    /**
     * Create a SOAP envelope around the passed in message.
     * @param libMessage the message to place in the SOAP envelope
     * @param nsUri the namespace URI for the SOAP envelope
     * @param headers a set of optional SOAP headers
     * @return the Node that holds the newly created SOAP envelope with the message placed in the body.
     */
    public static Node createSOAPEnvelope(Node libMessage, String nsUri, Node[] headers) {
        Document doc = XMLUtil.newDocument();
        // When NamespaceConstants has no prefix registered for nsUri, soapenv is used so the
        // qualified names stay well formed.
        String prefix = NamespaceConstants.getNSPrefix(nsUri);
        if (prefix == null) {
            prefix = "soapenv";
        }
        
        // Create the Envelope Element
        Element env = doc.createElementNS(nsUri, prefix + ":Envelope");
        // The xmlns declaration is set explicitly so the prefix is declared when the tree is
        // serialized, not only held in the DOM.
        env.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, nsUri);
        doc.appendChild(env);

        // Create the SOAP Header Element.
        Element header = doc.createElementNS(nsUri, prefix + ":Header");
        // A Header element is always created, even when no headers are supplied, so the envelope
        // always holds an empty Header before Body.
        env.appendChild(header);
        
        // If there were supplied SOAP header elements, add them to the header element.
        if(headers != null) {
            for(int i=0; i<headers.length; i++) {
                // Null entries in the headers array are skipped instead of failing; the remaining
                // headers keep their order.
                if(headers[i] != null) {
                    // Headers are deep-copied into the new document, so the caller's nodes are
                    // left in their own document.
                    Node soapHeader = doc.importNode(headers[i], true);
                    header.appendChild(soapHeader);
                }
            }
        }
        
        // Create the SOAP Body Element.
        Element body = doc.createElementNS(nsUri, prefix + ":Body");
        env.appendChild(body);

        // The message is deep-copied as well; later edits to libMessage do not reach the returned
        // envelope.
        Node newNode = doc.importNode(libMessage, true);        
        body.appendChild(newNode);

        return doc.getDocumentElement();
    }
    
    /**
     * Create a SOAP envelope around the passed in message.  The SOAP envelope's name space URI will be set to the 
     * namespace URI for SOAP 1.1.  It is possible to add in SOAP headers.  This variant is equivalent to: <br>
     * <ul>
     * <li>{@link #createSOAPEnvelope(Node, String, Node[])} where the nsUri is set to {@link #getDefaultSOAPEnvNamespace()}
     * </ul>
     * @param libMessage the message to place in the SOAP envelope
     * @param headers a set of optional SOAP headers
     * @return the Node that holds the newly created SOAP envelope with the message placed in the body.
     */
    public static Node createSOAPEnvelope(Node libMessage, Node[] headers) {
        return createSOAPEnvelope(libMessage, getDefaultSOAPEnvNamespace(), headers);
    }
    /**
     * Extract the first child element of the Body of a SOAP message and return a new document 
     * version of just this.
     * @param nodeMsg the Node that contains a SOAP message.
     * @return the document element of a new Document holding a copy of the first child element of the Body, or null. 
     */
    public static Node getMessageFromSoapMessage(Node nodeMsg) {
        if (nodeMsg == null) {
            _logger.log(Level.FINE, "message passed in is null. "); //$NON_NLS-1$
            return null;
        }

        // locate this node's document, if this is a document, the document is itself
        Element soapEnvElement = null;
        // Any node is resolved to its document's root element, so passing a child node still reads
        // the whole envelope, not the subtree under it.
        if (nodeMsg.getNodeType() != Document.DOCUMENT_NODE) {
            Document soapMsg = nodeMsg.getOwnerDocument();
            soapEnvElement = soapMsg.getDocumentElement();
        } else {
            soapEnvElement = ((Document) nodeMsg).getDocumentElement();
        }
        // the document does not have document element? odd here.
        if (soapEnvElement == null) {
            return null;
        }
        if(_logger.isLoggable(Level.FINE)) {
            StringBuffer sb = new StringBuffer("SOAPMessage = ");
            sb.append(XMLUtil.getStringUnchanged(soapEnvElement));
            _logger.log(Level.FINE, sb.toString());
        }

        Element body = null;
        // This variant looks for the Body only in the SOAP 1.1 namespace; a SOAP 1.2 envelope
        // finds no Body and yields null.
        NodeList nl = XMLUtil.getChildren(soapEnvElement,getDefaultSOAPEnvNamespace(), "Body");
        // only considering the first body element
        if (_logger.isLoggable(Level.FINEST)) {
            _logger.log(Level.FINEST, "Number of body element returned: " + nl.getLength());
        }
        
        if (nl.getLength() > 0 ) { //definitely non null
            body = (Element)nl.item(0);
            NodeList bodyChildrenList = body.getChildNodes();
          
            Element firstElementInBody = null;
            // Text, comment and other non-element nodes before the payload are skipped; only the
            // first element child is taken and the rest are ignored.
            for (int i = 0; bodyChildrenList.getLength() > i; i++ ) {
                Node n = bodyChildrenList.item(i);
                // Catch any intermixed text, comment, or any other element that is not needed.
                if (n != null && n.getNodeType() == Node.ELEMENT_NODE)
                {
                	firstElementInBody = (Element) n;
                	_logger.log(Level.FINEST, "A Body child element was found."); //$NON_NLS-1$
                	break;
                } 
            }
            
            Element result = null;
            if (firstElementInBody != null)
            {            	
	            // The payload is copied into a fresh document so the result is a document root,
	            // independent of the envelope.
	            Document doc = XMLUtil.newDocument();
	            Node nFirstElementInBody = doc.importNode(firstElementInBody, true);
	            doc.appendChild(nFirstElementInBody);
	            result = doc.getDocumentElement();
	            
	            if(_logger.isLoggable(Level.FINEST)) {
	                _logger.log(Level.FINEST, "Outgoing message = ".concat(XMLUtil.getStringUnchanged(result))); //$NON-NLS-1$
	            }
            }
            else
            {
                // A Body with no element child yields null, the same as a missing Body, so callers
                // cannot tell the two apart from the return value.
                _logger.log(Level.FINE, "Outgoing message = null (because there wasn't a child element in the body."); //$NON_NLS-1$
            }
            
            return result; 
        }
        
        // Should only get here if there wasn't a Body element.
        _logger.log(Level.FINE, "Outgoing message = null (because the body element was empty or null."); //$NON_NLS-1$
        return null;
    }
    
    /**
     * Extract the first child element of the Body of a SOAP message and return a new document 
     * version of just this.
     * @param nodeMsg the Node that contains a SOAP message.
     * @param nsUri the namespace URI for the body element of the SOAP envelope. 
     * @return the document element of a new Document holding a copy of the first child element of the Body, or null. 
     */
    public static Node getMessageFromSoapMessage(Node nodeMsg, String nsUri) {
        if (nodeMsg == null) {
            _logger.log(Level.FINE, "message passed in is null. "); //$NON_NLS-1$
            return null;
        }

        // locate this node's document, if this is a document, the document is itself
        Element soapEnvElement = null;
        if (nodeMsg.getNodeType() != Document.DOCUMENT_NODE) {
            Document soapMsg = nodeMsg.getOwnerDocument();
            soapEnvElement = soapMsg.getDocumentElement();
        } else {
            soapEnvElement = ((Document) nodeMsg).getDocumentElement();
        }
        // the document does not have document element? odd here.
        if (soapEnvElement == null) {
            return null;
        }
        if(_logger.isLoggable(Level.FINE)) {
            StringBuffer sb = new StringBuffer("SOAPMessage = ");
            sb.append(XMLUtil.getStringUnchanged(soapEnvElement));
            _logger.log(Level.FINE, sb.toString());
        }

        Element body = null;
        // Here the Body namespace comes from the caller, so SOAP 1.2 messages can be read by
        // passing their namespace URI.
        NodeList nl = XMLUtil.getChildren(soapEnvElement,nsUri, "Body");
        // only considering the first body element
        if (_logger.isLoggable(Level.FINEST)) {
            _logger.log(Level.FINEST, "Number of body element returned: " + nl.getLength());
        }
        
        if (nl.getLength() > 0 ) { //definitely non null
            body = (Element)nl.item(0);
            NodeList bodyChildrenList = body.getChildNodes();
          
            Element firstElementInBody = null;
            for (int i = 0; bodyChildrenList.getLength() > i; i++ ) {
                Node n = bodyChildrenList.item(i);
                // Catch any intermixed text, comment, or any other element that is not needed.
                if (n != null && n.getNodeType() == Node.ELEMENT_NODE)
                {
                	firstElementInBody = (Element) n;
                	_logger.log(Level.FINEST, "A Body child element was found."); //$NON_NLS-1$
                	break;
                } 
            }
            
            Element result = null;
            if (firstElementInBody != null)
            {            	
	            Document doc = XMLUtil.newDocument();
	            Node nFirstElementInBody = doc.importNode(firstElementInBody, true);
	            doc.appendChild(nFirstElementInBody);
	            result = doc.getDocumentElement();
	            
	            if(_logger.isLoggable(Level.FINEST)) {
	                _logger.log(Level.FINEST, "Outgoing message = ".concat(XMLUtil.getStringUnchanged(result))); //$NON-NLS-1$
	            }
            }
            else
            {
                _logger.log(Level.FINE, "Outgoing message = null (because there wasn't a child element in the body."); //$NON_NLS-1$
            }
            
            return result; 
        }
        
        // Should only get here if there wasn't a Body element.
        _logger.log(Level.FINE, "Outgoing message = null (because the body element was empty or null."); //$NON_NLS-1$
        return null;
    }
    
    /**
     * Retrieve all of the SOAP Header elements from a SOAP message
     * @param nodeMsg the Node that hold the SOAP message
     * @param nsUri the namespace URI for the Header elements of the SOAP message
     * @return the child elements of the first Header element, or null if there is no Header element
     */
    public static Node[] getHeadersFromSoapMessage(Node nodeMsg, String nsUri) {
        if (nodeMsg == null) {
            _logger.log(Level.FINE, "message passed in is null. "); //$NON_NLS-1$
            return null;
        }

        // locate this node's document, if this is a document, the document is itself
        Element soapEnvElement = null;
        if (nodeMsg.getNodeType() != Document.DOCUMENT_NODE) {
            Document soapMsg = nodeMsg.getOwnerDocument();
            soapEnvElement = soapMsg.getDocumentElement();
        } else {
            soapEnvElement = ((Document) nodeMsg).getDocumentElement();
        }
        // the document does not have document element? odd here.
        if (soapEnvElement == null) {
            return null;
        }
        if(_logger.isLoggable(Level.FINE)) {
            StringBuffer sb = new StringBuffer("SOAPMessage = ");
            sb.append(XMLUtil.getStringUnchanged(soapEnvElement));
            _logger.log(Level.FINE, sb.toString());
        }

        Element header = null;
        Node[] headers = null; 
        NodeList nl = XMLUtil.getChildren(soapEnvElement,nsUri, "Header");
        // only considering the first header element
        if (_logger.isLoggable(Level.FINE)) {
            _logger.log(Level.FINE, "Number of header element returned: " + nl.getLength());
        }
        
        // Only the first Header is read. An existing but empty Header gives a zero-length array,
        // while a missing Header gives null.
        if (nl.getLength() > 0 ) { //definitely non null
            header = (Element)nl.item(0);
            NodeList headerChildrenList = header.getChildNodes();
          
            List<Node> headerElements = new ArrayList<Node>();
            // Extract the child elements.
            for (int i = 0; headerChildrenList.getLength() > i; i++ ) {
                Node n = headerChildrenList.item(i);
                // Catch any intermixed text, comment, or any other element that is not needed.
                if (n != null && n.getNodeType() == Node.ELEMENT_NODE)
                {
                	// Header elements are returned in place, not copied, so they still belong to
                	// the source document.
                	headerElements.add(n);
                } 
            }
           
            // Convert to an array.
            headers = new Node[headerElements.size()];
            headers = headerElements.toArray(headers);
            return headers; 
        }
        
        return headers;
    }
    
    /**
     * Retrieve all of the SOAP Header elements from a SOAP envelope
     * @param nodeMsg the Node that holds the soap envelope
     * @return the child elements of the first Header element, or null if there is no Header element
     */
    public static Node[] getHeadersFromSoapMessage(Node nodeMsg) {
        // Default SOAP namespace is 1.1
        return getHeadersFromSoapMessage(nodeMsg, getDefaultSOAPEnvNamespace());
    }

    /**
     * Create a SOAP Fault 
     * @param ownerdoc the document for the Fault element. 
     * @param nsUri the namespace URI for the SOAP envelope.  If null, then {@link #getDefaultSOAPEnvNamespace()} is used.
     * @param faultcode the Fault code
     * @param faultstring the Fault string
     * @param faultactor the Fault actor
     * @param faultdetail the Fault detail
     * @return the Fault element, or null if faultcode or faultstring is null
     */
    public static Node createSOAPFault(Document ownerdoc, String nsUri, String faultcode, String faultstring, URI faultactor, NodeList faultdetail) {
        Element result = null;
        
        // A missing faultcode or faultstring is logged and null is returned; no exception is
        // thrown.
        if (faultcode == null || faultstring == null) {
            String msg = MsgUtil.getString(SecurityCommonMessages.class.getName(),
                    "CANNOT_CREATE_SOAP_FAULT", new Object[] { (faultcode == null ? "faultcode" : "faultstring") });
            _logger.log(Level.SEVERE, msg);
        } else {
            Document doc = ownerdoc;
            // Without an owner document the fault is built in a fresh document and is not attached
            // to any tree.
            if (doc == null)
                doc = XMLUtil.newDocument();

            String soapNSUri = nsUri;
            if (soapNSUri == null)
                soapNSUri = getDefaultSOAPEnvNamespace();

            String prefix = NamespaceConstants.getNSPrefix(soapNSUri);
            if (prefix == null) {
                prefix = "soapenv";
            }

            try {
                result = doc.createElementNS(soapNSUri, prefix + ":Fault");
                result.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, soapNSUri);
                
                // The fault children are created without a namespace, unlike the prefixed Fault
                // element.
                Element fcElement = doc.createElement("faultcode");
                fcElement.appendChild(doc.createTextNode(faultcode));
                result.appendChild(fcElement);

                Element fsElement = doc.createElement("faultstring");
                fsElement.appendChild(doc.createTextNode(faultstring));
                result.appendChild(fsElement);

                if (faultactor != null) {
                    Element faElement = doc.createElement("faultactor");
                    // toASCIIString escapes non-ASCII characters, so the actor text is always
                    // ASCII.
                    faElement.appendChild(doc.createTextNode(faultactor.toASCIIString()));
                    result.appendChild(faElement);
                }
                
                if (faultdetail != null) {
                    Element fdElement = doc.createElement("detail");
                    for (int i = 0; i < faultdetail.getLength(); i++)
                        fdElement.appendChild(doc.importNode(faultdetail.item(i), true));
                    result.appendChild(fdElement);
                }
            } finally {
                // The finally block logs whatever was built, even if element creation throws
                // partway.
                _logger.log(Level.FINE, XMLUtil.getStringUnchanged(result));
            }
        }

        return result;
    }
    
    /**
     * Checks if the given Node (Element) represents a SOAP Fault.
     * 
     * @param nodeMsg 
     * @return true if nodeMsg is for a SOAP Fault element; false otherwise.
     */
    public static boolean isSOAPFault(Node nodeMsg) {
        if (nodeMsg == null) {
            return false;
        }
        
        String ln =  nodeMsg.getLocalName();
        String nsURI = nodeMsg.getNamespaceURI();
        
        // Only SOAP 1.1 faults are recognized; a SOAP 1.2 Fault element returns false.
        return "Fault".equals(ln) && "http://schemas.xmlsoap.org/soap/envelope/".equals(nsURI);
    }
}
