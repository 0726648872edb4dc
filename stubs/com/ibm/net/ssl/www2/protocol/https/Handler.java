/*
 * Stand-in for the vendor JRE's https URLStreamHandler, which this JRE does not have. It hands
 * every connection on to this JRE's own https handler, so the connection is a
 * javax.net.ssl.HttpsURLConnection.
 */
package com.ibm.net.ssl.www2.protocol.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

	protected URLConnection openConnection(URL url) throws IOException {
		return new URL(url.toExternalForm()).openConnection();
	}
}
