package com.ibm.tscc.rtss.soap.client;

import com.ibm.tscc.rtss.common.util.WASHelper;
import com.ibm.tscc.rtss.config.ComponentInfo;
import com.ibm.tscc.rtss.config.ConfigurationServiceFactory;
import com.ibm.tscc.rtss.config.intf.IConfigurationService;
import com.ibm.tscc.rtss.i18n.msgs.SecuritySTSMessages;
import com.ibm.tscc.rtss.obfuscate.des.DoDesObfuscation;
import com.ibm.tscc.rtss.resources.MsgUtil;
import com.ibm.tscc.rtss.soap.client.exception.SSLInitializationFailedException;
import com.ibm.tscc.rtss.soap.client.trust.SoapClientTrustManager;
import com.ibm.tscc.rtss.spif.SecurityServiceFactory;
import com.ibm.tscc.rtss.spif.prefs.IPreferencesRuntimeService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;

/**
 * Encapsulates internal details of SSL initialization. This class
 * associates a given SOAPClientTrustManager with the endpoint to contact.
 *
 */
public class SSLSocketFactoryInitializer {

	public static final String SSLSocketFactoryInitializer_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";
	public static final String SSLSocketFactoryInitializer_java_copyright =
				"Licensed Materials - Property of Acme Systems\n"
              + "5724-S24\n"
              + "(C) Copyright Acme Systems 2009. All Rights Reserved.\n"
              + "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"
              + "restricted by GSA ADP Schedule Contract with Acme Systems.\n";

  private static final Logger _logger = Logger
      .getLogger(SSLSocketFactoryInitializer.class.getName());
  
  /**
   * Algorithm and provider names passed to KeyManagerFactory.getInstance when building the client
   * key manager.
   */
  private static String KEY_MANAGER_ALGORITHM = "IbmX509";
  
  private static String KEY_MANAGER_FACTORY = "IBMJSSE2";

  
  /**
   * Protocol name passed to SSLContext.getInstance.
   */
  private static String SSL_CONTEXT_NAME = "SSL_TLS";
  
  /**
   * Cache from endpoint value to SSLSocketInfo, shared by all callers; this class only reads and
   * adds entries and never removes them.
   */
  private static Map _sslParametersToSocketInfoMap =
      Collections.synchronizedMap(new HashMap());

  /**
   * Public entry point; a config whose endpoint is already cached gets the stored info even if its
   * keystore settings differ.
   */
  public static SSLSocketInfo getInstance(Map config) throws SSLInitializationFailedException{

    return getSSLSocketInfo(config);
  }

  private static SSLSocketInfo getSSLSocketInfo(Map config) throws SSLInitializationFailedException {
    
    // The key is only the endpoint, so the cache does not distinguish configs by keystore or
    // alias.
    Object lookupKey = generateLookupKey(config);
    
    SSLSocketInfo sslSocketInfo = (SSLSocketInfo) _sslParametersToSocketInfoMap
        .get(lookupKey);

   
    if (sslSocketInfo == null){
      // Two threads can both miss and both build; setSSLSocketInfo keeps the first stored entry,
      // but each caller still returns the instance it built itself.
      sslSocketInfo = initSSL(config);
      
      // initSSL returns null only when keystore file, password and server public key identifier
      // are all absent; that case becomes an exception here.
      if (sslSocketInfo == null){
        throw new SSLInitializationFailedException("ERROR_INITIALIZING_SSL", null, null);
      }
      
      setSSLSocketInfo(lookupKey, sslSocketInfo);
    }
    else
    {
      if (_logger.isLoggable(Level.FINEST))
      {
        StringBuffer sb = new StringBuffer ("SSLSocketInfo found in the map for key = [");
        sb.append(lookupKey);
        sb.append("]");
        _logger.log(Level.FINEST, sb.toString());
      }
    }
      
    return sslSocketInfo;
    
  }
  

  private static void setSSLSocketInfo (Object lookupKey, SSLSocketInfo info)
  {
    
    // Locks on the map itself, the same lock that Collections.synchronizedMap uses, so the check
    // and the put happen as one step and an existing entry is never overwritten.
    synchronized (_sslParametersToSocketInfoMap)
    {
      SSLSocketInfo tempInfo = (SSLSocketInfo)_sslParametersToSocketInfoMap.get(lookupKey);
      if (tempInfo != null)
      {
        _logger.log(Level.FINE, "SocketInfo is present in the map.");
        return;
      }
      
      _sslParametersToSocketInfoMap.put(lookupKey, info);
      _logger.log(Level.FINEST, "SocketInfo added to the map.");
    }
      
    
    
  }
  
  
  /**
   * Reads the keystore and key settings from the config, picks the default or the supplied
   * keystore, and wraps every failure in SSLInitializationFailedException.
   */
  private static SSLSocketInfo initSSL(final Map config)
      throws SSLInitializationFailedException {

    final String methodName_ = "initSSL";
    
    // Client authentication stays on unless the client key alias is missing.
    boolean isClientAuth = true;
    KeyStore keyStore = null;
    String publicKeyIdentifier = 
      (String) config.get(SOAPClientConstants.SERVER_AUTHENTICATION_PUBLIC_KEY);
    String keyStoreFilename = 
      (String)config.get(SOAPClientConstants.KEYSTORE);
    String keyStorePassword = 
      (String)config.get(SOAPClientConstants.KEYSTORE_PASSWORD);
    String keyStoreType = 
      (String)config.get(SOAPClientConstants.KEYSTORE_TYPE);
    String clientKeyIdentifier = 
      (String) config.get(SOAPClientConstants.CLIENT_AUTHENTICATION_KEY);
    
    // Log the actual parameters passed.
    if (_logger.isLoggable(Level.FINE)){
      StringBuffer sb = new StringBuffer("Parameters are "); 
      sb.append("serverPublicKeyIdentifier");
      sb.append("=[");
      sb.append(publicKeyIdentifier);
      sb.append("] ");
      sb.append("keystoreFileName");
      sb.append("=[");
      sb.append(keyStoreFilename);
      sb.append("] ");
      sb.append("clientAuthenticationKeyIdentifier");
      sb.append("=[");
      sb.append(clientKeyIdentifier);
      sb.append("] ");
      _logger.log(Level.FINE, sb.toString());
    }
    
    if ((keyStoreFilename == null) && (keyStorePassword == null) && publicKeyIdentifier == null){
      _logger.log(Level.FINE, "Keystore file name, password and public key " +
      		"identifier are null.");
      _logger.log(Level.SEVERE, methodName_, "INVALID_TRUSTSTORE_PASSED");
      return null;
    }
    // If no key store identifier is provided set client authentication to false.
    if (clientKeyIdentifier == null){
      _logger.log(Level.FINE, "keyStoreIdentifier is null. Setting SSL client " +
      		"authentication to false.");
      isClientAuth = false;
    }
    
    try {
      // The default keystore is used only when both file name and password are absent; if just one
      // of them is given, the supplied-keystore path runs.
      if ((keyStoreFilename == null) && (keyStorePassword == null)){
        keyStorePassword = getDefaultKeyStorePwd();
        keyStore = getDefaultKeyStore(keyStorePassword);
      }
      else {
        // use the keystore in the configuration
        keyStore = getSuppliedKeyStore(keyStoreFilename, keyStorePassword, keyStoreType);
        // the key manager needs the plain password too, as on the default keystore path
        keyStorePassword = DoDesObfuscation.decrypt(keyStorePassword);
      }
    } catch (Exception e) {
      _logger.log(Level.SEVERE, methodName_, e);
      // The server public key identifier is passed as the message argument for this error.
      Object[] args = { publicKeyIdentifier };
      throw new SSLInitializationFailedException("CANT_INITIALIZE_TRUST_STORE", args, e);
    }
    
    try {
      // The plain password serves both to recover the client private key and for the trust
      // manager's keystore.
      return setSSLParameters(keyStore,
          keyStorePassword.toCharArray(), publicKeyIdentifier, isClientAuth, clientKeyIdentifier);
    } catch (Exception e) {
      _logger.log(Level.SEVERE, methodName_, e);
      throw new SSLInitializationFailedException ("CANT_INITIALIZE_TRUST_STORE", null, e);
    }
  }

  // Returns the decrypted default keystore password, or null when HTTPS is not enabled.
  private static String getDefaultKeyStorePwd()
      throws SSLInitializationFailedException {
    // Stays null when the admin registration properties do not have https_enabled set to true,
    // ignoring case.
    String password = null;
    // retrieve the obfuscated keystore pwd.
    IPreferencesRuntimeService prefService = (IPreferencesRuntimeService) SecurityServiceFactory.getRuntimeService("com.ibm.tscc.rtss.prefs.Prefs");
    ComponentInfo comp = new ComponentInfo("Admin","Configuration","Registration");
    Properties AdminRegistration = prefService.getProperties(comp);
    if ( AdminRegistration.getProperty("https_enabled").equalsIgnoreCase("true")){
      password = AdminRegistration.getProperty("keystore_password.obf");
    	
      // unobfuscate
      try {
        password = DoDesObfuscation.decrypt(password);
      } catch (Exception e){
        String msg = MsgUtil.getString(SecuritySTSMessages.class.getName(), "CANT_UNOBFUSCATE_PASSWORD");
        _logger.log(Level.SEVERE, msg);
        throw new SSLInitializationFailedException("CANT_UNOBFUSCATE_PASSWORD", null, e);
      }
    }
    return password;
  }

  /**
   * Decrypts the password, resolves the file name to a URL through the configuration service, and
   * loads a keystore of the given type from it.
   */
  private static KeyStore getSuppliedKeyStore(String keyStoreFilename,
      String keyStorePassword, String keyStoreType) throws Exception {

    try {
      keyStorePassword = DoDesObfuscation.decrypt(keyStorePassword);
    } catch (Exception e){
      String msg = MsgUtil.getString(SecuritySTSMessages.class.getName(), "CANT_UNOBFUSCATE_PASSWORD");
      _logger.log(Level.SEVERE, msg);
      throw new SSLInitializationFailedException("CANT_UNOBFUSCATE_PASSWORD", null, e);
    }
    
    KeyStore keystore = KeyStore.getInstance(keyStoreType);
    IConfigurationService config = ConfigurationServiceFactory.locateConfiguration();
    InputStream fis = null;
    try {
      URL url = config.getUrl(keyStoreFilename);
      // If getUrl yields null, the resulting NullPointerException is caught below and reported as
      // an incorrect keystore.
      fis = url.openStream();
      char[] cpassword = keyStorePassword.toCharArray();

      if (_logger.isLoggable(Level.FINE)){
        _logger.log(Level.FINE, new StringBuilder("Loading keystore at: ").append(url.toString()).toString());
      }
      keystore.load(fis, cpassword);
    }
    catch (NullPointerException e){
      // The NullPointerException branch and the general branch both throw
      // INCORRECT_KEYSTORE_SUPPLIED with the file name as the argument; they differ only in which
      // exception they catch.
      Object[] args = {keyStoreFilename};
      if (_logger.isLoggable(Level.FINE)){
        _logger.log(Level.FINE, e.getMessage(), e);
      }
      throw new SSLInitializationFailedException("INCORRECT_KEYSTORE_SUPPLIED",
                                                 args, e);
    }
    catch (Exception e)
    {
      Object[] args = {keyStoreFilename};
      if (_logger.isLoggable(Level.FINE)){
        _logger.log(Level.FINE, e.getMessage(), e);
      }
      throw new SSLInitializationFailedException("INCORRECT_KEYSTORE_SUPPLIED",
                                                 args, e);
    }
    finally {
      // The stream is closed on success and on failure alike; an error while closing is only
      // logged at INFO and does not replace the result or the pending exception.
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {
          _logger.log(Level.INFO, e.getLocalizedMessage(), e);
        }
      }
    }
    return keystore;
  }

  // Loads the JKS keystore rtss.jks from the cell root directory.
  private static KeyStore getDefaultKeyStore(String keyStorePassword) throws Exception {
    KeyStore keystore = null;
    // For a cell root of /opt/cell the path is /opt/cell/rtss.jks; because of String.valueOf, a
    // null root gives null/rtss.jks.
    String keystoreFileName =  new StringBuilder(String.valueOf(WASHelper.getCellRoot())).append(File.separator).append("rtss.jks").toString();
    keystore = KeyStore.getInstance("JKS");
    InputStream fis = null;
    try {
      File f = new File(keystoreFileName);
      URL url = f.toURL();
      fis = url.openStream();
      if (_logger.isLoggable(Level.FINE)){
        _logger.log(Level.FINE, new StringBuilder("Loading keystore at: ").append(url.toString()).toString());
      }
      // Uses the same password that getDefaultKeyStorePwd already decrypted, so no further
      // decryption happens here.
      keystore.load(fis, keyStorePassword.toCharArray());
    }
    catch (NullPointerException e){
      Object[] args = {keystoreFileName};
      if (_logger.isLoggable(Level.FINE)){
        _logger.log(Level.FINE, e.getMessage(), e);
      }
      throw new SSLInitializationFailedException("INCORRECT_KEYSTORE_SUPPLIED",
                                                 args, e);
    }
    catch (Exception e)
    {
      Object[] args = {keystoreFileName};
      if (_logger.isLoggable(Level.FINE)){
        _logger.log(Level.FINE, e.getMessage(), e);
      }
      throw new SSLInitializationFailedException("INCORRECT_KEYSTORE_SUPPLIED",
                                                 args, e);
    }
    finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {
          _logger.log(Level.INFO, e.getLocalizedMessage(), e);
        }
      }
    }
    return keystore;
  }

  /**
   * Builds the trust manager and the optional key manager from the same keystore, initializes the
   * SSL context with them, and pairs its socket factory with the trust manager.
   */
  private static SSLSocketInfo setSSLParameters(KeyStore keyStore, char[] keyStorePasswd,
      String publicKeyIdentifier, boolean isClientAuth, String clientKeyIdentifier) 
  throws NoSuchAlgorithmException, NoSuchProviderException, KeyStoreException, 
  UnrecoverableKeyException, KeyManagementException {
    // The trust manager gets the server public key identifier and checks server certificates
    // against the keystore.
    SoapClientTrustManager soapClientTrustManager = new SoapClientTrustManager(keyStore, publicKeyIdentifier);
    X509KeyManager km = null;
    if (isClientAuth){
      km = new SoapClientKeyManager(KEY_MANAGER_ALGORITHM, KEY_MANAGER_FACTORY, keyStore,
      keyStorePasswd, clientKeyIdentifier);
      _logger.log(Level.FINE, "SOAP client key manager initialized.");
    }

    _logger.log(Level.FINEST, "initializing SSLContext");
    
    SSLContext sslContext = SSLContext.getInstance(SSL_CONTEXT_NAME);
    
    TrustManager[] managers = new TrustManager[1];
    managers[0] = soapClientTrustManager;
    
    if (isClientAuth){
      // With a null SecureRandom the context uses its default source of randomness.
      sslContext.init(new KeyManager[]{ km }, managers, /* SecureRandom */ null);
    } else {
      // With no key managers, no client certificate is offered in the handshake.
      sslContext.init(null, managers, /* SecureRandom */ null);
    }

    
    // initialize the SSLSocketFactory object with the SSL context
    SSLSocketFactory sslFac = sslContext.getSocketFactory();

    _logger.log(Level.FINE, "SSL parameters initialized successfully.");

    // The trust manager is returned too, so callers can reach the same instance that the socket
    // factory uses.
    return new SSLSocketInfo(sslFac, soapClientTrustManager);
  }

  /**
   * A config without an endpoint yields a null key, which HashMap accepts, so all such configs
   * share a single cache entry.
   */
  private static Object generateLookupKey(final Map config)
  {
    return config.get(SOAPClientConstants.SOAP_END_POINT);
  }
}
