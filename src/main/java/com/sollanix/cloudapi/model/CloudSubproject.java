/*
 * Holds a subproject's id and name as passed to its constructor.
 */
package com.sollanix.cloudapi.model;

public class CloudSubproject {
	private String id;
	private String name;

	public CloudSubproject(String id, String name) {
		this.id = id;
		this.name = name;
	}
}
