package com.ibm.tscc.rtss.soap.client;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * A key manager broker that chooses a key by a pre-selected alias. The
 * certificate selected here will be used for client authentication. 
 * 
 *
 */
public class SoapClientKeyManager implements X509KeyManager {
	public static final String SoapClientKeyManager_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";
	public static final String SoapClientKeyManager_java_copyright =
			"Licensed Materials - Property of Acme Systems\n"
              + "5724-S24\n"
              + "(C) Copyright Acme Systems 2009. All Rights Reserved.\n"
              + "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"
              + "restricted by GSA ADP Schedule Contract with Acme Systems.\n";

  private static final Logger _logger = Logger
      .getLogger(SoapClientKeyManager.class.getName());

  /**
   * Key Manager associated with this key store.
   */
  X509KeyManager _km;

  /**
   * The alias of the keystore entry to be selected. 
   */
  String _clientAlias;

  /**
   * Create the key manager loading it with the provided designated key store.
   * @param algorithm Algorithm the factory is using to select the keys.
   * @param factory Contains the big dependencies on where will the key come from.
   * @param keyStore The key store from which to get the certificate.
   * @param keyStorePasswd The password for recovering keys in the KeyStore.
   * @param clientAlias The alias of the keystore entry to be used.
   * @throws NoSuchAlgorithmException algorithm is not available.
   * @throws NoSuchProviderException factory is not available.
   * @throws KeyStoreException key store has not been initialized.
   * @throws UnrecoverableKeyException password for KeyStore is not correct.
   */
  public SoapClientKeyManager (String algorithm, String factory, KeyStore keyStore, 
      char[] keyStorePasswd, String clientAlias)
    throws NoSuchAlgorithmException, NoSuchProviderException, KeyStoreException,
    UnrecoverableKeyException {
    // Throws if the provider named by factory is not installed. A wrong keystore password surfaces
    // here as UnrecoverableKeyException.
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm, factory);
    kmf.init(keyStore, keyStorePasswd);
    // If the factory yields no key managers, _km stays null. Every method then returns null, so no
    // client certificate is offered.
    if (kmf.getKeyManagers().length > 0){
      _km = (X509KeyManager)kmf.getKeyManagers()[0];
      _clientAlias = clientAlias;
    }
  }

  // Delegate except for chooseClientAlias().
  
  public String[] getClientAliases(String keyType, Principal[] issuers) {
    return (_km != null)?_km.getClientAliases(keyType, issuers):null;
  }

  /**
   * Never picks on its own. It returns the configured alias only if the delegate lists it as valid
   * for one of the requested key types and issuers; otherwise it returns null and no client
   * certificate is sent. For example, with key types ["RSA","DSA"] and the alias listed only under
   * "DSA", the search ends on the second type and returns the alias.
   */
  public String chooseClientAlias(
      String[] keyTypes, 
      Principal[] issuers, 
      Socket socket) {

    boolean isMaxLoggable = _logger.isLoggable(Level.FINE);
    boolean aliasFound = false;
    if (_km != null){
      // keyTypes must not be null. The search stops at the first match across all key types.
      for(int i =0; i < keyTypes.length && !aliasFound; ++i) {
        String[] validAliases = _km.getClientAliases(keyTypes[i], issuers);
        if (validAliases != null){
          for (int j = 0; j < validAliases.length && !aliasFound; ++j)
          {
            if (isMaxLoggable)
            {
              _logger.log(Level.FINE, new StringBuilder(
                       "Comparing against ").append(validAliases[j]).toString());
            }
            
            // The comparison is case-sensitive, and a null _clientAlias never matches.
            if (validAliases[j].equals(_clientAlias)){
              aliasFound = true;
            }
          } // end_j
        } // end if validAliases
        else
        {
          if (isMaxLoggable)
          {
            _logger.log(Level.FINE, "No valid aliases found");
          }

        }
      } // end_i
    } // end if _km
    if (isMaxLoggable)
    {
      _logger.log(Level.FINE, new StringBuilder(
          "Alias Found ").append(aliasFound).toString());
      _logger.log(Level.FINE, new StringBuilder(
          "Client Alias ").append(_clientAlias).toString());
    }
    
    return aliasFound ? _clientAlias : null;
  }

  public String[] getServerAliases(String keyType, Principal[] issuers) {
    return (_km != null)?_km.getServerAliases(keyType, issuers):null;
  }

  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
    return (_km != null)?_km.chooseServerAlias(keyType, issuers, socket):null;
  }

  public X509Certificate[] getCertificateChain(String alias) {
    return (_km != null)?_km.getCertificateChain(alias):null;
  }

  public PrivateKey getPrivateKey(String alias) {
    return (_km != null)?_km.getPrivateKey(alias):null;
  }
}
