package com.ibm.tscc.rtss.common.constants;

/**
 * Namespaces known to the RTSS components and their usual prefixes.
 */
public class NamespaceConstants {

	private static final String NS_URI_SOAP11_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String NS_URI_SOAP12_ENV = "http://www.w3.org/2003/05/soap-envelope";

	/**
	 * @return the usual prefix of the namespace, or null for a namespace that is not known
	 */
	public static String getNSPrefix(String nsUri) {
		// Only an exact URI matches: SOAP 1.1 gets "soapenv" and SOAP 1.2 gets "env". A null or
		// any other URI gives null.
		if (NS_URI_SOAP11_ENV.equals(nsUri)) {
			return "soapenv";
		}
		if (NS_URI_SOAP12_ENV.equals(nsUri)) {
			return "env";
		}
		return null;
	}
}
