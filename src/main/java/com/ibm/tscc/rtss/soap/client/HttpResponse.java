/*
 * Carries what HttpClientImpl read back: the body bytes, the status code and the
 * HttpURLConnection, which doRequest disconnects before it returns. No response is built for 204
 * No Content, so doRequest then returns null.
 */
package com.ibm.tscc.rtss.soap.client;

import java.net.HttpURLConnection;

public interface HttpResponse {
	
	static final String HttpResponse_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";

    static final String HttpResponse_java_copyright = 
    	"Licensed Materials - Property of Example Vendor\n"+
    	"5724-S24\n"+
    	"(C) Copyright Example Vendor Inc. 2009. All Rights Reserved.\n"+
    	"U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"+
    	"restricted by GSA ADP Schedule Contract with Example Vendor Inc.\n";

	public abstract byte[] getBody();

	public abstract int getReturnCode();

	public abstract HttpURLConnection getConnection();

	public abstract void setBody(byte[] b);

	public abstract void setReturnCode(int i);

	public abstract void setConnection(HttpURLConnection conn);

}
