package com.ibm.tscc.rtss.config.intf;

import java.net.URL;

/**
 * Locates the configuration files of the RTSS components.
 */
public interface IConfigurationService {

	/**
	 * @param fileName the name of a configuration file
	 * @return the URL of the file, or null when there is no such file
	 */
	public URL getUrl(String fileName);
}
