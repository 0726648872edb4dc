package com.ibm.tscc.rtss.soap.client.trust;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This trust manager allows us to inspect the alias of the trusted
 * certificate so we can validate that the subject of the trusted
 * certificate appears as an issuer in the server's certificate chain
 * during the SSL handshake.
 * 
 * This also allows us the possibility to validate that the trusted
 * certificate matches perfectly with the issuer and subject DNs.
 * 
 */

public class SoapClientTrustManager implements X509TrustManager {

    public static final String SoapClientTrustManager_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";
    
    public static final String SoapClientTrustManager_java_copyright = 
        "Licensed Materials - Property of IBM\n" +
        "5724-S24\n" + 
        "(C) Copyright IBM Corporation 2009. All Rights Reserved.\n" +
        "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n" + 
        "restricted by GSA ADP Schedule Contract with IBM Corp.\n";

    /**
     * Logger
     */
    private static final Logger _logger = 
        Logger.getLogger(SoapClientTrustManager.class.getName());
    
    /** 
     * Trust manager algorithm and trust manager factory provider.
     */
    private static String TRUST_MANAGER_ALGORITHM = "IbmX509";
    private static String TRUST_MANAGER_FACTORY = "IBMJSSE2";

    /**
     * Delegate taken from the provider factory; all standard trust decisions go through it before
     * the DN checks below.
     */
    private X509TrustManager _ibmX509TrustManager = null;
    private TrustManagerFactory _trustManagerFactory = null;
    /**
     * Both DNs stay null when no alias is configured or the alias does not name an X.509
     * certificate, and that turns the extra chain check off.
     */
    private Principal _trustedCertIssuerDN = null;
    private Principal _trustedCertSubjectDN = null;
    
    public SoapClientTrustManager(KeyStore trustStore, String trustStoreKeyAlias) 
        throws NoSuchAlgorithmException, NoSuchProviderException, KeyStoreException {
    	// Requires the IbmX509 algorithm from the IBMJSSE2 provider; on a runtime without that
    	// provider this throws NoSuchAlgorithmException or NoSuchProviderException.
    	_trustManagerFactory = TrustManagerFactory.getInstance(TRUST_MANAGER_ALGORITHM, TRUST_MANAGER_FACTORY);
        _trustManagerFactory.init(trustStore);
        TrustManager[] trustManagers = _trustManagerFactory.getTrustManagers();
        // Only the first trust manager is used; if the factory returns none, the delegate is null
        // and every later check will fail with a NullPointerException.
        _ibmX509TrustManager = (X509TrustManager)((trustManagers != null && trustManagers.length > 0) ? trustManagers[0] : null);
        if (_logger.isLoggable(Level.FINEST)) {
            StringBuffer buf = new StringBuffer();
            buf.append("Using internal trust manager = ");
            buf.append(_ibmX509TrustManager);
            _logger.log(Level.FINEST, buf.toString());
        }
        // initialize members associated with this trust manager's 
        // use of custom perfect match and chain checking
        initServerCertificateValues(trustStore, trustStoreKeyAlias);
    }

    /**
     * Initialize members associated with this trust manager's use of 
     * custom perfect match and chain checking.
     * @param trustStore Key store containing trusted certificates
     * @param trustStoreKeyAlias The key store alias for the trusted certificate
     * @throws KeyStoreException
     */
    private void initServerCertificateValues(KeyStore trustStore, String trustStoreKeyAlias)
    	throws KeyStoreException {

        // ensure valid input parameters
        if(    (trustStore == null)
            || (trustStoreKeyAlias == null)
            || (trustStoreKeyAlias.equals(""))) {
            if (_logger.isLoggable(Level.FINER)) {
                StringBuffer buf = new StringBuffer();
                buf.append("Trusted key alias not specified. ");
                buf.append("Disabling perfect match and additional server chain checking. ");
                _logger.log(Level.FINER, buf.toString());
            }
            // With a null store or a blank alias, only the delegate's validation applies.
            return;
        }
        
        // get the server's trusted certificate from the trust store 
        Certificate serverCert = trustStore.getCertificate(trustStoreKeyAlias);
            
        // Set the expected certificate IssuerDN and SubjectDN values    
        if (serverCert instanceof X509Certificate) {
            X509Certificate serverX509Cert = (X509Certificate) serverCert;
            _trustedCertSubjectDN = serverX509Cert.getSubjectDN();
            _trustedCertIssuerDN = serverX509Cert.getIssuerDN();
        }
        
        // Both values log as null here when the alias entry is missing or is not X.509.
        if (_logger.isLoggable(Level.FINER)) {
            StringBuffer buf = new StringBuffer();
            buf.append("Trusted Certificate Values [ SubjectDN = ");
            buf.append(_trustedCertSubjectDN);
            buf.append("; IssuerDN = ");
            buf.append(_trustedCertIssuerDN);
            _logger.log(Level.FINER, buf.toString());
        }

    }
	
    public void checkClientTrusted(X509Certificate[] chain, String type)
        throws CertificateException {

        if (_logger.isLoggable(Level.FINER)) {
            StringBuffer buf = new StringBuffer();
            buf.append("Authentication Type = ");
            buf.append(type);
            buf.append("; Certificate chain = [ ");
            buf.append(certChainToString(chain));
            buf.append("] ");
            _logger.log(Level.FINER, buf.toString());
        }
        
        // Client chains only go through the delegate; the trusted-DN check applies to servers
        // only.
        _ibmX509TrustManager.checkClientTrusted(chain, type);
    }

    public void checkServerTrusted(X509Certificate[] chain, String type)
        throws CertificateException {

        if (_logger.isLoggable(Level.FINER)) {
            StringBuffer buf = new StringBuffer();
            buf.append("Authentication Type = ");
            buf.append(type);
            buf.append("; Certificate chain = [ ");
            buf.append(certChainToString(chain));
            buf.append("] ");
            _logger.log(Level.FINER, buf.toString());
        }
        
        // The standard path validation runs first, and its failure ends the handshake before any
        // DN matching.
        _ibmX509TrustManager.checkServerTrusted(chain, type);

        // check perfect match and chain checking if trust key has been set.
        if (   (_trustedCertSubjectDN != null)
            && (_trustedCertIssuerDN != null)) {
            
            // Only runs when both DNs came from the configured trusted certificate.
            validateServerCertificateChain(chain);
        }
    
    }
    
    /**
     * Compare configured trust key I/S against certificates in the server chain.
     * The chain is accepted if its first certificate matches the trusted
     * certificate perfectly, or if the trusted certificate's subject DN
     * appears as an issuer DN anywhere in the chain.
     * 
     * @param chain The server's certificate chain
     * @throws CertificateException if the chain does not contain the trusted issuer
     */
    private void validateServerCertificateChain(X509Certificate[] chain)
        throws CertificateException {

        boolean found = false;
        boolean finest = _logger.isLoggable(Level.FINEST);
        
        // A null or empty chain leaves found false and is rejected below.
        if (chain != null && chain.length > 0) {
            // first look at the top of the chain for perfect match against 
            // subject and issuer DNs configured
            found = checkPerfectMatch(chain[0]);

            // Accepts the chain if any certificate was issued by the trusted certificate's
            // subject. For example, a trusted CA with subject CN=CA accepts a leaf whose issuer is
            // CN=CA at index 0.
            for (int i = 0; !(found) && (i < chain.length); ++i) {
                Principal issuerDN = chain[i].getIssuerDN();
                if(finest) {
                	_logger.log(Level.FINEST, "Found issuer DN: " + issuerDN);
                }
                // Principal equals is used, so the DN forms must compare equal as Principal
                // objects, not just print the same.
                if (_trustedCertSubjectDN.equals(issuerDN)) {
                    found = true;
                }
            }
        }

        if (!(found)) {
            if (_logger.isLoggable(Level.FINE)) {
                StringBuffer buf = new StringBuffer();
                buf.append("ERROR: The certificate presented by the server does not match the one the client expects.\n");
                buf.append("Please validate the client configuration to make sure the signer cert is imported on "
                    + "the trusted keystore.\n");
                buf.append("Expected issuer DN: ");
                buf.append(_trustedCertSubjectDN);
                _logger.log(Level.FINE, buf.toString());
            }

            // Throwing here aborts the SSL handshake even though the delegate already accepted the
            // chain.
            throw new CertificateException("Required certificate issuer '"
                + _trustedCertSubjectDN
                + "' not found in certificate chain.");
        }
    
    }
    
    /**
     * Check if the current server certificate matches perfectly 
     * in terms of issuer and subject DNs.
     * 
     * @param cert The server's certificate
     * @return true if both issuer and subject DNs match the trusted certificate
     */
    public boolean checkPerfectMatch(X509Certificate cert){

        boolean perfectMatch = false;
        
        if (_logger.isLoggable(Level.FINEST) && (cert != null)) {
            StringBuffer buf = new StringBuffer();
            buf.append("Comparing issuer dn value configured ["
                + _trustedCertIssuerDN + "] to [" + cert.getIssuerDN() + "] to \n");
            buf.append("Comparing subject dn value configured ["
                + _trustedCertSubjectDN + "] to [" + cert.getSubjectDN() + "] to \n");
            _logger.log(Level.FINEST, buf.toString());
        }

        // we have a perfect match if the received certificate has the 
        // same subject and issuer DN (principal) as the trusted certificate.
        if (   (_trustedCertIssuerDN != null)
            && (cert.getIssuerDN().equals(_trustedCertIssuerDN))
            && (_trustedCertSubjectDN != null)
            && (cert.getSubjectDN().equals(_trustedCertSubjectDN))) {

            if (_logger.isLoggable(Level.FINE)) {
                StringBuffer buf = new StringBuffer();
                buf.append("Perfect match found\n");
                _logger.log(Level.FINE, buf.toString());
            }
            perfectMatch = true;
        } else {
            if (_logger.isLoggable(Level.FINE)) {
                StringBuffer buf = new StringBuffer();
                buf.append("No perfect match found\n");

                if (_trustedCertIssuerDN != null) {
                    buf.append("Trusted Cert IssuerDN Class Name = "
                        + _trustedCertIssuerDN.getClass().getName() + "\n");
                }

                if (_trustedCertSubjectDN != null) {
                    buf.append("Trusted Cert SubjectDN Class Name = "
                        + _trustedCertSubjectDN.getClass().getName() + "\n");
                }

                if ((cert != null) && (cert.getIssuerDN() != null)) {
                    buf.append("Server Cert IssuerDN Class Name = "
                        + cert.getIssuerDN().getClass().getName() + "\n");
                }

                if ((cert != null) && (cert.getSubjectDN() != null)) {
                    buf.append("Server Cert SubjectDN Class Name = "
                        + cert.getSubjectDN().getClass().getName() + "\n");
                }
                // These lines are logged on every mismatch, including when a trusted key is
                // configured and the issuer scan still follows.
                buf.append("TrustManager running without specific trusted key\n");
                buf.append("Bypassing perfect match check.\n");
                _logger.log(Level.FINE, buf.toString());
            }
        }
        
        return perfectMatch;
        
    }

    public X509Certificate[] getAcceptedIssuers() {
        // Advertises the delegate's trust anchors, not just the single configured certificate.
        return _ibmX509TrustManager.getAcceptedIssuers();
    }

    /**
     * Translates certificate chain to printable string.
     * @param chain The certificate chain
     * @return The chain contents as a printable string.
     */
    private String certChainToString(X509Certificate[] chain) {
        StringBuffer buffer = new StringBuffer();

        // Handles a null chain, so the log lines above never throw before the delegate sees the
        // chain.
        if (chain != null && chain.length > 0) {
            for (int i = 0; i < chain.length; i++) {
                buffer.append("[ CERTIFICATE ");
                buffer.append(i);
                buffer.append(": ");
                buffer.append(" SUBJECT = ");
                buffer.append(chain[i].getSubjectDN());
                buffer.append(" ISSUER = ");
                buffer.append(chain[i].getIssuerDN());
                buffer.append(" SERIALNUMBER = ");
                buffer.append(chain[i].getSerialNumber());
                buffer.append(" ] ");
            }
        } else {
            buffer.append("EMPTY");
        }

        return buffer.toString();
    }
}
