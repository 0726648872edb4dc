package com.ibm.tscc.rtss.soap.client.exception;

import com.ibm.tscc.rtss.exception.RTSSException;

import java.util.ResourceBundle;

/**
 * Base class for the SOAP client exceptions; every subclass resolves its message key against one
 * shared bundle.
 */
public class SOAPClientException extends RTSSException {

	private static final long serialVersionUID = 1L;

    public static final String SOAPClientException_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";
    
    public static final String SOAPClientException_java_copyright = 
        "Licensed Materials - Property of IBM\n" +
        "5724-S24\n" + 
        "(C) Copyright IBM Corporation 2009. All Rights Reserved.\n" +
        "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n" + 
        "restricted by GSA ADP Schedule Contract with IBM Corp.\n";

	
    /**
     * This name is passed to RTSSException and also used to load the static bundle, so both
     * lookups stay pointed at the same messages.
     */
    public static String RESOURCE_BUNDLE_NAME = "com.ibm.tscc.rtss.i18n.msgs.SecuritySTSMessages";
	
	/** internal SOAPClientException resource bundle */
    protected static ResourceBundle soapClientResourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME);
    
    /**
	 * Generic constructor for SOAPClientException. Used to construct SOAPClientException 
	 * with a given message key, args and a cause exception.
     * 
     * @param messageKey The message key
     * @param args       The message arguments
     * @param cause      The cause
     *      
     */
	public SOAPClientException(String messageKey, Object[] args, Exception cause) {
	    // The bundle name goes first so that RTSSException can resolve messageKey with args
	    // against it.
	    super(RESOURCE_BUNDLE_NAME, messageKey, args, cause);
	}

	/**
	 * Generic constructor for SOAPClientException. Used to construct SOAPClientException 
	 * with a given message key and args.
     * 
     * @param messageKey The message key
     * @param args       The message arguments
     *      
     */
	public SOAPClientException(String messageKey, Object[] args) {
		super(RESOURCE_BUNDLE_NAME, messageKey, args);
	}

    
    /**
     * {@inheritDoc}
     */
	protected ResourceBundle getResourceBundle() {
		// Returns the bundle loaded once when the class initializes; if that load fails, the class
		// fails to initialize.
		return soapClientResourceBundle;
	}
 

}
