/*
 * Signals a SOAP response that could not be parsed; it holds no state of its own and only forwards
 * its constructor arguments to SOAPClientException.
 */
package com.ibm.tscc.rtss.soap.client.exception;

public class CannotParseSoapResponseException extends SOAPClientException {
	
	private static final long serialVersionUID = 1L;

    public static final String CannotParseSoapResponseException_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";
    
    public static final String CannotParseSoapResponseException_java_copyright = 
        "Licensed Materials - Property of IBM\n" +
        "5724-S24\n" + 
        "(C) Copyright IBM Corporation 2009. All Rights Reserved.\n" +
        "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n" + 
        "restricted by GSA ADP Schedule Contract with IBM Corp.\n";

	
	/**
	 * The key and args go to SOAPClientException, which passes them on with its bundle name; e
	 * becomes the cause, and no constructor without one exists.
	 */
	public CannotParseSoapResponseException(String messageKey, Object[] args, Exception e) {
		super(messageKey, args, e);
	}

}
