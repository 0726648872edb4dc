/*
 * Describes a request as a method name, a header map and a list of cookie strings. HttpClientImpl
 * turns each header with a non-null name and value into a request property, and each non-null
 * cookie into its own Cookie header.
 */
package com.ibm.tscc.rtss.soap.client;

import java.util.Map;

public interface HttpRequest {
	
	static final String HttpRequest_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";

    static final String HttpRequest_java_copyright = 
    	"Licensed Materials - Property of Example Vendor\n"+
    	"5724-S24\n"+
    	"(C) Copyright Example Vendor Inc. 2009. All Rights Reserved.\n"+
    	"U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"+
    	"restricted by GSA ADP Schedule Contract with Example Vendor Inc.\n";

	/**
	 * HttpClientImpl passes getRequestType() to setRequestMethod and writes a body only when the
	 * type equals this value.
	 */
	public static final String REQUEST_TYPE_POST = "POST";
	public static final String REQUEST_TYPE_GET = "GET";
		
	public abstract String getRequestType();
	
	public abstract String getHeader(String headerName);
	
	public abstract void addHeader(String headerName, String headerValue);
	
	public abstract Map<String,String> getHeaders();

	public abstract void addCookie(String cookie);
	
	public abstract String[] getCookies();

	public abstract void clearCookies();
}
