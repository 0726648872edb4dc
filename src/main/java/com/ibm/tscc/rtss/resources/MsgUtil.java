package com.ibm.tscc.rtss.resources;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Looks up message texts in the RTSS resource bundles.
 */
public class MsgUtil {

	public static String getString(String bundleName, String key) {
		return getString(bundleName, key, null);
	}

	/**
	 * Returns the text of key in the named bundle, with {0}, {1}... replaced by args.
	 */
	public static String getString(String bundleName, String key, Object[] args) {
		// Bundle and key are looked up on each call; a missing one throws
		// MissingResourceException.
		return MessageFormat.format(ResourceBundle.getBundle(bundleName).getString(key), args);
	}
}
