package com.ibm.tscc.rtss.config;

import com.ibm.tscc.rtss.common.util.WASHelper;
import com.ibm.tscc.rtss.config.intf.IConfigurationService;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Hands out the configuration service.
 */
public class ConfigurationServiceFactory {

	/**
	 * @return the configuration service: it takes an absolute file name as it is, and a relative
	 *         one under the cell root
	 */
	public static IConfigurationService locateConfiguration() {
		// A new service is made on each call and holds no state, so the cell root is read at every
		// lookup.
		return new CellConfigurationService();
	}

	private static class CellConfigurationService implements IConfigurationService {

		public URL getUrl(String fileName) {
			File file = new File(fileName);
			if (!file.isAbsolute()) {
				// When rtss.cell.root is unset, the parent is null and the name is taken relative
				// to the working directory.
				file = new File(WASHelper.getCellRoot(), fileName);
			}
			// A directory or a missing file both give null.
			if (!file.isFile()) {
				return null;
			}
			try {
				return file.toURI().toURL();
			} catch (MalformedURLException e) {
				return null;
			}
		}
	}
}
