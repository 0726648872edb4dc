package com.ibm.tscc.rtss.soap.client;

import com.ibm.net.ssl.www2.protocol.https.Handler;
import com.ibm.tscc.rtss.common.b64.BASE64Utility;
import com.ibm.tscc.rtss.i18n.msgs.SecuritySTSMessages;
import com.ibm.tscc.rtss.obfuscate.des.DoDesObfuscation;
import com.ibm.tscc.rtss.resources.MsgUtil;
import com.ibm.tscc.rtss.soap.client.exception.InvalidEndPointException;
import com.ibm.tscc.rtss.soap.client.exception.SSLInitializationFailedException;
import com.ibm.tscc.rtss.soap.client.trust.SoapClientTrustManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/** 
 * This class provides HTTP and HTTPS request capabilities. It opens a connection per request and drops it afterwards.
 */
public class HttpClientImpl implements HttpClient {
    
    public static final String HttpClientImpl_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";
    
    public static final String HttpClientImpl_java_copyright = 
    	"Licensed Materials - Property of Example Vendor\n"+
    	"5724-S24\n"+
    	"(C) Copyright Example Vendor Inc. 2009. All Rights Reserved.\n"+
    	"U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"+
    	"restricted by GSA ADP Schedule Contract with Example Vendor Inc.\n";
    
    private static final Logger _logger = Logger.getLogger(HttpClientImpl.class.getName());
    
    //Cookie headers
    private static String SET_COOKIE_HEADER = "Set-Cookie";
	private static String SEND_COOKIE_HEADER = "Cookie";
	
	protected SSLSocketInfo _sslSocketInfo;
	
	protected URLConnection _conn = null;
	
	/* Info on the actual end point */
    protected URL _url = null;		//This is the SOAP end point.
    protected String _urlString = null;
    protected boolean useBasicAuth = false;
	protected String baUserId = null;
	protected String baPassword = null;
	protected int _timeout = 0;
	protected boolean _followRedirects = true;

    /** 
     * Creates the client from the configuration map. 
     * A null value in the map means the property is not set.
	 * EndPoint URL should be passed in on config.get("endpointURL");
     * @param config Map containing values from configuration page
     * @throws SSLInitializationFailedException 
     * @throws InvalidEndPointException 
     */
    public HttpClientImpl(Map config) throws InvalidEndPointException, SSLInitializationFailedException {
     	// The constructor fails fast. A bad endpoint or an undecodable password throws here rather
     	// than on the first request.
     	String methodName = "HttpClientImpl";
		
		//////////////////////////////////////////////////
		// Align all of the necessary properties		
		//////////////////////////////////////////////////
		
		String urlString = (String)config.get(SOAPClientConstants.SOAP_END_POINT);
		String timeoutStr = (String)config.get(SOAPClientConstants.TIMEOUT);
		if(timeoutStr != null && timeoutStr.length() > 0) {
			try {
				// The timeout is in seconds. A value that does not parse leaves it at 0, which
				// means no timeout is set on the connection.
				_timeout = Integer.parseInt(timeoutStr);
			} catch(NumberFormatException nfe) {
				_logger.logp(Level.WARNING, getClass().getName(), methodName, nfe.getMessage());
				_timeout = 0;
			}
		}
		String redirectStr = (String)config.get(SOAPClientConstants.FOLLOW_REDIRECTS);
		if(redirectStr != null && redirectStr.length() > 0) {
			//true only if set to "true" (ignoring case)
			_followRedirects = Boolean.parseBoolean(redirectStr);
		}

		if(_logger.isLoggable(Level.FINE)) {
			StringBuffer sb = new StringBuffer("URLEndPoint = ");
			sb.append(urlString);
			sb.append(" Timeout = ");
			sb.append(_timeout);
			_logger.log(Level.FINE,sb.toString());
		}
		
		///////////////////////////////////////////////////////////
		// Establish the end point with validation
		///////////////////////////////////////////////////////////
		
		try {
			_urlString = urlString;
	    	_url = new URL(urlString); //We need the protocol here	        
	    	if(_url.getProtocol().equals("https")) {
	    	    // HTTPS URLs are rebuilt with an explicit handler, so openConnection yields an
	    	    // HttpsURLConnection. connect() casts to that type.
	    	    _url = new URL(_url.getProtocol(), _url.getHost(), _url.getPort(), _url.getFile(), new Handler());
	    	} 
		} catch(MalformedURLException e) {
			Object [] args = {urlString};
			String msg = MsgUtil.getString(SecuritySTSMessages.class.getName(), "INVALID_SOAP_END_POINT_PASSED", args);
			_logger.logp(Level.SEVERE, getClass().getName(), methodName, msg, e);
			throw new InvalidEndPointException("INVALID_SOAP_END_POINT_PASSED",args,e);
		}
		//Establish client authentication (Basic authentication ONLY)
		if(config.get(SOAPClientConstants.CLIENT_AUTHENTICATION_KEY)==null)  {
			baUserId = (String)config.get(SOAPClientConstants.BASIC_AUTHENTICATION_USERID);
			baPassword = (String)config.get(SOAPClientConstants.BASIC_AUTHENTICATION_PASSWORD);
			if(baUserId != null && baPassword != null) {
				try {
					baPassword = DoDesObfuscation.decrypt(baPassword);
				} catch (Exception e) {
					String msg = MsgUtil.getString(SecuritySTSMessages.class.getName(), "CANT_UNOBFUSCATE_PASSWORD");
					_logger.logp(Level.SEVERE, getClass().getName(), methodName, msg, e);
					throw new SSLInitializationFailedException("CANT_UNOBFUSCATE_PASSWORD",null,e);
				}				
				useBasicAuth = true;
				if(_logger.isLoggable(Level.FINE)) {
					StringBuffer sb = new StringBuffer("Using Basic Authentication with User Id = ");
					sb.append(baUserId);
					_logger.log(Level.FINE, sb.toString());
				}
			}
		}
		
		//Abort if the end point is secure AND we can't create the socket factory
		if(_url != null && _url.getProtocol().equals("https")) {
			// The socket info must exist for every https URL, because connect() dereferences it
			// without a null check.
			_sslSocketInfo = SSLSocketFactoryInitializer.getInstance(config);
		}
    }
    
    /** 
     * Opens the URLConnection for the current URL and sets the FollowRedirects setting.
     * @throws IOException 
     */
    private boolean connect() throws IOException {
		String methodName = "connect";
		try {
			// A fresh connection is opened per call, since HttpURLConnection cannot be reused
			// after a request.
			_conn = _url.openConnection();
		} catch(IOException t) {
		    _logger.logp(Level.WARNING, getClass().getName(),methodName, t.getMessage());
		    disconnect();
		    throw t;
	    }
	    _conn.setUseCaches(false);
		_conn.setDoInput(true);
		// Output is enabled for every request, GET included, because sendRequest may write a body.
		_conn.setDoOutput(true);
		
		if(_timeout > 0) {
			// Example: a Timeout of 30 gives 30000 ms, used for both the connect and the read
			// timeout. A very large value can overflow int.
			int timeoutMilliseconds = 1000 * _timeout;
			try {
				_conn.setConnectTimeout(timeoutMilliseconds);
				_conn.setReadTimeout(timeoutMilliseconds);
			} catch(NoSuchMethodError err) {
				//Java 1.4 accepted
			}
		}

		// Redirects are set per instance, so the JVM-wide default is left alone.
		if(_conn instanceof HttpURLConnection) {
			((HttpURLConnection)_conn).setInstanceFollowRedirects(_followRedirects);
		}
		
		if(_url.getProtocol().equals("https")) {
			HttpsURLConnection sslConn = (HttpsURLConnection)_conn; 
		    //used to override javax.net.ssl.SSLSocketFactory.getDefault() when setting up the ssl connection
		    sslConn.setSSLSocketFactory(_sslSocketInfo._sslSocketFactory);
			// This verifier is only consulted when the default hostname check fails. It accepts
			// the host only if the leaf certificate passes checkPerfectMatch.
			sslConn.setHostnameVerifier(new RTSSHostnameVerifier(_sslSocketInfo._trustManager));
		} 
		return true;
	}

    /**
     * This class is used to verify the connection using the hostname verification API provided by Java to
     * override the default certificate checking behavior. If we have not established a perfect match  
     * (which means the certificate was installed and we did an exact match with it) we close the connection.
     */
    public class RTSSHostnameVerifier implements HostnameVerifier {

    	private SoapClientTrustManager _trustManager;
		
    	/**
    	 * @param trustManager the trust manager used for the exact certificate match
    	 */
    	public RTSSHostnameVerifier(SoapClientTrustManager trustManager) {
    		_trustManager = trustManager;
    	}
    	
		/**
		 * Only certs[0], the peer's own certificate, is compared. An empty chain or an unverified
		 * peer yields false.
		 */
		public boolean verify(String hostname, SSLSession session) {
			boolean valid = false;
			boolean trace = _logger.isLoggable(Level.FINE);
			if(trace) {
				_logger.log(Level.FINE,"Default hostname verification failed, checking for certificate match");
			}
            try {
                X509Certificate certs[] = (X509Certificate[])session.getPeerCertificates();
                if (certs != null && certs.length > 0) {
                    valid = _trustManager.checkPerfectMatch(certs[0]);
                }
            } catch (SSLPeerUnverifiedException e) {
            	//Do nothing, just return false
            }
            if(trace) {
				if(valid == true) {
					_logger.log(Level.FINE,"Exact certificate match found, connection allowed.");
				} else {
					_logger.log(Level.FINE,"No certificate match found, connection dropped.");
				}
            }
			return valid;
		}
    	
    }


    /**
     * A null request returns null without opening a connection. Otherwise the connection is always
     * closed in finally, after the response body has been read into memory.
     */
    public HttpResponse doRequest(HttpRequest request) throws IOException {
		HttpResponse response = null;
		// since we have all the inputs at this point, try to connect
		if( request != null ) {
			if(!(connect())) {
				return null;
			}	
			try {
				if(useBasicAuth) {
					// The header is added to the request object itself, so it persists if the same
					// request is sent again.
					addBasicAuthenticationHeader(request);
				}
				try {
					sendRequest(request);
					response = handleResponse(request);
				} catch( RuntimeException re ) {
					throw re;
				} catch( IOException ioe ) {
					throw ioe;
				}
			} catch( IOException e ) {
				_logger.log(Level.SEVERE, e.getMessage());
				throw e;
			} finally {
				disconnect();
			}
        }
		return response;
	}
	
	/**
	 * Headers must be set before setRequestMethod and before getOutputStream. Once the stream is
	 * opened, request properties can no longer change.
	 */
	private void sendRequest(HttpRequest request) throws IOException {
		setHeaders(request);
		((HttpURLConnection)_conn).setRequestMethod(request.getRequestType());
		if(HttpRequest.REQUEST_TYPE_POST.equals(request.getRequestType())) {
			OutputStream out = _conn.getOutputStream();
			// For POST the body must be non-null. The stream is not closed here; getResponseCode
			// completes the request.
			out.write(((HttpPostRequest)request).getBody());
        }
	}

	private HttpResponse handleResponse(HttpRequest request) throws IOException {
		String methodName_ = "handleResponse";
		int retries = 0;
		int responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR; //Better to set so retained.
		InputStream in = null;
		HttpResponse response = null;
		// Only an IOException from getResponseCode causes a retry. Each retry reconnects and
		// resends the whole request.
		while(true) { //Loop only repeats on retry
			try {
				_logger.log(Level.FINEST,"Getting response code.");
				responseCode = ((HttpURLConnection)_conn).getResponseCode();
				_logger.log(Level.FINEST,"Response code is: "+responseCode);
			} catch(IOException e) {
				_logger.log(Level.FINE, "Caught IO exception. Performing retry logic.  Retry count = "+retries);
				disconnect(); //Clean up resources
				// There are at most 5 attempts in total, with 2 s between them. The fifth failure
				// rethrows the last exception.
				if (++retries == 5) {
					_logger.log(Level.FINE,"Retries exhausted.");
					_logger.log(Level.SEVERE,methodName_,e);
					throw e;
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ex) {
					// The caller cancelled the request: keep the interrupt and stop retrying
					Thread.currentThread().interrupt();
					throw e;
				}
				_logger.log(Level.FINE,"Retrying after 2 second sleep. ");
				// connect() as written never returns false, so in practice only an exception ends
				// this path.
				if(!reconnect()) {
					disconnect();
					_logger.log(Level.FINE,"Reconnect failed.");
					_logger.log(Level.SEVERE,methodName_,e);
					throw e;
				}
				sendRequest(request);
				continue;
			}
			// One re-authentication round is made on a 401. Cookies from the challenge are copied
			// and the request is resent once, without looping.
			if (useBasicAuth && responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				addResponseCookiesToRequest(request);
				addBasicAuthenticationHeader(request);
				if(!reconnect()) {
					return null;
				}
				sendRequest(request);
				responseCode = ((HttpURLConnection)_conn).getResponseCode();
			}
			// A 204 returns null rather than an empty response object.
			if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
				try {
					in = _conn.getInputStream();
				} catch (IOException e) {
					// Since the user may need to know why a 400 or a 500 was thrown.  Use the error stream for these only codes.
					if(responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR || responseCode == HttpURLConnection.HTTP_BAD_REQUEST
							|| responseCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
						in = ((HttpURLConnection)_conn).getErrorStream();
					} else {
						_logger.log(Level.SEVERE,methodName_,e);
						throw e;
					}
				}
				// The body is read fully here, before doRequest's finally disconnects. The
				// connection stored on the response is already closed by the time the caller sees
				// it.
				response = new HttpResponseImpl();
				response.setBody(readBytes(in));
				response.setReturnCode(responseCode);
				response.setConnection(((HttpURLConnection)_conn));
			}
			return response;
		}
	}

	/**
	 * Only the name=value part of each Set-Cookie value is kept. Example: "a=1; Path=/" becomes
	 * "a=1". The header name is matched ignoring case, as HTTP header names are.
	 */
	private void addResponseCookiesToRequest(HttpRequest request) {
		Map headers = ((HttpURLConnection)_conn).getHeaderFields();
		Set headersSet = headers.entrySet();
		Iterator entries = headersSet.iterator();
		while ( entries.hasNext() ) {
		     Map.Entry entry = (Map.Entry) entries.next();
		     if(entry.getKey() != null && entry.getValue() != null) {
		     if (((String)entry.getKey()).equalsIgnoreCase(SET_COOKIE_HEADER) ) {
		    	 List cookieList = (List)entry.getValue();
		    	 Object[] cookies = cookieList.toArray();
		    	 for ( int i=0; i < cookies.length; i++) {
		    	    	String rawCookie = (String)cookies[i];
		    	    	int end = rawCookie.indexOf(";");
		    	    	// Keep only the name=value part; a cookie may have no attributes
		    	    	String cookie = end >= 0 ? rawCookie.substring(0,end) : rawCookie;
		    	    	request.addCookie(cookie);
		    	 }
		    } 
		  }
		}
	}


	private void addBasicAuthenticationHeader(HttpRequest request) throws IOException {
		if(request != null) {
			// Credentials are encoded with the platform default charset, so non-ASCII characters
			// depend on the JVM.
			String basicAuthHeader = baUserId+":"+baPassword;
			String b64Encoded = BASE64Utility.encode(basicAuthHeader.getBytes(), false);
			request.addHeader("Authorization", "Basic "+b64Encoded);
		}
	}

	private void setHeaders(HttpRequest request) {
		if(request != null) {
			Map headers = request.getHeaders();
			if(headers != null && !headers.isEmpty()) {
				Set entrySet = headers.entrySet();
				Iterator entries = entrySet.iterator();
				while ( entries.hasNext() ) {
					Map.Entry entry = (Map.Entry) entries.next();
					if(entry.getKey() != null && entry.getValue() != null) {
			        	if(_logger.isLoggable(Level.FINEST)) {
			        		StringBuffer sb = new StringBuffer("Adding header = ");
			        		sb.append(entry.getKey());
			        		sb.append(" value = ");
			        		// Credentials are not written to the log
			        		sb.append("Authorization".equalsIgnoreCase((String)entry.getKey()) ? "********" : entry.getValue());
			        		_logger.log(Level.FINEST,sb.toString());
			        	}
						// setRequestProperty replaces any earlier value for the same key, so the
						// last header with a given name wins.
						_conn.setRequestProperty((String)entry.getKey(), (String)entry.getValue());		         
					}
				}
			}
			String [] cookies = request.getCookies();
		    if(cookies != null && cookies.length > 0) {
		    	for(int i=0;i < cookies.length;i++) {
		    		if(cookies[i] != null) {
			        	if(_logger.isLoggable(Level.FINEST)) {
			        		StringBuffer sb = new StringBuffer("Adding Cookie = ");
			        		sb.append(cookies[i]);
			        		_logger.log(Level.FINEST,sb.toString());
			        	}
		    			// addRequestProperty adds a separate Cookie header for each cookie instead
		    			// of replacing earlier ones.
		    			_conn.addRequestProperty(SEND_COOKIE_HEADER,cookies[i]);
		    		}
		    	}
		    }
		}
	}


	/** 
	 * Copies the content out of the http input stream and returns it as
	 * the bytes that were read.
	 * 
	 * @param in the InputStream to read.
	 * @return the content read; empty if the stream is empty.
     * @throws IOException 
	 */
	private byte[] readBytes(InputStream in) throws IOException {
		// ISO-8859-1 maps each byte to one char and back, so the body's bytes come back unchanged
		// whatever the platform charset. A null stream (an error response with no body) gives none.
		if (in == null) return new byte[0];
		BufferedReader reader = new BufferedReader (new InputStreamReader (in, "ISO-8859-1"));
	    int chunk_size = 1024;
		char[] buf = new char[chunk_size];

		StringBuffer ret = new StringBuffer();
			
		int amtRead = reader.read(buf, 0, chunk_size);
		if (amtRead > 0) {
			ret.append(buf, 0, amtRead);
			while(amtRead > 0) {
				amtRead = reader.read(buf, 0, chunk_size);
				if (amtRead > 0) ret.append(buf, 0, amtRead);
			}
		} 
		return ret.toString().getBytes("ISO-8859-1");
	}

	/** 
	 * Performs a disconnect, then another connect.
     * @throws IOException 
	 */
	private boolean reconnect() throws IOException {
		// The old connection is dropped before a new one is opened. _conn is replaced by
		// connect().
		if (_conn != null) ((HttpURLConnection)_conn).disconnect();
		return connect();
	}

	/** 
	 * Closes the http connection, cleaning up any internal resources.
	 * 
	 */
    private void disconnect() {
        // This is idempotent. _conn is nulled, so a second call does nothing.
        if (_conn != null) {
        	((HttpURLConnection)_conn).disconnect();
        	_conn = null;
        }
    }

}
