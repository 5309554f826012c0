/*
 * Holds a role record as a map of string attributes, built from JSON text parsed by RESTUtil, from
 * a parsed map, or from five explicit values. The getters and setters read and write the keys that
 * the explicit constructor uses.
 */
package com.sollanix.cloudapi.model;

import com.sollanix.util.network.RESTUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CloudRole {

	/**
	 * The keys come straight from the JSON on the map path, so getResourceId, getCreateDate and
	 * getModifiedDate only find values when the JSON used "resId", "createDate" and "modDate".
	 */
	private Map<String, String> accountAttr = new HashMap<String, String>();

	public CloudRole(String json) {
		this(RESTUtil.jsonToObjectMap(json));
	}
	
	@SuppressWarnings("rawtypes")
	public CloudRole(Map<String, Object> json)
	{
		
		Iterator i = json.keySet().iterator();
		while(i.hasNext())
		{
			String key = (String)i.next();
			// A JSON null is stored as an empty string, so its getter returns "". An absent key
			// still returns null. CloudGroup and CloudImage keep null values as null instead.
			if(json.get(key)!=null)
			{
				accountAttr.put(key, json.get(key).toString());
			}
			else
			{
				accountAttr.put(key,"");
			}
		}
	}
	
	/**
	 * Sets all five keys, even when an argument is null.
	 */
	public CloudRole(String id, String name, String resourceId, String createDate, String modifiedDate)
	{
		accountAttr.put("id", id);
		accountAttr.put("name", name);
		accountAttr.put("resId", resourceId);
		accountAttr.put("createDate", createDate);
		accountAttr.put("modDate", modifiedDate);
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
	public String getResourceId() {
		return accountAttr.get("resId");
	}
	public void setResourceId(String resourceId) {
		accountAttr.put("resId",resourceId);
	}
	public String getCreateDate() {
		return accountAttr.get("createDate");
	}
	public void setCreateDate (String createDate) {
		accountAttr.put("createDate",createDate);
	}
	public String getModifiedDate() {
		return accountAttr.get("modDate");
	}
	public void setModifiedDate (String modifiedDate) {
		accountAttr.put("modDate",modifiedDate);
	}

	
}
