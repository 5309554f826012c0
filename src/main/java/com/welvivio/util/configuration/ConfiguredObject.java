/*
 * Loads properties files into one static map shared by every instance, keyed by store name, and
 * reads single values back by store name and property name. A store must be loaded before the
 * getters can see it; until then they return null or the given default.
 */
package com.welvivio.util.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConfiguredObject {

	private final static Map<String, Properties> configurationStore = new HashMap<String, Properties>(); 
	
	protected String getConfigProperty(String key, String propertyName) {

		String result = null;
		
		if (configurationStore.containsKey( key )) {
			result = configurationStore.get( key ).getProperty( propertyName );
		}

		return result;
	}
	

	protected String getConfigProperty(String key, String propertyName, String defaultValue) {

		String result = defaultValue;
		
		if (configurationStore.containsKey( key )) {
			result = configurationStore.get( key ).getProperty( propertyName, defaultValue );
		}
		
		return result;
	}

	
	/**
	 * Loads the properties file and stores it under its "name" property, or the file name if none is set.
	 */
	protected Properties loadConfiguration( String propFilePath ) {
		
		Properties props = new Properties();
		
		if (props != null && propFilePath != null) {
			// Any failure is swallowed: a missing or unreadable file returns an empty or partly
			// filled Properties that is never stored.
			try {
				File file = new File(propFilePath);
				
				if (file.exists()) {
					InputStream is = new FileInputStream(propFilePath);
					if (is != null) {
						try {
							props.load( is );
							
							// A "name" entry inside the file overrides the file name as the store
							// key, e.g. conf/db.properties holding name=main is stored under
							// "main", otherwise under "db.properties".
							String name = props.getProperty("name", file.getName()); 
							if (name != null) {
								System.out.println( propFilePath + ":name:" + name );
								configurationStore.put(name, props );
							}
						} finally {
							is.close();
						}
					}
				}
			} catch (Exception ex) {
			}
		}
		
		return props;
	}
		
	
	/**
	 * Null when root is null, even for a "!" name; "C:\conf " with "a.txt" gives "C:/conf/a.txt".
	 */
	protected String convertToPath(String root, String filename) {
		String result = null;

		if (root != null) {
			String _root = root.trim().replace("\\", "/");

			if ( ! _root.endsWith("/") ) {
				_root += "/";
			}
			
			// a leading "!" marks a path that is used as given
			if (filename.startsWith("!")) {
				result = filename.substring(1);
			} else {
				result = _root + filename;
			}
		}
		
		return result;
	}
}
