package com.sollanix.cloudapi.managed;

import com.sollanix.util.db.SQLUtil;

/**
 * Each operation is given the SQLUtil to use on that call rather than holding one. Each reports
 * its outcome as a boolean.
 */
public interface ManagedData {
	/**
	 * This method manages the ability to create new records against a managed database using a simple set of CRUD operations.
	 */
	public boolean create(SQLUtil sql);
	
	/**
	 * Manages the ability to retrieve data from your managed database using a simple set of CRUD operations.
	 */
	public boolean reload(SQLUtil sql);
	
	/**
	 * Manages the ability to save (perform both update and creations) to data from your managed database using a simple set of CRUD operations.
	 */
	public boolean save(SQLUtil sql);
	
	/**
	 * Manages the ability to update data from your database using a simple set of CRUD operations.
	 */
	public boolean update(SQLUtil sql);
	
	/**
	 * This method manages the ability to delete a single record from a managed database using a simple set of CRUD operations.
	 */
	public boolean delete(SQLUtil sql);
	
	/**
	 * Returns json string based off object data.
	 * 
	 * @return (String) json string representation of object data
	 */
	public String getJson();
}
