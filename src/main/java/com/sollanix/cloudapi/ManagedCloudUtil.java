package com.sollanix.cloudapi;
import com.sollanix.cloudapi.model.CloudBuild;
import com.sollanix.cloudapi.model.CloudProject;
import com.sollanix.util.db.SQLUtil;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Utilities supporting integrations that need access to Cloud Manager cached data. 
 * Provides access and maintenance for cached cloud projects and configurations.
 */
public class ManagedCloudUtil {

	public static enum ProjectCacheType {
		nonprod,
		prod
	}

	/**
	 * Buffered build log message waiting to be written by the log thread.
	 */
	class MCULogEntry {
		String uuid;
		int type;
		String mime;
		String message;
	}

	public static final String CONF_CLOUDRES = "CLOUDRES";
	public static final String CONF_CLOUDAPPROVAL = "CLOUDAPPROVAL";

	public static final String ESMANAGED_CONFIGPATH = "esmanaged.configpath";
	public static final String ESMANAGED_CATALOGPATH = "esmanaged.catalog";
	public static final String ESMANAGED_CONFIGFILE = "esmanaged.configfile";

	private static String gDataUrl = null;
	private static String gDataUsr = null;
	private static String gDataPwd = null;
	private static String gCloudUrl = null;
	private static String gCloudUsr = null;
	private static String gCloudPwd = null;

	static LinkedBlockingQueue<MCULogEntry> messages = new LinkedBlockingQueue<MCULogEntry>(1000);
	static Thread logThread = null;
	private static String resDSName = null;

	private DataSource dataSource;
	private static String resCLOUDDSName = null;

	private DataSource dataSourceCloud;

	private CloudAPI cloudApi = null;

	private String host = null;
	private String user = null;
	private String password = null;
	private String url = null;

	private String cloud_host = null;
	private String cloud_user = null;
	private String cloud_password = null;
	private String cloud_url = null;

	public static final String CONST_MIME_EXCEL_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	public static final int AUDIT_DEFAULT_USER = 1;
	public static final String AUDIT_DEFAULT_UUID = "project-00000000-0000-0000-0000-00000000000";

	private synchronized void lookupDataSource() {
		// jobs context
		if (ManagedCloudUtil.resDSName == null) {

			String [] paths = {"DSTAuto", "/DSTAuto", "jdbc/DSTAuto", "java:comp/env/jdbc/DSTAuto"};
			for (String path : paths) {
				try {
					DataSource ds = (DataSource)new InitialContext().lookup(path);
					if (ds!=null) {
						System.out.println("\t\tManagedCloudUtil::contextInitialized::FOUND:"+path);
						Connection conn = ds.getConnection();
						if (conn!=null) {
							ManagedCloudUtil.resDSName = path;
							conn.close();
							break;
						}
					}
				} catch (Exception nx) {
				}
			}
		}

		// use managed config values
		if (dataSource==null) {
			Properties props = getManagedConfig();
			if (props!=null) {
				host = props.getProperty("database.host");
				user = props.getProperty("database.user");
				password = props.getProperty("database.password");
				url = props.getProperty("database.url");
			}
		}

	}

	private synchronized void lookupCloudDataSource() {
		// esmanaged context
		if (ManagedCloudUtil.resCLOUDDSName == null) {

			String [] paths = {"CloudDB", "/CloudDB", "jdbc/CloudDB", "java:comp/env/jdbc/CloudDB"};
			for (String path : paths) {
				try {
					DataSource ds = (DataSource)new InitialContext().lookup(path);
					if (ds!=null) {
						Connection conn = ds.getConnection();
						if (conn!=null) {
							ManagedCloudUtil.resCLOUDDSName = path;
							conn.close();
							break;
						}
					}
				} catch (Exception nx) {
				}
			}
		}

		// use managed config values
		if (dataSource==null) {
			Properties props = getManagedConfig();
			if (props!=null) {
				cloud_host = props.getProperty("cloud.database.host");
				cloud_user = props.getProperty("cloud.database.user");
				cloud_password = props.getProperty("cloud.database.password");
				cloud_url = props.getProperty("cloud.database.url");
			}
		}

	}

	/**
	 * Sets the fall back datasource connection information to be used when a resource or 
	 * configured environment is not available.
	 * 
	 * @param jdbc_dburl - JDBC database URL fall back connection parameter.
	 * @param jdbc_dbusr - JDBC database USER fall back credential parameter.
	 * @param jdbc_dbpwd - JDBC database PASSWORD fall back credential parameter.
	 * @param cloud_dburl - JDBC CLOUD database URL fall back connection parameter.
	 * @param cloud_dbusr - JDBC CLOUD database USER fall back credential parameter.
	 * @param cloud_dbpwd - JDBC CLOUD database PASSWORD fall back credential parameter.
	 */
	public static void setGlobalEnvironment(String jdbc_dburl, String jdbc_dbusr, String jdbc_dbpwd, String cloud_dburl, String cloud_dbusr, String cloud_dbpwd) {
		gDataUrl = jdbc_dburl;
		gDataUsr = jdbc_dbusr;
		gDataPwd = jdbc_dbpwd;
		gCloudUrl = cloud_dburl;
		gCloudUsr = cloud_dbusr;
		gCloudPwd = cloud_dbpwd;

	}

	/**
	 * Sets the fall back datasource connection information to be used when a resource or 
	 * configured environment is not available.
	 * 
	 * @param jdbc_dburl - JDBC database URL fall back connection parameter.
	 * @param jdbc_dbusr - JDBC database USER fall back credential parameter.
	 * @param jdbc_dbpwd - JDBC database PASSWORD fall back credential parameter.
	 */
	public static void setGlobalDataConnection(String jdbc_dburl, String jdbc_dbusr, String jdbc_dbpwd) {
		gDataUrl = jdbc_dburl;
		gDataUsr = jdbc_dbusr;
		gDataPwd = jdbc_dbpwd;
	}

	/**
	 * Sets the fall back cloud datasource connection information to be used when a resource or 
	 * configured environment is not available.
	 *
	 * @param cloud_dburl - JDBC CLOUD database URL fall back connection parameter.
	 * @param cloud_dbusr - JDBC CLOUD database USER fall back credential parameter.
	 * @param cloud_dbpwd - JDBC CLOUD database PASSWORD fall back credential parameter.
	 */
	public static void setGlobalCloudDataConnection(String cloud_dburl, String cloud_dbusr, String cloud_dbpwd) {
		gCloudUrl = cloud_dburl;
		gCloudUsr = cloud_dbusr;
		gCloudPwd = cloud_dbpwd;
	}


	/**
	 * Provides the default instance for ManagedCloudUtil tools support.
	 *
	 * @return ManagedCloudUtil instance.
	 */
	public static ManagedCloudUtil getInstance() {
		CloudAPI cloudapi = CloudAPI.getDefault(false);
		return new ManagedCloudUtil(cloudapi); 
	}

	/**
	 * Provides instance for ManagedCloudUtil tools support that makes use of the provided account credentials.
	 *
	 * @param account - account used to acquire access with the appropriate permission for the activities to be supported.
	 * @param key - associated security key that enables the account to be used to login and perform activities.
	 *
	 * @return ManagedCloudUtil instance.
	 */
	public static ManagedCloudUtil getInstance(String account, String key) {
		CloudAPI cloudapi = CloudAPI.getInstance(account, key, false);
		ManagedCloudUtil mcu = new ManagedCloudUtil(cloudapi); 
		return mcu;
	}

	private ManagedCloudUtil(CloudAPI cloudapi) {
		cloudApi = cloudapi;

		try {
			this.lookupDataSource();

			// use resource...
			if (resDSName!=null)
				dataSource = (DataSource)new InitialContext().lookup(resDSName);

			this.lookupCloudDataSource();

			// use resource...
			if (resCLOUDDSName!=null)
				dataSourceCloud = (DataSource)new InitialContext().lookup(resCLOUDDSName);

			if (logThread==null) {
				logThread = new Thread() {
					public void run() {
						try {
							while(true) {
								MCULogEntry me = messages.take();
								if (me!=null) {
									writeBufferedBuildLogMessage(me.uuid, me.type, me.mime, me.message); 
								}
									
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				};
				logThread.setDaemon(true);
			}
		} catch (NamingException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Sets the fall back datasource connection information to be used with supporting ManagedCloudUtil activities 
	 * and overrides any previous settings.
	 *
	 * @param host - database server host name.
	 * @param user - database server access user name.
	 * @param password - database server access password.
	 * @param url - JDBC database URL for driver to connect.
	 */
	public void setDataConnection(String host, String user, String password, String url) {
		this.host = host;
		this.user = user;
		this.password = password;
		this.url = url;
		this.dataSource = null;
	}

	/**
	 * Sets the fall back cloud datasource connection information to be used with supporting ManagedCloudUtil activities 
	 * and overrides any previous settings.
	 *
	 * @param host - database server host name.
	 * @param user - database server access user name.
	 * @param password - database server access password.
	 * @param url - JDBC database URL for driver to connect.
	 */
	public void setCloudDataConnection(String host, String user, String password, String url) {
		this.cloud_host = host;
		this.cloud_user = user;
		this.cloud_password = password;
		this.cloud_url = url;
		this.dataSourceCloud = null;
	}

	/**
	 * Provides connection utility.
	 *
	 * @return SQLUtil configured connection resource for the datasource environment.
	 */
	public SQLUtil getDataConnection() {
		if (dataSource==null && (url!=null)) {
			return new SQLUtil(this.host, this.user, this.password, this.url);
		} else if (dataSource==null && (ManagedCloudUtil.gDataUrl!=null) && (ManagedCloudUtil.gDataUsr!=null) && (ManagedCloudUtil.gDataPwd!=null)) {
			return new SQLUtil(this.host, ManagedCloudUtil.gDataUsr, ManagedCloudUtil.gDataPwd, ManagedCloudUtil.gDataUrl);
		} else {
			return new SQLUtil(dataSource);
		}
	}

	/**
	 * Provides connection utility.
	 *
	 * @return SQLUtil configured connection resource for the cloud environment.
	 */
	public SQLUtil getCloudDataConnection() {
		if (dataSourceCloud==null && (cloud_url!=null)) {
			return new SQLUtil(this.cloud_host, this.cloud_user, this.cloud_password, this.cloud_url);
		} else if (dataSourceCloud==null && (ManagedCloudUtil.gCloudUrl!=null) && (ManagedCloudUtil.gCloudUsr!=null) && (ManagedCloudUtil.gCloudPwd!=null)) {
			return new SQLUtil(this.host, ManagedCloudUtil.gCloudUsr, ManagedCloudUtil.gCloudPwd, ManagedCloudUtil.gCloudUrl);
		} else {
			return new SQLUtil(dataSourceCloud);
		}
	}

	/**
	 * Provides the cached cloud projects that are not deleted.
	 * 
	 * Returned Map of cloud Projects with projectId as the key and CloudProject value.
	 *
	 * @return the Map of all cached cloud projects.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, CloudProject> loadProjects() {

		Map<String,CloudProject> projects = new HashMap<String,CloudProject>();

		SQLUtil jdbcUtils = this.getDataConnection();
		if (jdbcUtils!=null) {
			
			String sql = "select cloud_project_id,cloud_project_data from cloud_project_cache where cloud_project_status != 'D'";
			List<Map<String,Object>> cachedEnvs = jdbcUtils.executeSQLWithResult(sql);
			if (cachedEnvs!=null && cachedEnvs.size()>0) {
				
				System.out.println("loadProjects:"+cachedEnvs.size());
				for (Map<String,Object> entry : cachedEnvs) {
					String projectId = (String)entry.get("cloud_project_id");
					String projectJson = (String)entry.get("cloud_project_data");

					CloudProject p = new CloudProject(projectJson);
					
					projects.put(projectId, p);
				}
			}
		}
		
		return projects;
	}

	/**
	 * Provides the configuration details for the managed group and cloud environment.
	 * 
	 * The mapping of configurations is read from the DRConfiguration database table.
	 * 
	 * @param group - managed group used to scope the configuration values relevant to this context.
	 * @param env - target cloud environment in which that group details are associated.
	 *              
	 * @return map of all configuration details that were collected for the specified group and environment.
	 */
	public Map<String,String> loadConfiguration(String group, String env) {

		Map<String,String> config = new HashMap<String,String>();

		SQLUtil jdbcUtils = this.getDataConnection();
		if (jdbcUtils != null) {

			// PreparedStatement using the data connection
			SQLUtil.JdbcConnectedStatement jcp = jdbcUtils.prepareStatement("SELECT DR_CFG_NAME,DR_CFG_VALUE FROM DRConfiguration where DR_CFG_GROUP = ? and DR_CFG_ENV = ?");
			if (jcp != null) {
				PreparedStatement ps;
				try {
					ps = (PreparedStatement) jcp.getJdbcStatement();
					if (ps != null) {
						try {
							ps.setString(1, group);
							ps.setString(2, env);

							// Execute query
							ResultSet rs = ps.executeQuery();

							// Convert to list of row maps
							@SuppressWarnings("unchecked")
							List<Map<String, String>> al = (List<Map<String, String>>)SQLUtil.toList(jcp.getJdbcConnection(),rs);

							if (al != null) {
								for (Map<String, String> row : al) {
									config.put(row.get("DR_CFG_NAME"), row.get("DR_CFG_VALUE"));
								}
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}
						ps.close();
						jcp.getJdbcConnection().close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		return config;
	}

	/**
	 * Provides the configuration details for the managed group.
	 * 
	 * The mapping of configurations is read from the DRConfiguration database table for the 
	 * cloud environment 'DEFAULT'.
	 *              
	 * @param group - managed group used to scope the configuration values relevant to this context.
	 *              
	 * @return map of all configuration details that were collected for the specified group.
	 */
	public Map<String,String> loadConfiguration(String group) {
		Map<String,String> config = new HashMap<String,String>();

		SQLUtil jdbcUtils = this.getDataConnection();
		if (jdbcUtils != null) {

			// PreparedStatement using the data connection
			SQLUtil.JdbcConnectedStatement jcp = jdbcUtils.prepareStatement("SELECT DR_CFG_NAME,DR_CFG_VALUE FROM DRConfiguration where DR_CFG_GROUP = ? and DR_CFG_ENV = 'DEFAULT'");
			if (jcp != null) {
				PreparedStatement ps;
				try {
					ps = (PreparedStatement) jcp.getJdbcStatement();
					if (ps != null) {
						try {
							ps.setString(1, group);

							// Execute query
							ResultSet rs = ps.executeQuery();

							// Convert to list of row maps
							@SuppressWarnings("unchecked")
							List<Map<String, String>> al = (List<Map<String, String>>)SQLUtil.toList(jcp.getJdbcConnection(),rs);

							if (al != null) {
								for (Map<String, String> row : al) {
									config.put(row.get("DR_CFG_NAME"), row.get("DR_CFG_VALUE"));
								}
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}
						ps.close();
						jcp.getJdbcConnection().close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}


		return config;
	}

	/**
	 * Provides the list of cached cloud projects that are not deleted.
	 *
	 * @return the list of cached cloud project Id values.
	 */
	public List<String> getCachedCloudProjectsIds() {
		
		List<String> ids = new ArrayList<String>();
		SQLUtil jdbcUtils = this.getDataConnection();
		if (jdbcUtils!=null) {
			
			String sql = "select cloud_project_id from cloud_project_cache where cloud_project_status != 'D'";
			List<Map<String,Object>> cachedEnvs = jdbcUtils.executeSQLWithResult(sql);
			for (Map<String,Object> entry : cachedEnvs) {
				String projectId = (String)entry.get("cloud_project_id");
				ids.add(projectId);
			}
		}
		
		return ids;
	}


	/**
	 * Not implemented; always returns null.
	 *
	 * @param name - partial display name of the project.
	 *
	 * @return null.
	 */
	public Map<String,CloudProject> loadProjectsLike(String name) {
		return null;
	}
	
	
	/**
	 * Not implemented; always returns null.
	 *
	 * @param appId - identifier string of the project.
	 *
	 * @return null.
	 */
	public Map<String,CloudProject> loadProjectsWith(String appId) {
		return null;
	}

	/**
	 * Not implemented; always returns null.
	 * 
	 * @param project - collection of cached project details supporting the target project.
	 * @param build - corresponding build information for the instance to be created.
	 * 
	 * @return null.
	 */
	public String queueCreateInstance(CloudProject project, CloudBuild build) {
		return null;
	}

	/**
	 * Start ProjectCacheMonitorThread and return instance of ManagedCloudUtil running the
	 * ProjectCacheMonitorThread allocations.
	 * 
	 * @param floor - threshold level to be maintained.
	 * 
	 * @return ManagedCloudUtil instance.
	 */
	public static ManagedCloudUtil startProjectCacheMonitor(int floor) {

		ManagedCloudUtil mcu = ManagedCloudUtil.getInstance();
		if (mcu!=null) {
			mcu.startProjectCacheMonitorThread(floor);
		}
		return mcu;
	}

	/**
	 * Start ProjectCacheMonitorThread that maintains the amount of cached projects based on
	 * the provided cache threshold level.
	 * 
	 * Two cache pools are maintained, production and nonproduction environments.
	 * The levels are maintained independently.
	 * 
	 * The thread is a daemon thread.
	 * 
	 * @param threshold - level of the minimum cached environments to be maintained.
	 * 
	 * @return the running daemon thread.
	 */
	private Thread startProjectCacheMonitorThread(int threshold) {
		Thread t = new Thread() {
			public void run() {
				System.out.println("startProjectCacheMonitor starting...");

				// initial delay before the first check
				try {
					Thread.sleep(2*60000);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}

				while(true) {
					try {
						System.out.println("startProjectCacheMonitor sleeping...");
						Thread.sleep(60000);

						SQLUtil jdbcUtils = getDataConnection();

						// check for cache profile thresholds
						System.out.println("startProjectCacheMonitor check nonprod...");
						int count = getProjectCacheEntryCount(ProjectCacheType.nonprod);
						if (count<=threshold) {
							System.out.println(count);
							System.out.println("startProjectCacheMonitor allocating more nonprod level: "+count);

							for (int i=0; i<2; i++)
								addCloudProjectToProjectCache(jdbcUtils, false);

							count = getProjectCacheEntryCount(ProjectCacheType.nonprod);

							System.out.println("startProjectCacheMonitor allocating new nonprod level: "+count);

						} else {
							System.out.println("startProjectCacheMonitor nonprod threshold not met...");
						}
						
						System.out.println("startProjectCacheMonitor check prod...");
						count = getProjectCacheEntryCount(ProjectCacheType.prod);
						if (count<=threshold) {
							System.out.println(count);
							System.out.println("startProjectCacheMonitor allocating more prod level: "+count);
							
							for (int i=0; i<2; i++)
								addCloudProjectToProjectCache(jdbcUtils, true);
							
							count = getProjectCacheEntryCount(ProjectCacheType.prod);

							System.out.println("startProjectCacheMonitor allocating new prod level: "+count);

						} else {
							System.out.println("startProjectCacheMonitor prod threshold not met...");
						}
					} catch (Exception e) {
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
	 * Request an new cloud project to be added to the cache.
	 * 
	 * @param prod - cached project is production when true, nonproduction when false.
	 * @param api - CloudAPI instance used for creating the new project.
	 * 
	 * @return the new CloudProject created for the cached project pool.
	 */
	public CloudProject createCacheProject(CloudAPI api, boolean prod) {

		String projdata = null;
		List<Map<String,Map<String,String>>> subprojects = new ArrayList<Map<String,Map<String,String>>>();

		String compliance = "nonprod";
		if (prod)
			compliance = "prod";

		String projectName = "ZZ-CACHE-"+compliance.toUpperCase()+"-"+UUID.randomUUID().toString();
		
		if (projectName!=null) {

			for (String subprojectName : CloudAPI.subprojectNamesForAppId) {
				Map<String,Map<String,String>> content = new HashMap<String,Map<String,String>>();
				Map<String,String> details = new HashMap<String,String>();
				details.put("compliance", compliance);

				// prod becomes auditable indicator
				details.put("auditable", ((compliance.equalsIgnoreCase("prod"))?"true":"false"));
				details.put("name", subprojectName);
				details.put("externalId", "");
				details.put("environment", CloudAPI.subprojectEnvs.get(subprojectName));

				content.put(subprojectName, details);
				subprojects.add(content);
			}

			projdata = api.createProject(projectName, "CMDB", "na-central-kc", "19440", api.getUserAccountId(), "1", "1", "1", null, subprojects);
		}

		System.out.println("createCacheProject:"+projdata);
		if (projdata!=null)
			return new CloudProject(projdata);
		else
			return null;
	}

	/**
	 * Request an new named cloud project to be added to the cache.
	 * 
	 * @param pname - cloud project name to be generated.
	 * @param appId - cloud project application identification assigned to this context.
	 * @param prod - cached project is production when true, nonproduction when false.
	 * @param api - CloudAPI instance used for creating the new project.
	 * 
	 * @return the new CloudProject created for the cached project pool.
	 */
	public CloudProject createNamedCacheProject(CloudAPI api, String pname, String appId, boolean prod) {
		return createNamedCacheProject(api, pname, appId, null, prod);
	}

	/**
	 * Request an new named cloud project to be added to the cache.
	 * 
	 * @param pname - cloud project name to be generated.
	 * @param appId - cloud project application identification assigned to this context.
	 * @param delegation - domain delegation identifier for the project.
	 * @param prod - cached project is production when true, nonproduction when false.
	 * @param api - CloudAPI instance used for creating the new project.
	 * 
	 * @return the new CloudProject created for the cached project pool.
	 */
	public CloudProject createNamedCacheProject(CloudAPI api, String pname, String appId, String delegation, boolean prod) {
		return createNamedCacheProject(api, pname, appId, delegation, prod, null);
	}
	
	/**
	 * Request an new named cloud project to be added to the cache.
	 * 
	 * @param pname - cloud project name to be generated.
	 * @param appId - cloud project application identification assigned to this context.
	 * @param delegation - domain delegation identifier for the project.
	 * @param prod - cached project is production when true, nonproduction when false.
	 * @param api - CloudAPI instance used for creating the new project.
	 * @param acceptedContractId - account used instead of the api user account when provided.
	 * 
	 * @return the new CloudProject created for the cached project pool.
	 */
	public CloudProject createNamedCacheProject(CloudAPI api, String pname, String appId, String delegation, boolean prod, String acceptedContractId) {

		String projdata = null;
		List<Map<String,Map<String,String>>> subprojects = new ArrayList<Map<String,Map<String,String>>>();

		String compliance = "nonprod";
		if (prod)
			compliance = "prod";

		if (pname!=null) {

			for (String subprojectName : CloudAPI.subprojectNamesForAppId) {
				Map<String,Map<String,String>> content = new HashMap<String,Map<String,String>>();
				Map<String,String> details = new HashMap<String,String>();
				details.put("compliance", compliance);

				// prod becomes auditable indicator
				details.put("auditable", ((compliance.equalsIgnoreCase("prod"))?"true":"false"));
				details.put("name", subprojectName);
				details.put("externalId", "");
				details.put("environment", CloudAPI.subprojectEnvs.get(subprojectName));
				if (delegation!=null)
					details.put("domainDelegation", delegation);

				content.put(subprojectName, details);
				subprojects.add(content);
			}

			String contractId = api.getUserAccountId();
			if (acceptedContractId!=null)
				contractId = acceptedContractId;
			if (contractId!=null) {
				projdata = api.createProject(pname, "CMDB", "na-central-kc", appId, contractId, "1", "1", "1", delegation, subprojects);
			} else {
				System.err.println("createNamedCacheProject::Error Missing Account:"+projdata);
			}
		}

		System.out.println("createNamedCacheProject:"+projdata);
		if (projdata!=null) {
			CloudProject cp = new CloudProject(projdata);
			
			// Record initial audit entry
			this.addCloudAuditInfo(cp.getId(), "CREATE", api.getUserAccountId(), "CLOUD PROJECT:"+pname, ManagedCloudUtil.AUDIT_DEFAULT_USER, projdata, 1);

			return cp;
		} else {
			this.addCloudAuditInfo(ManagedCloudUtil.AUDIT_DEFAULT_UUID, "CREATE", acceptedContractId, "FAILED CLOUD PROJECT:"+pname, ManagedCloudUtil.AUDIT_DEFAULT_USER, null, 0); 
			return null;
		}
	}

	/**
	 * Inserts a new cloud project to the cache.
	 * 
	 * @param prod - cached project is production when true, nonproduction when false.
	 * @param jdbcUtils - database connection utility.
	 */
	protected void addCloudProjectToProjectCache(SQLUtil jdbcUtils, boolean prod) {

		CloudAPI api = CloudAPI.getDefault();
		CloudProject p = this.createCacheProject(api, prod);
		if (p!=null) {

			String cloud_auditable = "N";
			if (prod)
				cloud_auditable = "Y";

			String sql = "insert into cloud_project_cache "+
					" ( cloud_cache_id, cloud_project_id, cloud_project_name, cloud_auditable, cloud_project_data ) "+
					" values "+
					" ( ?, ?, ?, ?, ? )";

			executeProjectCacheUpdate(jdbcUtils, sql, UUID.randomUUID().toString(), p.getId(), p.getName(), cloud_auditable, p.toJson());
		}

	}

	/**
	 * Inserts an existing cloud project to the cache.
	 * 
	 * @param p - CloudProject assigned to cache.
	 * @param jdbcUtils - database connection utility.
	 * @param prod - cached project is production when true, nonproduction when false.
	 */
	protected void addCloudProjectToProjectCache(CloudProject p, SQLUtil jdbcUtils, boolean prod) {

		if (p!=null) {

			String cloud_auditable = "N";
			if (prod)
				cloud_auditable = "Y";

			String sql = "insert into cloud_project_cache "+
					" ( cloud_cache_id, cloud_project_id, cloud_project_name, cloud_auditable, cloud_project_data ) "+
					" values "+
					" ( ?, ?, ?, ?, ? )";

			executeProjectCacheUpdate(jdbcUtils, sql, UUID.randomUUID().toString(), p.getId(), p.getName(), cloud_auditable, p.toJson());
		}

	}

	/**
	 * Executes a parameterized statement against the project cache, binding each value as a string.
	 * 
	 * @param jdbcUtils - database connection utility.
	 * @param sql - statement with one placeholder per value.
	 * @param values - values bound to the placeholders in order.
	 */
	private void executeProjectCacheUpdate(SQLUtil jdbcUtils, String sql, String... values) {
		SQLUtil.JdbcConnectedStatement jcp = jdbcUtils.prepareStatement(sql);
		if (jcp != null) {
			try {
				PreparedStatement ps = (PreparedStatement) jcp.getJdbcStatement();
				if (ps != null) {
					try {
						for (int i=0; i<values.length; i++)
							ps.setString(i+1, values[i]);
						ps.execute();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					ps.close();
					jcp.getJdbcConnection().close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the active cache entries whose lower case project name matches.
	 * 
	 * @param jdbcUtils - database connection utility.
	 * @param lowerName - lower case project name.
	 * 
	 * @return the matching rows, or null when the query could not be run.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String,String>> readActiveProjectCacheByName(SQLUtil jdbcUtils, String lowerName) {
		List<Map<String,String>> rows = null;
		SQLUtil.JdbcConnectedStatement jcp = jdbcUtils.prepareStatement("select cloud_project_data from cloud_project_cache where lower(cloud_project_name) = ? and cloud_project_status = 'A'");
		if (jcp != null) {
			try {
				PreparedStatement ps = (PreparedStatement) jcp.getJdbcStatement();
				if (ps != null) {
					try {
						ps.setString(1, lowerName);
						ResultSet rs = ps.executeQuery();
						rows = (List<Map<String, String>>)SQLUtil.toList(jcp.getJdbcConnection(),rs);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					ps.close();
					jcp.getJdbcConnection().close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return rows;
	}

	/**
	 * Provides the current cloud project cache count.
	 * 
	 * @param profile - cached project cache to return details.
	 *                  nonprod for nonproduction profile
	 * 					prod for production profile.
	 * 
	 * @return integer count of unlocked entries in the cache.
	 */
	private int getProjectCacheEntryCount(ProjectCacheType profile) {
		int count = 0;
		SQLUtil jdbcUtils = getDataConnection();

		if (jdbcUtils!=null) {

			String cloud_auditable = "N";
			if (profile==ProjectCacheType.prod)
				cloud_auditable = "Y";
			String sql = "select count(*) as cache_count from cloud_project_cache where cloud_cache_lock is NULL and cloud_auditable = '"+cloud_auditable+"'";

			List<Map<String,Object>> cachedEnvs = jdbcUtils.executeSQLWithResult(sql);

			String cnt = (String)cachedEnvs.get(0).get("cache_count");
			count = Integer.parseInt(cnt);
		}

		return count;
	}

	/**
	 * Allocates an existing cached cloud project to an owner for use in a managed application environment context.
	 * 
	 * If an active allocation already exists for the project name, returns that cache value.
	 * 
	 * @param projectName - project name for the cached project instance.
	 * @param contractId - cloud contract id that will be used to update the project.
	 * @param prod - cached project is production when true, nonproduction when false.
	 * 
	 * @return the allocated CloudProject from the cached pool.
	 */
	public CloudProject allocateCachedProjectX(String projectName, String contractId, boolean prod) {

		CloudProject p = null;

		SQLUtil jdbcUtils = getDataConnection();

		if (jdbcUtils!=null) {

			String cloud_auditable = "N";
			if (prod)
				cloud_auditable = "Y";

			// Check for existing allocation
			List<Map<String,String>> retval = readActiveProjectCacheByName(jdbcUtils, projectName.toLowerCase());
			if (retval!=null && retval.size()>0) {
				CloudProject cp = new CloudProject(retval.get(0).get("cloud_project_data"));
				if (cp.getId()!=null) {

					// sync cache entry projectId with CloudManager entry
					syncCloudProjectToProjectCache(cp.getId());
					
					// reselect after the sync
					retval = readActiveProjectCacheByName(jdbcUtils, projectName.toLowerCase());
					if (retval!=null && retval.size()>0) {
						return new CloudProject(retval.get(0).get("cloud_project_data"));
					}
					
				}
			}

			// inject project name into cache entry and lock entry
			String lockId = UUID.randomUUID().toString();
			String updatesql = "update cloud_project_cache set "+
					"cloud_cache_lock = ? , "+
					"cloud_project_name = ? , "+
					"cloud_assign_timestamp =  CURRENT_TIMESTAMP "+
					" where cloud_cache_lock is NULL "+
					" and cloud_cache_id = "+ 
					" (select cloud_cache_id from ( select * from cloud_project_cache where cloud_cache_lock IS NULL and cloud_auditable = ? limit 0,1) "+
					"as selector)";
			executeProjectCacheUpdate(jdbcUtils, updatesql, lockId, projectName, cloud_auditable);

			CloudProject cloudProject = readProjectFromProjectCacheByLock(lockId);
			
			String projdata = CloudAPI.getDefault(false).updateProject(cloudProject.getId(), projectName, cloudProject.getSource(), contractId, ""+cloudProject.getCpuLimit(), ""+cloudProject.getMemLimit(), ""+cloudProject.getStorageLimit());
			p = new CloudProject(projdata);

			// key off the lockId to update the entry to mark it as inuse if its still assigned to the lockId
			String sql2 = "update cloud_project_cache set cloud_project_data = ? , cloud_project_name = ? , cloud_auditable = 'I'  where cloud_cache_lock = ?";

			SQLUtil.JdbcConnectedStatement jcp = jdbcUtils.prepareStatement(sql2);
			if (jcp != null) {
				PreparedStatement ps;
				try {

					ps = (PreparedStatement) jcp.getJdbcStatement();
					if (ps != null) {
						try {
							ps.setClob(1, new StringReader(p.toJson()));
							ps.setString(2, p.getName());
							ps.setString(3, lockId);

							// Execute
							ps.execute();

						} catch (SQLException e) {
							e.printStackTrace();
						}
						ps.close();
						jcp.getJdbcConnection().close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		return p;
	}
	
}
