/*
 * Wraps one approval record as a map of string values built from JSON or from a map. Unlike
 * CloudAccount, it keeps null values as null and does not unwrap a "content" wrapper. It also
 * requires a non-null map.
 */
package com.sollanix.cloudapi.model;

import com.sollanix.util.network.RESTUtil;

import java.util.HashMap;
import java.util.Map;

public class CloudApproval {
	private Map<String, String> approvalAttr = new HashMap<String, String>();
	
	public CloudApproval(String jsonString) {
		this(RESTUtil.jsonToObjectMap(jsonString));
	}
	
	public CloudApproval(Map<String, Object> inputMap) {
		for (String key : inputMap.keySet()) {
			approvalAttr.put(key, inputMap.get(key) == null ? null : inputMap.get(key).toString());
		}
	}

	
	public String getId() { 
		return approvalAttr.get("id");
	}
	public void setId(String id) {
		approvalAttr.put("id", id);
	}
	
	/**
	 * Reads the "createdBy" key.
	 */
	public String getCreateBy() { 
		return approvalAttr.get("createdBy");
	}
	public void setCreateBy(String createdBy) {
		approvalAttr.put("createdBy", createdBy);
	}

	/**
	 * Returns map of data as string.
	 */
	@Override
	public String toString() {
		return approvalAttr.toString();
	}
	
}
