/*
 * Mutable, serializable VM inventory record that also exposes some of its fields as script
 * variables. Callers construct it with a name and a MOR name, then fill the lists through the add
 * methods. Those methods append to the same list objects that the getters return. Datastore layout
 * entries are grouped by label in a map of lists. getVariables copies the scalar fields into a
 * fresh map and lowercases the name.
 */
package com.welvivio.util.esx.inventory;

import com.sollanix.util.script.Scriptable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InventoryVMImpl implements InventoryVM, Serializable, Scriptable {

	private static final long serialVersionUID = -8885689974867824325L;
	/**
	 * Scalar fields start as empty strings and collections start empty, so getters return non-null
	 * values unless the constructor or a setter stores null; name must be non-null when
	 * getVariables runs, because it calls toLowerCase on it.
	 */
	String name = "";
	String morName = "";
	String guestHost = "";
	String guestID = "";
	String guestOSName = "";
	List<String> networkAdapters = new ArrayList<String>();
	List<String> networks = new ArrayList<String>();
	List<String> ips = new ArrayList<String>();
	List<String> datastores = new ArrayList<String>();
	Map<String, List<String>> datastoresLayout = new HashMap<String, List<String>>();
	
	public InventoryVMImpl(String name, String morName) {
		this.name = name;
		this.morName = morName;
	}
	
	
	public void addNetworkAdapter(String networkAdapter) {
		networkAdapters.add(networkAdapter);
	}
	
	public void addNetwork(String network) {
		networks.add(network);
	}
	
	public void addIPAddress(String ip) {
		ips.add(ip);
	}
	
	public void addDatastore(String datastore) {
		datastores.add(datastore);
	}
	
	/**
	 * For "[ds1] vm/vm.vmx" the label is "ds1". Without '[' indexOf gives -1, so the label starts
	 * at index 0. Without ']' the end index is -1 and substring throws.
	 */
	public void addDatastoreLayout(String entry) {
		// the datastore label is the bracketed prefix, e.g. "[label] path"
		String label = entry.substring(entry.indexOf('[')+1,entry.indexOf(']'));
		addDatastoreLayout(label, entry);
	}
	
	/**
	 * Creates the label's list on first use, then appends; duplicate entries are kept, in
	 * insertion order.
	 */
	public void addDatastoreLayout(String label, String entry) {
		List<String> contents = datastoresLayout.get(label);
		if (contents == null) {
			contents = new ArrayList<String>();
			datastoresLayout.put(label, contents);
		}
		if (contents != null) {
			contents.add(entry);
		}
	}

	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getMORName() {
		return morName;
	}
	
	public void setMORName(String morName) {
		this.morName = morName;
	}
	
	public String getGuestHost() {
		return guestHost;
	}


	public void setGuestHost(String guestHost) {
		this.guestHost = guestHost;
	}


	public String getGuestID() {
		return guestID;
	}


	public void setGuestID(String guestID) {
		this.guestID = guestID;
	}


	public String getGuestOSName() {
		return guestOSName;
	}


	public void setGuestOSName(String guestOSName) {
		this.guestOSName = guestOSName;
	}


	/**
	 * Getters return the live lists, so changes made through them show up in this object; setters
	 * store the caller's list as is.
	 */
	public List<String> getNetworkAdapters() {
		return networkAdapters;
	}


	public void setNetworkAdapters(List<String> networkAdapters) {
		this.networkAdapters = networkAdapters;
	}


	public List<String> getNetworks() {
		return networks;
	}


	public void setNetworks(List<String> networks) {
		this.networks = networks;
	}


	public List<String> getIPs() {
		return ips;
	}


	public void setIPs(List<String> ips) {
		this.ips = ips;
	}


	public List<String> getDatastores() {
		return datastores;
	}


	public void setDatastores(List<String> datastores) {
		this.datastores = datastores;
	}


	public Map<String, List<String>> getDatastoresLayout() {
		return datastoresLayout;
	}

	public void setDatastoresLayout(Map<String, List<String>> datastoresLayout) {
		this.datastoresLayout = datastoresLayout;
	}


	@Override
	public Map<String, String> getVariables() {
		Map<String, String> repResults = new HashMap<String, String>();
		repResults.put("VM_MOR_ID", morName);
		// Example: name "App01.DR" gives VM_NAME "app01.dr" and VM_COMMON_NAME "app01". replace
		// removes every ".dr" occurrence, after lowercasing.
		repResults.put("VM_NAME", name.toLowerCase());				
		repResults.put("VM_COMMON_NAME", name.toLowerCase().replace(".dr", ""));
		repResults.put("VM_HOST", guestHost);
		repResults.put("VM_GUEST_ID", guestID);
		repResults.put("VM_GUEST_NAME", guestOSName);
		return repResults;
	}

	/**
	 * Single-key lookups return null for any key; only getVariables exposes values.
	 */
	@Override
	public String getVariable(String key) {
		return null;
	}

	@Override
	public Object getVariableObject(String key) {
		return null;
	}

	
	
 
	
}
