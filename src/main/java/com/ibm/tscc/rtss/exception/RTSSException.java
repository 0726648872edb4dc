package com.ibm.tscc.rtss.exception;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Base checked exception of the RTSS components. The message is the text of the message key in
 * the resource bundle, formatted with the message arguments.
 */
public class RTSSException extends Exception {

	private static final long serialVersionUID = 1L;

	private String bundleName;
	private String messageKey;
	private Object[] args;

	public RTSSException(String bundleName, String messageKey, Object[] args, Throwable cause) {
		// The key also stands as the plain Throwable message. getMessage below replaces it with
		// the bundle text.
		super(messageKey, cause);
		this.bundleName = bundleName;
		this.messageKey = messageKey;
		this.args = args;
	}

	public RTSSException(String bundleName, String messageKey, Object[] args) {
		this(bundleName, messageKey, args, null);
	}

	/**
	 * Subclasses may return a bundle they have already loaded; by default the bundle is looked up
	 * by the name given to the constructor.
	 */
	protected ResourceBundle getResourceBundle() {
		return ResourceBundle.getBundle(bundleName);
	}

	public String getMessage() {
		// The bundle is looked up on every call, so a missing bundle or key throws
		// MissingResourceException from getMessage itself.
		return MessageFormat.format(getResourceBundle().getString(messageKey), args);
	}
}
