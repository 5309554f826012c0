/*
 * Keeps a user account as a flat map of string attributes, parsed from JSON or copied from a map,
 * with accessors for id, name and email.
 */
package com.sollanix.cloudapi.model;

import com.sollanix.util.network.RESTUtil;

import java.util.HashMap;
import java.util.Map;

public class CloudUser {
	private Map<String,String> accountAttr = new HashMap<String,String>();
	
	public CloudUser(String account) {
		this(RESTUtil.jsonToObjectMap(account));
	}

	/**
	 * Stores each value's toString and null as an empty string, so {id: 42, email: null} gives
	 * "42" and "". Keys absent from the input make the getters return null.
	 */
	public CloudUser(Map<String, Object> account) {
		for(String attr: account.keySet()) {
			if(account.get(attr)!=null)
				accountAttr.put(attr, account.get(attr).toString());
			else
				accountAttr.put(attr, "");
		}
	}

	public String getId() {
		return accountAttr.get("id");
	}

	public void setId(String id) {
		accountAttr.put("id",id);
	}

	public String getName() {
		return accountAttr.get("name");
	}

	public void setName(String name) {
		accountAttr.put("name",name);
	}

	public String getEmail() {
		return accountAttr.get("email");
	}

	public void setEmail(String email) {
		accountAttr.put("email",email);
	}
}
