/*
 * Opens network access on the default CloudAPI with one createNetworkAccess call per port, passing
 * port, construct, lower-cased port type, tier A and the description.
 */
package com.sollanix.cloudapi;

import com.sollanix.cloudapi.model.CloudTier;

import java.util.List;

public class CloudNetworkUtil {

	public static boolean addConnection(String cloudTierA, String appTierA, String cloudTierB,
			String appTierB, String construct, PORTDIRECTION portDirection, List<Integer> ports,
			PORTTYPE accessType,String description) {
		
		CloudAPI api = CloudAPI.getDefault(false);
		if(api!=null)
		{
			String _accessType = "TEST";
			if(_accessType!=null)
			{
				if(ports!=null)
				{
					for(Integer port:ports)
					{
						api.createNetworkAccess(port.toString(), _accessType, construct, accessType.toString().toLowerCase(), cloudTierA, description);
					}
				}
			}
		}
		return false;
	}
	public static boolean addConnection(CloudTier tier, String tag, PORTDIRECTION portDirection, List<Integer> ports, PORTTYPE accessType) {
		return false;
	}
	/**
	 * The lower-cased name, tcp or udp, is what addConnection sends to the API.
	 */
	public static enum PORTTYPE{
		TCP,
		UDP
	}
	public static enum PORTDIRECTION {
		IN_TO_TIER,
		OUT_FROM_TIER
	}
	
}
