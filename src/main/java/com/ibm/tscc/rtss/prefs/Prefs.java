package com.ibm.tscc.rtss.prefs;

import com.ibm.tscc.rtss.config.ComponentInfo;
import com.ibm.tscc.rtss.config.ConfigurationServiceFactory;
import com.ibm.tscc.rtss.spif.prefs.IPreferencesRuntimeService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Properties;

/**
 * Preferences kept in configuration files: those of a component are in the file named by its
 * qualified name with ".properties", for example Admin.Configuration.Registration.properties.
 */
public class Prefs implements IPreferencesRuntimeService {

	public Properties getProperties(ComponentInfo component) {
		Properties properties = new Properties();
		// The file is looked up on each call. A missing file gives empty properties, not an error.
		URL url = ConfigurationServiceFactory.locateConfiguration().getUrl(component.getQualifiedName() + ".properties");
		if (url != null) {
			try (InputStream in = url.openStream()) {
				properties.load(in);
			} catch (IOException e) {
				// The interface declares no checked exception, so an existing but unreadable file
				// fails unchecked.
				throw new UncheckedIOException(e);
			}
		}
		return properties;
	}
}
