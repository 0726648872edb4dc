/*
 * A plain holder filled by HttpClientImpl.handleResponse through the three setters. Nothing is
 * checked or copied, so the body array and the connection are shared with whoever set them.
 */
package com.ibm.tscc.rtss.soap.client;

import java.net.HttpURLConnection;

public class HttpResponseImpl implements HttpResponse {
	
	public static final String HttpResponseImpl_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";

    public static final String HttpResponseImpl_java_copyright = 
    	"Licensed Materials - Property of Example Vendor\n"+
    	"5724-S24\n"+
    	"(C) Copyright Example Vendor Inc. 2009. All Rights Reserved.\n"+
    	"U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"+
    	"restricted by GSA ADP Schedule Contract with Example Vendor Inc.\n";

	/**
	 * Reads as 200 until setReturnCode is called. HttpClientImpl sets it on every response it
	 * builds, including an error code such as 400 when the error stream was read.
	 */
	private int returnCode = HttpURLConnection.HTTP_OK;
	/**
	 * Null until setBody is called. HttpClientImpl passes an empty array rather than null when the
	 * error stream is null.
	 */
	private byte [] responseBody = null;
	private HttpURLConnection _conn;

	/* (non-Javadoc)
	 * @see com.ibm.tscc.rtss.soap.client.HttpResponse#getBody()
	 */
	public byte[] getBody() {
		return responseBody;
	}

	/* (non-Javadoc)
	 * @see com.ibm.tscc.rtss.soap.client.HttpResponse#getReturnCode()
	 */
	public int getReturnCode() {
		return returnCode;
	}

	/* (non-Javadoc)
	 * @see com.ibm.tscc.rtss.soap.client.HttpResponse#getConnection()
	 */
	public HttpURLConnection getConnection() {
		return _conn;
	}

	/* (non-Javadoc)
	 * @see com.ibm.tscc.rtss.soap.client.HttpResponse#setBody(byte[])
	 */
	public void setBody(byte[] b) {
		responseBody = b;

	}

	/* (non-Javadoc)
	 * @see com.ibm.tscc.rtss.soap.client.HttpResponse#setReturnCode(int)
	 */
	public void setReturnCode(int i) {
		returnCode = i;
	}

	/* (non-Javadoc)
	 * @see com.ibm.tscc.rtss.soap.client.HttpResponse#setConnection(java.net.HttpURLConnection)
	 */
	public void setConnection(HttpURLConnection conn) {
		_conn = conn;
	}

}
