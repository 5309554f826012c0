package com.sollanix.cloudapi.builder;

import com.sollanix.cloudapi.CloudBuildConfig;
import com.sollanix.cloudapi.ManagedCloudUtil;
import com.sollanix.cloudapi.model.CloudBuild;

import java.util.Map;
import java.util.UUID;

public class CloudBuildQueue {
	ManagedCloudUtil mcu = null;
	
	private CloudBuildQueue(ManagedCloudUtil mcu){
		this.mcu = mcu;
	}
	
	public static CloudBuildQueue startInstance(ManagedCloudUtil mcu){
		return new CloudBuildQueue(mcu);
	}
	/**
	 * Adds every build of the config to a new build sheet.
	 * 
	 * @param sheet
	 * @param config
	 */
	public void addBuild(int sheet, CloudBuildConfig config){
		if(config != null){
			// A null config adds nothing. Otherwise one sheet id is made per call, so every build
			// of the config lands on the same new sheet.
			String sheetId = UUID.randomUUID().toString();
			config.getRoles();
			Map<String, CloudBuild> builds = config.getBuilds();
			//for each build, convert instance to Map and insert to build sheet
			for(String key : builds.keySet()){
				System.out.println("build:" + key);
				CloudBuild build = builds.get(key);
				// Null entries in the build map are skipped.
				if(build!= null){
					Map<String, String> map = ManagedCloudUtil.toMap(build);
					mcu.addBuildSheet(sheetId, sheet, map);
				}
			}
		}
	}
}
