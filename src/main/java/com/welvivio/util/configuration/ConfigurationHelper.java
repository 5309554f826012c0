/*
 * Holds the key string "service.config" as a single public constant.
 */
package com.welvivio.util.configuration;

public class ConfigurationHelper {

	public static final String SERVICE_CONFIG = "service.config";
	
}
