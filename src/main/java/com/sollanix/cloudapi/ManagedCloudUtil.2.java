package com.sollanix.cloudapi;
import com.sollanix.cloudapi.managed.ManagedBuildArgs;
import com.sollanix.cloudapi.model.CloudAccount;
import com.sollanix.cloudapi.model.CloudApproval;
import com.sollanix.cloudapi.model.CloudProject;
import com.sollanix.util.db.SQLUtil;
import com.sollanix.util.network.RESTUtil;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ManagedCloudUtil {
	public enum CloudResource {
		CPU, MEMORY, VOLUMES
	}

	public CloudProject allocateProjectImmediateFromCloud(String cacheLock, ManagedBuildArgs buildArgs, boolean useCache) {
		CloudProject cloudProject = null;
		CloudAPI cloudAPI = CloudAPI.getDefault(false);

		//1. Project Cache check in cloud, look for project name  ZZ-PROD-XXXXX, if 1 found, use it
		Map<String,CloudProject> project2nd2ndCheck = getProjectFromCloudByName(cacheLock);
		if(project2nd2ndCheck != null && project2nd2ndCheck.size() > 0) {
			 cloudProject = project2nd2ndCheck.values().iterator().next();
			if(cloudProject != null) {
				addCloudAuditInfo(cloudProject.getId(),"STATUS",cacheLock,
						"ALLOC CLOUD PROJECT FOUND:"+cacheLock,1,null,1);
			} else {
				addCloudAuditInfo("project-00000000-0000-0000-0000-00000000000","STATUS",cacheLock,
						"ALLOC CLOUD PROJECT NOT FOUND:"+cacheLock,1,null,0);
			}
		} else {
			addCloudAuditInfo("project-00000000-0000-0000-0000-00000000000","STATUS",cacheLock,
					"ALLOC CLOUD PROJECT NOT FOUND:"+cacheLock,1,null,0);
		}
		
		if(cloudProject == null) {
			
			//2. Look for Cached Project already in database and sync from Cloud, return null for failure assuming it exists
			CloudProject findCloudProject = loadProjectFromProjectCacheByName(cacheLock);
			if(findCloudProject != null && findCloudProject.getName() != null) {
				syncCloudProjectToProjectCache(findCloudProject.getId());
				addCloudAuditInfo(findCloudProject.getId(),"STATUS",findCloudProject.getCreatedBy(),
				"ERROR MISMATCH FOUND:"+cacheLock,1,null,0);
				return null;	
			}
			
			//3. Create new backing project in cloud then sync from cloud, return null for failure
			String cloudAppId = buildArgs.cloudAppId;
			String cloudDomain = buildArgs.cloudDomain;
			CloudProject createProject = createNamedCacheProject(CloudAPI.getDefault(false),cacheLock,cloudAppId,cloudDomain,useCache);
			if(createProject != null) {
				SQLUtil sqlUtil = getDataConnection();
				if(sqlUtil != null)
					addCloudProjectToProjectCache(createProject, sqlUtil, useCache);				
				try {
					syncCloudProjectToProjectCache(createProject.getId());
					cloudProject = new CloudProject(cloudAPI.getProject(createProject.getId()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else
				cloudProject = null;
		} else {
			try {
				String firstProjectByName = cloudAPI.getProject(cloudProject.getId());
				if(firstProjectByName != null) {
					syncCloudProjectToProjectCache(cloudProject.getId());	
					cloudProject = new CloudProject(firstProjectByName);
				} else
					cloudProject = null;
			} catch (Exception e) {
				cloudProject = null;
				e.printStackTrace();
			}
		}

		return cloudProject;
	}

	public CloudProject allocateCachedProjectImmediate(String cacheLock, ManagedBuildArgs buildArgs, boolean useCache) {
		CloudProject cloudProject = null;
		CloudProject findCloudProject = loadProjectFromProjectCacheByName(cacheLock);
		
		if(findCloudProject == null) { 
			String cloudAppId = buildArgs.cloudAppId;
			String cloudDomain = buildArgs.cloudDomain;
			CloudProject createProject = createNamedCacheProject(CloudAPI.getDefault(false),cacheLock,cloudAppId,cloudDomain,useCache);
			if(createProject != null) {
				SQLUtil sqlUtil = getDataConnection();
				if(sqlUtil != null)
					addCloudProjectToProjectCache(createProject, sqlUtil, useCache);				
				try {
					syncCloudProjectToProjectCache(createProject.getId());
					CloudAPI cloudCheckAPI = CloudAPI.getDefault(false);
					cloudProject = new CloudProject(cloudCheckAPI.getProject(createProject.getId()));
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		} else {
			// the cached project is returned if the cloud lookup fails
			cloudProject = findCloudProject;
			try {
				syncCloudProjectToProjectCache(findCloudProject.getId());
				CloudAPI cloudCheckAPI = CloudAPI.getDefault(false);
				cloudProject = new CloudProject(cloudCheckAPI.getProject(findCloudProject.getId()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cloudProject;	
	}

	private CloudProject readProjectFromProjectCacheByLock(String cloudCacheLock) {
		CloudProject cloudProject = null;
		SQLUtil sqlUtil = getDataConnection();
		if(sqlUtil != null) {
				List<Map<String,Object>> map = sqlUtil.executeSQLWithResult("select cloud_project_id,cloud_project_data from cloud_project_cache where cloud_cache_lock = '"+(cloudCacheLock == null ? null : cloudCacheLock.replace("'", "''"))+"'");
				if(map != null && map.size() > 0) {
					String cloudProjectId = (String)map.get(0).get("cloud_project_id");
					System.out.println(cloudProjectId);
					cloudProject = new CloudProject((String)map.get(0).get("cloud_project_data"));
				}		
		}
		return cloudProject;
	}
	
	public void importCloudProjectToProjectCache(CloudProject cloudProject) {		
		SQLUtil sqlUtil = getDataConnection();
		if(cloudProject != null && !cloudProject.getName().startsWith("ZZ-CACHE")) {
			String auditable= "I";
			try {
				String projectJson = cloudProject.toJson();
				Exception getException = null;
				SQLUtil.JdbcConnectedStatement insertConnectedStatement = sqlUtil.prepareStatement("insert into cloud_project_cache  ( cloud_cache_id, cloud_project_id, cloud_project_name, cloud_auditable, cloud_project_data, cloud_assign_timestamp )  values  (  ?, ?, ?, ?, ?, CURRENT_TIMESTAMP   )");
				if(insertConnectedStatement != null) {
					PreparedStatement insertStatement = (PreparedStatement)insertConnectedStatement.getJdbcStatement();
					if(insertStatement != null) {
						try {
							insertStatement.setString(1, UUID.randomUUID().toString());
							insertStatement.setString(2, cloudProject.getId());
							insertStatement.setString(3, cloudProject.getName());
							insertStatement.setString(4, auditable);
							insertStatement.setString(5, projectJson);
							insertStatement.execute();
						} catch (SQLException insertException) {
							getException = insertException;
						} finally {
							insertStatement.close();
						}
					}
					insertConnectedStatement.getJdbcConnection().close();
				}
				if(getException != null && getException.getMessage() != null && getException.getMessage().toLowerCase().contains("duplicate")) {
					SQLUtil.JdbcConnectedStatement jdbcConnectedStatement = sqlUtil.prepareStatement("update cloud_project_cache set cloud_project_data = ?, cloud_sync_timestamp = CURRENT_TIMESTAMP where cloud_project_id = ?");
					if(jdbcConnectedStatement != null) {
						PreparedStatement statement = (PreparedStatement)jdbcConnectedStatement.getJdbcStatement();
						if(statement != null) {
							statement.setString(1, cloudProject.toJson());
							statement.setString(2, cloudProject.getId());
							statement.execute();
							statement.close();
						}
						jdbcConnectedStatement.getJdbcConnection().close();
					}
				}				
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}		
	}
	
	public String addBuildHistory(String id, int buildUser) {
		return addBuildHistory(id,buildUser,null);
	}
	
	public String addBuildHistory(String id, int buildUser, String buildSource) {
		String managedBuildInstanceId = UUID.randomUUID().toString();		
		if(id != null) {
			SQLUtil sqlUtil = getDataConnection();
			try {
				SQLUtil.JdbcConnectedStatement jdbcConnectedStatement = sqlUtil.prepareStatement("insert into cloud_build_history  ( build_instance_id, build_id, build_user,build_source )  values  (?,?,?,?) ");
				if(jdbcConnectedStatement != null) {
					PreparedStatement statement = (PreparedStatement)jdbcConnectedStatement.getJdbcStatement();
					if(statement != null) {
						statement.setString(1, managedBuildInstanceId);
						statement.setString(2, id);
						statement.setInt(3, buildUser);
						statement.setString(4, buildSource);
						statement.execute();
						statement.close();
					}	
					jdbcConnectedStatement.getJdbcConnection().close();
				}
			} catch (Exception sqlException) {
				sqlException.printStackTrace();
			}
		}
		return managedBuildInstanceId;
	}
	
	public void addCloudAuditInfo(String id, String auditType, String auditResourceId, String auditValue, int auditChangedBy, String auditResponse, int auditResult) {
		if(id != null && auditType != null && auditResourceId != null && auditValue != null) {
			SQLUtil sqlUtil = getDataConnection();
			try {
				SQLUtil.JdbcConnectedStatement jdbcConnectedStatement = sqlUtil.prepareStatement("insert into cloud_build_audit  ( cloud_project_id, cloud_audit_type, cloud_audit_res_id,cloud_audit_value,cloud_audit_changed_by,cloud_audit_response,cloud_audit_result )  values  (?,?,?,?,?,?,?) ");
				if(jdbcConnectedStatement != null) {
					PreparedStatement statement = (PreparedStatement)jdbcConnectedStatement.getJdbcStatement();
					if(statement != null) {
						statement.setString(1, id);
						statement.setString(2, auditType);
						statement.setString(3, auditResourceId);
						statement.setString(4, auditValue);
						statement.setInt(5, auditChangedBy);
						statement.setString(6, auditResponse);
						statement.setInt(7, auditResult);
						statement.execute();
						statement.close();
					}	
					jdbcConnectedStatement.getJdbcConnection().close();
				}
			} catch (Exception sqlException) {
				sqlException.printStackTrace();
			}
		}
	}
	
	public List<Map<String,Object>> getBuildHistory() {
		List<Map<String,Object>> buildHistory = null;
		SQLUtil sqlUtil = getDataConnection();
		try {
			buildHistory = sqlUtil.executeSQLWithResult("select * from cloud_build_history");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buildHistory;
	}
	
	public CloudProject loadProjectFromProjectCache(String cacheId) {
		CloudProject cloudProject = null;
		SQLUtil sqlUtil = getDataConnection();
		if(sqlUtil != null) {
				List<Map<String,Object>> map = sqlUtil.executeSQLWithResult("select cloud_project_id,cloud_project_data from cloud_project_cache where cloud_cache_id = '"+(cacheId == null ? null : cacheId.replace("'", "''"))+"'");
				if(map != null && map.size() > 0) {
					String cloudProjectId = (String)map.get(0).get("cloud_project_id");
					System.out.println(cloudProjectId);
					cloudProject = new CloudProject((String)map.get(0).get("cloud_project_data"));
				}
		}
		return cloudProject;
	}	
	
	public CloudProject loadProjectFromProjectCacheByProjectId(String projectId) {
		CloudProject cloudProject = null;
		SQLUtil sqlUtil = getDataConnection();
		if(sqlUtil != null) {
				List<Map<String,Object>> map = sqlUtil.executeSQLWithResult("select cloud_project_id,cloud_project_data from cloud_project_cache where cloud_project_id = '"+(projectId == null ? null : projectId.replace("'", "''"))+"'");
				if(map.size() > 0) {
					String cloudProjectId = (String)map.get(0).get("cloud_project_id");
					if(cloudProjectId != null) {
						if(map.get(0).get("cloud_project_data") != null) {
							System.out.println(cloudProjectId);
							cloudProject = new CloudProject((String)map.get(0).get("cloud_project_data"));
						}
					}
				}
		}
		return cloudProject;
	}
	
	public CloudProject loadProjectFromProjectCacheByName(String name) {
		CloudProject cloudProject = null;
		SQLUtil sqlUtil = getDataConnection();
		if(sqlUtil != null) {
				List<Map<String,Object>> map = sqlUtil.executeSQLWithResult("select cloud_project_id,cloud_project_data from cloud_project_cache where cloud_project_name = '"+(name == null ? null : name.replace("'", "''"))+"'");
				if(map != null && map.size() > 0) {
					cloudProject = new CloudProject((String)map.get(0).get("cloud_project_data"));
				}		
		}
		return cloudProject;
	}
	
	public static ManagedCloudUtil startMonitorAccountResources() {
		ManagedCloudUtil managedCloudUtil = ManagedCloudUtil.getInstance();
		if(managedCloudUtil != null) {
			managedCloudUtil.startMonitorAccountResourcesThread();
		}
		return managedCloudUtil;
	}
	
	public static ManagedCloudUtil startMonitorApprovals() {
		ManagedCloudUtil managedCloudUtil = ManagedCloudUtil.getInstance();
		if(managedCloudUtil != null) {
			managedCloudUtil.startMonitorAutoApproveThread();
		}
		return managedCloudUtil;
	}	

	public static ManagedCloudUtil startMonitorUploadedBuildSheets() {
		ManagedCloudUtil managedCloudUtil = ManagedCloudUtil.getInstance();
		if(managedCloudUtil != null) {
			managedCloudUtil.startMonitorUploadedBuildSheetThread();
		}
		return managedCloudUtil;
	}
	
	public Thread startMonitorAutoApproveThread() {
		
		Thread autoApproveThread = new Thread() {
			public void run() {
				
				System.out.println("startMonitorAutoApproveThread starting...");
				try {
					System.out.println("startMonitorAutoApproveThread sync");		
					monitorAutoApprovals();		
					System.out.println("startMonitorAutoApproveThread sync complete...");	
					Thread.sleep(5000);					
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		};
		autoApproveThread.setDaemon(true);
		autoApproveThread.start();
		
		return autoApproveThread;
	}

	public Thread startMonitorAccountResourcesThread() {
		
		Thread monitorThread = new Thread() {
			public void run() {
				
				System.out.println("startMonitorAccountResourcesThread starting...");
				try {
					System.out.println("startMonitorAccountResourcesThread sync");		
					monitorAccountResources();		
					System.out.println("startMonitorAccountResourcesThread sync complete...");	
					Thread.sleep(5000);					
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		};
		monitorThread.setDaemon(true);
		monitorThread.start();
		
		return monitorThread;
	}

	public Thread startMonitorUploadedBuildSheetThread() {
		
		Thread monitorThread = new Thread() {
			public void run() {
				
				System.out.println("startMonitorUploadedBuildSheets starting...");
				try {
					System.out.println("startMonitorUploadedBuildSheets sync");		
					monitorUploadedBuildSheets();		
					System.out.println("startMonitorUploadedBuildSheets sync complete...");	
					Thread.sleep(5000);					
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		};
		monitorThread.setDaemon(true);
		monitorThread.start();
		
		return monitorThread;
	}
	
	public void monitorAccountResources() {		
		try {
			
			while(true) {
				int pollingInterval = configAsInt("CLOUDRES", "pollingInterval", 15);
				System.out.println("monitorAccountResources::pollingInterval:"+pollingInterval);
				int sleepInterval = (pollingInterval * 60 * 1000);
				System.out.println("monitorAccountResources::waiting:"+sleepInterval+"ms");				
				Thread.sleep(sleepInterval);
				System.out.println("monitorAccountResources::checking...");
			
				try {
					
					CloudAPI cloudAPI = CloudAPI.getDefault(false);
					if(cloudAPI != null) {
						
						int topLimitValue = configAsInt("CLOUDRES", "toplimit", 95);
						int increment = configAsInt("CLOUDRES", "increment", 1000);
						
						cloudAPI.setApiKey(cloudAPI.getProperties().getProperty("cloudTuningKey"));
						CloudAccount account = cloudAPI.getCloudAccountEx();
						if(account != null) {
							int cpuPercentage = this.getCloudResourcePercentage(CloudResource.CPU);
							System.out.println("CPU:"+account.getCpuLimit()+"\t"+cpuPercentage+"%");
							int memoryPercentage = this.getCloudResourcePercentage(CloudResource.MEMORY);
							System.out.println("MEM:"+account.getMemoryLimit()+"\t"+memoryPercentage+"%");
							int volumePercentage = this.getCloudResourcePercentage(CloudResource.VOLUMES);
							System.out.println("VOL:"+account.getVolumeLimit()+"\t"+volumePercentage+"%");
							
							int tuningEnabled = configAsInt("CLOUDRES", "tuningEnabled", 0);
							if(tuningEnabled > 0) {	
								int cpuLimit = asInt(account.getCpuLimit());
								int memoryLimit = asInt(account.getMemoryLimit());
								int volumeLimit = asInt(account.getVolumeLimit());
								
								if(cpuLimit > 0 && memoryLimit > 0 && volumeLimit > 0) {
									if(cpuPercentage >= topLimitValue) {
										cpuLimit += configAsInt("CLOUDRES", "cpuIncrement", increment);
									}
									if(memoryPercentage >= topLimitValue) {
										memoryLimit += configAsInt("CLOUDRES", "memoryIncrement", increment);
									}
									if(volumePercentage >= topLimitValue) {
										volumeLimit += configAsInt("CLOUDRES", "volumeIncrement", increment);
									}							
		
									String userAccountId = cloudAPI.getUserAccountId();
									if(cpuPercentage >= topLimitValue || memoryPercentage >= topLimitValue || volumePercentage >= topLimitValue) {
										System.out.println("EXTEND TO: cpu:"+cpuLimit+" mem:"+memoryLimit+" vol:"+volumeLimit);
										RESTUtil.ResponseCode responseCode = cloudAPI.setAccountResources(userAccountId, cpuLimit, memoryLimit, volumeLimit);
										if(responseCode != null && responseCode.code == 200) {
											addCloudAuditInfo("project-00000000-0000-0000-0000-00000000000","UPDATE",userAccountId,"ACCOUNT RESOURCES EXTENDED cpu("+cpuPercentage+"%):"+cpuLimit+" mem("+memoryPercentage+"%):"+memoryLimit+" vol("+volumePercentage+"%):"+volumeLimit,1,responseCode.content,responseCode.code);
										} else {
											addCloudAuditInfo("project-00000000-0000-0000-0000-00000000000","UPDATE",userAccountId,"ACCOUNT RESOURCES EXTEND FAILED",1,responseCode.mesage,responseCode.code);
										}
									} else {
										addCloudAuditInfo("project-00000000-0000-0000-0000-00000000000","STATUS",userAccountId,"ACCOUNT RESOURCES cpu("+cpuPercentage+"%):"+cpuLimit+" mem("+memoryPercentage+"%):"+memoryLimit+" vol("+volumePercentage+"%):"+volumeLimit,1,null,1);									
									}
								}
							} else 
								System.out.println("monitorAccountResources::tuning disabled...");
						}
					}
				
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void monitorAutoApprovals() {		
		try {
			
			System.out.println("Cloud Groups\n==============");
			Map<String,String> cloudProjectGroups = loadConfiguration("CLOUDGROUP");
			for(String nextKey : cloudProjectGroups.keySet()) {
				System.out.println(nextKey+": "+cloudProjectGroups.get(nextKey));
			}
			
			while(true) {
				int pollingInterval = configAsInt("CLOUDAPPROVAL", "pollingInterval", 1);
				System.out.println("monitorAutoApprovals::pollingInterval:"+pollingInterval);
				int sleepInterval = (pollingInterval * 60 * 1000);

				int ignoreGroup = configAsInt("CLOUDAPPROVAL", "ignoreGroups", 0);
				System.out.println("monitorAutoApprovals::ignoreGroups:"+ignoreGroup);
				Thread.sleep(sleepInterval);
				System.out.println("monitorAutoApprovals::checking...");
			
				
				try {
					
					CloudAPI cloudAPI = CloudAPI.getDefault(false);
					cloudAPI.setApiKey(cloudAPI.getProperties().getProperty("cloudTuningKey"));

					Map<String,CloudApproval> approvalsList = cloudAPI.getCloudApprovals("pending");
					if(approvalsList != null && approvalsList.size() > 0) {
						
						for(String nextApproval : approvalsList.keySet()) {
							CloudApproval nextCloudApproval = approvalsList.get(nextApproval);
							if(nextCloudApproval != null) {
								String requestUserId = nextCloudApproval.getCreateBy();
								cloudAPI.getUserAccountId();
								for(String cloudGroupInConfig : cloudProjectGroups.keySet()) {
									if(isUserInGroup(cloudProjectGroups.get(cloudGroupInConfig), requestUserId)) {
										System.out.println("Requesting User in:"+cloudProjectGroups.get(cloudGroupInConfig));
										String approval = cloudAPI.setApprovalStatus(nextApproval, "approve");
										System.out.println("approval:"+approval);
										if(approval != null) {
											addCloudAuditInfo("project-00000000-0000-0000-0000-00000000000","UPDATE",nextCloudApproval.getId()+":"+requestUserId,"AUTOAPPROVAL SUCCESS",1,approval,1);
										} else {
											addCloudAuditInfo("project-00000000-0000-0000-0000-00000000000","UPDATE",requestUserId,"AUTOAPPROVAL FAILED",1,null,0);										
										}
										nextCloudApproval = null;
										break;
									}
								}
								
								if(nextCloudApproval != null && ignoreGroup == 1) {
									String approval = cloudAPI.setApprovalStatus(nextApproval, "approve");
									System.out.println("approval:"+approval);
									if(approval != null) {
										addCloudAuditInfo("project-00000000-0000-0000-0000-00000000000","UPDATE",nextCloudApproval.getId()+":"+requestUserId,"AUTOAPPROVAL SUCCESS",1,approval,1);
									} else {
										addCloudAuditInfo("project-00000000-0000-0000-0000-00000000000","UPDATE",requestUserId,"AUTOAPPROVAL FAILED",1,null,0);										
									}									
								}
							}
						}						
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
}
