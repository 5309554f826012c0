/*
 * Holds a site's id, name, time zone and a backup policy list supplied at construction, and picks
 * a random backup time from that policy. The policy is a list of maps keyed by backup name, each
 * leading to maps keyed by interval whose values are time strings.
 */
package com.sollanix.cloudapi.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CloudSite {
	public final static String BACKUP_OFFSITE = "offsite copy";
	public final static String BACKUP_SINGLE = "single copy";
	public final static String BACKUP_1MONTH = "1 Month";
	public final static String BACKUP_2MONTH = "2 Month";
	public final static String BACKUP_3MONTH = "3 Month";

	private String id;
	private String name;
	private String timeZone;
	private List<String> sizes = new ArrayList<String>();
	private Map<String, String> unitCosts = new HashMap<String, String>();
	private List<Map<String, Object>> siteBackupInfo = null;

	public CloudSite(String id, String name, String url, String timeZone, String startDate, String serverUrl,
			List<Map<String, Object>> info) {
		this.id = id;
		this.name = name;
		this.timeZone = timeZone;
		this.siteBackupInfo = info;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTimeZone() {
		return this.timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * Returns the same list given to the constructor, so changes made through it are seen by
	 * getRandomBackupTime.
	 */
	public List<Map<String, Object>> getBackupPolicy() {
		return this.siteBackupInfo;
	}

	// Picks a random time from the last matching backup/interval entry
	public String getRandomBackupTime(String backup, String interval) {
		String seltime = null;
		// If the policy is null, or no entry has both the backup and the interval key, null is
		// returned.
		if (siteBackupInfo != null) {
			Random random = new Random();
			for (Map<String, Object> map : siteBackupInfo) {
				Map<String, Object> backupMap = (Map<String, Object>) map.get(backup);
				if (backupMap != null) {
					Map<String, Object> intervalMap = (Map<String, Object>) backupMap.get(interval);
					if (intervalMap != null) {
						// The index is drawn from the entry's value count: two times give index 0
						// or 1, taken in the map's iteration order. An empty interval map makes
						// nextInt throw IllegalArgumentException.
						int index = random.nextInt(intervalMap.size());
						seltime = (String) intervalMap.values().toArray()[index];
					}
				}
			}
		}
		return seltime;
	}
}
