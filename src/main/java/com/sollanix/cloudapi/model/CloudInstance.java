/*
 * Holds a compute instance record, built either from a parsed JSON map or from explicit values.
 * The JSON constructor accepts two shapes: tier, project and subproject can be nested objects or
 * flat *_id fields, and cpu, memory and baseDisk can be numbers or numeric strings. After
 * delegating to the explicit constructor, it fills in the display names and wraps each volume
 * entry as a CloudVolume. Tags are kept in key order, and the tag and volume getters hand back the
 * live collections.
 */
package com.sollanix.cloudapi.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CloudInstance {
	private String id = null;
	private String name = null;
	private String tierId = null;
	private String size = null;
	private String dns = null;
	private String ip = null;
	/**
	 * The JSON constructor sets 0 for a missing value, while the explicit constructor stores
	 * whatever is passed, including null.
	 */
	private Integer cpu = null;
	private Integer memory = null;
	private Integer baseDisk = null;
	private String subproject = null;
	private String project = null;
	private String subprojectName = null;
	private String projectName = null;
	private String tierName = null;
	/**
	 * Null until a constructor runs. The JSON path always supplies a list (possibly empty),
	 * because convertAliases never returns null.
	 */
	private List<String> aliasNames = null;
	/**
	 * A TreeMap, so iterating the tags gives them sorted by key. addTag is the only method here
	 * that adds to it.
	 */
	private Map<String, String> tags = new TreeMap<String, String>();
	private List<CloudVolume> vols = new ArrayList<CloudVolume>();

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public CloudInstance(Map<String, Object> json) {
		// this(...) must be the first statement, so every derived value is computed inline. The
		// tier id comes from the nested "tier" object when it is present, otherwise from
		// "tier_id". A numeric field becomes 0 when null and parseInt of a string (for example "4"
		// gives 4). Any other type, such as a Long, fails the Integer cast with a
		// ClassCastException.
		this((String) json.get("id"), (String) json.get("name"),
		        json.get("tier") == null ? (String) json.get("tier_id") : (String) ((Map)  json.get("tier")).get("id"),
		        (String) json.get("size"), (String) json.get("dns"), (String) json.get("ip"),
		        json.get("cpu") == null ? 0
		                : (json.get("cpu") instanceof String) ? Integer.parseInt((String) json.get("cpu"))
		                        : (Integer) json.get("cpu"),
		        json.get("memory") == null ? 0
		                : (json.get("memory") instanceof String) ? Integer.parseInt((String) json.get("memory"))
		                        : (Integer) json.get("memory"),
		        json.get("baseDisk") == null ? 0
		                : (json.get("baseDisk") instanceof String) ? Integer.parseInt((String) json.get("baseDisk"))
		                        : (Integer) json.get("baseDisk"),

		        json.get("project") != null ? (String) ((Map)  json.get("project")).get("id") : (String) json.get("project_id"),
		        json.get("subproject") != null ? (String) ((Map)  json.get("subproject")).get("id") : (String) json.get("subproject_id"),
		        convertAliases((List) json.get("dnsAliases")));

		// The explicit constructor has no name parameters, so the names are read here, and only
		// from the nested objects.
		subprojectName = json.get("subproject") != null ? (String) ((Map)  json.get("subproject")).get("name")
		        : null;
		projectName = json.get("project") != null ? (String) ((Map)  json.get("project")).get("name") : null;
		// A flat "tierName" field wins, and the nested tier's name is used only when "tierName" is
		// absent or null.
		tierName = json.get("tierName") != null ? (String) json.get("tierName") : null;
		if (tierName == null) {
			tierName = json.get("tier") != null ? (String) ((Map)  json.get("tier")).get("name") : null;
		}

		// Each list element is cast to a Map and wrapped in a CloudVolume. A null list adds
		// nothing.
		if (json.containsKey("volumes")) {
			List vList = (List) json.get("volumes");
			if (vList != null) {
				for (Map volMap : (List<Map>) vList) {
					vols.add(new CloudVolume(volMap));
				}
			}
		}

	}

	/**
	 * Leaves the project, subproject and tier names null and the tags and volumes empty. The alias
	 * list is kept by reference, not copied.
	 */
	public CloudInstance(String id, String name, String tierId, String size, String dns, String ip, Integer cpu,
	        Integer memory, Integer baseDisk, String project, String subproject, List<String> aliasNames) {
		super();
		this.id = id;
		this.name = name;
		this.tierId = tierId;
		this.size = size;
		this.dns = dns;
		this.ip = ip;
		this.cpu = cpu;
		this.memory = memory;
		this.baseDisk = baseDisk;
		this.project = project;
		this.subproject = subproject;
		this.aliasNames = aliasNames;

		// A non-empty alias list causes a trace line to be printed to standard output.
		if (aliasNames != null && aliasNames.size() > 0) {
			System.out.println("CloudInstance::aliasNames[" + project + "][" + subproject + "][" + name + "]:"
			        + aliasNames);
		}
	}

	/**
	 * Always returns a new list holding each entry's "alias" value, or null where an entry has
	 * none. For example, [{alias:"a"},{alias:"b"}] gives ["a","b"], and a null or empty input
	 * gives an empty list.
	 */
	public static List<String> convertAliases(List<Map<String, Object>> dnsAliases) {
		List<String> aliases = new ArrayList<String>();

		if (dnsAliases != null && dnsAliases.size() > 0) {
			for (Map map : dnsAliases) {
				aliases.add((String) map.get("alias"));
			}
		}

		return aliases;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTierId() {
		return tierId;
	}

	public void setTierId(String tierId) {
		this.tierId = tierId;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDns() {
		return dns;
	}

	public void setDns(String dns) {
		this.dns = dns;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Integer getCpu() {
		return cpu;
	}

	public void setCpu(Integer cpu) {
		this.cpu = cpu;
	}

	public Integer getMemory() {
		return memory;
	}

	public void setMemory(Integer memory) {
		this.memory = memory;
	}

	public Integer getBaseDisk() {
		return baseDisk;
	}

	public void setBaseDisk(Integer baseDisk) {
		this.baseDisk = baseDisk;
	}

	public String getSubproject() {
		return subproject;
	}

	public void setSubproject(String subproject) {
		this.subproject = subproject;
	}

	public List<String> getAliasNames() {
		return aliasNames;
	}

	public void setAliasNames(List<String> aliasNames) {
		this.aliasNames = aliasNames;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	/**
	 * Returns the live map, so a caller's changes alter this instance.
	 */
	public Map<String, String> getTags() {
		return tags;
	}

	public void addTag(String key, String value) {
		this.tags.put(key, value);
	}

	public String getSubprojectName() {
		return subprojectName;
	}

	public void setSubprojectName(String subprojectName) {
		this.subprojectName = subprojectName;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getTierName() {
		return tierName;
	}

	public void setTierName(String tierName) {
		this.tierName = tierName;
	}

	public List<CloudVolume> getVols() {
		return vols;
	}

	/**
	 * Replaces the list outright, and nothing stops null, so getVols would then return null.
	 */
	public void setVols(List<CloudVolume> vols) {
		this.vols = vols;
	}

}
