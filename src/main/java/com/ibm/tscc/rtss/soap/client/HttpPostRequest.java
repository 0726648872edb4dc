/*
 * Adds a byte body to HttpRequest. HttpClientImpl casts any request whose type equals
 * REQUEST_TYPE_POST to this interface and writes getBody() unchanged to the connection's output
 * stream.
 */
package com.ibm.tscc.rtss.soap.client;

public interface HttpPostRequest extends HttpRequest {
	
	static final String HttpPostRequest_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";

    static final String HttpPostRequest_java_copyright = 
    	"Licensed Materials - Property of Example Vendor\n"+
    	"5724-S24\n"+
    	"(C) Copyright Example Vendor Inc. 2009. All Rights Reserved.\n"+
    	"U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"+
    	"restricted by GSA ADP Schedule Contract with Example Vendor Inc.\n";


	public abstract byte[] getBody();

	public abstract void setBody(byte[] body);
}
