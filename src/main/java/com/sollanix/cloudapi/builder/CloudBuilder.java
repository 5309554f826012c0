/*
 * Reads a built-in list of access requests, resolves each source and target IP to a cloud instance
 * through a shared ManagedCloudUtil, prints what it finds, and asks the default CloudAPI to create
 * one network access rule per request. Both data connections are set before any lookup, because
 * getInstanceByIp depends on them. A request whose source IP is not a known instance is skipped. A
 * target that is not an instance still gets a rule.
 */
package com.sollanix.cloudapi.builder;

import com.sollanix.cloudapi.CloudAPI;
import com.sollanix.cloudapi.ManagedCloudUtil;
import com.sollanix.cloudapi.model.CloudInstance;

public class CloudBuilder {
	/**
	 * Each line holds five comma-separated fields: rule name, source IP, target IP, port and
	 * protocol. For example, the first line gives port 443 and protocol TCP.
	 */
	public static String requestData = 
		"AcmeFin_AuthAPI_UAT_10-222-32-111_TO_10-222-133-171_ON_443,10.222.32.111,10.222.133.171,443,TCP\n"+
		"AcmeFin_GoCheckAPI_UAT_10-222-32-111_TO_10-222-133-175_ON_443,10.222.32.111,10.222.133.175,443,TCP\n"+
		"AcmeFin_AuthAPI_Prod_10-222-49-55_TO_10-222-132-231_ON_443,10.222.49.55,10.222.132.231,443,TCP\n"+
		"AcmeFin_AuthAPI_Prod_10-222-49-55_TO_10-234-128-136_ON_443,10.222.49.55,10.234.128.136,443,TCP\n"+
		"AcmeFin_AuthAPI_DR_10-234-28-22_TO_10-222-132-231_ON_443,10.234.28.22,10.222.132.231,443,TCP\n"+
		"AcmeFin_AuthAPI_DR_10-234-28-22_TO_10-234-128-136_ON_443,10.234.28.22,10.234.128.136,443,TCP\n"+
		"AcmeFin_GoCheckAPI_Prod_10-222-49-55_TO_10-222-132-197_ON_443,10.222.49.55,10.222.132.197,443,TCP\n"+
		"AcmeFin_GoCheckAPI_Prod_10-222-49-55_TO_10-234-128-128_ON_443,10.222.49.55,10.234.128.128,443,TCP\n"+
		"AcmeFin_GoCheckAPI_DR_10-234-28-22_TO_10-222-132-197_ON_443,10.234.28.22,10.222.132.197,443,TCP\n"+
		"AcmeFin_GoCheckAPI_DR_10-234-28-22_TO_10-234-128-128_ON_443,10.234.28.22,10.234.128.128,443,TCP";

	public CloudBuilder() {

	}

	public static void main(String[] args) {
		ManagedCloudUtil mcu = ManagedCloudUtil.getInstance();
		mcu.setDataConnection("appserver.example","tomcat", "PASSWORD", "jdbc:mysql://appserver.example:3306/builddb");
		mcu.setCloudDataConnection("clouddb.example","cloud_reader", "PASSWORD", "jdbc:mysql://clouddb.example:3306/db");
		
		String[] arrReqs = requestData.split("\n");
		if( arrReqs.length > 0){
			for(String request : arrReqs){
				// Each line needs all five fields, since parts[0] to parts[4] are read without a
				// length check and a shorter line throws ArrayIndexOutOfBoundsException.
				String[] parts = request.split(",");
				String rname = parts[0];
				String srcIp = parts[1];
				String trgtIp = parts[2];
				String port = parts[3];
				String proto = parts[4];
				System.out.println("rname:"+rname);
				// Trimming stops stray spaces around a field from making the IP lookup miss.
				String srcIPToUse = srcIp.trim();
				String tgtIPToUse = trgtIp.trim();
				
				CloudInstance ciFrom = mcu.getInstanceByIp(srcIPToUse);
				// The source tier is needed to build the rule, so without a source instance
				// nothing is created for this request.
				if(ciFrom == null){
					System.out.println("NON-INSTANCE ciFrom:"+srcIPToUse);
					System.out.println();
					continue;
				}
				System.out.println("ciFrom:"+srcIPToUse);
				System.out.println("ciFrom project:"+ciFrom.getProject());
				System.out.println("ciFrom subproject:"+ciFrom.getSubproject());
				System.out.println("ciFrom name:"+ciFrom.getName());
				System.out.println("ciFrom tier:"+ciFrom.getTierId());
	
				CloudInstance ciTo = mcu.getInstanceByIp(tgtIPToUse);
				if(ciTo != null){
					System.out.println("ciTo:"+tgtIPToUse);
					System.out.println("ciTo project:"+ciTo.getProject());
					System.out.println("ciTo subproject:"+ciTo.getSubproject());
					System.out.println("ciTo name:"+ciTo.getName());
					System.out.println("ciTo tier:"+ciTo.getTierId());		
				}
				else{
					System.out.println("NON-INSTANCE ciTo:"+tgtIPToUse);

				}
				
				System.out.println();
				
				//for cloud api creation
				CloudAPI api = CloudAPI.getDefault(false);
				// getDefault may return null, and then no rule is made. The protocol is
				// lower-cased (TCP becomes tcp), and the description reads like "srcIP to tgtIP".
				if(api != null){
					// a target that is not a cloud instance is addressed by its IP
					api.createNetworkAccess(port, ciFrom.getTierId(), ciFrom.getTierId(), ciTo != null ? ciTo.getTierId() : tgtIPToUse,
							proto.toLowerCase(), rname, srcIPToUse + " to " + tgtIPToUse);
				}
				
			}
		}
	}
}
