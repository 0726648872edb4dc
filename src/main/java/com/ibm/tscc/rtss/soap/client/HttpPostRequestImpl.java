/*
 * Holds a POST request's body beside the headers and cookies kept by HttpRequestImpl. The
 * constructor fixes the type, which is what makes HttpClientImpl write the body.
 */
package com.ibm.tscc.rtss.soap.client;

public class HttpPostRequestImpl extends HttpRequestImpl implements HttpPostRequest {

	public static final String HttpPostRequestImpl_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";
    
    public static final String HttpPostRequestImpl_java_copyright = 
    	"Licensed Materials - Property of Example Vendor\n"+
    	"5724-S24\n"+
    	"(C) Copyright Example Vendor Inc. 2009. All Rights Reserved.\n"+
    	"U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"+
    	"restricted by GSA ADP Schedule Contract with Example Vendor Inc.\n";

    /**
     * Stored and returned by reference, not copied. It stays null until setBody is called, and
     * HttpClientImpl passes it straight to OutputStream.write, which throws NullPointerException
     * for a null array.
     */
    byte[] requestBody = null;

	public HttpPostRequestImpl() {
		requestType = REQUEST_TYPE_POST;
	}

	/* (non-Javadoc)
	 * @see com.ibm.tscc.rtss.soap.client.HttpPostRequest#getBody()
	 */
	public byte[] getBody() {
		return requestBody;
	}

	/* (non-Javadoc)
	 * @see com.ibm.tscc.rtss.soap.client.HttpPostRequest#setBody(byte[])
	 */
	public void setBody(byte[] body) {
		requestBody = body;
	}
	
}
