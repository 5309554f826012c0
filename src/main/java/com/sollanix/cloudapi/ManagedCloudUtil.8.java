package com.sollanix.cloudapi;
import com.sollanix.cloudapi.managed.ManagedBuildArgs;
import com.sollanix.cloudapi.model.CloudAppInfo;
import com.sollanix.cloudapi.model.CloudBuild;
import com.sollanix.cloudapi.model.CloudEvent;
import com.sollanix.cloudapi.model.CloudProject;
import com.sollanix.util.mattermost.MatterMostAPI;
import com.sollanix.util.mattermost.model.MMBot;
import com.sollanix.util.mattermost.model.MMChannel;
import com.sollanix.util.mattermost.model.MMTeam;
import com.sollanix.util.network.RESTUtil;
import com.sollanix.util.string.DRStringUtil;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ManagedCloudUtil {

	public interface MCUHolder<T> {
	     T getValue();

		 void setValue(T value);
	}

	public Map<String, Object> convertTagToJSON(String tag) {
		Map<String, Object> tagMap = null;
		List<?> tagList = RESTUtil.jsonArrayToMapList("[" + tag + "]");
		if (tagList != null) {
			tagMap = (Map<String, Object>) tagList.get(0);
			if (tagMap != null) {
				System.out.println("errors:" + tagMap.get("errors"));
				System.out.println("masteruuid:" + tagMap.get("masteruuid"));
				System.out.println("cpuRequested:" + tagMap.get("cpuRequested"));
				System.out.println("memoryRequested:" + tagMap.get("memoryRequested"));
				System.out.println("storageRequested:" + tagMap.get("storageRequested"));
			}
		}
		return tagMap;
	}

	public void startProjectBuildThreaded(String buildResourceName, int iteration, String ticket, Map<String, Object> params) {
		if (buildResourceName != null && iteration > 0) {
			try {
				Map<String, String> results = new HashMap<String, String>();
				CloudBuildConfig buildResourceAsCloudBuildConfig = getBuildResourceAsCloudBuildConfig(buildResourceName);
				if (buildResourceAsCloudBuildConfig != null && buildResourceAsCloudBuildConfig.getBuilds() != null) {
					String masterUuid = UUID.randomUUID().toString();
					String historyUuid = UUID.randomUUID().toString();
					ManagedCloudUtil parent = this;
					Map<String, CloudBuildConfig> roleDefs = parent.getUserRoleOverrides();
					String iterator = Integer.toString(iteration);
					CloudAPI api = CloudAPI.getDefault(false);
					if (api != null) {
						Map<String, String> userIds = cacheUserIds(api.getUsers());
						Map<String, CloudBuild> buildDefs = buildResourceAsCloudBuildConfig.getBuilds();
						if (buildDefs != null) {
							parent.addBuildHistory(masterUuid, Integer.parseInt(iterator), null);
							//Receives the chat channel id of the last processed build
							MCUHolder<String> holder = new MCUHolder<String>() {
								String value = null;

								@Override
								public String getValue() {
									return value;
								}

								@Override
								public void setValue(String value) {
									this.value = value;
								}
							};
							String projectsTag = "";
							String buildTable = "";
							for (String buildName : buildDefs.keySet()) {
								Map<String, String> buildParams = new HashMap<String, String>();
								try {
									CloudBuild build = buildDefs.get(buildName);
									processBuildDef(parent, buildName, build, buildResourceAsCloudBuildConfig, masterUuid, historyUuid, iterator, api,
											results, userIds, buildDefs, buildParams, roleDefs, holder, params);
									if (projectsTag.length() == 0) {
										projectsTag = projectsTag + ",{\"projectId\": \""
												+ buildResourceAsCloudBuildConfig.getEnv().get("projectId")
												+ "\",\"project\": \""
												+ buildResourceAsCloudBuildConfig.getEnv().get("projectName")
												+ "\"}";
									}
									buildTable = buildTable + "| " + build.getInternalName() + " | " + build.getName() + " | "
											+ build.getTier() + " |\\n";
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (holder != null && holder.getValue() != null) {
								parent.appendArtifactTag((String) params.get("cloud_user_artifact_uuid"), projectsTag);
								MatterMostAPI.postToChannel(holder.getValue(),
										"@channel\\n***\\n**Build Complete - ServiceNow: " + ticket
										+ " **\\n\\n| Name  | Cloud Name  | Tier |\\n| :------------ | :---------------: | ------------: |\\n"
										+ buildTable);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("An error has occured creating servers.");
			}
		}
	}

	protected void processBuildDef(final ManagedCloudUtil parent, final String buildName, final CloudBuild build, final CloudBuildConfig buildResourceAsCloudBuildConfig, final String masterUuid, final String historyUuid, final String iterator, final CloudAPI api, final Map<String, String> results, final Map<String, String> userIds,
			Map<String, CloudBuild> buildDefs, final Map<String, String> buildParams, final Map<String, CloudBuildConfig> roleDefs ,final MCUHolder holder, final Map<String, Object> params) throws InterruptedException {
	
		System.out.println(Thread.currentThread().getName() +" - build name:"+buildName);

		final String eventUuid = UUID.randomUUID().toString();
	
		ManagedBuildArgs managedBuildArgs = new ManagedBuildArgs();
		if (build != null) {
			parent.addBuildSheet(masterUuid, Integer.parseInt(iterator), toMap(build));
			parent.logBufferedBuildLogMessage(eventUuid,"Starting build process...");

				if (api != null) {
					CloudProject managedAllocatedProject = null;
					String projectTag = null;
					managedBuildArgs.cloudName = (build.getName() != null ? build.getName() : managedBuildArgs.cloudName);
					managedBuildArgs.cloudSite = (build.getSite() != null ? build.getSite() : managedBuildArgs.cloudSite);
					managedBuildArgs.cloudAppId = (build.getAppId() != null ? build.getAppId() : managedBuildArgs.cloudAppId);
					managedBuildArgs.cloudSize = (build.getSize() != null ? build.getSize() : managedBuildArgs.cloudSize);
					managedBuildArgs.cloudCpu = (build.getCpu() != null ? build.getCpu() : managedBuildArgs.cloudCpu);
					managedBuildArgs.cloudMemory = (build.getMemory() != null ? build.getMemory() : managedBuildArgs.cloudMemory);
					managedBuildArgs.cloudCompliance = (build.getCompliance() != null ? build.getCompliance() : managedBuildArgs.cloudCompliance);
					managedBuildArgs.cloudImage = (build.getImage() != null ? build.getImage() : managedBuildArgs.cloudImage);
					managedBuildArgs.cloudProject = (build.getProject() != null ? build.getProject() : managedBuildArgs.cloudProject);
					managedBuildArgs.cloudDomain = (build.getCloudDomain() != null ? build.getCloudDomain() : managedBuildArgs.cloudDomain);
					
					String projectNameToAllocate = "";
					if ( managedBuildArgs.cloudProject != null && ( managedBuildArgs.cloudProject.startsWith("!") && managedBuildArgs.cloudProject.endsWith("!") ) ) {
						//Use the existing project named between the '!' markers
						projectNameToAllocate = managedBuildArgs.cloudProject.replace("!", "");
						managedBuildArgs.cloudProject = projectNameToAllocate;
					} else {
						projectNameToAllocate = CloudAPI.createProjectNameByAppId(managedBuildArgs.cloudAppId, ( (				"prod".equalsIgnoreCase(managedBuildArgs.cloudCompliance)))  );
					}
					buildParams.put("lastEventMessage", "<span>Allocating project:"+projectNameToAllocate+"</span>");
					parent.logBufferedBuildLogMessage(eventUuid,"Allocating project:"+projectNameToAllocate);

					CloudProject managedRequestedProject = null;
					synchronized (parent) {
						managedAllocatedProject = parent.allocateProjectImmediateFromCloud(projectNameToAllocate, managedBuildArgs, ( (				"prod".equalsIgnoreCase(managedBuildArgs.cloudCompliance)) ) );
					}
					
					if (roleDefs != null ) {
						buildParams.put("lastEventMessage", "<span>Apply project roles...</span>");
						parent.logBufferedBuildLogMessage(masterUuid,eventUuid, "Apply project roles...");
						String debugChannelIds = System.getenv("DEBUG_NO_CLOUDROLES");
						if (debugChannelIds != null &&  debugChannelIds.equalsIgnoreCase("y")) {
							System.out.println("skipping roles DEBUG_NO_CLOUDROLES == Y");
						} else {
							applyDefaultRoles(roleDefs, managedAllocatedProject, userIds, build);
						}

						buildParams.put("lastEventMessage", "<span>Applied project roles...</span>");
						parent.logBufferedBuildLogMessage(masterUuid,eventUuid, "Applied project roles...");
					}
					parent.logBufferedBuildLogMessage(masterUuid,eventUuid,"managedAllocatedProject alloc");
					managedBuildArgs.cloudProject = managedAllocatedProject.getName();
								

					buildParams.put("lastEventMessage", "<span>Using project:" + managedBuildArgs.cloudProject + "</span>");
					parent.logBufferedBuildLogMessage(masterUuid,eventUuid,"Using project:" + managedBuildArgs.cloudProject);
					
					if (managedBuildArgs.cloudProject == null) {
						buildParams.put("lastEventMessage", "<span>Bad project...</span>");						
					    parent.logBufferedBuildLogMessage(masterUuid,eventUuid,"Bad project...");
					}

					buildParams.put("lastEventMessage", "<span>Updating project cache...</span>");
					parent.logBufferedBuildLogMessage(masterUuid,eventUuid,"Updating project cache...");
					
					buildParams.put("lastEventMessage", "<span>Checked project:" + managedBuildArgs.cloudProject +"</span>");
					parent.logBufferedBuildLogMessage( masterUuid,eventUuid, "Checked project:" + managedBuildArgs.cloudProject);

					managedBuildArgs.cloudProjectId = managedAllocatedProject.getId();

					managedBuildArgs.cloudSubproject = (build.getSubproject() != null ? build.getSubproject() : managedBuildArgs.cloudSubproject);
					if (managedBuildArgs.cloudSubproject == null) {
						managedBuildArgs.cloudSubproject = build.getTags().get("es_level");
					} 
					managedBuildArgs.cloudSubproject = managedAllocatedProject.validateSubProjectName(managedBuildArgs.cloudSubproject);
					managedBuildArgs.cloudSubprojectId = managedAllocatedProject.getSubProjectIdByName(managedBuildArgs.cloudSubproject);
					
					String channelId = createChannel(managedBuildArgs.cloudProject,managedBuildArgs.cloudProjectId);
					if (channelId != null && roleDefs != null) {
						applyDefaultChannelUsers(build, roleDefs, channelId);
					}

					if ( holder != null) {
						holder.setValue(channelId);
					}
					
					MatterMostAPI.postToChannel(channelId,"- [x] **Build for *"+buildName+"* Started**");
					
					buildParams.put("cloudProjectId", managedBuildArgs.cloudProjectId);
					buildParams.put("cloudSubprojectId", managedBuildArgs.cloudSubprojectId);
					buildParams.put("cloudHost", api.gettHost());
					
					buildResourceAsCloudBuildConfig.getEnv().put("projectName", managedBuildArgs.cloudProject);
					buildResourceAsCloudBuildConfig.getEnv().put("projectId", managedBuildArgs.cloudProjectId);

					managedBuildArgs.cloudTier = (build.getTier() != null ? build.getTier() : managedBuildArgs.cloudTier);

					managedBuildArgs.cloudTags = (build.getTags() != null ? build.getTags() : managedBuildArgs.cloudTags);

					managedBuildArgs.cloudDnsAlias = (build.getDnsAlias() != null ? build.getDnsAlias() : managedBuildArgs.cloudDnsAlias);
					managedBuildArgs.cloudTags.put("es_autobuild", "1.0");
					managedBuildArgs.cloudTags.put("es_masteruuid", masterUuid);
					managedBuildArgs.cloudTags.put("es_eventuuid", eventUuid);
					managedBuildArgs.cloudTags.put("es_channelid", channelId);
					
					if (managedBuildArgs.cloudDnsAlias != null) {
						buildParams.put("lastEventMessage", "<span>Found alias:" + managedBuildArgs.cloudDnsAlias+"</span>");
					} else {
						buildParams.put("lastEventMessage", "<span>No alias requested</span>");
					}
					buildParams.put("lastEventMessage", "<span>Using ["+managedBuildArgs.cloudProject+"]["+managedBuildArgs.cloudSubproject+"]</span>");
					parent.logBufferedBuildLogMessage( masterUuid,eventUuid, "Using ["+managedBuildArgs.cloudProject+"]["+managedBuildArgs.cloudSubproject+"]");
					Thread.sleep(1000);

					managedBuildArgs.cloudTierId = managedAllocatedProject.getSubProjectTiersByName(managedBuildArgs.cloudSubproject).get(managedBuildArgs.cloudTier);
					if (managedBuildArgs.cloudTierId == null) {
						System.out.println("cloudTierId == null");
					}
					buildParams.put("tierId", managedBuildArgs.cloudTierId);

					managedBuildArgs.cloudInit = (build.getCloudInit() != null ? build.getCloudInit() : "");
					managedBuildArgs.cloudInit = processCloudInitArgs(buildResourceAsCloudBuildConfig, build, managedBuildArgs.cloudInit); 

					parent.logBufferedBuildLogMessage( masterUuid,eventUuid,"cloudInit:"+managedBuildArgs.cloudInit);
					
					buildParams.put("lastEventMessage", "<span>Check resources...</span>");
					parent.logBufferedBuildLogMessage( masterUuid,eventUuid, "Check resources...");

					synchronized ( api ) {
						if (managedBuildArgs.cloudCpu != null && managedBuildArgs.cloudCpu.length() > 0 && managedBuildArgs.cloudMemory != null && managedBuildArgs.cloudMemory.length() > 0) {
							managedBuildArgs.cloudSize = findBestFit(api,managedBuildArgs, managedBuildArgs.cloudCpu, managedBuildArgs.cloudMemory, managedBuildArgs.cloudSize);
						}
						
						
						buildParams.put("lastEventMessage", "<span>Waiting for resource check...</span>");
						try {
							CloudProject cloudProjectCurrent = new CloudProject(api.getProject(managedBuildArgs.cloudProjectId));
							buildParams.put("lastEventMessage", "<span>Extending Current: Cpu:"+cloudProjectCurrent.getCpuLimit()+" Mem:"+cloudProjectCurrent.getMemLimit()+" Stg:"+cloudProjectCurrent.getStorageLimit()+"</span>");
							parent.logBufferedBuildLogMessage( masterUuid,eventUuid, "Extending Current: Cpu:"+cloudProjectCurrent.getCpuLimit()+" Mem:"+cloudProjectCurrent.getMemLimit()+" Stg:"+cloudProjectCurrent.getStorageLimit());
			 
							api.updateProject(cloudProjectCurrent.getId(), cloudProjectCurrent.getSource(), cloudProjectCurrent.getExtId(), Integer.toString( cloudProjectCurrent.getCpuLimit() + Integer.parseInt(managedBuildArgs.cloudCpu) + 2 ), Integer.toString( cloudProjectCurrent.getMemLimit() + Integer.parseInt(managedBuildArgs.cloudMemory) + 4), Integer.toString( cloudProjectCurrent.getStorageLimit() + computeTotalStorage( build.getVols() ) + 100 ) );
							
							cloudProjectCurrent.setMemLimit( cloudProjectCurrent.getMemLimit() +  Integer.parseInt(managedBuildArgs.cloudMemory) + 2);
							cloudProjectCurrent.setCpuLimit( cloudProjectCurrent.getCpuLimit() + Integer.parseInt(managedBuildArgs.cloudCpu) + 4 );
							cloudProjectCurrent.setStorageLimit( cloudProjectCurrent.getStorageLimit() + computeTotalStorage( build.getVols() ) + 100 );
							buildParams.put("lastEventMessage", "<span>Extended to: Cpu:"+cloudProjectCurrent.getCpuLimit()+" Mem:"+cloudProjectCurrent.getMemLimit()+" Stg:"+cloudProjectCurrent.getStorageLimit()+"</span>");
							parent.logBufferedBuildLogMessage( masterUuid,eventUuid, "Extended to: Cpu:"+cloudProjectCurrent.getCpuLimit()+" Mem:"+cloudProjectCurrent.getMemLimit()+" Stg:"+cloudProjectCurrent.getStorageLimit() );

							  parent.syncCloudProjectToProjectCache(cloudProjectCurrent.getId());
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						
					}

					buildParams.put("name", buildName);
					buildParams.put("dnsalias", buildName);
					buildParams.put("apihost", managedBuildArgs.cloudDnsAlias);
					buildParams.put("project", managedBuildArgs.cloudProject);
					buildParams.put("projectId", managedBuildArgs.cloudProjectId);
					buildParams.put("subproject", managedBuildArgs.cloudSubproject);
					buildParams.put("subprojectId", managedBuildArgs.cloudSubprojectId);
					buildParams.put("lastEventMessage", "<span>Create Instance:" + buildName+"</span>");
						parent.logBufferedBuildLogMessage( masterUuid,eventUuid,"Create Instance:" + buildName);
						parent.updateBuildSheet(masterUuid, buildName, toMap(managedBuildArgs) );
						
						
						String newinstance = createInstance(api, managedBuildArgs, (build.getVols() != null && build.getVols().size() > 0),build.getVols(), build.getMounts(), build.getStates(), build.getSupplemental());
						if (newinstance != null) {
							Map<String, Object> result = (Map<String, Object>) RESTUtil.jsonToObjectMap(newinstance);
							String instanceId = result.get("id").toString();
							String instancedns = result.get("dns").toString();
							
							build.setName(instancedns);
							parent.addBuildSheetInstance(historyUuid, masterUuid, eventUuid, instanceId, buildName,  Integer.parseInt(iterator), newinstance, null);
							
							//Set return
							if (result.get("dns") != null) {
								results.put(buildName, result.get("dns").toString());
							}
							
							//Set new tier from new build
							try {
								String tierId = (String) ((Map<String, Object>) result.get("tier")).get("id");

								results.put(build.getInternalName(), tierId);
								buildParams.put("lastEventMessage", "<span>Create Instance New Tier:" + tierId+"</span>");
								parent.logBufferedBuildLogMessage( masterUuid,eventUuid,"Create Instance New Tier:" + tierId);
								buildParams.put("tierId", tierId);
							} catch ( Exception e3 ) {
								e3.printStackTrace();
							}
							
							buildParams.put("name", buildName);
							buildParams.put("dnsalias", buildName);
							buildParams.put("id", instanceId);
							buildParams.put("apihost", managedBuildArgs.cloudDnsAlias);
							buildParams.put("project", managedBuildArgs.cloudProject);
							buildParams.put("projectId", managedBuildArgs.cloudProjectId);
							buildParams.put("subproject", managedBuildArgs.cloudSubproject);
							buildParams.put("subprojectId", managedBuildArgs.cloudSubprojectId);
							
							
							//Auto build should always wait for complete.
							{
								String alreadyMatch = "";
								boolean BreakOut = false;
								int TIMEOUT = 1000;
								//Poll the instance events until provisioning completes or the wait runs out
								while(!BreakOut && TIMEOUT > 0 ) {
									Thread.sleep(1000);
									
									parent.logBufferedBuildLogMessage( masterUuid,eventUuid,"Instance Id:" + instanceId);
									Map<Calendar, CloudEvent> events_hold = api.getEventsByInstance(instanceId);
									if (events_hold != null) {
										boolean eventHandled = false;
										for(Calendar keyx : events_hold.keySet()) {
											//The first event becomes the latest status
											if (!eventHandled) {
											
												buildParams.put("lastEventType", events_hold.get(keyx).getEventType());
												buildParams.put("lastEventMessage", "<a href='#' onclick=\"window.open('cloudinstance.html?instanceid="+instanceId+"')\"><span>" + events_hold.get(keyx).getMessage() + "</span></a>");
												eventHandled = true;
											}
											if (events_hold.get(keyx).getMessage().contains("provision complete")) {
												buildParams.put("lastEventType", events_hold.get(keyx).getEventType());
												buildParams.put("lastEventMessage", "<a href='#' onclick=\"window.open('cloudinstance.html?instanceid="+instanceId+"')\"><span class='label label-success'>" + events_hold.get(keyx).getMessage() + "</span></a>");												
												break;

											}
										}
									}

									BreakOut = getInstanceEvents(api, instanceId ).contains("provision complete"); 
									TIMEOUT--;
								}
								
								
								if (TIMEOUT == 0) {
									buildParams.put("lastEventMessage", "<a href='#' onclick=\"window.open('cloudinstance.html?instanceid="+instanceId+"')\"><span class='label label-success'>Build timed out waiting for complete message.</span></a>");											
									MatterMostAPI.postToChannel(channelId,"- [x] **Instance *"+buildName+"* Timed out**\\n");
								} else {
									buildParams.put("lastEventMessage", "<span>Check for volumes...</span>");
									parent.logBufferedBuildLogMessage( masterUuid,eventUuid,"Check for volumes...");
									if (build.getVols() != null && build.getVols().size() > 0 ) {
										buildParams.put("lastEventMessage", "<span>Adding volumes:" +build.getVols()+"</span>");
										createInstanceStorage(api, instanceId, managedBuildArgs, build.getVols() );
										buildParams.put("lastEventMessage", "<span>Volumes complete." +build.getVols()+"</span>");
										MatterMostAPI.postToChannel(channelId,"- [x] **Instance *"+buildName+"* Created as "+instancedns+"**\\n- [x] ** Added "+build.getVols().size() + " Volume(s) **");
									} else {
										MatterMostAPI.postToChannel(channelId,"- [x] **Instance *"+buildName+"* Created as "+instancedns+" **\\n");
									}
								}
							
							}
						} else {
							buildParams.put("lastEventMessage", "<span>" + buildName+" failed. </span>");
							buildParams.put("lastEventType", "error");
						}

					}
		}

	}

	public String createProjectMatterMostName(String appId, boolean isProduction) {
		String projectName = null;
		String pathname = "ESMB-";
		String compliance = "N";
		if (isProduction) {
			compliance = "A";
		}

		Map<String, CloudAppInfo> all = CloudAPI.getCloudAppIds();
		if (all != null) {
			if (all.get(appId.trim()) != null) {
				CloudAppInfo appinfo = all.get(appId.trim());
					String appId_cmdb = appinfo.getAppid();
					String shortName = appinfo.getName();
					shortName = shortName.replace("'", "").replace("'", "");
					shortName = shortName.replace(" ", "-");
					shortName = shortName.replace("&", "-and-");
					//Collapse repeated dashes
					shortName = DRStringUtil.removeDuplicateSeqChars(shortName, "-");
					projectName = pathname + compliance + appId_cmdb +"-" + shortName;
					System.out.println("createProjectMatterMostName:" + projectName);
			} 
		} 

		return projectName;
	}

	
	private String createChannel(String projectName, String projectId ) {
		String channelId = null;
		MatterMostAPI bot = MatterMostAPI.getDefault();
		if (bot != null) { 
			try {
				bot.apiGetMe();
				MMBot me = bot.getMe();
				System.out.println("Id:"+me.getId());
				
				//Get User teams, probably one team for now.
				String teams = bot.apiGetUserTeams(me.getId());
				
				System.out.println("teams:"+teams);
				MMTeam team = new MMTeam(teams);
				System.out.println("team id:"+team.getId()+":"+team.getDisplayname());

				String channelDesc = CloudAPI.createChannelDescByProjectName(projectName);
				String channelDescLong = "";
				String channelDescName = CloudAPI.createChannelNameByProjectName(projectName);
				System.out.println("channelName:"+channelDescName);
				
				MMChannel channelSearch = null;
				String search = null;
				String ch = bot.apiGetChannelByName(channelDescName);
				
				if (ch != null) {
					channelSearch = new MMChannel(ch);
					System.out.println("found channelId:"+channelSearch.getId());
					if (channelSearch.getId() == null) {
						
					}  else {
						
					}
				}  else {
					String ch2 = bot.apiCreateChannel(team.getId(), channelDescName, channelDesc,"To work issues for "+projectName+".", channelDescLong, MatterMostAPI.ChannelType.privateChannel);
					System.out.println("new channelId:"+ch2);
					channelSearch = new MMChannel(ch2);
					if (channelSearch.getId() != null) {
						String addUser = bot.apiAddUserToChannel(channelSearch.getId(), "MATTERMOST_USER_ID");
						System.out.println("addUser:" + addUser); 
						MatterMostAPI.postToChannel(channelSearch.getId(), "Managed auto-build has created this channel.");
						if (projectId != null) {
							MatterMostAPI.postToChannel(channelSearch.getId(), "Shortcut to cloud project:\\nhttps://compute.example/projects/compute/instances?project=" + projectId);
						}
					}
					
				}
				
				channelId = channelSearch.getId();

			} catch( Exception e) {
				e.printStackTrace();
			}
		}
		return channelId;
		
	}
	
	
}
