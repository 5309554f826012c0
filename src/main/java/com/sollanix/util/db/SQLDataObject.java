/*
 * Wraps one record map as a Scriptable, exposing its values as strings. String updates are
 * converted back to the type already stored under each key.
 */
package com.sollanix.util.db;

import com.sollanix.util.script.Scriptable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SQLDataObject implements Scriptable {

	/**
	 * The map is kept by reference, so setVariable changes are visible to whoever else holds it.
	 */
	private Map<String, Object> rec = null;
	
	public SQLDataObject(Map<String, Object> rec) {
		this.rec  = rec;
	}

	/**
	 * Keys whose values are null or of a type other than String, Integer, Long or Date map to
	 * null.
	 */
	public Map<String, String> getVariables() {
		Map<String, String> map = new HashMap<String, String>();
		for(String key : rec.keySet()) {
			map.put(key, getVariable(key));
		}
		return map;
	}

	public String getVariable(String name) {
		String output = null;
		Object obj = rec.get(name);
		if(obj != null) {
			// Dates are rendered in the JVM default locale through toLocaleString.
			if(obj instanceof String)
				output = (String) obj;
			else if(obj instanceof Integer)
				output = ((Integer)obj).toString();
			else if(obj instanceof Long)
				output = ((Long)obj).toString();
			else if(obj instanceof Date)
				output = ((Date)obj).toLocaleString();
		}
		return output;
	}

	public Object getVariableObject(String name) {
		return rec.get(name);
	}

	/**
	 * Only keys with a non-null current value are updated; a value that fails to parse is printed
	 * and the old value stays.
	 */
	public void setVariable(String name, String value) {
		Object obj = rec.get(name);
		if(obj != null) {
			try {
				if(obj instanceof String)
					rec.put(name, value);
				else if(obj instanceof Integer)
					rec.put(name, Integer.parseInt(value));
				else if(obj instanceof Long)
					rec.put(name, Long.parseLong(value));
				else if(obj instanceof Date) {
					// Date input must match year-month-day hours:minutes:seconds on a 24-hour
					// clock.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					rec.put(name, sdf.parse(value));
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
	
}
