package com.ibm.tscc.rtss.soap.client;

public interface SOAPClientConstants {
	
	public static final String SOAPClientConstants_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";

    public static final String SOAPClientConstants_java_copyright = 
    	"Licensed Materials - Property of Example Vendor\n"+
    	"5724-S24\n"+
    	"(C) Copyright Example Vendor Inc. 2009. All Rights Reserved.\n"+
    	"U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"+
    	"restricted by GSA ADP Schedule Contract with Example Vendor Inc.\n";

	//
	// Constants for the configuration for the SOAP client
	//

	//The SOAP endpoint - the target of the request
	public static final String SOAP_END_POINT               = "endpointURL";	
	// The key identifier for the public key which the server will use 
	// to authenticate to the client with
	public static final String SERVER_AUTHENTICATION_PUBLIC_KEY = "serverPublicKeyIdentifier";  
	// The location of the keystore file which holds the public signing keys
	// for SOAP endpoints
	public static final String KEYSTORE                 	= "keystoreFileName";	
	// The password which protects the keystore file
	public static final String KEYSTORE_PASSWORD            = "keystorePassword.obf";	
	// The format of the keystore
	public static final String KEYSTORE_TYPE             	= "keystoreType";	
	// The key identifier to use for client authentication to the SOAP server
	public static final String CLIENT_AUTHENTICATION_KEY   	= "clientAuthenticationKeyIdentifier";	
	// The username for basic authentication into the SOAP server 
	public static final String BASIC_AUTHENTICATION_USERID  = "basicAuthUsername";		
	// The obfuscated password for basic authentication into the SOAP server 
	public static final String BASIC_AUTHENTICATION_PASSWORD = "basicAuthPassword.obf";
	//Timeout in seconds
	public static final String TIMEOUT = "Timeout";
	//The Java native HttpURLConnection follow redirect
	public static final String FOLLOW_REDIRECTS = "FollowRedirects";

}
