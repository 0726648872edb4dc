/*
 * Holds the texts of the SOAP client's message keys. RTSSException and MsgUtil look a text up by
 * this bundle's name and key, then format it with MessageFormat.
 */
package com.ibm.tscc.rtss.i18n.msgs;

import java.util.ListResourceBundle;

/**
 * Messages of the SOAP client. Texts are MessageFormat patterns: {0} is the first argument.
 */
public class SecuritySTSMessages extends ListResourceBundle {

	/**
	 * Each row is a key and a pattern. A caller's key must match one here exactly, or
	 * ResourceBundle.getString throws MissingResourceException when the message is built.
	 */
	private static final Object[][] contents = {
		{ "INVALID_SOAP_END_POINT_PASSED", "The SOAP endpoint URL {0} is not valid." },
		{ "CANT_UNOBFUSCATE_PASSWORD", "The obfuscated password cannot be decoded." },
		{ "CANT_SEND_SOAP_REQUEST_MESSAGE", "The SOAP request message cannot be sent." },
		{ "CANT_PARSE_SOAP_RESPONSE_MESSAGE", "The SOAP response message cannot be parsed." },
		{ "ERROR_INITIALIZING_SSL", "SSL cannot be initialized: no keystore file name, keystore password or server public key identifier is configured." },
		{ "CANT_INITIALIZE_TRUST_STORE", "The SSL trust store cannot be initialized." },
		{ "INCORRECT_KEYSTORE_SUPPLIED", "The keystore {0} cannot be loaded." },
	};

	protected Object[][] getContents() {
		return contents;
	}
}
