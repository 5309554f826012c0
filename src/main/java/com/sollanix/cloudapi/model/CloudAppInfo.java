/*
 * Copies an app's attributes into strings, a null value becoming an empty string; the getters
 * return the appid and name entries, or null for a missing key.
 */
package com.sollanix.cloudapi.model;

import java.util.HashMap;
import java.util.Map;

public class CloudAppInfo {
	private Map<String,String> app = new HashMap<String,String>();

	public CloudAppInfo(Map<String, Object> app) {
		for(String attr: app.keySet()) {
			if(app.get(attr)!=null)
				this.app.put(attr, app.get(attr).toString());
			else
				this.app.put(attr, "");
		}
	}

	public String getAppid() {
		return app.get("appid");
	}

	public String getName() {
		return app.get("name");
	}
}
