/*
 * Keeps an event's attributes as strings via toString, with null values stored as empty strings,
 * and reads its eventType and message entries; a missing key gives null.
 */
package com.sollanix.cloudapi.model;

import java.util.HashMap;
import java.util.Map;

public class CloudEvent {
	private Map<String,String> event = new HashMap<String,String>();

	public CloudEvent(Map<String, Object> event) {
		for(String attr: event.keySet()) {
			if(event.get(attr)!=null)
				this.event.put(attr, event.get(attr).toString());
			else
				this.event.put(attr, "");
		}
	}

	public String getEventType() {
		return event.get("eventType");
	}

	public String getMessage() {
		return event.get("message");
	}
}
