package com.ibm.tscc.rtss.i18n.msgs;

import java.util.ListResourceBundle;

/**
 * Messages shared by the RTSS components. Texts are MessageFormat patterns: {0} is the first
 * argument.
 */
public class SecurityCommonMessages extends ListResourceBundle {

	/**
	 * Every text goes through MessageFormat, so a literal apostrophe must be doubled.
	 */
	private static final Object[][] contents = {
		{ "CANNOT_CREATE_SOAP_FAULT", "A SOAP Fault cannot be created without its {0}." },
	};

	protected Object[][] getContents() {
		return contents;
	}
}
