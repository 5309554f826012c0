/*
 * Exposes a set of named variables, as strings or as objects.
 */
package com.sollanix.util.script;

import java.util.Map;

public interface Scriptable {
	public Map<String, String> getVariables();
	
	public String getVariable(String key);
	
	public Object getVariableObject(String key);
}
