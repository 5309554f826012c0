/*
 * Holds one account record taken from a JSON response as a flat map of string values keyed by the
 * response's field names. The JSON constructor parses the text with RESTUtil and hands the result
 * to the map constructor. The map constructor unwraps a "content" wrapper, taking the first
 * element when it is a list, and stores every value as text. Each getter and setter pair reads or
 * writes one fixed key of that map. Keys that have no accessor are still kept in the map.
 */
package com.sollanix.cloudapi.model;

import com.sollanix.util.network.RESTUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudAccount {
	/**
	 * Key names match the JSON field names exactly, for example "cpuLimit" and "lastModifiedDate".
	 */
	private Map<String, String> accountAttr = new HashMap<String, String>();
	
	public CloudAccount(String jsonString) {
		this(RESTUtil.jsonToObjectMap(jsonString));
	}
	
	/**
	 * A null map leaves the account empty, so every getter returns null.
	 */
	public CloudAccount(Map<String, Object> inputMap) {
		if (inputMap != null) {
			if (inputMap.containsKey("content")) {
				if (inputMap.get("content") instanceof List) {
					// Only the first element of a "content" list is read; any later elements are
					// ignored.
					inputMap = (Map)(((List)inputMap.get("content")).get(0));
				}
				else {
					inputMap = (Map)inputMap.get("content");
				}
			}
			// Values are stored through toString, so a nested map or list is kept as its Java
			// string form rather than as JSON.
			for (String key : inputMap.keySet()) {
				if (inputMap.get(key) != null) {
					accountAttr.put(key, inputMap.get(key).toString());
				}
				else {
					// A JSON null is stored as "", so a getter returns "" for a field that was
					// present but null, and null for a field that was absent.
					accountAttr.put(key, "");
				}
			}
		}
	}

	
	/**
	 * Getters return null for a key that was never set. Setters store whatever they are given,
	 * including null.
	 */
	public String getId() { 
		return accountAttr.get("id");
	}
	public void setId(String id) {
		accountAttr.put("id", id);
	}
	
	public String getName() { 
		return accountAttr.get("name");
	}
	public void setName(String name) {
		accountAttr.put("name", name);
	}

	/**
	 * Dates are kept as the strings received and are never parsed.
	 */
	public String getLastModifiedDate() { 
		return accountAttr.get("lastModifiedDate");
	}
	public void setLastModifiedDate(String lastModifiedDate) {
		accountAttr.put("lastModifiedDate", lastModifiedDate);
	}
	
	public String getCreatedDate() { 
		return accountAttr.get("createdDate");
	}
	public void setCreatedDate(String createdDate) {
		accountAttr.put("createdDate", createdDate);
	}
	
	public String getExternalId() { 
		return accountAttr.get("externalId");
	}
	public void setExternalId(String externalId) {
		accountAttr.put("externalId", externalId);
	}
	
	public String getSource() { 
		return accountAttr.get("source");
	}
	public void setSource(String source) {
		accountAttr.put("source", source);
	}
	
	public String getType() { 
		return accountAttr.get("type");
	}
	public void setType(String type) {
		accountAttr.put("type", type);
	}
	
	public String getCompany() { 
		return accountAttr.get("company");
	}
	public void setCompany(String company) {
		accountAttr.put("company", company);
	}
	
	/**
	 * Limits, allocations and in-use counts stay as strings; callers must parse them before doing
	 * any arithmetic.
	 */
	public String getCpuLimit() { 
		return accountAttr.get("cpuLimit");
	}
	public void setCpuLimit(String cpuLimit) {
		accountAttr.put("cpuLimit", cpuLimit);
	}
	
	public String getMemoryLimit() { 
		return accountAttr.get("memoryLimit");
	}
	public void setMemoryLimit(String memoryLimit) {
		accountAttr.put("memoryLimit", memoryLimit);
	}
	
	public String getVolumeLimit() { 
		return accountAttr.get("volumeLimit");
	}
	public void setVolumeLimit(String volumeLimit) {
		accountAttr.put("volumeLimit", volumeLimit);
	}
	
	public String getCpuAllocated() { 
		return accountAttr.get("cpuAllocated");
	}
	public void setCpuAllocated(String cpuAllocated) {
		accountAttr.put("cpuAllocated", cpuAllocated);
	}
	
	public String getMemoryAllocated() { 
		return accountAttr.get("memoryAllocated");
	}
	public void setMemoryAllocated(String memoryAllocated) {
		accountAttr.put("memoryAllocated", memoryAllocated);
	}
	
	public String getVolumesAllocated() { 
		return accountAttr.get("volumesAllocated");
	}
	public void setVolumesAllocated(String volumesAllocated) {
		accountAttr.put("volumesAllocated", volumesAllocated);
	}
	
	public String getCpuInUse() { 
		return accountAttr.get("cpuInUse");
	}
	public void setCpuInUse(String cpuInUse) {
		accountAttr.put("cpuInUse", cpuInUse);
	}
	
	public String getMemoryInUse() { 
		return accountAttr.get("memoryInUse");
	}
	public void setMemoryInUse(String memoryInUse) {
		accountAttr.put("memoryInUse", memoryInUse);
	}
	
	public String getVolumesInUse() { 
		return accountAttr.get("volumesInUse");
	}
	public void setVolumesInUse(String volumesInUse) {
		accountAttr.put("volumesInUse", volumesInUse);
	}
	
	public String getLicenseOptions() { 
		return accountAttr.get("licenseOptions");
	}
	public void setLicenseOptions(String licenseOptions) {
		accountAttr.put("licenseOptions", licenseOptions);
	}
	
	public String getLicenseTypes() { 
		return accountAttr.get("licenseTypes");
	}
	public void setLicenseTypes(String licenseTypes) {
		accountAttr.put("licenseTypes", licenseTypes);
	}
	

}
