/*
 * Holds a group record as a flat map of string attributes, filled either by parsing JSON text
 * through RESTUtil or from a map that is already parsed. Each getter and setter reads or writes
 * one fixed key in that map.
 */
package com.sollanix.cloudapi.model;

import com.sollanix.util.network.RESTUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CloudGroup {

	/**
	 * Holds every key from the source map, including keys that no accessor reads, each value kept
	 * as its toString text.
	 */
	private Map<String, String> accountAttr = new HashMap<String, String>();

	public CloudGroup(String json) {
		this(RESTUtil.jsonToObjectMap(json));
	}

	@SuppressWarnings("rawtypes")
	public CloudGroup(Map<String, Object> json) {

		Iterator i = json.keySet().iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			Object value = json.get(key);
			// A JSON null is stored as a null entry, so its getter returns null, the same as for
			// an absent key.
			accountAttr.put(key, value == null ? null : value.toString());
		}
	}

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
	 * The key is snake case ("last_modified"), so the JSON must use that exact spelling.
	 */
	public String getLastModifiedDate() {
		return accountAttr.get("last_modified");
	}

	public void setLastModifiedDate(String last_modified) {
		accountAttr.put("last_modified", last_modified);
	}

	public String getCreatedDate() {
		return accountAttr.get("create_date");
	}

	public void setCreatedDate(String create_date) {
		accountAttr.put("create_date", create_date);
	}

	public String getAccountId() {
		return accountAttr.get("account_id");
	}

	public void setAccountId(String account_id) {
		accountAttr.put("account_id", account_id);
	}

}
