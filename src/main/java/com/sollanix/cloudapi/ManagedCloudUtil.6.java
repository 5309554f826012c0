package com.sollanix.cloudapi;
import com.sollanix.cloudapi.managed.ManagedBuildArgs;
import com.sollanix.cloudapi.model.CloudBuild;
import com.sollanix.cloudapi.model.CloudInstance;
import com.sollanix.cloudapi.model.CloudProject;
import com.sollanix.cloudapi.model.CloudSize;
import com.sollanix.util.db.SQLUtil;
import com.sollanix.util.mattermost.MatterMostAPI;
import com.sollanix.util.mattermost.model.MMUser;
import com.sollanix.util.network.RESTUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ManagedCloudUtil {

	private String user;

	protected void applyDefaultRoles(ManagedBuildArgs bargs, Map<String, CloudBuildConfig> configMap,
			Map<String, CloudProject> projectMap, Map<String, String> userIdCache, CloudBuild build) {

		try {
			String os = "linux";
			if (build.getImage().toLowerCase().contains("windows")) {
				os = "windows";
			}

			String defaultName = "esroles.default.yml";
			String tierOsName = "esroles." + build.getTier().toLowerCase() + "." + os + ".yml";
			String tierName = "esroles." + build.getTier().toLowerCase() + ".yml";
			String osName = "esroles." + os + ".yml";

			System.err.println("defaultKey:" + defaultName);
			System.err.println("specificKey:" + tierOsName);
			System.err.println("tierKey:" + tierName);
			System.err.println("osKey:" + osName);

			if (configMap.containsKey(defaultName)) {
				assignProjectRoles(CloudAPI.getDefault(), projectMap.get(bargs.cloudProject),
						configMap.get(defaultName).getRoles(), userIdCache);
			}
			if (configMap.containsKey(tierOsName)) {
				assignProjectRoles(CloudAPI.getDefault(), projectMap.get(bargs.cloudProject),
						configMap.get(tierOsName).getRoles(), userIdCache);
			}
			if (configMap.containsKey(tierName)) {
				assignProjectRoles(CloudAPI.getDefault(), projectMap.get(bargs.cloudProject),
						configMap.get(tierName).getRoles(), userIdCache);
			}
			if (configMap.containsKey(osName)) {
				assignProjectRoles(CloudAPI.getDefault(), projectMap.get(bargs.cloudProject),
						configMap.get(osName).getRoles(), userIdCache);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void applyMinimalRoles(Map<String, CloudBuildConfig> configMap, CloudProject projectMap,
			Map<String, String> userIdCache) {

		try {
			String defaultName = "esroles.default.yml";

			System.err.println("defaultKey:" + defaultName);

			if (configMap.containsKey(defaultName)) {
				assignProjectRoles(CloudAPI.getDefault(), projectMap, configMap.get(defaultName).getRoles(),
						userIdCache);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void applyDefaultRoles(Map<String, CloudBuildConfig> configMap, CloudProject projectMap,
			Map<String, String> userIdCache, CloudBuild build) {

		try {
			String os = "linux";
			if (build.getImage().toLowerCase().contains("w2k")) {
				os = "windows";
			}

			String defaultName = "esroles.default.yml";
			String tierOsName = "esroles." + build.getTier().toLowerCase() + "." + os + ".yml";
			String tierName = "esroles." + build.getTier().toLowerCase() + ".yml";
			String osName = "esroles." + os + ".yml";

			System.err.println("defaultKey:" + defaultName);
			System.err.println("specificKey:" + tierOsName);
			System.err.println("tierKey:" + tierName);
			System.err.println("osKey:" + osName);

			CloudAPI api = CloudAPI.getDefault(false);

			if (configMap.containsKey(defaultName)) {
				assignProjectRoles(api, projectMap, configMap.get(defaultName).getRoles(), userIdCache);
			}
			if (configMap.containsKey(tierOsName)) {
				assignProjectRoles(api, projectMap, configMap.get(tierOsName).getRoles(), userIdCache);
			}
			if (configMap.containsKey(tierName)) {
				assignProjectRoles(api, projectMap, configMap.get(tierName).getRoles(), userIdCache);
			}
			if (configMap.containsKey(osName)) {
				assignProjectRoles(api, projectMap, configMap.get(osName).getRoles(), userIdCache);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void applyDefaultChannelUsers(CloudBuild build, Map<String, CloudBuildConfig> configMap,
			String channelId) {

		try {
			String os = "linux";
			if (build.getImage().toLowerCase().contains("w2k")) {
				os = "windows";
			}

			String defaultName = "esroles.default.yml";
			String tierOsName = "esroles." + build.getTier().toLowerCase() + "." + os + ".yml";
			String tierName = "esroles." + build.getTier().toLowerCase() + ".yml";
			String osName = "esroles." + os + ".yml";

			System.err.println("defaultKey:" + defaultName);
			System.err.println("specificKey:" + tierOsName);
			System.err.println("tierKey:" + tierName);
			System.err.println("osKey:" + osName);

			if (configMap.containsKey(defaultName)) {
				assignChannelUsers(channelId, configMap.get(defaultName).getRoles());
			}
			if (configMap.containsKey(tierOsName)) {
				assignChannelUsers(channelId, configMap.get(tierOsName).getRoles());
			}
			if (configMap.containsKey(tierName)) {
				assignChannelUsers(channelId, configMap.get(tierName).getRoles());
			}
			if (configMap.containsKey(osName)) {
				assignChannelUsers(channelId, configMap.get(osName).getRoles());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void assignProjectRoles(CloudAPI api, CloudProject project,
			List<Map<String, Map<String, List<String>>>> roles, Map<String, String> userIdCache) {

		try {
			if (api != null && project != null && roles != null) {
				for (Map m : roles) {
					for (String rolename : (Set<String>) m.keySet()) {
						System.out.println(rolename);
						// each role maps to a list of operation maps ("add"/"remove" -> users)
						for (Map n : (List<Map>) m.get(rolename)) {
							for (String opname : (Set<String>) n.keySet()) {
								List<String> users = (List<String>) n.get(opname);
								System.out.println(users);
								for (String user : users) {
									String uid = user;
									if (uid != null) {
										if ("add".equals(opname)) {
											try {
												System.out.println(
														"Adding " + user + "[" + uid + "] to " + project.getName()
																+ "[" + project.getId() + "]");
												api.addUserToProjectRole(project.getProjectRoleIdByName(rolename), uid);
											} catch (Exception e) {
												System.out.println(
														"Could not add " + user + "[" + uid + "] to "
																+ project.getName() + "[" + project.getId() + "]");
											}
										} else if ("remove".equals(opname)) {
											try {
												System.out.println("Removing " + user + "[" + uid + "] to "
														+ project.getName() + "[" + project.getId() + "]");
												api.removeUserFromProjectRole(project.getProjectRoleIdByName(rolename),
														uid);
											} catch (Exception e) {
												System.out.println(
														"Could not remove " + user + "[" + uid + "] to "
																+ project.getName() + "[" + project.getId() + "]");
											}
										}
									} else {
										System.out.println("Could not find user for role:" + user);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("Exception adding roles:" + e.toString());
		}
	}

	private static void assignChannelUsers(String channelId, List<Map<String, Map<String, List<String>>>> roles) {

		try {
			if (roles != null) {
				MatterMostAPI mmapi = MatterMostAPI.getDefault();
				for (Map m : roles) {
					for (String rolename : (Set<String>) m.keySet()) {
						System.out.println(rolename);
						for (Map n : (List<Map>) m.get(rolename)) {
							for (String opname : (Set<String>) n.keySet()) {
								if (opname != null) {
									List<String> users = (List<String>) n.get(opname);
									if (users != null && users.size() > 0) {
										System.out.println(users);
										List<MMUser> mmusers = mmapi.getUsersFromUserNames(
												MatterMostAPI.toUserId(users.toArray(new String[users.size()])));
										System.out.println("mmusers:" + mmusers.size());
										for (MMUser u : mmusers) {
											String uid = u.getId();
											if (uid != null) {
												if ("add".equals(opname)) {
													try {
														System.out.println(
																"Adding [" + u.getUsername() + "][" + uid + "] to channel:"
																		+ channelId);
														mmapi.apiAddUserToChannel(channelId, uid);
													} catch (Exception e) {
														System.out.println(
																"Could not add " + u.getUsername() + " to channel:"
																		+ channelId);
													}
												}
											} else {
												System.out.println("Could not find user for role:" + uid);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("Exception adding roles:" + e.toString());
		}
	}

	private static String findBestFit(CloudAPI api, ManagedBuildArgs bargs, String cpu, String mem,
			String defaultValue) {
		String retValue = null;

		// group the available sizes by cpu count
		Map<Integer, List> sizeMap = new HashMap<Integer, List>();

		for (CloudSize size : api.getSizes().values()) {
			List sizes = sizeMap.get(size.getCpu());
			if (sizes == null) {
				sizes = new ArrayList();
				sizeMap.put(size.getCpu(), sizes);
			}
			sizes.add(size);
		}

		if (cpu == null || mem == null) {
			if (defaultValue == null) {
				return ((List<CloudSize>) sizeMap.get(1)).get(0).getName();
			} else {
				return defaultValue;
			}
		}
		if (cpu != null && cpu.length() == 0) {
			if (defaultValue == null) {
				return ((List<CloudSize>) sizeMap.get(1)).get(0).getName();
			} else {
				return defaultValue;
			}
		}
		if (mem != null && mem.length() == 0) {
			if (defaultValue == null) {
				return ((List<CloudSize>) sizeMap.get(1)).get(0).getName();
			} else {
				return defaultValue;
			}
		}

		int reqcpu = Integer.parseInt(cpu);
		int reqmem = Integer.parseInt(mem);

		int maxcpu = Collections.max(sizeMap.keySet());
		int mincpu = 1;

		if (reqcpu > maxcpu) {
			reqcpu = maxcpu;
		}
		if (reqcpu < mincpu) {
			reqcpu = mincpu;
		}

		List cpuSizes = sizeMap.get(reqcpu);

		List<CloudSize> sizes = sizeMap.get(reqcpu);

		int minmem = Integer.MAX_VALUE;
		int maxmem = 0;

		for (CloudSize size : sizes) {
			int smem = size.getMem();
			if (maxmem < smem) {
				maxmem = smem;
			}
			if (reqmem <= smem && smem < minmem) {
				minmem = smem;
				retValue = size.getName();
			}
		}
		// nothing large enough: fall back to the largest memory size for this cpu count
		if (retValue == null) {
			minmem = Integer.MAX_VALUE;
			reqmem = maxmem;
			for (CloudSize size : sizes) {
				int smem = size.getMem();
				System.out.println("mem:" + smem + "/reqmem:" + reqmem);
				if (reqmem <= smem && smem < minmem) {
					System.out.println("mem:" + smem + "/reqmem:" + reqmem);
					minmem = smem;
					retValue = size.getName();
				}
			}
		}

		if (bargs != null && retValue != null) {
			for (CloudSize size : sizes) {
				if (retValue.equalsIgnoreCase(size.getName())) {
					bargs.cloudCpu = Integer.toString(size.getCpu());
					bargs.cloudMemory = Integer.toString(size.getMem());
					break;
				}
			}
		}

		return retValue;

	}

	private static String getInstanceEvents(CloudAPI api, String InstanceId) {
		String eventsJson = null;
		if (InstanceId != null) {
			eventsJson = api.getInstanceEvents(InstanceId);
		}

		return eventsJson;
	}

	public static Map<String, String> cacheUserIds(String json) {

		Map<String, String> users = new LinkedHashMap<String, String>();

		List<Map<String, Object>> ulist = RESTUtil.jsonArrayToMapList(json);
		if (ulist != null) {
			for (Map<String, Object> u : ulist) {
				users.put((String) u.get("email"), (String) u.get("id"));
			}
		}

		return users;
	}

	private static String createInstanceStorage(CloudAPI api, String serverId, ManagedBuildArgs bargs,
			Map<String, String> vols) {
		String voljson = null;
		String murival = "";

		if (vols != null) {
			for (String ami : vols.keySet()) {
				String size = vols.get(ami);
				voljson = api.createCloudStorage(serverId, ami, bargs.cloudSite, size);
				try {
					Map<String, Object> volobj = RESTUtil.jsonToObjectMap(voljson);
					if (murival.length() > 0) {
						murival += ",";
					}
					murival += ami + ":" + volobj.get("id").toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return murival;
	}

	private static String createInstance(CloudAPI api, ManagedBuildArgs bargs, boolean makeBoot,
			Map<String, String> vols, Map<String, String> mounts, Map<String, String> states,
			Map<String, List<Map<String, String>>> supplemental) {
		String json = null;

		json = api.createCloudServer(bargs.cloudName, bargs.cloudSite, bargs.cloudSize, bargs.cloudImage,
				bargs.cloudTier, bargs.cloudTierId, bargs.cloudProject, bargs.cloudProjectId, bargs.cloudSubproject,
				bargs.cloudSubprojectId, bargs.cloudCompliance, bargs.cloudTags, bargs.cloudDomain, bargs.cloudInit,
				makeBoot, vols, mounts, states, supplemental, bargs.cloudDnsAlias);

		return json;
	}

	public String startBuild(String configName, int build_request_id) {

		String sheetid = null;

		ManagedCloudUtil util = this;
		CloudAPI api = CloudAPI.getDefault(false);

		CloudBuildConfig config = util.getBuildResourceAsCloudBuildConfig(configName);

		if (config != null && config.getBuilds() != null) {

			Map<String, CloudBuild> builds = config.getBuilds();

			if (builds != null) {

				sheetid = util.addBuildHistory(configName, build_request_id, null);

				for (CloudBuild build : builds.values()) {
					System.out.println("build_project_id:" + build.getProjectId());
					ManagedBuildArgs bargs = ManagedCloudUtil.toArgs(ManagedCloudUtil.toObjectMap(build));
					String buildName = build.getName();
					System.out.println("bargs.cloudName:" + bargs.cloudName);
					bargs.cloudProject = builds.get(bargs.cloudName).getProject();
					bargs.cloudProjectId = builds.get(bargs.cloudName).getProjectId();
					System.out.println("bargs.cloudProject:" + bargs.cloudProject);
					System.out.println("bargs.cloudProjectId:" + bargs.cloudProjectId);

					System.out.println("bargs.getVols:" + builds.get(bargs.cloudName).getVols());
					System.out.println("bargs.getMounts:" + builds.get(bargs.cloudName).getMounts());
					System.out.println("bargs.getStates:" + builds.get(bargs.cloudName).getStates());

					if (bargs.cloudCpu != null && bargs.cloudCpu.length() > 0 && bargs.cloudMemory != null
							&& bargs.cloudMemory.length() > 0) {

						bargs.cloudSize = findBestFit(api, bargs, bargs.cloudCpu, bargs.cloudMemory, bargs.cloudSize);
					}
					CloudProject project = loadProjectFromProjectCacheByProjectId(bargs.cloudProjectId);
					if (project != null) {
						util.logBufferedBuildLogMessage(configName,
								"Extending Current: Cpu:" + project.getCpuLimit() + " Mem:" + project.getMemLimit()
										+ " Stg:" + project.getStorageLimit());

						// raise the project quota so the new instance and its volumes fit
						String extCpu = Integer.toString(project.getCpuLimit() + Integer.parseInt(bargs.cloudCpu) + 2);
						String extMem = Integer
								.toString(project.getMemLimit() + Integer.parseInt(bargs.cloudMemory) + 4);
						String extStg = Integer
								.toString(project.getStorageLimit() + computeTotalStorage(build.getVols()) + 100);

						CloudAPI.getDefault(false).updateProject(project.getId(), project.getSource(),
								project.getExtId(), extCpu, extMem, extStg);

						project.setMemLimit(project.getMemLimit() + Integer.parseInt(bargs.cloudMemory) + 4);
						project.setCpuLimit(project.getCpuLimit() + Integer.parseInt(bargs.cloudCpu) + 2);
						project.setStorageLimit(project.getStorageLimit() + computeTotalStorage(build.getVols()) + 100);

						util.logBufferedBuildLogMessage(configName,
								"Extended to: Cpu:" + project.getCpuLimit() + " Mem:" + project.getMemLimit() + " Stg:"
										+ project.getStorageLimit());
						util.syncCloudProjectToProjectCache(project.getId());
					}
					System.out.println("bargs.cloudName:" + bargs.cloudProject);

					String serverJson = createInstance(api, bargs, (build.getVols() != null && build.getVols().size() > 0),
							build.getVols(), build.getMounts(), build.getStates(), build.getSupplemental());
					if (serverJson != null) {
						Map<String, Object> serverObj = RESTUtil.jsonToObjectMap(serverJson);
						String serverId = serverObj.get("id").toString();

						util.addBuildSheetInstance(sheetid, configName, UUID.randomUUID().toString(), serverId, buildName,
								build_request_id, serverJson, null);

						try {
							String tierId = (String) ((Map) serverObj.get("tier")).get("id");
							util.logBufferedBuildLogMessage(configName, "Create Instance New Tier:" + tierId);
						} catch (Exception e1) {
							e1.printStackTrace();
						}

						// poll the instance events until provisioning completes or the tries run out
						String eventsJson = "";
						boolean complete = false;
						int trys = 100;
						while (!complete && trys > 0) {
							try {
								Thread.sleep(5000);
								eventsJson = getInstanceEvents(api, serverId);
								complete = eventsJson.contains("provision complete");
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							trys--;
						}

						util.logBufferedBuildLogMessage(configName, "Check for volumes...");
						if (build.getVols() != null && build.getVols().size() > 0) {
							createInstanceStorage(api, serverId, bargs, build.getVols());
						}
					}
				}
			}
		}

		return sheetid;
	}

	public CloudInstance getProjectInstanceByName(String projectId, String name) {
		CloudInstance instance = null;
		SQLUtil sql = getCloudDataConnection();
		if (sql != null) {
			List<Map<String, Object>> rows = sql
					.executeSQLWithResult("select * from instances where project_id='"
							+ String.valueOf(projectId).replace("'", "''") + "' and name='"
							+ String.valueOf(name).replace("'", "''") + "'");
			if (rows != null && rows.size()>0) {
				Iterator<Map<String, Object>> it = rows.iterator();
				if (it.hasNext()) {
					Map<String, Object> row = it.next();
					instance = new CloudInstance(row);
				}
			}
		}
		return instance; 
	}
	
	public CloudInstance getInstanceByIp(String ipaddr) {
		CloudInstance instance = null;
		SQLUtil sql = getCloudDataConnection();
		if (sql != null) {
			List<Map<String, Object>> rows = sql
					.executeSQLWithResult("select * from instances where ip='"
							+ String.valueOf(ipaddr).replace("'", "''") + "'");
			if (rows != null && rows.size()>0) {
				Iterator<Map<String, Object>> it = rows.iterator();
				if (it.hasNext()) {
					Map<String, Object> row = it.next();
					instance = new CloudInstance(row);
				}
			}
		}
		return instance; 
	}

	public Map<String, CloudProject> getProjectByIp(String ipaddr) {
		Map<String, CloudProject> projectMap = new HashMap();
		List<Map<String, Object>> rows = null;

		SQLUtil sql = getCloudDataConnection();
		if (sql != null) {
			rows = sql.executeSQLWithResult(
					"SELECT * FROM projects where id = (select project_id from instances where ip='"
							+ String.valueOf(ipaddr).replace("'", "''") + "')");
			if (rows != null && rows.size()>0) {
				for (Map<String, Object> prow : rows) {
					CloudProject project = new CloudProject((String) prow.get("id"), (String) prow.get("name"));
					projectMap.put((String) prow.get("id"), project);
				}
			}
		}
		return projectMap;
	}
	
	public Map<String, CloudProject> getProjectFromCloudByName(String projectName) {
		Map<String, CloudProject> projectMap = new HashMap();
		List<Map<String, Object>> rows = null;
		String accountId = CloudAPI.getDefault(false).getUserAccountId();

		SQLUtil sql = getCloudDataConnection();
		if (sql != null) {
			rows = sql.executeSQLWithResult(
					"SELECT * FROM projects where name = '" + String.valueOf(projectName).replace("'", "''")
							+ "' and account_id = '" + String.valueOf(accountId).replace("'", "''") + "'");
			if (rows != null && rows.size()>0) {
				for (Map<String, Object> prow : rows) {
					CloudProject project = new CloudProject((String) prow.get("id"), (String) prow.get("name"));
					projectMap.put((String) prow.get("id"), project);
				}
			}
		}
		return projectMap;
	}
	
	public CloudProject getCloudProjectFromCloudByName(String projectName) {
		return getCloudProjectFromCloudByName(projectName, CloudAPI.getDefault(false).getUserAccountId());
	}

	public CloudProject getCloudProjectFromCloudByName(String projectName, String accountId) {
		CloudProject project = null;

		SQLUtil sql = getCloudDataConnection();
		if (sql != null) {
			List<Map<String, Object>> rows = sql.executeSQLWithResult(
					"SELECT * FROM projects where lower(name) = '" + projectName.toLowerCase().replace("'", "''")
							+ "' and account_id = '" + String.valueOf(accountId).replace("'", "''") + "'");
			if (rows != null && rows.size()>0) {
				for (Map<String, Object> r : rows) {
					project = toProjectFromResultSet(r);
					break;
				}
			}
		}

		return project;
	}

	public Map<String, CloudProject> getProjectsFromCloud() {
		return getProjectsFromCloud(false);
	}

}
