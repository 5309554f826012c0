/*
 * Pairs a managed project id with a user id behind the ManagedData operations. Ids come from
 * generateManagedProjectId, and instances only from the private constructor.
 */
package com.sollanix.cloudapi.model;

import com.sollanix.cloudapi.ManagedCloudUtil;
import com.sollanix.cloudapi.managed.ManagedData;
import com.sollanix.util.db.SQLUtil;

import java.util.UUID;

public class ManagedCloudProject implements ManagedData {
	private String managedId = null;
	private String userId = null;
	private CloudProject auditProject = null;
	private CloudProject nonauditProject = null;
	
	/**
	 * Builds a fresh id on each call: "managedproject-" followed by a random UUID in its
	 * 36-character hyphenated lowercase form.
	 */
	public static String generateManagedProjectId() {
		return "managedproject-" + UUID.randomUUID().toString().toLowerCase();
	}

	/**
	 * Private, so only code within this class can create instances.
	 */
	private ManagedCloudProject(String managedProjectId, String rgnoa, String userId) {
		this.managedId = managedProjectId;
		this.userId = userId;
	}

	public CloudProject createCloudProject(boolean audit) {
		ManagedCloudUtil.getInstance();
		
		return null;
	}
	
	@Override
	public String getJson() {
		return null;
	}

	@Override
	public boolean create(SQLUtil sqlUtil) {
		return false;
	}

	@Override
	public boolean reload(SQLUtil sqlUtil) {
		return false;
	}

	@Override
	public boolean save(SQLUtil sqlUtil) {
		return false;
	}

	@Override
	public boolean update(SQLUtil sqlUtil) {
		return false;
	}

	@Override
	public boolean delete(SQLUtil sqlUtil) {
		return false;
	}

}
