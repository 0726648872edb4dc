/*
 * Keeps headers in a map and cookies in a list for subclasses, which only set requestType in their
 * constructors. The same instance can be reused across HttpClientImpl retries, since that code
 * adds to it rather than rebuilding it.
 */
package com.ibm.tscc.rtss.soap.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class HttpRequestImpl implements HttpRequest {
	
	public static final String HttpRequestImpl_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";
    
    public static final String HttpRequestImpl_java_copyright = 
    	"Licensed Materials - Property of Example Vendor\n"+
    	"5724-S24\n"+
    	"(C) Copyright Example Vendor Inc. 2009. All Rights Reserved.\n"+
    	"U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"+
    	"restricted by GSA ADP Schedule Contract with Example Vendor Inc.\n";

	/**
	 * Holds one value per name, so adding Authorization again, as HttpClientImpl does after a 401,
	 * replaces the old value. Keys match case exactly.
	 */
	private HashMap<String,String> headers = new HashMap<String,String>();

	protected String requestType = null;

	private List<String> cookies = new ArrayList<String>();

	/* (non-Javadoc)
	 * @see com.ibm.tscc.rtss.soap.client.HttpRequest#getRequestType()
	 */
	public String getRequestType() {
		return requestType;
	}

	public String getHeader(String headerName) {
		return headers.get(headerName);
	}

	public void addHeader(String headerName, String headerValue) {
		if( headerName != null ) {
			headers.put(headerName, headerValue);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.tscc.rtss.soap.client.HttpRequest#getHeaders()
	 */
	public Map<String,String> getHeaders() {
		// Returns a shallow copy, so a caller that changes the returned map does not change this
		// request's headers.
		return (Map<String,String>)headers.clone();
	}

	public void addCookie(String cookie) {
		cookies.add(cookie);
	}

	public String[] getCookies() {
		// Returns null rather than an empty array when no cookie was added, and HttpClientImpl
		// checks for that. Duplicates and nulls stay in order: adding "a=1" twice gives two
		// entries.
		String [] cookiesArray = null;
		if(cookies.size() > 0) {
			cookiesArray = new String[cookies.size()];
			for(int i=0;i < cookies.size();i++) {
				cookiesArray[i] = cookies.get(i);
			}
	        return cookiesArray;
		}
		return cookiesArray;
	}

	public void clearCookies() {
		cookies.clear();
	}
}
