package com.sollanix.cloudapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.sollanix.cloudapi.model.CloudProject;
import com.sollanix.cloudapi.model.CloudSubproject;
import com.sollanix.processing.monitor.CloudMonitorArtifacts;
import com.sollanix.util.db.SQLUtil;
import com.sollanix.util.git.DRGitUtil;
import com.sollanix.util.string.DRStringUtil;
import java.io.File;
import java.io.FileInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class ManagedCloudUtil {
	
	private CloudAPI cloudApi = null;
	
	/**
	 * Locks artifacts and calls the managed build worker thread.
	 */
	public void monitorUploadedBuildSheets() {
		// Start the artifact monitor, then a number of builder threads that poll it for build sheets.
		final int maxBuildThreads = Integer.parseInt(System.getProperty("cloudMaxBuildThreads","1"));
		try {
			final ManagedCloudUtil mcu = ManagedCloudUtil.getInstance();
			final CloudMonitorArtifacts cma = new CloudMonitorArtifacts(mcu);
			System.out.println("monitorUploadedBuildSheets::Thread cloudMaxBuildThreads:"+maxBuildThreads);
			cma.beginMonitoring();
			Thread.sleep(12000);
			Thread threads[] = new Thread[maxBuildThreads];
			for ( int x=0; x<threads.length; x++ ) {
				threads[x] = new Thread() {
					public void run() {
						System.out.println("monitorUploadedBuildSheets::Thread "+Thread.currentThread().getName()+" started...");
						try {
							while(true) {
								Thread.sleep(5000);
								Properties props = getManagedConfig();
								if ( props != null && !"true".equalsIgnoreCase(props.getProperty("autobuildenable", "false")))
									continue;
								String file = cma.getNextId();
								if ( file != null ) {
									try {
										List<Map<String, Object>> locked = mcu.getLockedArtifact(file);
										if ( locked != null && locked.size()>0 ) {
											Map<String, Object> record = locked.get(0);
											System.out.println("monitorUploadedBuildSheets::locked["+file+"]["+record.get("cloud_user_artifact_id")+"]:["+record.get("cloud_user_artifact_context")+"]"+record.get("cloud_user_artifact_tag"));
											String ritm = props.getProperty("autobuildritm","RITM");
											String tag = (String) record.get("cloud_user_artifact_tag");
											if ( tag != null && tag.startsWith(ritm)) {
												List<Map<String, Object>> contextArtifacts = mcu.getArtifactsByContextId((String) record.get("cloud_user_artifact_context"));
												for ( Map<String, Object> artifact:contextArtifacts ) {
													if ( "converted.yml".equalsIgnoreCase((String) artifact.get("cloud_user_artifact_name")) ) {
														System.out.println("monitorUploadedBuildSheets::FOUND CONTEXT.");
														Map<String, Object> tags = convertTagToJSON((String) artifact.get("cloud_user_artifact_tag"));
														String masteruuid = (String) tags.get("masteruuid");
														String usertag = (String) record.get("cloud_user_artifact_tag");
														System.out.println("monitorUploadedBuildSheets::FOUND BUILD masteruuid:"+masteruuid);
														mcu.startProjectBuildThreaded(masteruuid, 1, usertag, artifact);
														break;
													}
												}
											}
											else {
												mcu.unlockedArtifact(file);
												System.out.println("monitorUploadedBuildSheets::unlocked["+file+"]");
											}
										}
										else {
											System.out.println("monitorUploadedBuildSheets::Nothing to lock.");
										}
									} catch ( Exception e ) {
										e.printStackTrace();
									}
								}
								
							}   
						} catch (InterruptedException e) {
							e.printStackTrace();
							System.out.println("monitorUploadedBuildSheets::Thread "+Thread.currentThread().getName()+" ended...");
						}
					}
				};
				threads[x].start();
				Thread.sleep(3000);
			}
			System.out.println("monitorUploadedBuildSheets::Waiting on threads...");
			for ( int x=0; x<threads.length; x++ ) {
				threads[x].join();
				System.out.println("monitorUploadedBuildSheets::Thread "+x+" ended...");
			}
			Thread.sleep(10000);	
			System.out.println("monitorUploadedBuildSheets::Main Stopping....");
			cma.stopMonitoring();  
			System.out.println("monitorUploadedBuildSheets::Main Shutting down....");
			Thread.sleep(10000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Syncs one project from the cloud into the project cache table.
	 * @param project
	 */
	public void syncCloudProjectToProjectCache(String project) {
		if ( project != null ) {
			try {
				boolean statusRemove = false;
				System.out.println("syncCloudProjectToProjectCache querycloud:"+project);
				String json = null;
				CloudProject cloudProject = null;
				try {
					json = cloudApi.getProject(project);
					if ( json != null ) {
						cloudProject = new CloudProject(json);
						addCloudAuditInfo(project, "STATUS", cloudProject.getName(), "SYNC PROJECT FOUND", 1, null, 1);
					}
					else {
						addCloudAuditInfo(project, "STATUS", "", "SYNC PROJECT NOT FOUND", 1, null, 0);
						statusRemove = true;
					}
				} catch ( Exception e ) {
					System.out.println("syncCloudProjectToProjectCache Exception:"+e.getMessage());
					statusRemove = true;
				}
				CloudProject currentProject = loadProjectFromProjectCacheByProjectId(project);
				if ( currentProject != null && currentProject.getId() != null) {
					//update
					System.out.println("syncCloudProjectToProjectCache query cloud complete:"+project);
					if ( json != null && statusRemove != true ) {
						SQLUtil con = getDataConnection(); 
						System.out.println("syncCloudProjectToProjectCache got getDataConnection");
						SQLUtil.JdbcConnectedStatement stmt = con.prepareStatement("update cloud_project_cache set cloud_project_name = ?,"
								+ "cloud_project_data = ?, cloud_sync_timestamp = CURRENT_TIMESTAMP where cloud_project_id = ?");
						if ( stmt != null) {
							System.out.println("syncCloudProjectToProjectCache got prepareStatement");
							PreparedStatement pstmt = (PreparedStatement) stmt.getJdbcStatement();
							if ( pstmt != null ) {
								pstmt.setString(1, cloudProject.getName());
								pstmt.setString(2, json);
								pstmt.setString(3, project);
								System.out.println("syncCloudProjectToProjectCache updating:"+project);
								addCloudAuditInfo(project, "UPDATE", cloudProject.getName(), "SYNC PROJECT CACHE UPDATE",1,json,1);
								pstmt.execute();	
							}
							pstmt.close();
							stmt.getJdbcConnection().close();
						}
					}
				}
				else if ( json != null && statusRemove != true ){
					//insert
					SQLUtil con = getDataConnection(); 
					System.out.println("syncCloudProjectToProjectCache got getDataConnection");
					SQLUtil.JdbcConnectedStatement stmt = con.prepareStatement("insert into cloud_project_cache (cloud_cache_id,cloud_project_id,cloud_project_name,"
							+ "cloud_project_data,cloud_auditable) "
							+ " values (?,?,?,?,?)");
					if ( stmt != null) {
						System.out.println("syncCloudProjectToProjectCache got prepareStatement");
						PreparedStatement pstmt = (PreparedStatement) stmt.getJdbcStatement();
						if ( pstmt != null ) {
							pstmt.setString(1, UUID.randomUUID().toString());
							pstmt.setString(2, project);
							pstmt.setString(3, cloudProject.getName());
							pstmt.setString(4, json);
							pstmt.setString(5, "I");
							System.out.println("syncCloudProjectToProjectCache updating:"+project);
							pstmt.execute();	
						}
						pstmt.close();
						stmt.getJdbcConnection().close();
						addCloudAuditInfo(project, "CREATE", cloudProject.getName(), "ADD PROJECT CACHE",1,json,1);
					}
				}
				//remove cases
				if ( statusRemove ) {
					//flag as inactive
					SQLUtil con = getDataConnection(); 
					System.out.println("syncCloudProjectToProjectCache removing:"+project);
					SQLUtil.JdbcConnectedStatement stmt = con.prepareStatement("update cloud_project_cache set cloud_project_status = 'D' where cloud_project_id = ?");
					if ( stmt != null ) {
						PreparedStatement pstmt = (PreparedStatement) stmt.getJdbcStatement();
						if ( pstmt != null ) {
							pstmt.setString(1, project);
							pstmt.execute();
							pstmt.close();
						}
						stmt.getJdbcConnection().close();
					}
					addCloudAuditInfo(project, "DELETE", "", "PROJECT REMOVED FROM CACHE",1,null,0);
				}
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Updates the cached JSON of one project from the cloud.
	 * @param project
	 */
	public void syncCloudProjectToProjectJSONCache(String project) {
		if ( project != null ) {
			try {
				boolean statusRemove = false;
				System.out.println("syncCloudProjectToProjectCache querycloud:"+project);
				String json = null;
				CloudProject cloudProject = null;
				try {
					json = cloudApi.getProject(project);
					cloudProject = new CloudProject(json);
				} catch ( Exception e ) {
					System.out.println("syncCloudProjectToProjectCache Exception:"+e.getMessage());
					statusRemove = true;
				}
				System.out.println("syncCloudProjectToProjectCache query cloud complete:"+project);
				if ( json != null ) {
					SQLUtil con = getDataConnection(); 
					System.out.println("syncCloudProjectToProjectCache got getDataConnection");
					SQLUtil.JdbcConnectedStatement stmt = con.prepareStatement("update cloud_project_cache set cloud_project_name = ?,"
							+ "cloud_project_data = ?, cloud_sync_timestamp = CURRENT_TIMESTAMP where cloud_project_id = ?");
					if ( stmt != null) {
						System.out.println("syncCloudProjectToProjectCache got prepareStatement");
						PreparedStatement pstmt = (PreparedStatement) stmt.getJdbcStatement();
						if ( pstmt != null ) {
							pstmt.setString(1, cloudProject.getName());
							pstmt.setString(2, json);
							pstmt.setString(3, project);
							System.out.println("syncCloudProjectToProjectCache updating:"+project);
							pstmt.execute();	
						}
						pstmt.close();
						stmt.getJdbcConnection().close();
					}
				}
				//remove cases
				if ( statusRemove ) {
					//flag as inactive
					SQLUtil con = getDataConnection(); 
					System.out.println("syncCloudProjectToProjectCache removing:"+project);
					SQLUtil.JdbcConnectedStatement stmt = con.prepareStatement("update cloud_project_cache set cloud_project_status = 'D' where cloud_project_id = ?");
					if ( stmt != null ) {
						PreparedStatement pstmt = (PreparedStatement) stmt.getJdbcStatement();
						if ( pstmt != null ) {
							pstmt.setString(1, project);
							pstmt.execute();
							pstmt.close();
						}
						stmt.getJdbcConnection().close();
					}
				}
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	
	public static ManagedCloudUtil startProjectCacheSync() {
		final ManagedCloudUtil mcu = ManagedCloudUtil.getInstance();
		if ( mcu != null ) {
			mcu.startProjectCacheSyncThread();
			
		}
		return mcu;
	}
	
	/**
	 * Start a thread that will periodically sync all the projects for the default creator
	 * with the CloudProjectCache table.
	 * @return
	 */
	public Thread startProjectCacheSyncThread() {
		Thread t = new Thread() {
			public void run() {
				System.out.println("startProjectCacheSync starting...");
				try {
					Thread.sleep(120000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				while ( true ) {
					try {
						System.out.println("startProjectCacheSync sleeping...");
						Thread.sleep(120000);
						Map<String, CloudProject> hashProjects = getProjectsFromCloudByCreator(System.getProperty("cloudDefaultCreator","default.creator@creator.example"), false);
						for ( String key:hashProjects.keySet() ) {
							CloudProject cp = hashProjects.get(key);
							if ( cp != null && cp.getName() != null ) {
								System.out.println("startProjectCacheSync sync for:"+key+"["+cp.getName()+"]");
								syncCloudProjectToProjectCache(key);
								System.out.println("startProjectCacheSync sync complete...");
							}
							Thread.sleep(5000);
						}
					} catch ( Exception e ) {
						e.printStackTrace();
					}
				}
			}
				
		};
		t.setDaemon(true);
		t.start();
		return t;
	}
	
	
	public Thread startCloudBuildThread() {
		Thread t = new Thread() {
			public void run() {
				System.out.println("startCloudBuildThread starting...");
				while ( true ) {
					try {
						System.out.println("startCloudBuildThread sleeping...");
						Thread.sleep(120000);
						getDataConnection();
						Map<String, CloudProject> hashProjects = loadProjects();
						for ( String key:hashProjects.keySet() ) {
							CloudProject cp = hashProjects.get(key);
							if ( cp != null && cp.getName() != null ) {
								System.out.println("startCloudBuildThread sync for:"+key+"["+cp.getName()+"]");
								syncCloudProjectToProjectCache(key);
								System.out.println("startCloudBuildThread sync complete...");
							}
							Thread.sleep(5000);
						}
					} catch ( Exception e ) {
						e.printStackTrace();
					}
				}
			}
				
		};
		t.setDaemon(true);
		t.start();
		return t;
	}
	
	
	/**
	 * Creates/loads a map of the file name with its role overrides
	 * @return
	 */
	public Map<String, CloudBuildConfig> getUserRoleOverrides() {
		Map<String, CloudBuildConfig> hashOverrides = null;
		try {
			ObjectMapper om = new ObjectMapper(new YAMLFactory());
			hashOverrides = new HashMap<String, CloudBuildConfig>();
			if ( System.getProperty("esmanaged.configpath") != null ) {
				String path = System.getProperty("esmanaged.configpath");
				File file = new File(path);
				if ( file.exists() && file.isDirectory()) {
					File files[] = file.listFiles();
					if ( files != null && files.length > 0 ) {
						//We have files lets lookup the matching role overrides
						for ( File f:files ) {
							CloudBuildConfig cfg = om.readValue(f, CloudBuildConfig.class);
							hashOverrides.put(f.getName(), cfg);
						}
					}
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return hashOverrides;
	}
	
	public CloudSubproject validateSubProjectName(String cloud_id, String subProjectName) {
		CloudSubproject subProject = null;
		SQLUtil conn = getCloudDataConnection();
		if ( conn != null ) {
			try {
				SQLUtil.JdbcConnectedStatement stmt = conn.prepareStatement("select * from subprojects where project_id=? and name=?");
				if ( stmt != null ) {
					PreparedStatement pstmt = (PreparedStatement) stmt.getJdbcStatement();
					if ( pstmt != null ) {
						pstmt.setString(1, cloud_id);
						pstmt.setString(2, subProjectName);
						ResultSet rs = pstmt.executeQuery();
						if ( rs.next() ) {
							subProject = new CloudSubproject(rs.getString("id"), rs.getString("name"));
						}
						rs.close();
						pstmt.close();
					}
					stmt.getJdbcConnection().close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return subProject;
	}
	
	
	public static String getCatalogLocation() {
		return System.getProperty("esmanaged.catalog");
	}
	
	
	public CloudBuildConfig loadConfiguration(File src) {
		CloudBuildConfig conf = null;
		if ( src != null && src.exists() ) {
			ObjectMapper om = new ObjectMapper(new YAMLFactory());
			try {
				CloudBuildConfig bc = om.readValue(src, CloudBuildConfig.class);
				conf = bc;
				conf.setSrcYml(DRStringUtil.readFileToString(src));
			} catch ( Exception e ) {
				// an unreadable file yields no configuration
			}
		}
		return conf;
	}
	
	public static CloudBuildConfig loadConfigurationFromString(String src) {
		CloudBuildConfig conf = null;
		if ( src != null ) {
			ObjectMapper om = new ObjectMapper(new YAMLFactory());
			try {
				CloudBuildConfig bc = om.readValue(src, CloudBuildConfig.class);
				conf = bc;
				conf.setSrcYml(src);
			} catch ( Exception e ) {
				// unparsable yml yields no configuration
			}
		}
		return conf;
	}
	
	/**
	 * Grasp all the yml entires from the catalog location
	 * @return
	 */
	public Map<String, CloudBuildConfig> getCatalogEntries() {
		Map<String, CloudBuildConfig> hash = null;
		try {
			ObjectMapper om = new ObjectMapper(new YAMLFactory());
			hash = new HashMap<String, CloudBuildConfig>();
			if ( System.getProperty("esmanaged.catalog") != null ) {
				String path = System.getProperty("esmanaged.catalog");
				File file = new File(path);
				if ( file.exists() && file.isDirectory()) {
					File files[] = file.listFiles();
					if ( files != null && files.length > 0 ) {
						//Load every yml file in the catalog
						for ( File f:files ) {
							if ( f.isFile() && f.getName().endsWith(".yml") ) {
								try {
									CloudBuildConfig cfg = om.readValue(f, CloudBuildConfig.class);
									if ( cfg != null ) {
										hash.put(f.getCanonicalPath(), cfg);
										cfg.setSrcYml(DRStringUtil.readFileToString(f));
									}
								} catch ( Exception e ) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return hash;
	}
	
	
	/**
	 * Grasp all the yml entires from the catalog location, cloned or pulled for the given branch
	 * @return
	 */
	public Map<String, CloudBuildConfig> getCatalogEntries(String branch) {
		Map<String, CloudBuildConfig> hash = null;
		try {
			ObjectMapper om = new ObjectMapper(new YAMLFactory());
			hash = new HashMap<String, CloudBuildConfig>();
			if ( System.getProperty("esmanaged.catalog") != null ) {
				String path = System.getProperty("esmanaged.catalog");
				String repoUrl = System.getProperty("catalog.git","https://git.example/ES/SRE/managed-builds/managed-catalog/catalog.git");
				String repoUser = System.getProperty("catalog.git.user","svc_catalog_user");
				String repoPassword = System.getProperty("catalog.git.pw","CHANGE_ME");
				//Make branch specific directory for these so we dont get in the main dir.
				File file = new File(path+"."+branch);
				System.out.println("getCatalogEntries["+branch+"]:"+file);
				if ( !file.exists() ) {
					DRGitUtil.cloneRepo(repoUrl, file.getCanonicalPath(), branch, repoUser, repoPassword);
					DRGitUtil.findRepo(file.getCanonicalFile().getCanonicalPath());
				}
				else {
					DRGitUtil.findRepo(file.getCanonicalPath());
					DRGitUtil.pull(file, repoUser, repoPassword);
				}
				if ( file.exists() && file.isDirectory()) {
					File files[] = file.listFiles();
					if ( files != null && files.length > 0 ) {
						//Load every yml file in the catalog
						for ( File f:files ) {
							if ( f.isFile() && f.getName().endsWith(".yml") ) {
								try {
									CloudBuildConfig cfg = om.readValue(f, CloudBuildConfig.class);
									if ( cfg != null ) {
										hash.put(f.getCanonicalPath(), cfg);
										cfg.setSrcYml(DRStringUtil.readFileToString(f));
									}
								} catch ( Exception e ) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return hash;
	}
	
	
	public Properties getManagedConfig() {
		Properties properties = new Properties();
		try {
			if ( System.getProperty("esmanaged.configfile") != null ) {
				String path = System.getProperty("esmanaged.configfile");
				File file = new File(path);
				if ( file.exists() && !file.isDirectory()) {
					FileInputStream instr = new FileInputStream(file);
					if ( instr != null ) {
						try {
							properties.load(instr);
						} catch (Exception e) {
							e.printStackTrace();
						}finally {
							if ( instr != null )
								instr.close();
						}
					}
				}
			}
		} catch ( Exception e )  {
			e.printStackTrace();
		}
		return properties;
	}
	
	
	
	/**
	 * Returns a map of uuid to path
	 * @param ogHash
	 * @return
	 */
	public static Map<String, String> toFileIds(Map<String, CloudBuildConfig> ogHash ) {
		Map<String, String> hash = new HashMap<String, String>();
		for ( String key: ogHash.keySet() ) {
			CloudBuildConfig s = ogHash.get(key);
			if ( s != null && s.getConfig() != null )
				hash.put((String) s.getConfig().get("uuid"),key);
		}
		return hash;
	}
	
	
	public static Map<String, CloudProject> toProjectsNames(Map<String, CloudProject> ogHash, boolean lowercase ) {
		Map<String, CloudProject> hash = new HashMap<String, CloudProject>();
		for ( String key: ogHash.keySet() ) {
			CloudProject s = ogHash.get(key);
			if ( s != null && s.getName() != null ) {
				if ( lowercase ) {
					hash.put(s.getName().toLowerCase(),s);
				}
				else {
					hash.put(s.getName(),s);
				}
			}
		}
		return hash;
	}
	
	public boolean addNetworkConnection(String type, String project, String subproject, String vmOrAccount, String driver, CloudNetworkUtil.PORTDIRECTION portdirection, List<Integer> ports, CloudNetworkUtil.PORTTYPE portType, String fromAddress) {
		
		CloudAPI api = CloudAPI.getDefault(false);
		if ( api != null ) {
			Map<String, CloudProject> projects = loadProjects();
			if ( !project.startsWith("project-") ) {
				projects = toProjectsNames(projects, true);
			}
			if ( projects != null ) {
				CloudProject pp = null;
				if ( !project.startsWith("project-") ) {
					pp = projects.get(project.toLowerCase());
				}
				else {
					pp = projects.get(project);
				}
				if ( pp != null ) {
					String subprojectid = null;
					if ( !subproject.startsWith("subproject-") ) {
						subprojectid = pp.getSubProjectIdByName(subproject);
					}
					else {
						subprojectid = subproject;
					}
					if ( subprojectid != null ) {
						Map<String, String> subprojecttiers = pp.getSubProjectTiersById(subprojectid);
						if ( subprojecttiers != null ) {
							String tierid = subprojecttiers.get(vmOrAccount.toLowerCase());
							if ( tierid != null && ports != null ) {
								for ( int i:ports  ) {
									String jsonReturn = null;
									if ( portdirection == CloudNetworkUtil.PORTDIRECTION.IN_TO_TIER ) {
										jsonReturn = api.createNetworkAccess(""+i, tierid, tierid, driver, portType.toString().toLowerCase(), type, fromAddress);
									}
									else {
										jsonReturn = api.createNetworkAccess(""+i, tierid, driver, tierid, portType.toString().toLowerCase(), type, fromAddress);
									}
									System.out.println(jsonReturn);
									
								}
							}
						}
						
					}
				}
			}
		}
		return false;
	}
	
		

}
