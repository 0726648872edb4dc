package com.ibm.tscc.rtss.spif.prefs;

import com.ibm.tscc.rtss.config.ComponentInfo;

import java.util.Properties;

/**
 * Reads the preferences of the RTSS components.
 */
public interface IPreferencesRuntimeService {

	/**
	 * @return the component's preferences; empty when it has none
	 */
	public Properties getProperties(ComponentInfo component);
}
