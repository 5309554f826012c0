package com.sollanix.cloudapi.managed;

public class ManagedConfigLogic {
	/**
	 * Parse specified logic script.
	 * 
	 * @param jScript - logic script to parse
	 * @return always null
	 */
	static String parseLogic(String jScript) {
		// Returns null for every input; jScript is not read.
		String script = null;
		
		return script;
	}
}
