/*
 * Signals that SSL setup failed; it holds no state of its own and forwards its arguments to
 * SOAPClientException.
 */
package com.ibm.tscc.rtss.soap.client.exception;

public class SSLInitializationFailedException extends SOAPClientException {
	
	private static final long serialVersionUID = 1L;

    public static final String SSLInitializationFailedException_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";
    
    public static final String SSLInitializationFailedException_java_copyright = 
        "Licensed Materials - Property of IBM\n" +
        "5724-S24\n" + 
        "(C) Copyright IBM Corporation 2009. All Rights Reserved.\n" +
        "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n" + 
        "restricted by GSA ADP Schedule Contract with IBM Corp.\n";

	
	/**
	 * Only a form taking a cause exists, so the underlying setup failure can stay attached; key
	 * and args go to SOAPClientException with its bundle name.
	 */
	public SSLInitializationFailedException(String messageKey, Object[] args, Exception e) {
		super(messageKey, args, e);
	}

}
