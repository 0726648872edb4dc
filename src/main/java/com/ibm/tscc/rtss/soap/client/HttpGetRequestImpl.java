/*
 * A request whose only addition is fixing its type to GET, with headers and cookies kept by
 * HttpRequestImpl. HttpClientImpl writes no body for it, because it writes one only when the type
 * equals REQUEST_TYPE_POST.
 */
package com.ibm.tscc.rtss.soap.client;

public class HttpGetRequestImpl extends HttpRequestImpl {

	public static final String HttpGetRequestImpl_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";
    
    public static final String HttpGetRequestImpl_java_copyright = 
    	"Licensed Materials - Property of Example Vendor\n"+
    	"5724-S24\n"+
    	"(C) Copyright Example Vendor Inc. 2009. All Rights Reserved.\n"+
    	"U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"+
    	"restricted by GSA ADP Schedule Contract with Example Vendor Inc.\n";

	public HttpGetRequestImpl() {
		requestType = REQUEST_TYPE_GET;
	}
}
