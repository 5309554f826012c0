/*
 * Keeps a volume as a flat map of string attributes, parsed from JSON or copied from a map, with
 * accessors for id, name, size and a read-only status.
 */
package com.sollanix.cloudapi.model;

import com.sollanix.util.network.RESTUtil;

import java.util.HashMap;
import java.util.Map;

public class CloudVolume {
	private Map<String,String> volume = new HashMap<String,String>();
	
	public CloudVolume(String volume) {
		this(RESTUtil.jsonToObjectMap(volume));
	}
	
	/**
	 * Converts each value with toString and each null to an empty string, so a numeric size of 10
	 * reads back as "10".
	 */
	public CloudVolume(Map<String, Object> volume) {
		for(String attr: volume.keySet()) {
			if(volume.get(attr)!=null)
				this.volume.put(attr, volume.get(attr).toString());
			else
				this.volume.put(attr, "");
		}
	}

	public String getId() {
		return volume.get("id");
	}

	public void setId(String id) {
		volume.put("id",id);
	}

	public String getName() {
		return volume.get("name");
	}

	public void setName(String name) {
		volume.put("name",name);
	}

	public String getSize() {
		return volume.get("size");
	}

	public void setSize(String size) {
		this.volume.put("size",size);
	}
	
	public String getStatus() {
		return this.volume.get("status");
	}	
}
