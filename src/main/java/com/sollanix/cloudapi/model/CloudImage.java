/*
 * Holds an image record as a map of string attributes, built either from a parsed JSON map or from
 * explicit field values. Every accessor reads or writes one fixed camel-case key. License types
 * are the exception: they are stored as a single string made by Arrays.toString, and the getter
 * parses that string back into an array.
 */
package com.sollanix.cloudapi.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CloudImage {

	/**
	 * Keys from the JSON map are copied as they are, so a getter only finds a value when the JSON
	 * used the same key spelling.
	 */
	private Map<String, String> imageAttr = new HashMap<String, String>();

	@SuppressWarnings("rawtypes")
	public CloudImage(Map<String, Object> json) {
		Iterator i = json.keySet().iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			Object value = json.get(key);
			// A nested value is kept only as its toString text, which is the form the licenseTypes
			// parsing expects.
			imageAttr.put(key, value == null ? null : value.toString());
		}

	}

	/**
	 * Status, OS type, OS version and license types are not set here, so their getters return
	 * null, and getLicenseTypes returns an empty array.
	 */
	public CloudImage(String id, String name, String lastModifiedDate, String createdDate, String version,
	        String originSite) {

		setId(id);
		setName(name);
		setLastModifiedDate(lastModifiedDate);
		setCreatedDate(createdDate);
		setVersion(version);
		setOriginSite(originSite);
	}

	public String getId() {
		return imageAttr.get("id");
	}

	/**
	 * Mapped from id field on returned JSON document.
	 * 
	 * @param id
	 */
	public void setId(String id) {
		imageAttr.put("id", id);

	}

	public String getName() {
		return imageAttr.get("name");
	}

	/**
	 * Mapped from name field on returned JSON document.
	 * 
	 * @param name
	 */
	public void setName(String name) {
		imageAttr.put("name", name);
	}

	public String getLastModifiedDate() {
		return imageAttr.get("lastModifiedDate");
	}

	public void setLastModifiedDate(String lastModifiedDate) {
		imageAttr.put("lastModifiedDate", lastModifiedDate);
	}

	public String getCreatedDate() {
		return imageAttr.get("createdDate");
	}

	public void setCreatedDate(String createdDate) {
		imageAttr.put("createdDate", createdDate);
	}

	public String getVersion() {
		return imageAttr.get("version");
	}

	public void setVersion(String version) {
		imageAttr.put("version", version);
	}

	public String getOriginSite() {
		return imageAttr.get("originSite");
	}

	public void setOriginSite(String originSite) {
		imageAttr.put("originSite", originSite);
	}

	public String getStatus() {
		return imageAttr.get("status");
	}

	public void setStatus(String status) {
		imageAttr.put("status", status);
	}

	public String getOsType() {
		return imageAttr.get("osType");
	}

	public void setOsType(String osType) {
		imageAttr.put("osType", osType);
	}

	public String getOsVersion() {
		return imageAttr.get("osVersion");
	}

	public void setOsVersion(String osVersion) {
		imageAttr.put("osVersion", osVersion);
	}

	/**
	 * Removes every bracket, then splits on commas. For example, a stored "[STD]" yields {"STD"}.
	 */
	public String[] getLicenseTypes() {
		// This empty array is returned when the key is absent or its value is null.
		String[] lArray = {};
		if (imageAttr.get("licenseTypes") != null)
			lArray = imageAttr.get("licenseTypes").replace("[", "").replace("]", "").split(",");
		return lArray;
	}

	public void setLicenseTypes(String[] licenseTypes) {
		// Arrays.toString wraps the elements in brackets and separates them with commas, which is
		// the format getLicenseTypes undoes.
		imageAttr.put("licenseTypes", Arrays.toString(licenseTypes));
	}
}
