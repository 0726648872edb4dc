/*
 * Sends a DOM node as a SOAP request over HTTP POST and parses the reply back into a DOM element.
 * The shorter send overloads pass nulls into the full variant. That variant wraps a non-Envelope
 * message in a SOAP 1.1 envelope via SOAPHelper and serializes it to UTF-8. It then sets the
 * SOAPAction, Content-Type and caller headers and hands the request to the inherited doRequest.
 * The response body is decoded as UTF-8 and parsed. Encoding and transport failures surface as
 * SOAPClientException and parse failures as CannotParseSoapResponseException.
 */
package com.ibm.tscc.rtss.soap.client;

import com.ibm.tscc.rtss.common.util.XMLUtil;
import com.ibm.tscc.rtss.soap.client.exception.CannotParseSoapResponseException;
import com.ibm.tscc.rtss.soap.client.exception.InvalidEndPointException;
import com.ibm.tscc.rtss.soap.client.exception.SOAPClientException;
import com.ibm.tscc.rtss.soap.client.exception.SSLInitializationFailedException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Endpoint handling, SSL setup and the HTTP exchange itself come from HttpClientImpl; this class
 * adds SOAP framing on top of doRequest.
 */
public class SOAPClientImpl extends HttpClientImpl implements SOAPClient {

    /*
     *  =================================================================
     *  Class Data
     *  =================================================================
     */
    
    /** Eye-catcher containing the source file ID */
    public static final String SOAPClientImpl_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";

    /** Eye-catcher containing Copyright */
    public static final String SOAPClientImpl_java_copyright =
    	"Licensed Materials - Property of Example\n" +
    	"5724-S24\n" +
    	"(C) Copyright Example Corporation 2009. All Rights Reserved.\n" +
    	"U.S. Government Users Restricted Rights - Use, duplication or disclosure\n" +
    	"restricted by GSA ADP Schedule Contract with Example Corp.\n"; 
    
    private static final Logger _logger = Logger.getLogger(SOAPClientImpl.class.getName());

    /**
     * Sent with an empty value on every request; caller headers are added after it in send.
     */
    private static String REQUEST_PROPERTY_SOAP_ACTION = "SOAPAction"; //$NON_NLS-1$

    private static String REQUEST_PROPERTY_CONTENT_TYPE = "Content-Type"; //$NON_NLS-1$

    private static String REQUEST_PROPERTY_CONTENT_TYPE_VALUE = "text/xml"; //$NON_NLS-1$
    
    /*
     *  =================================================================
     *  Constructors
     *  =================================================================
     */
    
    /**
     * Constructor.
     * @param config configuration information for this client
     * @throws InvalidEndPointException 
     * @throws SSLInitializationFailedException
     */
    public SOAPClientImpl (Map<Object, Object> config) throws InvalidEndPointException, SSLInitializationFailedException {
    	// The superclass consumes the configuration map and may throw for a bad endpoint or a
    	// failed SSL setup.
    	super(config);
    }
    
    
    /*
     *  =================================================================
     *  Interface Methods
     *  =================================================================
     */
    
    /*
     * @see com.ibm.tscc.rtss.soap.client.SOAPClient#send(org.w3c.dom.Node)
     */
    public Node send (Node message) throws CannotParseSoapResponseException, SOAPClientException {
       // No extra HTTP headers and no SOAP headers are passed; soapHeaders only matter when the
       // message has to be wrapped.
       return send(message, null, null);
    }

    /* (non-Javadoc)
     * @see com.ibm.tscc.rtss.soap.client.SOAPClient#send(org.w3c.dom.Node, java.util.Map)
     */
    public Node send(Node message, Map<String, String> httpHeaders) throws CannotParseSoapResponseException, SOAPClientException {
        return send(message, httpHeaders, null);
     }
    
    
    /* (non-Javadoc)
     * @see com.ibm.tscc.rtss.soap.client.SOAPClient#send(org.w3c.dom.Node, java.util.Map, org.w3c.dom.Node[])
     */
    public Node send (Node message, Map<String, String> httpHeaders, Node[] soapHeaders) throws CannotParseSoapResponseException, SOAPClientException {
        final String methodName_ = "send";
        Node outNode = null;
        // create SOAP envelope if not exists!
    	if (message == null) {
    	    // A null message sends nothing and returns null, the same result a null HTTP response
    	    // gives, so the return value alone does not tell the two cases apart.
    	    return null;
    	}
    	Node envelope = message;
    	// Then the message is not a Soap Envelope element, create one with the message as the body content.
    	if (!(XMLUtil.isElement(message, SOAPHelper.getDefaultSOAPEnvNamespace(), "Envelope"))) {
    	    // The check uses the SOAP 1.1 namespace, so a SOAP 1.2 Envelope is not matched and is
    	    // wrapped inside a new 1.1 envelope. soapHeaders are used only on this path and are
    	    // ignored when the caller already supplies an Envelope.
    	    envelope = SOAPHelper.createSOAPEnvelope(message, soapHeaders);
    	}
    	// This one string is both logged and, encoded as UTF-8 bytes, used as the request body.
    	String domAsString = XMLUtil.getStringUnchanged(envelope);
    	// Checking the level first avoids building a copy of the whole message when FINE logging
    	// is off.
    	if(_logger.isLoggable(Level.FINE)) {
    	    StringBuffer sb = new StringBuffer("SOAPMessage = ");
    	    sb.append(domAsString);
    	    _logger.log(Level.FINE, sb.toString());
    	}
    	
        // make a post request
        HttpPostRequest postRequest = new HttpPostRequestImpl();

        // add SOAPACTION header
        postRequest.addHeader(REQUEST_PROPERTY_SOAP_ACTION, ""); //$NON_NLS-1$
        // add Content Type header
        postRequest.addHeader(REQUEST_PROPERTY_CONTENT_TYPE,
                REQUEST_PROPERTY_CONTENT_TYPE_VALUE);

        HttpResponse postResponse;
        
        // add additional headers if any
        if (httpHeaders != null && !httpHeaders.isEmpty()) {
            Set<Map.Entry<String, String>> entries = httpHeaders.entrySet();
            Iterator<Map.Entry<String, String>> entriesIterator = entries
                    .iterator();
            while (entriesIterator.hasNext()) {
                Map.Entry<String, String> entry = entriesIterator
                        .next();
                // Entries whose value is null are skipped entirely.
                if (entry.getValue() != null) {
                    if(_logger.isLoggable(Level.FINE)) {
                        StringBuffer sb = new StringBuffer("Adding Header key = ");
                        sb.append(entry.getKey());
                        sb.append(" Value = ".concat(entry.getValue())); //$NON-NLS-1$
                        _logger.log(Level.FINE, sb.toString());
                    }
                    // Caller headers are added after the defaults, so a caller-supplied SOAPAction
                    // or Content-Type reaches addHeader as a second call for the same name.
                    postRequest.addHeader(entry.getKey(),
                            entry.getValue());
                }
            }
        }

        // Setting the body and sending share one try block, so encoding and I/O failures both
        // become a SOAPClientException that keeps the original cause.
        try {
        	
            // add message body
            postRequest.setBody(domAsString.getBytes("UTF-8")); //$NON_NLS-1$
            // do post
            postResponse = doRequest(postRequest);
        } catch (UnsupportedEncodingException e) {
            _logger.log(Level.SEVERE, methodName_, e);
            throw new SOAPClientException("CANT_SEND_SOAP_REQUEST_MESSAGE", null, e);
        } catch (IOException e) {
            _logger.log(Level.SEVERE, methodName_, e);
            throw new SOAPClientException("CANT_SEND_SOAP_REQUEST_MESSAGE", null, e);
        }
        
        // If doRequest returns null, outNode stays null and send returns null without parsing
        // anything.
        if (postResponse != null) {
            // create return node
            String responseText = new String(postResponse.getBody(), StandardCharsets.UTF_8);
            if(_logger.isLoggable(Level.FINEST)) {
                StringBuffer sb = new StringBuffer("Received SOAP message = ");
                sb.append(responseText);
                sb.append("Converting String to a document.");
                _logger.log(Level.FINE, sb.toString());
            }

            try {
                Document odom = XMLUtil.parseString(responseText);
                // The root element is returned as it is, so for a SOAP reply the caller receives
                // the Envelope rather than the Body content; SOAPHelper.getMessageFromSoapMessage
                // can extract the first Body child.
                outNode = odom.getDocumentElement(); // This may be an Envelope element.
            } catch (SAXException e) {
                // Malformed XML and read errors during parsing are both reported as
                // CannotParseSoapResponseException, which keeps them separate from send-side
                // failures.
                _logger.log(Level.SEVERE, methodName_, e);
                throw new CannotParseSoapResponseException("CANT_PARSE_SOAP_RESPONSE_MESSAGE", null, e);  //$NON_NLS-1$
            } catch (IOException e) {
                _logger.log(Level.SEVERE, methodName_, e);
                throw new CannotParseSoapResponseException("CANT_PARSE_SOAP_RESPONSE_MESSAGE", null, e);  //$NON_NLS-1$
            }
        } 
        return outNode;
    }
}
