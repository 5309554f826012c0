/*
 * Bundles a vSphere Datastore with its UUID, its LUN string and a caller-supplied map of
 * HostSystem objects keyed by string. It only stores and returns these references.
 */
package com.welvivio.util.esx.model;

import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;

import java.util.Map;

public class HostedDatastore {

	
	private Datastore datastore;
	private String uuid;
	private String lun;
	/**
	 * Stored as given, so the caller and this object share one map; it stays null only if null is
	 * passed in.
	 */
	private Map<String, HostSystem> clusterHosts = null;
	
	public HostedDatastore(Datastore datastore, Map<String, HostSystem> clusterHosts, String uuid,
			String lun) {
		super();
		this.datastore = datastore;
		this.uuid = uuid;
		this.lun = lun;
		this.clusterHosts = clusterHosts;
	}
	
	
	public Datastore getDatastore() {
		return datastore;
	}
	
	public void setDatastore(Datastore datastore) {
		this.datastore = datastore;
	}
	
	public String getUuid() {
		return uuid;
	}
	
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public String getLun() {
		return lun;
	}
	
	public void setLun(String lun) {
		this.lun = lun;
	}

	
	public Map<String, HostSystem> getClusterHosts() {
		return clusterHosts;
	}
	
	public void setClusterHosts(Map<String, HostSystem> clusterHosts) {
		this.clusterHosts = clusterHosts;
	}

	
	
	
}
