/*
 * Cluster connection built from the SDK user and DR environment that exposes the cluster names its
 * superclass holds.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxClusterConnection;
import com.welvivio.util.esx.environment.DREsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;

public class DRBRCCluster extends EsxClusterConnection {

	public DRBRCCluster() {
		super(new EsxSdkUser(), new DREsxEnvironment());
	}

	public String[] getClusters() {
		return clusterNames;
	}
	
	
	
}
