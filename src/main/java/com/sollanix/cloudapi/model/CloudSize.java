/*
 * Stores a size's attributes as strings, null values as empty strings, and parses cpu and memory
 * as ints, so a missing, empty or fractional value throws NumberFormatException.
 */
package com.sollanix.cloudapi.model;

import java.util.HashMap;
import java.util.Map;

public class CloudSize {
	private Map<String,String> size = new HashMap<String,String>();

	public CloudSize(Map<String, Object> size) {
		for(String attr: size.keySet()) {
			if(size.get(attr)!=null)
				this.size.put(attr, size.get(attr).toString());
			else
				this.size.put(attr, "");
		}
	}

	public String getName() {
		return size.get("name");
	}

	public int getCpu() {
		return Integer.parseInt(size.get("cpu"));
	}

	public int getMem() {
		return Integer.parseInt(size.get("memory"));
	}
}
