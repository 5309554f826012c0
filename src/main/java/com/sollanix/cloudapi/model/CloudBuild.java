/*
 * Gathers the settings for one instance build into a merged map, plus ordered maps for tags,
 * volumes, mounts, states and supplemental entries. The main constructor copies the config
 * parameters and overlays the optional ones, then flattens the "tags", "vols", "mounts" and
 * "states" lists of maps into string maps. It builds "supplemental" from an ordered content map.
 * The map-only constructor delegates with an empty config and then also parses a comma-separated
 * "storage" string into vols. Scalar accessors read and write fixed keys of the merged map.
 * getTemplateNames derives template file names from the image, the tier and the "es_template" tag.
 */
package com.sollanix.cloudapi.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CloudBuild {
	/**
	 * The merged map still holds the raw list values that the constructor copies out into the
	 * separate maps below.
	 */
	private Map<String, Object> buildConfig = null;
	private String name = null;
	/**
	 * LinkedHashMap keeps list order; a later duplicate key replaces the value but keeps its first
	 * position.
	 */
	private Map<String,String> tags = new LinkedHashMap<String,String>();
	private Map<String,String> vols = new LinkedHashMap<String,String>();
	private Map<String, String> mounts = new LinkedHashMap<String,String>();
	private Map<String, String> states = new LinkedHashMap<String,String>();
	private Map<String,List<Map<String, String>>> supplemental = new LinkedHashMap<String,List<Map<String, String>>>();
	
	public CloudBuild(Map<String, Object> inputMap) {
		// The same map supplies the name and the optional parameters. The config is empty, so
		// everything comes from inputMap.
		this((String)(inputMap.get("name")), Collections.emptyMap(), inputMap);
		if (inputMap.get("storage") != null) {
			String storageVols = (String)inputMap.get("storage");
			if (storageVols.length() > 0) {
				// For example, "data=/d1,/logs" adds data=/d1 and appvol-1=/logs. The generated
				// index is the entry's position in the whole list, and these entries are added
				// after any from the "vols" key, replacing one with the same name.
				String[] volArray = storageVols.split(",");
				if (volArray.length > 0) {
					for (int i = 0; i < volArray.length; i++) {
						if (volArray[i].contains("=")) {
							String[] kval = volArray[i].split("=");
							vols.put(kval[0], kval[1]);
						}
						else {
							vols.put("appvol-" + i, volArray[i]);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Constructor that merges parameters based on following rules:
	 * 1.  Bind optParams to configParams, optional values override config with same name
	 * 
	 * @param instanceName - Name of the build instance
	 * @param configParams - Map representation containing config driven settings for build instance
	 * @param optParams - Map representation containing optional parameter settings (overrides config)
	 */
	public CloudBuild(String instanceName, Map<String, String> configParams,
			Map<String, Object> optParams) {
		this.name = instanceName;
		
		if (configParams != null) {
			// Copying keeps the setters from writing into the caller's configParams map.
			this.buildConfig = new HashMap<String, Object>(configParams);
		}
		else {
			this.buildConfig = new HashMap<String, Object>();
		}
		
		if (optParams != null) {
			// Optional values replace config values with the same key, even when the optional
			// value is null.
			this.buildConfig.putAll(optParams);
		}

		if (buildConfig.containsKey("tags") && (buildConfig.get("tags") != null)) {
			// The value must be a List of Maps, or the cast throws outside the try. The try only
			// covers per-entry problems such as a non-String key.
			for (Map<String,Object> tMap : (List<Map<String,Object>>)buildConfig.get("tags")) {
				if (tMap != null) {
					for (Object key : tMap.keySet()) {
						try {
							// Tags with a null value are skipped rather than stored.
							if (tMap.get(key) != null) {
								tags.put((String)key, tMap.get(key).toString());
							}
						}
						catch(Exception ex) {
							ex.printStackTrace();
						}
					}	
				}
			}
		}
		
		if (buildConfig.containsKey("vols") && (buildConfig.get("vols") != null)) {
			for (Map<String,Object> vMap : (List<Map<String,Object>>)buildConfig.get("vols")) {
				if (vMap != null) {
					for (Object key : vMap.keySet()) {
						try {
							// Volumes with a null or empty value are both skipped. Mounts and
							// states below skip only null values.
							if ((vMap.get(key) != null) && (vMap.get(key).toString().length() > 0)) {
								vols.put((String)key, vMap.get(key).toString());
							}
						}
						catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
		
		if (buildConfig.containsKey("mounts") && (buildConfig.get("mounts") != null)) {
			for (Map<String,String> vMap : (List<Map<String,String>>)buildConfig.get("mounts")) {
				if (vMap != null) {
					for (Object key : vMap.keySet()) {
						try {
							if (vMap.get(key) != null) {
								mounts.put((String)key, vMap.get(key).toString());
							}
						}
						catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}

		if (buildConfig.containsKey("states") && (buildConfig.get("states") != null)) {
			for (Map<String,String> vMap : (List<Map<String,String>>)buildConfig.get("states")) {
				if (vMap != null) {
					for (Object key : vMap.keySet()) {
						try {
							if (vMap.get(key) != null) {
								states.put((String)key, vMap.get(key).toString());
							}
						}
						catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}

		// "supplemental" must be a Map holding "order", a comma-separated string, and "content", a
		// map from each order key to a list of maps. Both keys are matched ignoring case.
		if (buildConfig.containsKey("supplemental") && (buildConfig.get("supplemental") != null)) {
			String sOrder[] = null;
          	Object vArray = null;

			for (Object key : ((Map)buildConfig.get("supplemental")).keySet()) {
				System.out.println("key:" + key);
				if ("order".equalsIgnoreCase((String)key)) {
  					// For example, "pre,post" gives ["pre","post"]. Parts are not trimmed, so
  					// "pre, post" would look up " post".
  					sOrder = ((String)((Map)buildConfig.get("supplemental")).get(key)).split(",");
  				}
	          	if ("content".equalsIgnoreCase((String)key)) {
	          		vArray = ((Map)buildConfig.get("supplemental")).get(key);
	          	}
	          }
  
	        // If either "order" or "content" is missing, supplemental stays empty.
	        if ((sOrder != null) && (vArray != null)) {
	          	for (String sKey : sOrder) {
	                System.out.println("order key:" + sKey);
	                // Order keys that are absent from content are skipped, and content keys not
	                // named in order are ignored. The resulting map follows the "order" sequence.
	                List vArrayList = (List)((Map)vArray).get(sKey);
	                if (vArrayList != null) {
	                	List ssvlist = new Vector();
	                    for (Object s : vArrayList) {
	                      System.out.println(s);
	                      Map vm = new LinkedHashMap();
	                      for (Object vKey : ((Map)s).keySet()) {
	                        // Each value is cast to String, so a non-string value throws, and the
	                        // block has no catch.
	                        vm.put((String)vKey, (String)((Map)s).get(vKey));
	                      }
	                      ssvlist.add(vm);
	                      // The same list is put again on every pass, so the entry ends up holding
	                      // all the maps for that key.
	                      supplemental.put(sKey, ssvlist);
	                    }
	                }
	            }
	          }
	        }
	}
	
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	
	public String getImage() {
		return (String)buildConfig.get("image");
	}
	public void setImage(String image) {
		buildConfig.put("image", image);
	}
	
	public String getSite() {
		return (String)buildConfig.get("site");
	}
	public void setSite(String site) {
		buildConfig.put("site", site);
	}
	
	public String getSize() {
		return (String)buildConfig.get("size");
	}
	public void setSize(String size) {
		buildConfig.put("size", size);
	}
	
	public String getProject() {
		return (String)buildConfig.get("project");
	}
	/**
	 * For example, "My Project" gives "myproject"; only spaces are removed, not other whitespace.
	 */
	public String getProjectStdName() {
		String name = null;
		if (buildConfig.get("project") != null) {
			name = ((String)buildConfig.get("project")).toLowerCase().replace(" ", "");
		}
		return name;
	}
	public void setProject(String project) {
		buildConfig.put("project", project);
	}
	
	public String getSubproject() {
		return (String)buildConfig.get("subproject");
	}
	public String getSubprojectStdName() {
		String name = null;
		if (buildConfig.get("subproject") != null) {
			name = ((String)buildConfig.get("subproject")).toLowerCase().replace(" ", "");
		}
		return name;
	}
	public void setSubproject(String subproject) {
		buildConfig.put("subproject", subproject);
	}
	
	public String getTier() {
		return (String)buildConfig.get("tier");
	}
	public void setTier(String tier) {
		buildConfig.put("tier", tier);
	}
	
	public String getProjectId() {
		return (String)buildConfig.get("projectid");
	}
	public void setProjectId(String projectId) {
		buildConfig.put("projectid", projectId);
	}
	
	public String getSubprojectId() {
		return (String)buildConfig.get("subprojectid");
	}
	public void setSubprojectId(String subprojectId) {
		buildConfig.put("subprojectid", subprojectId);
	}
	
	public String getTierId() {
		return (String)buildConfig.get("tierid");
	}
	public void setTierId(String tierId) {
		buildConfig.put("tierid", tierId);
	}
	
	/**
	 * Returns the live map, and setTags replaces it without copying, so changes are shared with
	 * the caller.
	 */
	public Map<String,String> getTags() {
		return tags;
	}
	public void setTags(Map<String,String> tags) {
		this.tags = tags;
	}

	public Map<String,String> getVols() {
		return vols;
	}
	public void setVols(Map<String,String> vols) {
		this.vols = vols;
	}
	
	public String getApiKey() {
		return (String)buildConfig.get("apiKey");
	}
	public void setApiKey(String apiKey) {
		buildConfig.put("apiKey", apiKey);
	}
	
	public String getHost() {
		return (String)buildConfig.get("host");
	}
	public void setHost(String host) {
		buildConfig.put("host", host);
	}
	
	public String getCompliance() {
		return (String)buildConfig.get("compliance");
	}
	public void setCompliance(String compliance) {
		buildConfig.put("compliance", compliance);
	}
	
	public String getEnvironment() {
		return (String)buildConfig.get("environment");
	}
	public void setEnvironment(String environment) {
		buildConfig.put("environment", environment);
	}
	
	public String getCloudInit() {
		return (String)buildConfig.get("cloudinit");
	}
	public void setCloudInit(String cloudInit) {
		buildConfig.put("cloudinit", cloudInit);
	}
	
	public String getCloudDomain() {
		return (String)buildConfig.get("domain");
	}
	public void setCloudDomain(String domain) {
		buildConfig.put("domain", domain);
	}
	
	/**
	 * The value may be a list from the input map, in which case its Java toString form is
	 * returned.
	 */
	public String getUsers() {
		String userString = null;
		if (buildConfig.get("users") != null) {
			userString = buildConfig.get("users").toString();
		}
		return userString;
	}
	public void setUsers(String users) {
		buildConfig.put("users", users);
	}
	
	/**
	 * cpu may hold a number from the input map or a string from setCpu, and both come back as
	 * text. setCpu needs a non-null value.
	 */
	public String getCpu() {
		return buildConfig.get("cpu") != null ? buildConfig.get("cpu").toString() : null;
	}
	public void setCpu(Integer cpu) {
		buildConfig.put("cpu", cpu.toString());
	}
	
	public String getMemory() {
		return buildConfig.get("memory") != null ? buildConfig.get("memory").toString() : null;
	}
	public void setMemory(Integer memory) {
		buildConfig.put("memory", memory.toString());
	}
	
	public String getAppId() {
		String appId = null;
		if (buildConfig.get("appid") != null) {
			appId = buildConfig.get("appid").toString();
		}
		return appId;
	}
	public void setAppId(String appId) {
		buildConfig.put("appid", appId);
	}
	
	/**
	 * Not implemented; always returns null.
	 */
	public Object getEnv() {
		
		return null;
	}
	
	public void setDnsAlias(String dnsAlias) {
		buildConfig.put("dnsalias", dnsAlias);
	}
	
	public String getDnsAlias() {
		return (String)buildConfig.get("dnsalias");
	}
	
	public void setInternalName(String name) {
		buildConfig.put("internalname", name);
	}
	
	public String getInternalName() {
		return (String)buildConfig.get("internalname");
	}
	

	/**
	 * For example, image "w2k19", tier "app" and es_template "db, web" give windows.app.template,
	 * windows.app.db.template and windows.app.web.template. A null config gives an empty list, and
	 * the image must be non-null.
	 */
	public static List<String> getTemplateNames(CloudBuild config) {
		List<String> templateNames = new ArrayList<String>();
		if (config != null) {
			String bLocation = null;
			String image = config.getImage();
			String tier = config.getTier();
			String es_template = config.getTags().get("es_template");
			
			// Any image name containing "w2k", in any case, selects windows; every other image
			// selects linux.
			if (image.toLowerCase().contains("w2k")) {
				bLocation = "windows";
			}
			else {
				bLocation = "linux";
			}
			
			// Blank parts of es_template are skipped below, so "db,,web" still yields two extra
			// names.
			bLocation = bLocation + "." + tier;
			//Add default
			templateNames.add(bLocation + ".template");
			
			if (es_template != null) {
				for (String epart : es_template.split(",")) {
					epart = epart.trim();
					if (epart.length() > 0) {
						templateNames.add(bLocation + "." + epart + ".template");
					}
				}
			}
		}
		
		return templateNames;
	}

	public Map<String, String> getMounts() {
		return mounts;
	}

	public void setMounts(Map<String, String> mounts) {
		this.mounts = mounts;
	}

	public Map<String, String> getStates() {
		return states;
	}

	public void setStates(Map<String, String> states) {
		this.states = states;
	}

	public Map<String, List<Map<String, String>>> getSupplemental() {
		return supplemental;
	}

	public void setSupplemental(Map<String, List<Map<String, String>>> supplemental) {
		this.supplemental = supplemental;
	}
	
}
