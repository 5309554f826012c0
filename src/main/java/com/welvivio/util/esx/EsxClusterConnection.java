/*
 * Opens one EsxConnection per cluster name that the environment reports and keeps them in a map
 * keyed by that name. Each connection is an anonymous subclass that hands back the user and
 * environment given here and ignores the connected callback. A cluster whose connection fails to
 * construct is logged and left out of the map, but its name still appears in getClusters.
 */
package com.welvivio.util.esx;

import com.welvivio.util.esx.environment.EsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.vmware.vim25.mo.Folder;

import java.util.HashMap;
import java.util.Map;

public class EsxClusterConnection {
	protected Map<String,EsxConnection> clusterConnections = new HashMap<String,EsxConnection>();
	protected String[] clusterNames;
	
	public EsxClusterConnection(final EsxSdkUser user, final EsxEnvironment env) {
		clusterNames = env.getValidClusterNames();
		for(String clusterName : clusterNames){
			// A failure here affects only this cluster, and the loop goes on to the next name.
			try {
				clusterConnections.put(clusterName, 
						new EsxConnection(){

							@Override
							protected EsxSdkUser getSDKUser() {
								return user;
							}

							@Override
							protected EsxEnvironment getEnvironment() {
								return env;
							}

							@Override
							protected void connected(Folder folder) {
							}
					
				});
			} catch (Exception e) {
				// The name is never put in the map, so getClusterConnection returns null for it.
				e.printStackTrace();
			}
		}
	}
	
	public String[] getClusters() {
		return clusterNames;
	}
	
	public Map<String, EsxConnection> getClusterConnections() {
		return clusterConnections;
	}
	
	public EsxConnection getClusterConnection(String clusterName) {
		// Returns null for any name whose connection failed or that the environment did not list.
		return clusterConnections.get(clusterName);	
	}
	
}
