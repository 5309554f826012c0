/*
 * Turns a list of record maps into a list of T by calling T's public single-Map constructor once
 * per record.
 */
package com.sollanix.util.db;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SQLDataSet<T> {
	
	private List<T> recordObjectSet = new ArrayList<T>();
	
	public SQLDataSet(List<Map<String, Object>> records, Class<T> type) {
		try {
			// Without such a constructor the exception is printed and the list stays empty; a
			// record whose construction fails is printed and skipped.
			Constructor<?> c = type.getConstructor(Map.class);
			Object o = null;
			for(Map<String, Object> tm : records) {
				try {
					if((o = c.newInstance(tm)) != null) recordObjectSet.add((T)o);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public List<T> getRecords() {
		return recordObjectSet;
	}

}
