/*
 * Declares the single call that sends an HttpRequest and returns its HttpResponse. HttpClientImpl
 * opens a new connection for each call and returns null when the request is null.
 */
package com.ibm.tscc.rtss.soap.client;

import java.io.IOException;

public interface HttpClient {

	static final String HttpClient_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";

    static final String HttpClient_java_copyright = 
    	"Licensed Materials - Property of Example Vendor\n"+
    	"5724-S24\n"+
    	"(C) Copyright Example Vendor Inc. 2009. All Rights Reserved.\n"+
    	"U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"+
    	"restricted by GSA ADP Schedule Contract with Example Vendor Inc.\n";

    public abstract HttpResponse doRequest(HttpRequest request) throws IOException;

}
