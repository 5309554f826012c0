/*
 * Keeps an ordered list of providers and answers property lookups by asking them in the order they
 * were added. The subclasses shown here register their providers in their own constructors.
 */
package com.welvivio.util.configuration;

import java.util.ArrayList;
import java.util.List;

public abstract class ConfigurationProviderFactory {

	
	List<ConfigurationProvider> providers = new ArrayList<ConfigurationProvider>();
	
	public void addProvider(ConfigurationProvider provider) {
		providers.add( provider );
	}
	
	public void addProviders(ConfigurationProvider[] providers) {
		for (ConfigurationProvider provider : providers) {
			addProvider( provider );
		}
	}
	
	public List<Configuration> getConfiguration() {
		
		List<Configuration> configurations = new ArrayList<Configuration>();

		for (ConfigurationProvider provider : providers) {
			configurations.add( provider.getConfiguration() );
		}

		return configurations;
	}
	
	/**
	 * The first non-null answer wins, so earlier providers take priority; the result is null when
	 * no provider has the key or the list is empty.
	 */
	public String getConfigurationProperty(String key) {

		String value = null;
		
		for (ConfigurationProvider provider : providers) {
			value = provider.getConfiguration().getConfigurationProperty(key);
			if (value != null) {
				break;
			}
		}
	
		return value;
	}
}
