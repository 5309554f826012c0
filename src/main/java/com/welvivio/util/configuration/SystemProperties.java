/*
 * Configuration source backed only by JVM system properties, with one provider registered at
 * construction that reads and writes System properties.
 */
package com.welvivio.util.configuration;

public class SystemProperties extends ConfigurationProviderFactory {

	public SystemProperties() {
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
	}
}
