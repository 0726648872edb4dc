/*
 * Signals an unusable endpoint; it adds no state and offers two constructors, with and without a
 * cause, both forwarding to SOAPClientException.
 */
package com.ibm.tscc.rtss.soap.client.exception;

public class InvalidEndPointException extends SOAPClientException {

	private static final long serialVersionUID = 1L;

    public static final String InvalidEndPointException_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";
    
    public static final String InvalidEndPointException_java_copyright = 
        "Licensed Materials - Property of IBM\n" +
        "5724-S24\n" + 
        "(C) Copyright IBM Corporation 2009. All Rights Reserved.\n" +
        "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n" + 
        "restricted by GSA ADP Schedule Contract with IBM Corp.\n";

	
	/**
	 * Use this form when another exception exposed the bad endpoint, so e travels on as the cause.
	 */
	public InvalidEndPointException(String messageKey, Object[] args, Exception e) {
		super(messageKey, args, e);
	}	

	/**
	 * Use this form when the endpoint is rejected with no underlying exception.
	 */
	public InvalidEndPointException(String messageKey, Object[] args) {
		super(messageKey, args);
	}

}
