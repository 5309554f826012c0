package com.sollanix.cloudapi.model;

import com.sollanix.cloudapi.CloudAPI;
import com.sollanix.util.network.RESTUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * CloudProject class contains project related data.
 */
public class CloudProject {
	private String name;
	private String id;
	private String extId;
	private String sourceName;
	private boolean auditable = false;

	private Map<String, String> properties = new HashMap<String, String>();

	private Map<String, Integer> limits = new HashMap<String, Integer>();
	private Map<String, String> subprojectIds = new HashMap<String, String>();
	private Map<String, String> subprojectNames = new HashMap<String, String>();
	private Map<String, Map<String, String>> subprojectTiers = new HashMap<String, Map<String, String>>();
	private Map<String,String> projectRoleIds = new HashMap<String, String>();
	private Map<String, String> projectRoleNames = new HashMap<String, String>();

	private Map<String, CloudInstance> projectInstances = new HashMap<String, CloudInstance>();
	private Map<String, CloudInstance> projectInstancesById = new HashMap<String, CloudInstance>();

	private String json = null;
	private String owner = null;
	private String createdBy = null;

	public CloudProject(String projectJson) {
		json = projectJson;

		if (projectJson != null && projectJson.length() > 0) {
			@SuppressWarnings("rawtypes")
			Map map = RESTUtil.jsonToObjectMap(projectJson);
			loadJsonMap(map);
			id = (String) map.get("id");

		}
	}
	
	public CloudProject(Map map)
	{
		loadJsonMap(map);
	}
	
	private Integer makeSafeInteger(Object o)
	{
		if ( o!=null) {
			if(o instanceof Integer)
			{
				return (Integer)o;
			}
			else if (o instanceof String)
			{
				return Integer.parseInt((String)o);
			}
		}
		return null;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void loadJsonMap(Map<String, Object> map)
	{
		if (map != null) {
			
			id = (String) map.get("id");
			name = (String) map.get("name");
			extId = (String) map.get("externalId");
			sourceName = (String) map.get("source");
			auditable = false;

			limits.put("cpuLimit", makeSafeInteger(map.get("cpuLimit")));
			limits.put("memoryLimit", makeSafeInteger(map.get("memoryLimit")));
			limits.put("volumeLimit", makeSafeInteger(map.get("volumeLimit")) );

			limits.put("cpuInUse", makeSafeInteger(map.get("cpuInUse")));
			limits.put("memoryInUse", makeSafeInteger(map.get("memoryInUse")));
			limits.put("volumesInUse", makeSafeInteger(map.get("volumesInUse")));

			this.owner = (String) map.get("owner_id");
			this.createdBy = (String) map.get("created_by");
			List sprojs = (List) map.get("subprojects");
			if (sprojs != null) {
				Iterator i = sprojs.iterator();
				while (i.hasNext()) {
					Map sp = (Map) i.next();
					addSubProject((String) sp.get("id"), (String) sp.get("name"));
					Object tiers = sp.get("tiers");
					addSubProjectTier((String) sp.get("id"), (List) tiers);
				}
			}

			List roles = (List) map.get("availableRoles");
			if (roles != null) {
				Iterator i = roles.iterator();
				while (i.hasNext()) {
					Map r = (Map) i.next();
					addRole((String) r.get("id"), (String) r.get("name"));

				}
			}

		}
	}

	public CloudProject(String id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public CloudProject(String id, String name,String owner_id,String created_by, String externalId) {
		this.id = id;
		this.name = name;
		this.owner=owner_id;
		this.createdBy = created_by;
		this.extId=externalId;
	}

	/**
	 * Registers a subproject by id, and by both its plain name and its lookup
	 * name.
	 * 
	 * @param id
	 * @param name
	 */
	public void addSubProject(String id, String name) {
		subprojectIds.put(id, name);
		subprojectNames.put(name, id);
		subprojectNames.put(CloudAPI.toLookupName(name), id);
	}
	
	public void addRole(String id,String name)
	{
		projectRoleIds.put(id, name);
		projectRoleNames.put(name, id);
	}
	
	public Map<String,String> getRoles()
	{
		return this.projectRoleIds;
	}

	public Collection<String> getSubProjectNames() {
		return this.subprojectNames.keySet();
	}
	
	public Set<String> getSubProjectIds()
	{
		return this.subprojectIds.keySet();
	}

	public String getSubProjectNameById(String id) {
		return this.subprojectIds.get(id);
	}

	/**
	 * Looks up the subproject id by the lookup form of its name.
	 * 
	 * @param name
	 * @return
	 */
	public String getSubProjectIdByName(String name) {
		return this.subprojectNames.get(CloudAPI.toLookupName(name));
	}

	public Map<String, String> getSubProjectTiersByName(String name) {
		return this.subprojectTiers.get(getSubProjectIdByName(name));
	}

	public Map<String, String> getSubProjectTiersById(String id) {
		return this.subprojectTiers.get(id);
	}
	
	public String getProjectRoleNameById(String id) {
		return projectRoleIds.get(id);
	}
	
	public String getProjectRoleIdByName(String name)
	{
		return projectRoleNames.get(name);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setCpuLimit(Integer newLimit) {
		limits.put("cpuLimit", newLimit);
	}

	public void setCpuUsage(Integer newUsage) {
		limits.put("cpuInUse", newUsage);
	}

	public void setMemLimit(Integer newLimit) {
		limits.put("memoryLimit", newLimit);
	}

	public void setMemUsage(Integer newUsage) {
		limits.put("memoryInUse", newUsage);
	}

	public void setStorageLimit(Integer newLimit) {
		limits.put("volumeLimit", newLimit);
	}

	public void setStorageUsage(Integer newUsage) {
		limits.put("volumesInUse", newUsage);
	}

	public int getCpuLimit() {
		return limits.get("cpuLimit") == null ? 0 : limits.get("cpuLimit").intValue();
	}

	public int getCpuUsage() {
		return limits.get("cpuInUse") == null ? 0 : limits.get("cpuInUse").intValue();
	}

	public int getMemLimit() {
		return limits.get("memoryLimit") == null ? 0 : limits.get("memoryLimit").intValue();
	}

	public int getMemUsage() {
		return limits.get("memoryInUse") == null ? 0 : limits.get("memoryInUse").intValue();
	}

	public int getStorageLimit() {
		return limits.get("volumeLimit") == null ? 0 : limits.get("volumeLimit").intValue();
	}

	public int getStorageUsage() {
		return limits.get("volumesInUse") == null ? 0 : limits.get("volumesInUse").intValue();
	}

	public String getOwner() {
		return owner;
	}

	@SuppressWarnings("rawtypes")
	public void addSubProjectTier(String sproject_id, List<Map> tiers) {

		try {
			Map<String, String> tm = this.subprojectTiers.get(sproject_id);
			if (tm == null) {
				tm = new HashMap<String, String>();
				this.subprojectTiers.put(sproject_id, tm);
			}
			Iterator i = tiers.iterator();
			while (i.hasNext()) {
				Map t = (Map) i.next();
				if (t.get("name") != null && t.get("id") != null) {
					tm.put(t.get("name").toString().toLowerCase(),
					        t.get("id").toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setExtId(String extId) {
		this.extId = extId;

	}

	public void setSource(String source) {
		this.sourceName = source;
	}

	public String getExtId() {
		return this.extId;
	}

	public String getSource() {
		return this.sourceName;
	}

	public void addInstance(CloudInstance ci) {
		if (ci != null) {
			projectInstances.put(ci.getName(), ci);
			projectInstancesById.put(ci.getId(), ci);
		}
	}

	public CloudInstance getInstance(String name) {
		return projectInstances.get(name);
	}

	public CloudInstance addInstanceById(String instanceId) {
		return projectInstancesById.get(instanceId);
	}

	public String toJson() {
		return json;
	}

	/**
	 * Requests a new instance in the given subproject and tier, raising the
	 * project limits first if the request would exceed them.
	 * 
	 * @param instanceName
	 * @param desc
	 * @param subProject
	 * @param tier
	 * @param imageVer
	 * @param image
	 * @param os
	 * @param pgp_key
	 * @param disks
	 * @param cpu
	 * @param mem
	 * @return
	 */
	public CloudInstance createInstance(String instanceName, String desc, String subProject, String tier, String imageVer,
	        String image, String os, String pgp_key, Map<String, String> disks, int cpu, int mem,
	        Map<String, String> volumes) {
		CloudAPI apiClient = CloudAPI.getDefault(false);

		// First, compute what the best fit size would be.
		String sizeName = findBestFit(apiClient, Integer.toString(cpu), Integer.toString(mem), null);

		// See if there is sufficient CPU / MEM available to allow new
		// instance to be built.
		if (!checkProjectResourceRequest(apiClient, Integer.toString(cpu), Integer.toString(mem), null)) {
			// Raise the project limits so the instance can be built.
			CloudAPI.getDefault().updateProject(getId(), getSource(), getExtId(),
			        Integer.toString(getCpuLimit() + cpu), Integer.toString(getMemLimit() + mem),
			        Integer.toString(getStorageLimit() + computeTotalStorage(volumes)));
		}

		boolean hasVolumes = volumes != null && volumes.size() > 0;

		// Only create the instance if the subproject has tiers to map to.
		if (this.getSubProjectTiersByName(subProject) != null) {
			apiClient.createCloudServer(instanceName, image, sizeName, os, tier,
			        this.getSubProjectTiersByName(subProject).get(tier.toLowerCase()), this.getName(), this.getId(),
			        subProject, this.getSubProjectIdByName(subProject), imageVer, disks, "", pgp_key, hasVolumes,
			        volumes, null, null, null, desc);
		}

		return null;
	}

	/**
	 * Returns the name of the smallest available size with the requested CPU
	 * count and at least the requested memory, or the default name (or the
	 * first single-CPU size) when no request is given.
	 */
	public String findBestFit(CloudAPI client, String cpuStr, String memStr, String defaultName) {
		String bestFit = null;
		Map<Integer, List<CloudSize>> cpuSizes = new HashMap<Integer, List<CloudSize>>();

		int cpu = Integer.parseInt(cpuStr);
		int mem = Integer.parseInt(memStr);

		// Group the available sizes by CPU count.
		for (CloudSize isize : client.getSizes().values()) {
			List<CloudSize> values = cpuSizes.get(isize.getCpu());
			if (values == null) {
				values = new ArrayList<CloudSize>();
				cpuSizes.put(isize.getCpu(), values);
			}
			values.add(isize);
		}

		if (cpuStr == null || memStr == null) {
			if (defaultName == null) {
				return cpuSizes.get(1).get(0).getName();
			}

			else {
				return defaultName;
			}

		}

		if (cpuStr != null && cpuStr.length() == 0) {
			// Request was provided with empty init data, use defaults
			if (defaultName == null) {
				return cpuSizes.get(1).get(0).getName();
			}

			else {
				return defaultName;
			}
		}

		if (memStr != null && memStr.length() == 0) {
			// Request was provided with empty init data, use defaults
			if (defaultName == null) {
				return cpuSizes.get(1).get(0).getName();
			} else {
				return defaultName;
			}
		}

		// Look up the sizes with the requested CPU count and pick the smallest
		// one with enough memory.
		List<CloudSize> sizes = cpuSizes.get(cpu);

		// Do recalc in the event that we do not get a value
		while (sizes == null) {
			cpu = cpu < java.util.Collections.max(cpuSizes.keySet()) ? cpu + 1 : java.util.Collections.max(cpuSizes.keySet());
			sizes = cpuSizes.get(cpu);
		}

		int curMax = Integer.MAX_VALUE;
		int tmpMax = 0;
		for (CloudSize isize : sizes) {
			int tMem = isize.getMem();

			if (tmpMax < tMem) {
				tmpMax = tMem;
			}

			if (mem <= tMem && tMem < curMax) {
				curMax = tMem;

				bestFit = isize.getName();
			}
		}

		// The requested memory is larger than any size on offer for this CPU
		// count, so fall back to the largest one.
		if (bestFit == null) {
			mem = tmpMax;
			curMax = Integer.MAX_VALUE;
			for (CloudSize isize : sizes) {
				int tMem = isize.getMem();
				System.out.println("mem:" + tMem + "/reqmem:" + mem);
				if (mem <= tMem && tMem < curMax) {
					System.out.println("mem:" + tMem + "/reqmem:" + mem);
					curMax = tMem;

					bestFit = isize.getName();
				}
			}
		}

		return bestFit;
	}

	/**
	 * Function checks to see if the current request will be over the limit of
	 * the maximum usable resources available to the project. If the request
	 * would reach a limit, a limit increase is required to accept the new VM on
	 * the project.
	 * 
	 * @param apiClient - Cloud API handle being used for the project
	 * 
	 * @param cpuStr    - Provided number of CPU's requested for the platform to be
	 *             deployed.
	 * @param memStr    - String containing the requested memory.
	 * @param volumes   - Map of volume sizes, may be null.
	 * @return - false if the CPU, memory or storage limit would be reached.
	 */

	private boolean checkProjectResourceRequest(CloudAPI apiClient, String cpuStr, String memStr,
	        Map<String, String> volumes) {
		int cpuTotalUsage = Integer.parseInt(cpuStr);
		int memTotalUsage = Integer.parseInt(memStr);
		int storageTotalUsage = 0; // Sum of all local or other storage claims.

		// Total up the storage claims.
		if (volumes != null) {

			for (String vSize : volumes.values()) {
				storageTotalUsage += Integer.parseInt(vSize); // Add to
														// current
				// total.
			}
		}

		// Check CPU quota limits
		if ((getCpuUsage() + cpuTotalUsage) >= getCpuLimit()) {
			return false;
		}

		// Checks passed if we are here, continue to perform the other tests.
		if (getMemUsage() + memTotalUsage >= getMemLimit()) {
			return false;
		}

		if (getStorageUsage() + storageTotalUsage >= getStorageLimit()) {
			return false;
		}

		return true;
	}

	/**
	 * Sums the given volume sizes into one storage value for a project
	 * request.
	 * 
	 * @param volumes
	 * @return int memTotalUsage total storage.
	 * 
	 **/
	private int computeTotalStorage(Map<String, String> volumes) {
		int memTotalUsage = 0;
		if (volumes != null) {
			for (String vSize : volumes.values()) {
				memTotalUsage += Integer.parseInt(vSize); // Add to current
														// total.
			}
		}

		return memTotalUsage;
	}

	public boolean isAuditable() {
		return this.auditable;
	}

	public void setJson(String json) {
		this.json = json;

	}

	/**
	 * Finds the subproject whose name matches the given one, ignoring case, and
	 * returns its registered name. "devtest" falls back to "dev".
	 * 
	 * @return
	 */
	public String validateSubProjectName(String project) {
		String subpID = null;
		if (project != null) {
			for (String name : this.subprojectNames.keySet()) {
				if (name.equalsIgnoreCase(project)) {
					subpID = this.subprojectIds.get(subprojectNames.get(name));
					break;
				}
			}

		}

		if (subpID == null && "devtest".equalsIgnoreCase(project)) {

			String trueName = "dev";

			for (String name : subprojectNames.keySet()) {
				if (name.equalsIgnoreCase(trueName)) {
					subpID = this.subprojectIds.get(subprojectNames.get(name));
					break;
				}
			}
		}

		return subpID;
	}



	public String getCreatedBy() {
		return createdBy;
	}



}
