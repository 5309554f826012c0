/*
 * Contract for anything that can hand out a Configuration when asked.
 */
package com.welvivio.util.configuration;

public interface ConfigurationProvider {
	public Configuration getConfiguration();
}
