package com.welvivio.util.configuration;

/*
 * The Configuration interface provides a simple interface which can be implemented
 * and built into a ConfigurationProvider.
 * getConfigurationProperty returns the value of the named property, or null if it does not exist.
 */
public interface Configuration {

	public String getConfigurationProperty(String parameterName);
	/**
	 * Both implementations shown return the previous value, or null if there was none.
	 */
	public String setConfigurationProperty(String parameterName, String value);
	
}
