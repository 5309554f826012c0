/*
 * Contract for a virtual machine inventory record: get/set pairs for the VM's names, guest host,
 * guest ID and guest OS name, plus string lists of network adapters, networks, IPs and datastores.
 */
package com.welvivio.util.esx.inventory;

import java.util.List;
import java.util.Map;

public interface InventoryVM {

	
	public String getName(); 
	public void setName(String name);
	public String getMORName();
	public void setMORName(String name);
	public String getGuestHost();
	public void setGuestHost(String guestHost);
	public String getGuestID();
	public void setGuestID(String guestID);
	public String getGuestOSName();
	public void setGuestOSName(String guestOSName);
	public List<String> getNetworkAdapters();
	public void setNetworkAdapters(List<String> networkAdapters);
	public List<String> getNetworks();
	public void setNetworks(List<String> networks);
	public List<String> getIPs();
	public void setIPs(List<String> ips);
	public List<String> getDatastores();
	public void setDatastores(List<String> datastores);
	/**
	 * Maps each datastore label to the entries recorded under it; InventoryVMImpl fills it by
	 * grouping entries on their bracketed prefix.
	 */
	public Map<String, List<String>> getDatastoresLayout();
	public void setDatastoresLayout(Map<String, List<String>> datastoresLayout);
	
}
