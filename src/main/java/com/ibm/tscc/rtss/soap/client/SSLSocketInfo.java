/*
 * Holds the socket factory and trust manager built together by SSLSocketFactoryInitializer, so
 * both come from the same SSL context setup.
 */
package com.ibm.tscc.rtss.soap.client;

import com.ibm.tscc.rtss.soap.client.trust.SoapClientTrustManager;

import javax.net.ssl.SSLSocketFactory;

/**
 * Encapsulates the SSLSocketFactory, TrustManager and associated parameters
 * that we set up at initialization. 
 *
 */
public class SSLSocketInfo {
	public static final String SSLSocketInfo_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";
	public static final String SSLSocketInfo_java_copyright =
			"Licensed Materials - Property of Acme Systems\n"
              + "5724-S24\n"
              + "(C) Copyright Acme Systems 2009. All Rights Reserved.\n"
              + "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"
              + "restricted by GSA ADP Schedule Contract with Acme Systems.\n";

    /**
     * Public and not final, so holders can reassign them after construction.
     */
    public SSLSocketFactory _sslSocketFactory;
    public SoapClientTrustManager _trustManager;

    /**
     * Stores both references as given, without null checks.
     */
    public SSLSocketInfo(SSLSocketFactory sslSocketFactory,
        SoapClientTrustManager trustManager){
        _sslSocketFactory = sslSocketFactory;
        _trustManager = trustManager;
    }
}
