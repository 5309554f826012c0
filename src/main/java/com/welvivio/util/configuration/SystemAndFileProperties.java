/*
 * Layers JVM system properties over one properties file whose directory comes from a named system
 * property. The constructor loads the file once, then registers two providers, system first, so an
 * inherited lookup returns the system value when both define a key. Writes change System
 * properties or the in-memory file contents, never the file on disk.
 */
package com.welvivio.util.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SystemAndFileProperties extends ConfigurationProviderFactory {
	
	private File propertiesFile = null;
	private Properties fileProperties = new Properties();

	public SystemAndFileProperties(String systemPropertyName, String fileName) {
		
		// If the system property is unset, the path starts with the text "null", the file is not
		// found and the file layer stays empty; load errors are printed, not thrown.
		propertiesFile = new File( System.getProperty( systemPropertyName ) + File.separator + fileName);
		if (propertiesFile != null && propertiesFile.exists()) {
			
			try {
				InputStream is = new FileInputStream(propertiesFile);
				if (is != null) {
					try {
						fileProperties.load( is );
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		
		addProvider( new ConfigurationProvider() {
			@Override
			public Configuration getConfiguration() {
				return new Configuration() {
					@Override
					public String getConfigurationProperty(String parameterName) {
						return System.getProperty(parameterName);
					}
					@Override
					public String setConfigurationProperty(String parameterName, String value) {
						return System.setProperty(parameterName, value);
					}
				};
			}
		} );

		addProvider( new ConfigurationProvider() {
			@Override
			public Configuration getConfiguration() {
				return new Configuration() {
					@Override
					public String getConfigurationProperty(String parameterName) {
						return fileProperties.getProperty(parameterName);
					}
					@Override
					public String setConfigurationProperty(String parameterName, String value) {
						// Returns the previous value, or null if the key was new.
						return (String) fileProperties.setProperty(parameterName, value);
					}
				};
			}
		} );
	}
}
