/*
 * Parses one comma-separated line with type, name and hosts columns into a record. It exposes the
 * three values as the script variables TYPE, NAME and HOSTS. quotedSection supplies a callback
 * that swaps commas inside quoted text for a placeholder, so the plain split on commas leaves them
 * alone. The constructor then strips quotes and turns the placeholder back into commas. Call
 * isValid before constructing, since the array constructor reads columns 0 to 2 directly.
 */
package com.welvivio.util.esx.model;

import com.sollanix.util.script.Scriptable;
import com.sollanix.util.string.DRStringUtil;

import java.util.HashMap;
import java.util.Map;

public class CMDBServerMap implements Scriptable{

	private String type;
	private String name;
	private String hosts;
	
	
	/*
	 *  Indexes into server to groups mapping 
	 */
	private static final int INDEX_TYPE = 0;
	private static final int INDEX_NAME = 1;
	private static final int INDEX_HOSTS = 2;
	
	
	
	/*
	 * Used to replace delimiters within quoted strings when reading from CSV  
	 */
	private static final char EMBEDDED_DELIMITER_REPLACEMENT = 7;
		
	/*
	 * Default delimiter to use when reading from CSV
	 */
	private static final char DELIMITER = ',';

	
	/**
	 * Each call returns a new callback that maps only the delimiter to
	 * EMBEDDED_DELIMITER_REPLACEMENT and returns every other character unchanged.
	 */
	public static DRStringUtil.QuotedSection quotedSection() {
		return new DRStringUtil.QuotedSection(){
		@Override
		public char inQuoted(char c) {
			char ret = c;
			if (ret == DELIMITER) {
				ret = EMBEDDED_DELIMITER_REPLACEMENT;
			}
			return ret;
		}
		};

	}

	
	public static boolean isValid(String[] line) {
		boolean ret = false;	
		if (line != null) {
			// Valid means at least three values, so INDEX_HOSTS exists; extra columns are ignored.
			if (line.length > INDEX_HOSTS) {
				ret = true;
			}
		}
		return ret;
	}

	
	public static boolean isValid(String line) {
		boolean ret = false;	
		if (line != null) {
			String[] values = line
					.split(String.valueOf(DELIMITER));
			ret = isValid(values);
		}
		return ret;
	}
	
	
	
	public CMDBServerMap(String line) {
		this(line.split(String.valueOf(DELIMITER)));
		
	}

	public CMDBServerMap(String[] values) {
		this(values[INDEX_TYPE], values[INDEX_NAME], values[INDEX_HOSTS]);
		
	}

	
	public CMDBServerMap(String type, String name,
			String hosts) {
		this.type = type.trim().replace("\"", "").replace(EMBEDDED_DELIMITER_REPLACEMENT, DELIMITER);
		this.name = name.trim().replace("\"", "").replace(EMBEDDED_DELIMITER_REPLACEMENT, DELIMITER);
		// Hosts also loses single quotes and square brackets. A quoted cell "['a','b']" has its
		// commas held as placeholders through the split, loses ' [ ] and ", and ends up as "a,b".
		this.hosts = hosts.trim().replace("\'", "").replace("[", "").replace("]", "").replace("\"", "").replace(EMBEDDED_DELIMITER_REPLACEMENT, DELIMITER);
	}

	
	@Override
	public Map<String, String> getVariables() {
		Map<String,String> vars = new HashMap<String,String>();
		vars.put("TYPE", getType());
		vars.put("NAME", getName());
		vars.put("HOSTS", getHosts());
		return vars;
	}

	@Override
	public String getVariable(String key) {
		// Keys match case-insensitively through uppercasing, and unknown keys give null; the
		// variable map is rebuilt on each lookup.
		return getVariables().get(key.toUpperCase());
	}

	
	
	
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHosts() {
		return hosts;
	}

	public void setHosts(String hosts) {
		this.hosts = hosts;
	}


	@Override
	public Object getVariableObject(String key) {
		return getVariables().get(key.toUpperCase());
	}

	
	
	
	
	
	
	
}
