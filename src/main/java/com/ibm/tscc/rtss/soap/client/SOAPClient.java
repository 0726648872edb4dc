/*
 * Sends a SOAP request given as a DOM Node and returns the reply as a Node. The overloads add
 * extra headers as name-value strings and attachment nodes. A reply that cannot be parsed has its
 * own exception type, separate from SOAPClientException.
 */
package com.ibm.tscc.rtss.soap.client;

import com.ibm.tscc.rtss.soap.client.exception.CannotParseSoapResponseException;
import com.ibm.tscc.rtss.soap.client.exception.SOAPClientException;

import java.util.Map;

import org.w3c.dom.Node;

public interface SOAPClient {
	
	public static final String SOAPClient_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";

    public static final String SOAPClient_java_copyright = 
    	"Licensed Materials - Property of Example Vendor\n"+
    	"5724-S24\n"+
    	"(C) Copyright Example Vendor Inc. 2009. All Rights Reserved.\n"+
    	"U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"+
    	"restricted by GSA ADP Schedule Contract with Example Vendor Inc.\n";

	public Node send(Node request) 
			throws CannotParseSoapResponseException,
			SOAPClientException;

	public Node send(Node request, Map<String,String> headers)
			throws CannotParseSoapResponseException,
			SOAPClientException;

	public Node send(Node request, Map<String,String> headers, Node [] attachments)
			throws CannotParseSoapResponseException,
			SOAPClientException;

}
