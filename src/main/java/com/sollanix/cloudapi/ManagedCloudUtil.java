/*
 * Backs a managed-cloud service with a database cache of cloud projects and the bookkeeping for
 * automated builds. Each instance resolves two connections: the main data database, and a cloud
 * database that the code here queries with select statements only. It tries JNDI names first, then
 * the file named by the esmanaged.configfile property, then static fallbacks, and every data
 * method opens a fresh SQLUtil through getDataConnection or getCloudDataConnection. Static start
 * methods each create their own instance and launch daemon loops that keep pools of pre-created
 * projects topped up, resync cached projects from the cloud API, tune account quotas, auto-approve
 * requests and turn uploaded build sheets into instances. A build flows from a cloud_build row
 * through startProjectBuildThreaded and processBuildDef, which allocate a project, apply role
 * files, open a chat channel, extend quotas, create the instance and record sheet, history, audit
 * and log rows.
 */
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
import com.sollanix.cloudapi.managed.ManagedBuildArgs;
import com.sollanix.cloudapi.model.CloudAccount;
import com.sollanix.cloudapi.model.CloudApproval;
import com.sollanix.util.network.RESTUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.sollanix.cloudapi.model.CloudSubproject;
import com.sollanix.processing.monitor.CloudMonitorArtifacts;
import com.sollanix.util.git.DRGitUtil;
import com.sollanix.util.string.DRStringUtil;
import java.io.File;
import java.io.FileInputStream;
import com.sollanix.cloudapi.model.CloudInstance;
import java.sql.ResultSetMetaData;
import java.util.Iterator;
import java.util.TreeMap;
import com.sollanix.util.db.SQLUtil.JdbcConnectedStatement;
import com.sollanix.util.serialization.BASE64Decoder;
import com.sollanix.util.serialization.BASE64Encoder;
import java.io.UnsupportedEncodingException;
import java.util.Set;
import com.sollanix.cloudapi.model.CloudSize;
import com.sollanix.util.mattermost.MatterMostAPI;
import com.sollanix.util.mattermost.model.MMUser;
import java.util.Collections;
import java.util.LinkedHashMap;
import com.sollanix.cloudapi.model.CloudTierAccess;
import com.sollanix.util.file.FileUtil;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import com.sollanix.cloudapi.model.CloudAppInfo;
import com.sollanix.cloudapi.model.CloudEvent;
import com.sollanix.util.mattermost.model.MMBot;
import com.sollanix.util.mattermost.model.MMChannel;
import com.sollanix.util.mattermost.model.MMTeam;
import java.util.Calendar;
import com.sollanix.cloudapi.model.CloudGroup;
import com.sollanix.cloudapi.model.CloudRole;
import com.sollanix.cloudapi.model.CloudUser;

/**
 * Utilities supporting integrations that need access to Cloud Manager cached data. 
 * Provides access and maintenance for cached cloud projects and configurations.
 */
@SuppressWarnings("unchecked")
public class ManagedCloudUtil {

	/**
	 * Names the two pools of pre-created projects counted by getProjectCacheEntryCount: prod
	 * selects rows whose cloud_auditable is Y, nonprod rows whose cloud_auditable is N. Rows
	 * claimed by allocateCachedProjectX are switched to I, so they leave both pools.
	 */
	public static enum ProjectCacheType {
		nonprod,
		prod
	}

	/**
	 * Buffered build log message waiting to be written by the log thread.
	 */
	class MCULogEntry {
		/**
		 * Carries the four arguments of writeBufferedBuildLogMessage from the queueing overload of
		 * logBufferedBuildLogMessage to the drain thread. uuid becomes cloud_build_uuid, and an
		 * entry whose uuid, mime or message is null is skipped when it is finally written.
		 */
		String uuid;
		/**
		 * Stored as cloud_build_type; the plain-text overloads use 0.
		 */
		int type;
		String mime;
		String message;
	}

	/**
	 * DRConfiguration group names read by configAsInt under the DEFAULT environment. CLOUDRES
	 * holds the quota tuning keys used by monitorAccountResources (pollingInterval, toplimit,
	 * increment, the per-resource increments and tuningEnabled); CLOUDAPPROVAL holds
	 * pollingInterval and ignoreGroups for monitorAutoApprovals.
	 */
	public static final String CONF_CLOUDRES = "CLOUDRES";
	public static final String CONF_CLOUDAPPROVAL = "CLOUDAPPROVAL";

	/**
	 * System property names. configpath is a directory of role override files read by
	 * getUserRoleOverrides, catalog is a directory of yml build files and the base name of the
	 * per-branch clones, and configfile names the properties file read by getManagedConfig.
	 */
	public static final String ESMANAGED_CONFIGPATH = "esmanaged.configpath";
	public static final String ESMANAGED_CATALOGPATH = "esmanaged.catalog";
	public static final String ESMANAGED_CONFIGFILE = "esmanaged.configfile";

	/**
	 * Static fallback credentials shared by every instance. getDataConnection and
	 * getCloudDataConnection use them only when the instance has neither a DataSource nor a url of
	 * its own, and only when url, user and password are all set.
	 */
	private static String gDataUrl = null;
	private static String gDataUsr = null;
	private static String gDataPwd = null;
	private static String gCloudUrl = null;
	private static String gCloudUsr = null;
	private static String gCloudPwd = null;

	/**
	 * One queue shared by all instances, holding at most 1000 pending log entries. The queueing
	 * overload uses offer, so an entry that arrives while 1000 are waiting is discarded instead of
	 * blocking the caller.
	 */
	static LinkedBlockingQueue<MCULogEntry> messages = new LinkedBlockingQueue<MCULogEntry>(1000);
	/**
	 * Single drain thread for the queue. It is created by the first constructor that finds it null
	 * and is started only by the first writeBufferedBuildLogMessage call; until then, queued
	 * entries just accumulate.
	 */
	static Thread logThread = null;
	/**
	 * JNDI name that produced a working connection. It is cached for the whole JVM, so later
	 * instances skip the probing loop. It stays null when no name worked, which leaves every
	 * instance on its configured or global fallback.
	 */
	private static String resDSName = null;

	/**
	 * Per-instance pool looked up by resDSName. Null selects the url-based fallbacks in
	 * getDataConnection, and setDataConnection forces it back to null.
	 */
	private DataSource dataSource;
	/**
	 * Same role as resDSName for the CloudDB names probed by lookupCloudDataSource.
	 */
	private static String resCLOUDDSName = null;

	private DataSource dataSourceCloud;

	/**
	 * API client passed in by the factory method. syncCloudProjectToProjectCache and its JSON
	 * variant fetch projects through it, while most other methods call CloudAPI.getDefault
	 * themselves, so a keyed instance only changes those two syncs.
	 */
	private CloudAPI cloudApi = null;

	/**
	 * Data database settings read from the database.* keys of the managed config file or set by
	 * setDataConnection. A non-null url is what makes getDataConnection use them.
	 */
	private String host = null;
	private String user = null;
	private String password = null;
	private String url = null;

	/**
	 * Cloud database counterparts of the fields above, read from the cloud.database.* keys or set
	 * by setCloudDataConnection.
	 */
	private String cloud_host = null;
	private String cloud_user = null;
	private String cloud_password = null;
	private String cloud_url = null;

	public static final String CONST_MIME_EXCEL_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	/**
	 * Value written as cloud_audit_changed_by for every audit entry made by this class.
	 */
	public static final int AUDIT_DEFAULT_USER = 1;
	/**
	 * Project id used for audit entries that belong to no single project, such as account,
	 * approval and failed creation audits. It is needed because addCloudAuditInfo skips any entry
	 * whose id is null.
	 */
	public static final String AUDIT_DEFAULT_UUID = "project-00000000-0000-0000-0000-00000000000";

	/**
	 * Probes the fixed JNDI names once per JVM, then loads the data database settings from the
	 * managed config file. It runs inside the constructor before dataSource is assigned, so the
	 * config file values are always read when an instance is built.
	 */
	private synchronized void lookupDataSource() {
		// jobs context
		if (ManagedCloudUtil.resDSName == null) {

			// Names are tried in order. The first one that resolves to a DataSource and hands out
			// a connection wins; any lookup or connection failure is swallowed and the loop moves
			// on to the next name.
			String [] paths = {"DSTAuto", "/DSTAuto", "jdbc/DSTAuto", "java:comp/env/jdbc/DSTAuto"};
			for (String path : paths) {
				try {
					DataSource ds = (DataSource)new InitialContext().lookup(path);
					if (ds!=null) {
						System.out.println("\t\tManagedCloudUtil::contextInitialized::FOUND:"+path);
						// The connection is opened only to prove the pool works, and it is closed
						// at once. Only the name is kept; the constructor looks the DataSource up
						// again by that name.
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
			// getManagedConfig never returns null. When the file is missing, the properties are
			// empty and each getProperty here yields null, so url stays null and getDataConnection
			// moves on to the globals or the DataSource.
			Properties props = getManagedConfig();
			if (props!=null) {
				host = props.getProperty("database.host");
				user = props.getProperty("database.user");
				password = props.getProperty("database.password");
				url = props.getProperty("database.url");
			}
		}

	}

	/**
	 * Cloud database twin of lookupDataSource: it probes the CloudDB names into resCLOUDDSName and
	 * reads the cloud.database.* keys into the cloud_ fields.
	 */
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
		if (dataSourceCloud==null) {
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
		// These statics are read on every getDataConnection and getCloudDataConnection call.
		// Setting them after instances exist still changes the connections those instances open
		// next, provided an instance has no url of its own.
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
		// Every call builds a new instance with its own JNDI lookup and config file read;
		// instances are neither shared nor cached.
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
		// Same setup as getInstance(), but the instance's cloudApi is logged in with the given
		// account and key. That affects the sync methods that use the field, not the many calls
		// that go through CloudAPI.getDefault.
		CloudAPI cloudapi = CloudAPI.getInstance(account, key, false);
		ManagedCloudUtil mcu = new ManagedCloudUtil(cloudapi); 
		return mcu;
	}

	/**
	 * Stores the API client, resolves both connections and creates the shared log drain thread if
	 * none exists yet. A NamingException from a lookup is printed rather than thrown, so
	 * construction always succeeds.
	 */
	private ManagedCloudUtil(CloudAPI cloudapi) {
		cloudApi = cloudapi;

		try {
			// Runs first so that resDSName is known and host, user, password and url are loaded
			// before the JNDI lookup below.
			this.lookupDataSource();

			// use resource...
			if (resDSName!=null)
				dataSource = (DataSource)new InitialContext().lookup(resDSName);

			this.lookupCloudDataSource();

			// use resource...
			if (resCLOUDDSName!=null)
				dataSourceCloud = (DataSource)new InitialContext().lookup(resCLOUDDSName);

			// Only the first instance creates the thread. Its run method calls
			// writeBufferedBuildLogMessage on that first instance, so every queued entry is
			// written with the first instance's connection settings, whichever instance queued it.
			if (logThread==null) {
				logThread = new Thread() {
					public void run() {
						try {
							while(true) {
								// take blocks until an entry arrives. An interrupt ends the loop
								// and the thread for good, and after that nothing drains the
								// queue.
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
				// Daemon, so a pending take cannot keep the JVM alive. It is started lazily by
				// writeBufferedBuildLogMessage, not here.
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
		// Dropping the JNDI DataSource is what makes getDataConnection choose these values,
		// because its first branch needs dataSource to be null and url to be set.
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
		// Same effect for getCloudDataConnection, whose first branch needs dataSourceCloud null
		// and cloud_url set.
		this.dataSourceCloud = null;
	}

	/**
	 * Provides connection utility.
	 *
	 * @return SQLUtil configured connection resource for the datasource environment.
	 */
	public SQLUtil getDataConnection() {
		// Chooses the connection in a fixed order. First come this instance's url settings when
		// there is no DataSource. Next come the three static globals, paired with this instance's
		// host, when all three are set. Otherwise the DataSource is used, even when it is null. A
		// new SQLUtil is built on every call. Example: if JNDI failed and the config file set
		// database.url, the first branch wins whatever the globals hold.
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
		// Same selection order as getDataConnection, using cloud_url and its fields, then the
		// gCloud globals, then dataSourceCloud.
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

		// Reads every cache row not marked D, the mark syncCloudProjectToProjectCache sets when a
		// project disappears from the cloud. The result is keyed by cloud_project_id, and a later
		// row with the same id replaces an earlier one. An empty map, never null, is returned when
		// nothing is cached.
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

					// Each row's stored JSON is parsed into a fresh CloudProject; no cloud call is
					// made, so the data is only as current as the last sync.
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

		// Runs a parameterized query for the group and environment and folds the rows into a
		// name-to-value map; a repeated name keeps the last row's value. SQL errors are printed
		// and the map holds whatever was collected, so callers see a missing key instead of an
		// exception.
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
							List<Map<String, String>> al = (List<Map<String, String>>)(List)SQLUtil.toList(jcp.getJdbcConnection(),rs);

							if (al != null) {
								for (Map<String, String> row : al) {
									// Column names are used exactly as the driver labels them,
									// DR_CFG_NAME and DR_CFG_VALUE.
									config.put(row.get("DR_CFG_NAME"), row.get("DR_CFG_VALUE"));
								}
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}
						// The statement and its connection are closed after the query whether or
						// not it threw, because the inner catch only prints.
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
		// Same lookup with the environment fixed to DEFAULT. configAsInt and configAsString call
		// this for every value they read, so each setting costs one query, and edits to the table
		// take effect on the next read.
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
							List<Map<String, String>> al = (List<Map<String, String>>)(List)SQLUtil.toList(jcp.getJdbcConnection(),rs);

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
		
		// Lists ids of cache rows not marked D, in the order the database returns them.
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

		// Each monitor gets a fresh instance. The started thread is not returned, so the returned
		// instance is the only handle.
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
		// Keeps both pools above threshold unlocked entries. After a two-minute start delay it
		// wakes every minute, counts each pool and, when a count is at or below threshold, creates
		// two new cache projects for that pool. Example with threshold 1: a nonprod count of 1
		// triggers two creations, the next check sees 3, which is above the floor, and nothing
		// more is added. An exception in a cycle is printed and the loop goes on.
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

						// One SQLUtil per cycle is shared by the inserts for both pools.
						SQLUtil jdbcUtils = getDataConnection();

						// check for cache profile thresholds
						System.out.println("startProjectCacheMonitor check nonprod...");
						int count = getProjectCacheEntryCount(ProjectCacheType.nonprod);
						if (count<=threshold) {
							System.out.println(count);
							System.out.println("startProjectCacheMonitor allocating more nonprod level: "+count);

							// Exactly two projects per low pool per cycle, however far below the
							// floor it is, so a pool drained by many allocations refills over
							// several cycles.
							for (int i=0; i<2; i++)
								addCloudProjectToProjectCache(jdbcUtils, false);

							count = getProjectCacheEntryCount(ProjectCacheType.nonprod);

							System.out.println("startProjectCacheMonitor allocating new nonprod level: "+count);

						} else {
							System.out.println("startProjectCacheMonitor nonprod threshold not met...");
						}
						
						// The prod pool is checked independently of the nonprod result in the same
						// cycle.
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

		// Builds a pool project named ZZ-CACHE-, then the upper-case compliance, then a random
		// uuid. It has one subproject per entry of CloudAPI.subprojectNamesForAppId, and the API
		// creates it with fixed source, site, app and quota arguments. Returns null when the API
		// returns null; unlike createNamedCacheProject, it writes no audit entry.
		String projdata = null;
		List<Map<String,Map<String,String>>> subprojects = new ArrayList<Map<String,Map<String,String>>>();

		String compliance = "nonprod";
		if (prod)
			compliance = "prod";

		// The random uuid keeps pool names unique across calls. importCloudProjectToProjectCache
		// recognises pool projects by the ZZ-CACHE prefix and refuses to import them.
		String projectName = "ZZ-CACHE-"+compliance.toUpperCase()+"-"+UUID.randomUUID().toString();
		
		if (projectName!=null) {

			for (String subprojectName : CloudAPI.subprojectNamesForAppId) {
				Map<String,Map<String,String>> content = new HashMap<String,Map<String,String>>();
				Map<String,String> details = new HashMap<String,String>();
				// Each subproject gets its own details map: compliance, auditable set to true only
				// for prod, an empty external id, and the environment mapped from the subproject
				// name.
				details.put("compliance", compliance);

				// prod becomes auditable indicator
				details.put("auditable", ((compliance.equalsIgnoreCase("prod"))?"true":"false"));
				details.put("name", subprojectName);
				details.put("externalId", "");
				details.put("environment", CloudAPI.subprojectEnvs.get(subprojectName));

				content.put(subprojectName, details);
				subprojects.add(content);
			}

			// Only the name and the compliance inside the subproject maps vary between pool
			// projects; no domain delegation is sent.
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
		// Delegates with no domain delegation.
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
		// Delegates with no contract override, so the API user's account becomes the contract.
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

		// Creates a project named pname under the given app id, stamping each subproject with
		// compliance, auditability and, when given, the domain delegation. Success writes a CREATE
		// audit under the new project id. Failure writes one under AUDIT_DEFAULT_UUID, but only
		// when acceptedContractId is non-null, because addCloudAuditInfo skips a null resource id.
		String projdata = null;
		List<Map<String,Map<String,String>>> subprojects = new ArrayList<Map<String,Map<String,String>>>();

		String compliance = "nonprod";
		if (prod)
			compliance = "prod";

		// A null name skips creation entirely and goes straight to the failure path below.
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

			// acceptedContractId overrides the API user's account; with neither available, no
			// request is sent and the method returns null.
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
			// The audit stores the raw creation response as its response text, with result 1.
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

		// Creates a fresh pool project through the default API and inserts it as an unlocked cache
		// row. cloud_auditable Y marks the prod pool and N the nonprod pool, matching
		// getProjectCacheEntryCount. A failed creation inserts nothing.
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

			// Values bind in placeholder order: a random cache id, the project id, the name, the
			// pool flag and the project JSON.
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

		// Inserts an already created project with the same pool flag; callers pass the compliance
		// flag as prod. A duplicate or failing insert is only printed by
		// executeProjectCacheUpdate.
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
		// Binds every value with setString at positions 1..n and runs the statement, then closes
		// the statement and its connection. SQL failures are printed, never thrown, so callers
		// cannot tell whether a row changed. The count of values must match the placeholders in
		// sql.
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
		// Exact match on lower(cloud_project_name) among rows with status A, so the caller must
		// lower-case the name first. The statement and connection are closed even when the query
		// fails, in which case rows stays null.
		List<Map<String,String>> rows = null;
		SQLUtil.JdbcConnectedStatement jcp = jdbcUtils.prepareStatement("select cloud_project_data from cloud_project_cache where lower(cloud_project_name) = ? and cloud_project_status = 'A'");
		if (jcp != null) {
			try {
				PreparedStatement ps = (PreparedStatement) jcp.getJdbcStatement();
				if (ps != null) {
					try {
						ps.setString(1, lowerName);
						ResultSet rs = ps.executeQuery();
						rows = (List<Map<String, String>>)(List)SQLUtil.toList(jcp.getJdbcConnection(),rs);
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
		// Counts unlocked rows of one pool. Rows claimed by allocateCachedProjectX carry a lock
		// and the flag I, so they never count toward either pool.
		int count = 0;
		SQLUtil jdbcUtils = getDataConnection();

		if (jdbcUtils!=null) {

			String cloud_auditable = "N";
			if (profile==ProjectCacheType.prod)
				cloud_auditable = "Y";
			String sql = "select count(*) as cache_count from cloud_project_cache where cloud_cache_lock is NULL and cloud_auditable = '"+cloud_auditable+"'";

			List<Map<String,Object>> cachedEnvs = jdbcUtils.executeSQLWithResult(sql);

			// Reads the single count row with the value as a String and parses it. A failure here
			// propagates to the monitor loop, which prints it and tries again a minute later.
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

		// Returns the project already assigned to projectName when one is active, refreshed from
		// the cloud. Otherwise it claims one unlocked pool row, renames that row's project in the
		// cloud under contractId and marks the row in use. Returns null when no pool row could be
		// claimed.
		CloudProject p = null;

		SQLUtil jdbcUtils = getDataConnection();

		if (jdbcUtils!=null) {

			String cloud_auditable = "N";
			if (prod)
				cloud_auditable = "Y";

			// Check for existing allocation
			List<Map<String,String>> retval = readActiveProjectCacheByName(jdbcUtils, projectName.toLowerCase());
			// An existing active assignment is resynced first so the returned JSON reflects the
			// cloud, then read again. If the id or the reread is missing, the code falls through
			// and claims a new pool row.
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
			// The inner select sits in a derived table because MySQL refuses a subquery on the
			// table being updated; limit 0,1 picks one unlocked row of the pool. The outer
			// lock-is-NULL condition makes the claim conditional, so when two callers pick the
			// same row, only the update that runs first matches and the other claims nothing.
			String updatesql = "update cloud_project_cache set "+
					"cloud_cache_lock = ? , "+
					"cloud_project_name = ? , "+
					"cloud_assign_timestamp =  CURRENT_TIMESTAMP "+
					" where cloud_cache_lock is NULL "+
					" and cloud_cache_id = "+ 
					" (select cloud_cache_id from ( select * from cloud_project_cache where cloud_cache_lock IS NULL and cloud_auditable = ? limit 0,1) "+
					"as selector)";
			executeProjectCacheUpdate(jdbcUtils, updatesql, lockId, projectName, cloud_auditable);

			// No row carries the lock when the pool was empty or the claim was beaten, and the
			// method then returns null.
			CloudProject cloudProject = readProjectFromProjectCacheByLock(lockId);
			if (cloudProject == null)
				return p;
			
			// Renames the pool project in the cloud and moves it to contractId, keeping its
			// current cpu, memory and storage limits; the returned JSON becomes the new
			// CloudProject.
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
							// The JSON is bound as a character stream through setClob, not
							// setString.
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
	
	/**
	 * Selects which allocated/limit pair of the account getCloudResourcePercentage divides.
	 */
	public enum CloudResource {
		CPU, MEMORY, VOLUMES
	}

	/**
	 * Finds or creates the project named cacheLock and returns the cloud's current view of it,
	 * keeping the cache row in step. Step 1 looks in the cloud database for that exact name under
	 * the default API account. Step 2 returns null when the cache knows the name but the cloud
	 * does not. Step 3 creates the project. The useCache flag is passed on as the prod flag of the
	 * creation and the cache insert, and each path writes a STATUS audit.
	 */
	public CloudProject allocateProjectImmediateFromCloud(String cacheLock, ManagedBuildArgs buildArgs, boolean useCache) {
		CloudProject cloudProject = null;
		CloudAPI cloudAPI = CloudAPI.getDefault(false);

		//1. Project Cache check in cloud, look for project name  ZZ-PROD-XXXXX, if 1 found, use it
		Map<String,CloudProject> project2nd2ndCheck = getProjectFromCloudByName(cacheLock);
		// With several projects of the same name, the first one the HashMap yields is used, so
		// which one wins is not defined.
		if(project2nd2ndCheck != null && project2nd2ndCheck.size() > 0) {
			 cloudProject = project2nd2ndCheck.values().iterator().next();
			if(cloudProject != null) {
				addCloudAuditInfo(cloudProject.getId(),"STATUS",cacheLock,
						"ALLOC CLOUD PROJECT FOUND:"+cacheLock,AUDIT_DEFAULT_USER,null,1);
			} else {
				addCloudAuditInfo(AUDIT_DEFAULT_UUID,"STATUS",cacheLock,
						"ALLOC CLOUD PROJECT NOT FOUND:"+cacheLock,AUDIT_DEFAULT_USER,null,0);
			}
		} else {
			addCloudAuditInfo(AUDIT_DEFAULT_UUID,"STATUS",cacheLock,
					"ALLOC CLOUD PROJECT NOT FOUND:"+cacheLock,AUDIT_DEFAULT_USER,null,0);
		}
		
		if(cloudProject == null) {
			
			//2. Look for Cached Project already in database and sync from Cloud, return null for failure assuming it exists
			CloudProject findCloudProject = loadProjectFromProjectCacheByName(cacheLock);
			// A cache row without a cloud project means the two disagree. The sync marks the row D
			// when the API cannot find the project, an ERROR MISMATCH audit is written and null is
			// returned instead of creating the project again.
			if(findCloudProject != null && findCloudProject.getName() != null) {
				syncCloudProjectToProjectCache(findCloudProject.getId());
				addCloudAuditInfo(findCloudProject.getId(),"STATUS",findCloudProject.getCreatedBy(),
				"ERROR MISMATCH FOUND:"+cacheLock,AUDIT_DEFAULT_USER,null,0);
				return null;	
			}
			
			//3. Create new backing project in cloud then sync from cloud, return null for failure
			String cloudAppId = buildArgs.cloudAppId;
			String cloudDomain = buildArgs.cloudDomain;
			// Creates the project under the app id and domain carried by buildArgs. The new row
			// enters the cache with flag Y or N from useCache, and the sync then refreshes its
			// name and data.
			CloudProject createProject = createNamedCacheProject(CloudAPI.getDefault(false),cacheLock,cloudAppId,cloudDomain,useCache);
			if(createProject != null) {
				SQLUtil sqlUtil = getDataConnection();
				if(sqlUtil != null)
					addCloudProjectToProjectCache(createProject, sqlUtil, useCache);				
				try {
					syncCloudProjectToProjectCache(createProject.getId());
					// The returned object comes from a fresh API read. If the sync or the read
					// throws, the trace is printed and null is returned.
					cloudProject = new CloudProject(cloudAPI.getProject(createProject.getId()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else
				cloudProject = null;
		} else {
			try {
				// Found in the cloud database: the full project is read from the API and the cache
				// row resynced. A null read or an exception gives null.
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

	/**
	 * Cache-first variant. A cached row with this name is returned, refreshed from the API when
	 * that works and left as cached when it does not. With no row, the project is created and
	 * cached as in step 3 of allocateProjectImmediateFromCloud, and a failed creation returns
	 * null.
	 */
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

	/**
	 * Reads the cache row holding the given lock, doubling any quote in the lock before it goes
	 * into the literal query. A null lock becomes the text null in the query. The first row
	 * returned wins.
	 */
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
	
	/**
	 * Upserts a cloud project into the cache as an in-use row, flag I, with an assignment
	 * timestamp, and skips pool projects whose name starts with ZZ-CACHE. When the insert fails
	 * with a message containing duplicate, the existing row matched by project id gets the new
	 * JSON and a sync timestamp instead. Any other insert error ends the method with nothing
	 * printed.
	 */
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
				// The duplicate check relies on the driver's message text. The update changes only
				// data and sync time, leaving name, flag and status as they were.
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
		// The instance id is generated before anything else and returned even when id is null and
		// nothing is written, or when the insert fails, so it does not prove a history row exists.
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
		// Nothing is written when id, type, resource id or value is null; response and result may
		// hold anything. SQL failures are printed and swallowed, so a failed audit does not
		// interrupt the calling flow.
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
	
	/**
	 * Whole cloud_build_history table, or null when the query throws.
	 */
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
	
	/**
	 * Looks up by cache row id rather than project id and returns the first row's JSON, or null
	 * when the row is absent.
	 */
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
	
	/**
	 * Matches every status, including rows marked D, so syncCloudProjectToProjectCache treats a
	 * deleted row as existing and updates it instead of inserting a second one. A row with a null
	 * id or null data yields null.
	 */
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
	
	/**
	 * Exact, case-sensitive name match over all statuses; the first row returned is used.
	 * allocateProjectImmediateFromCloud and validateBuild both resolve names through this lookup.
	 */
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
	
	/**
	 * Starts the quota loop of monitorAccountResources on a new instance.
	 */
	public static ManagedCloudUtil startMonitorAccountResources() {
		ManagedCloudUtil managedCloudUtil = ManagedCloudUtil.getInstance();
		if(managedCloudUtil != null) {
			managedCloudUtil.startMonitorAccountResourcesThread();
		}
		return managedCloudUtil;
	}
	
	/**
	 * Starts the approval loop of monitorAutoApprovals on a new instance.
	 */
	public static ManagedCloudUtil startMonitorApprovals() {
		ManagedCloudUtil managedCloudUtil = ManagedCloudUtil.getInstance();
		if(managedCloudUtil != null) {
			managedCloudUtil.startMonitorAutoApproveThread();
		}
		return managedCloudUtil;
	}	

	/**
	 * Starts the upload worker pool of monitorUploadedBuildSheets on a new instance.
	 */
	public static ManagedCloudUtil startMonitorUploadedBuildSheets() {
		ManagedCloudUtil managedCloudUtil = ManagedCloudUtil.getInstance();
		if(managedCloudUtil != null) {
			managedCloudUtil.startMonitorUploadedBuildSheetThread();
		}
		return managedCloudUtil;
	}
	
	/**
	 * Starts the managed-cloud service: the project cache pool (floor args[0], default 1) and sync, the account resource,
	 * approval and uploaded build sheet monitors. Settings come from the file -Desmanaged.configfile names.
	 */
	public static void main(String[] args) throws InterruptedException {
		// Starts the five loops in order, each on its own instance. A non-numeric first argument
		// throws NumberFormatException before any loop starts; with no arguments, the pool floor
		// is 1.
		startProjectCacheMonitor(args.length > 0 ? Integer.parseInt(args[0]) : 1);
		startProjectCacheSync();
		startMonitorAccountResources();
		startMonitorApprovals();
		startMonitorUploadedBuildSheets();
		// the monitor threads are daemons: wait for ever
		Thread.currentThread().join();
	}

	public Thread startMonitorAutoApproveThread() {
		
		Thread autoApproveThread = new Thread() {
			public void run() {
				
				System.out.println("startMonitorAutoApproveThread starting...");
				try {
					System.out.println("startMonitorAutoApproveThread sync");		
					// monitorAutoApprovals loops until an exception escapes its outer try, so the
					// sleep and log line after it run only once it has stopped, and then this
					// thread ends.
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
					// Same pattern for monitorAccountResources: the thread ends when that loop
					// returns.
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
					// Same pattern for monitorUploadedBuildSheets, which returns only after all of
					// its worker threads have ended.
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
	
	/**
	 * Quota tuning loop. Every cycle re-reads its settings from group CLOUDRES, sleeps, then
	 * compares the account's cpu, memory and volume use with toplimit. When tuning is enabled and
	 * a resource is at or above that limit, the limit grows by its own increment key or the shared
	 * increment and the account is updated. Otherwise a STATUS audit records the figures. Errors
	 * in a cycle are printed and the loop continues; an interrupt during the sleep ends it.
	 */
	public void monitorAccountResources() {		
		try {
			
			while(true) {
				int pollingInterval = configAsInt(CONF_CLOUDRES, "pollingInterval", 15);
				System.out.println("monitorAccountResources::pollingInterval:"+pollingInterval);
				// Converts minutes to milliseconds. The value is read every cycle, so a change
				// applies from the next wait. Example: the default 15 gives 900000 ms, and 0 makes
				// the checks run back to back.
				int sleepInterval = (pollingInterval * 60 * 1000);
				System.out.println("monitorAccountResources::waiting:"+sleepInterval+"ms");				
				Thread.sleep(sleepInterval);
				System.out.println("monitorAccountResources::checking...");
			
				try {
					
					CloudAPI cloudAPI = CloudAPI.getDefault(false);
					if(cloudAPI != null) {
						
						// Both values are reread every cycle; toplimit is compared with whole
						// percentages.
						int topLimitValue = configAsInt(CONF_CLOUDRES, "toplimit", 95);
						int increment = configAsInt(CONF_CLOUDRES, "increment", 1000);
						
						// Switches the client returned by getDefault(false) to the key in its
						// cloudTuningKey property before the account is read.
						cloudAPI.setApiKey(cloudAPI.getProperties().getProperty("cloudTuningKey"));
						CloudAccount account = cloudAPI.getCloudAccountEx();
						if(account != null) {
							// Each percentage comes from getCloudResourcePercentage, which fetches
							// the account again on its own; only the printed limits come from the
							// account read above.
							int cpuPercentage = this.getCloudResourcePercentage(CloudResource.CPU);
							System.out.println("CPU:"+account.getCpuLimit()+"\t"+cpuPercentage+"%");
							int memoryPercentage = this.getCloudResourcePercentage(CloudResource.MEMORY);
							System.out.println("MEM:"+account.getMemoryLimit()+"\t"+memoryPercentage+"%");
							int volumePercentage = this.getCloudResourcePercentage(CloudResource.VOLUMES);
							System.out.println("VOL:"+account.getVolumeLimit()+"\t"+volumePercentage+"%");
							
							// Any value above 0 enables changes; with 0, the default, the loop
							// only prints the percentages.
							int tuningEnabled = configAsInt(CONF_CLOUDRES, "tuningEnabled", 0);
							if(tuningEnabled > 0) {	
								int cpuLimit = asInt(account.getCpuLimit());
								int memoryLimit = asInt(account.getMemoryLimit());
								int volumeLimit = asInt(account.getVolumeLimit());
								
								// Tuning needs all three limits to parse as positive integers.
								// asInt turns unparsable text into 0, which skips tuning for that
								// cycle.
								if(cpuLimit > 0 && memoryLimit > 0 && volumeLimit > 0) {
									if(cpuPercentage >= topLimitValue) {
										// Worked example with defaults: a cpu limit of 2000 with
										// 1900 allocated is 95 percent, which meets toplimit 95.
										// The new limit is 2000 plus cpuIncrement, or plus
										// increment 1000 when that key is absent, giving 3000.
										// Memory and volumes are checked independently.
										cpuLimit += configAsInt(CONF_CLOUDRES, "cpuIncrement", increment);
									}
									if(memoryPercentage >= topLimitValue) {
										memoryLimit += configAsInt(CONF_CLOUDRES, "memoryIncrement", increment);
									}
									if(volumePercentage >= topLimitValue) {
										volumeLimit += configAsInt(CONF_CLOUDRES, "volumeIncrement", increment);
									}							
		
									String userAccountId = cloudAPI.getUserAccountId();
									// One update call covers all three limits and carries
									// unchanged values for resources below the threshold.
									if(cpuPercentage >= topLimitValue || memoryPercentage >= topLimitValue || volumePercentage >= topLimitValue) {
										System.out.println("EXTEND TO: cpu:"+cpuLimit+" mem:"+memoryLimit+" vol:"+volumeLimit);
										RESTUtil.ResponseCode responseCode = cloudAPI.setAccountResources(userAccountId, cpuLimit, memoryLimit, volumeLimit);
										// Only code 200 counts as success; the audit then stores
										// the response body and the code.
										if(responseCode != null && responseCode.code == 200) {
											addCloudAuditInfo(AUDIT_DEFAULT_UUID,"UPDATE",userAccountId,"ACCOUNT RESOURCES EXTENDED cpu("+cpuPercentage+"%):"+cpuLimit+" mem("+memoryPercentage+"%):"+memoryLimit+" vol("+volumePercentage+"%):"+volumeLimit,AUDIT_DEFAULT_USER,responseCode.content,responseCode.code);
										} else {
											addCloudAuditInfo(AUDIT_DEFAULT_UUID,"UPDATE",userAccountId,"ACCOUNT RESOURCES EXTEND FAILED",AUDIT_DEFAULT_USER,responseCode.mesage,responseCode.code);
										}
									} else {
										// Below the threshold everywhere: a STATUS audit records
										// the percentages and limits on every cycle.
										addCloudAuditInfo(AUDIT_DEFAULT_UUID,"STATUS",userAccountId,"ACCOUNT RESOURCES cpu("+cpuPercentage+"%):"+cpuLimit+" mem("+memoryPercentage+"%):"+memoryLimit+" vol("+volumePercentage+"%):"+volumeLimit,AUDIT_DEFAULT_USER,null,1);									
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
	
	
	/**
	 * Auto-approval loop. Each cycle sleeps pollingInterval minutes (default 1), lists pending
	 * approvals using the tuning key, and approves a request when its creator belongs to any
	 * configured group. With ignoreGroups set to 1, unmatched requests are approved too. Every
	 * approval attempt writes an UPDATE audit carrying its result.
	 */
	public void monitorAutoApprovals() {		
		try {
			
			System.out.println("Cloud Groups\n==============");
			// The CLOUDGROUP values name cloud user groups. They are read once before the loop, so
			// changing them takes a restart.
			Map<String,String> cloudProjectGroups = loadConfiguration("CLOUDGROUP");
			for(String nextKey : cloudProjectGroups.keySet()) {
				System.out.println(nextKey+": "+cloudProjectGroups.get(nextKey));
			}
			
			while(true) {
				int pollingInterval = configAsInt(CONF_CLOUDAPPROVAL, "pollingInterval", 1);
				System.out.println("monitorAutoApprovals::pollingInterval:"+pollingInterval);
				int sleepInterval = (pollingInterval * 60 * 1000);

				// Read once per cycle, before the sleep; only the value 1 enables approval without
				// a group match.
				int ignoreGroup = configAsInt(CONF_CLOUDAPPROVAL, "ignoreGroups", 0);
				System.out.println("monitorAutoApprovals::ignoreGroups:"+ignoreGroup);
				Thread.sleep(sleepInterval);
				System.out.println("monitorAutoApprovals::checking...");
			
				
				try {
					
					CloudAPI cloudAPI = CloudAPI.getDefault(false);
					cloudAPI.setApiKey(cloudAPI.getProperties().getProperty("cloudTuningKey"));

					// The status filter is passed as the text pending; the map is keyed by
					// approval id.
					Map<String,CloudApproval> approvalsList = cloudAPI.getCloudApprovals("pending");
					if(approvalsList != null && approvalsList.size() > 0) {
						
						for(String nextApproval : approvalsList.keySet()) {
							CloudApproval nextCloudApproval = approvalsList.get(nextApproval);
							if(nextCloudApproval != null) {
								// isUserInGroup compares against member e-mail addresses, so a
								// request can only match when getCreateBy returns an address.
								String requestUserId = nextCloudApproval.getCreateBy();
								cloudAPI.getUserAccountId();
								for(String cloudGroupInConfig : cloudProjectGroups.keySet()) {
									// The first matching group approves the request. Setting
									// nextCloudApproval to null then tells the fallback below that
									// the request was handled.
									if(isUserInGroup(cloudProjectGroups.get(cloudGroupInConfig), requestUserId)) {
										System.out.println("Requesting User in:"+cloudProjectGroups.get(cloudGroupInConfig));
										// A null return is treated as failure and audited with
										// result 0; any other return is stored as the audit
										// response.
										String approval = cloudAPI.setApprovalStatus(nextApproval, "approve");
										System.out.println("approval:"+approval);
										if(approval != null) {
											addCloudAuditInfo(AUDIT_DEFAULT_UUID,"UPDATE",nextCloudApproval.getId()+":"+requestUserId,"AUTOAPPROVAL SUCCESS",AUDIT_DEFAULT_USER,approval,1);
										} else {
											addCloudAuditInfo(AUDIT_DEFAULT_UUID,"UPDATE",requestUserId,"AUTOAPPROVAL FAILED",AUDIT_DEFAULT_USER,null,0);										
										}
										nextCloudApproval = null;
										break;
									}
								}
								
								// Reached only for requests that no configured group matched.
								if(nextCloudApproval != null && ignoreGroup == 1) {
									String approval = cloudAPI.setApprovalStatus(nextApproval, "approve");
									System.out.println("approval:"+approval);
									if(approval != null) {
										addCloudAuditInfo(AUDIT_DEFAULT_UUID,"UPDATE",nextCloudApproval.getId()+":"+requestUserId,"AUTOAPPROVAL SUCCESS",AUDIT_DEFAULT_USER,approval,1);
									} else {
										addCloudAuditInfo(AUDIT_DEFAULT_UUID,"UPDATE",requestUserId,"AUTOAPPROVAL FAILED",AUDIT_DEFAULT_USER,null,0);										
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
	
	
	
	/**
	 * Locks artifacts and calls the managed build worker thread.
	 */
	public void monitorUploadedBuildSheets() {
		// Start the artifact monitor, then a number of builder threads that poll it for build sheets.
		final int maxBuildThreads = Integer.parseInt(System.getProperty("cloudMaxBuildThreads","1"));
		// A non-numeric cloudMaxBuildThreads throws NumberFormatException from the line above,
		// outside this try. Threads created here inherit daemon status from the creating thread,
		// so when started from startMonitorUploadedBuildSheetThread the workers are daemons too.
		try {
			// Workers and the artifact monitor share mcu, a separate new instance, rather than
			// this one.
			final ManagedCloudUtil mcu = ManagedCloudUtil.getInstance();
			final CloudMonitorArtifacts cma = new CloudMonitorArtifacts(mcu);
			System.out.println("monitorUploadedBuildSheets::Thread cloudMaxBuildThreads:"+maxBuildThreads);
			cma.beginMonitoring();
			// Gives the artifact monitor twelve seconds to start before workers begin polling it.
			Thread.sleep(12000);
			Thread threads[] = new Thread[maxBuildThreads];
			for ( int x=0; x<threads.length; x++ ) {
				// Each worker is started three seconds after the previous one, so with three
				// workers the last starts six seconds after the first.
				threads[x] = new Thread() {
					public void run() {
						System.out.println("monitorUploadedBuildSheets::Thread "+Thread.currentThread().getName()+" started...");
						try {
							while(true) {
								Thread.sleep(5000);
								Properties props = getManagedConfig();
								// The config file is reread every five seconds; unless
								// autobuildenable is true, the worker idles without asking the
								// monitor for work.
								if ( props != null && !"true".equalsIgnoreCase(props.getProperty("autobuildenable", "false")))
									continue;
								// The value from getNextId is used as a lock owner id: the rows
								// locked under it are fetched, and released again when they are
								// not an automated request.
								String file = cma.getNextId();
								if ( file != null ) {
									try {
										List<Map<String, Object>> locked = mcu.getLockedArtifact(file);
										if ( locked != null && locked.size()>0 ) {
											// Only the first locked row decides what happens.
											Map<String, Object> record = locked.get(0);
											System.out.println("monitorUploadedBuildSheets::locked["+file+"]["+record.get("cloud_user_artifact_id")+"]:["+record.get("cloud_user_artifact_context")+"]"+record.get("cloud_user_artifact_tag"));
											String ritm = props.getProperty("autobuildritm","RITM");
											String tag = (String) record.get("cloud_user_artifact_tag");
											// Only artifacts whose tag starts with the
											// autobuildritm prefix are built; the tag itself is
											// passed on as the ticket shown in the final chat
											// post.
											if ( tag != null && tag.startsWith(ritm)) {
												List<Map<String, Object>> contextArtifacts = mcu.getArtifactsByContextId((String) record.get("cloud_user_artifact_context"));
												for ( Map<String, Object> artifact:contextArtifacts ) {
													// Among the artifacts that share the upload's
													// context, the one named converted.yml carries the
													// JSON tag written from validateBuild. Its
													// masteruuid names the cloud_build row whose YAML is
													// built, and the whole artifact row is passed on as
													// params.
													if ( "converted.yml".equalsIgnoreCase((String) artifact.get("cloud_user_artifact_name")) ) {
														System.out.println("monitorUploadedBuildSheets::FOUND CONTEXT.");
														Map<String, Object> tags = convertTagToJSON((String) artifact.get("cloud_user_artifact_tag"));
														String masteruuid = (String) tags.get("masteruuid");
														String usertag = (String) record.get("cloud_user_artifact_tag");
														System.out.println("monitorUploadedBuildSheets::FOUND BUILD masteruuid:"+masteruuid);
														// Runs all builds synchronously on this worker; on
														// this path the locked artifact is not released
														// afterwards.
														mcu.startProjectBuildThreaded(masteruuid, 1, usertag, artifact);
														break;
													}
												}
											}
											else {
												// Artifacts without the prefix are released by
												// clearing every lock held by this owner id.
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
			// Workers loop until interrupted, so the joins and the shutdown below are reached only
			// after every worker has been interrupted.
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
		// Brings one cache row in line with the cloud, fetching the project through this
		// instance's cloudApi. If the project is found, the row is updated whatever its status, or
		// inserted with flag I. If it is missing or the fetch fails, every row with this id is
		// marked D. Each call writes a STATUS audit plus an UPDATE, CREATE or DELETE audit for the
		// write it makes. A row already marked D keeps that status after a later update, since the
		// update sets only name, data and sync time.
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
						addCloudAuditInfo(project, "STATUS", cloudProject.getName(), "SYNC PROJECT FOUND", AUDIT_DEFAULT_USER, null, 1);
					}
					else {
						addCloudAuditInfo(project, "STATUS", "", "SYNC PROJECT NOT FOUND", AUDIT_DEFAULT_USER, null, 0);
						// A null response and an exception both lead to the removal step below.
						statusRemove = true;
					}
				} catch ( Exception e ) {
					System.out.println("syncCloudProjectToProjectCache Exception:"+e.getMessage());
					statusRemove = true;
				}
				// The by-id lookup includes D rows, so a project that reappears updates its old
				// row instead of inserting a second one.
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
								// The UPDATE audit is written before the statement runs, so it
								// appears even if execute then fails.
								addCloudAuditInfo(project, "UPDATE", cloudProject.getName(), "SYNC PROJECT CACHE UPDATE",AUDIT_DEFAULT_USER,json,1);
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
							// Rows added by a sync enter as I, in use, and never as pool rows.
							pstmt.setString(5, "I");
							System.out.println("syncCloudProjectToProjectCache updating:"+project);
							pstmt.execute();	
						}
						pstmt.close();
						stmt.getJdbcConnection().close();
						addCloudAuditInfo(project, "CREATE", cloudProject.getName(), "ADD PROJECT CACHE",AUDIT_DEFAULT_USER,json,1);
					}
				}
				//remove cases
				if ( statusRemove ) {
					//flag as inactive
					SQLUtil con = getDataConnection(); 
					System.out.println("syncCloudProjectToProjectCache removing:"+project);
					// Marks every row with this project id; loadProjects and
					// getCachedCloudProjectsIds stop returning them.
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
					addCloudAuditInfo(project, "DELETE", "", "PROJECT REMOVED FROM CACHE",AUDIT_DEFAULT_USER,null,0);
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
		// Lighter sync. It refreshes only the name, JSON and sync time of existing rows, writes no
		// audits and never inserts. An exception while fetching or parsing the project marks every
		// row with that id D.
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
	
	
	
	
	/**
	 * Starts the two-minute cache sync loop on a new instance.
	 */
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
		// After a two-minute start delay, and then every two minutes, lists the cloud database
		// projects whose creator equals the cloudDefaultCreator system property and syncs each
		// into the cache, pausing five seconds between projects. A cycle over N projects therefore
		// takes about 120 + 5N seconds; ten projects take roughly 170. Exceptions are printed and
		// the loop goes on.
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
						// Subprojects are not needed for a sync, so the query without them is
						// used.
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
		// Resync loop over the cache itself. Every two minutes, with no start delay, each cached
		// project not marked D is synced from the cloud five seconds apart. Projects that have
		// disappeared are marked D and drop out of the next cycle.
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
		// Parses every entry of the esmanaged.configpath directory as a CloudBuildConfig keyed by
		// file name; keys such as esroles.default.yml are what the role methods look up. There is
		// no extension or file-type filter, and the catch sits outside the loop, so one unparsable
		// entry stops the scan and the map keeps only the files read before it. The map is empty
		// when the property is unset or names no directory.
		Map<String, CloudBuildConfig> hashOverrides = null;
		try {
			ObjectMapper om = new ObjectMapper(new YAMLFactory());
			hashOverrides = new HashMap<String, CloudBuildConfig>();
			if ( System.getProperty(ESMANAGED_CONFIGPATH) != null ) {
				String path = System.getProperty(ESMANAGED_CONFIGPATH);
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
	
	/**
	 * Exact match on project id and subproject name in the cloud database. The first row becomes a
	 * CloudSubproject of its id and name; null when nothing matches or the query fails.
	 */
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
	
	
	/**
	 * Value of the esmanaged.catalog system property, or null when unset.
	 */
	public static String getCatalogLocation() {
		return System.getProperty(ESMANAGED_CATALOGPATH);
	}
	
	
	/**
	 * Parses a YAML build file and keeps its raw text as srcYml. A missing or unparsable file
	 * yields null without output.
	 */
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
	
	/**
	 * Same parse for text, for example the cloud_build_resource column read by
	 * getBuildResourceAsCloudBuildConfig; null for null or unparsable input.
	 */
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
		// Loads each regular file ending in .yml directly inside the catalog directory, keyed by
		// canonical path, with its raw text attached. Subdirectories are not searched. A bad file
		// is printed and skipped while the others still load.
		Map<String, CloudBuildConfig> hash = null;
		try {
			ObjectMapper om = new ObjectMapper(new YAMLFactory());
			hash = new HashMap<String, CloudBuildConfig>();
			if ( System.getProperty(ESMANAGED_CATALOGPATH) != null ) {
				String path = System.getProperty(ESMANAGED_CATALOGPATH);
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
		// Keeps a separate clone per branch beside the catalog directory, named after the catalog
		// path plus a dot and the branch; with catalog /data/catalog and branch dev that is
		// /data/catalog.dev. A missing directory is cloned and an existing one pulled, then its
		// .yml files load as in getCatalogEntries(). Repository location and credentials come from
		// the catalog.git system properties.
		Map<String, CloudBuildConfig> hash = null;
		try {
			ObjectMapper om = new ObjectMapper(new YAMLFactory());
			hash = new HashMap<String, CloudBuildConfig>();
			if ( System.getProperty(ESMANAGED_CATALOGPATH) != null ) {
				String path = System.getProperty(ESMANAGED_CATALOGPATH);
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
	
	
	/**
	 * Reads the properties file named by esmanaged.configfile on every call. It returns empty
	 * properties, never null, when the property is unset, the file is missing or the path is a
	 * directory. Upload workers call it every five seconds, so edits take effect without a
	 * restart.
	 */
	public Properties getManagedConfig() {
		Properties properties = new Properties();
		try {
			if ( System.getProperty(ESMANAGED_CONFIGFILE) != null ) {
				String path = System.getProperty(ESMANAGED_CONFIGFILE);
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
		// Inverts a catalog map into config uuid to path. Entries without a config map are
		// skipped, a config without a uuid maps under a null key, and when two configs share a
		// uuid, the one the HashMap visits last wins.
		Map<String, String> hash = new HashMap<String, String>();
		for ( String key: ogHash.keySet() ) {
			CloudBuildConfig s = ogHash.get(key);
			if ( s != null && s.getConfig() != null )
				hash.put((String) s.getConfig().get("uuid"),key);
		}
		return hash;
	}
	
	
	/**
	 * Re-keys projects by name, lower-cased when asked. Entries without a name are dropped, and
	 * duplicate names keep whichever project is visited last.
	 */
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
	
	/**
	 * Opens network access for each port on one tier. The project argument is an id when it starts
	 * with project-, otherwise a name matched case-insensitively. The subproject argument likewise
	 * is an id when it starts with subproject-, otherwise a name. The tier comes from the
	 * subproject's tier map keyed by vmOrAccount in lower case. The result is false on every path;
	 * API responses are only printed.
	 */
	public boolean addNetworkConnection(String type, String project, String subproject, String vmOrAccount, String driver, CloudNetworkUtil.PORTDIRECTION portdirection, List<Integer> ports, CloudNetworkUtil.PORTTYPE portType, String fromAddress) {
		
		CloudAPI api = CloudAPI.getDefault(false);
		if ( api != null ) {
			Map<String, CloudProject> projects = loadProjects();
			// Name lookup needs the lower-cased name keys, while id lookup uses the cache's own id
			// keys.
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
									// Direction only swaps where the tier id and the driver go:
									// IN_TO_TIER passes tier, tier, driver, and the other
									// direction passes tier, driver, tier.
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
	
		



  
	public Map<String,CloudProject> loadManagedCloudProjectsSortByName()
	{
		Map<String,CloudProject> ret = new TreeMap<String,CloudProject>();
		// TreeMap sorts by name; projects with equal names collapse into the last one put.
		for (CloudProject cp: loadManagedCloudProjects().values())
			ret.put(cp.getName(), cp);
    return ret;
	}
		

	/**
	 * Reads the managed cloud_project table filled by syncCloudProjectsToManagedProjects. Rows
	 * without cloud_project_id are skipped, and the id is copied into an id entry when the row has
	 * none before the row map builds the CloudProject.
	 */
	public Map<String,CloudProject> loadManagedCloudProjects()
	{
		Map<String,CloudProject> ret = new HashMap<String,CloudProject>();
		SQLUtil sql = getDataConnection();
		if (sql != null)
		{
			List<Map<String, String>> res = (List)sql.executeSQLWithResult("select * from cloud_project");
			if (res != null && res.size() > 0)
			{
				for (Map<String, String> row: res)
				{
					String cPid = row.get("cloud_project_id");
					if (cPid != null)
					{
						if (row.get("id") == null)
							row.put("id",cPid);
						CloudProject cp = new CloudProject(row);
						ret.put(cPid,cp);
					}
				}
			}
		}
		
		return ret;
	}
	

	public Map<String,List<CloudInstance>> loadManagedCloudInstancesByProject()
	{
		// Groups managed instances by what CloudInstance.getProject returns, creating each list
		// the first time a key appears; order within a list follows HashMap iteration.
		Map<String,List<CloudInstance>> ret = new HashMap<String,List<CloudInstance>>();
		Map<String,CloudInstance> instances = loadManagedCloudProjectInstances();
		if ((null != instances) && (instances.size() > 0))
		{
		  Iterator<String> instanceIterator = instances.keySet().iterator();
			while(instanceIterator.hasNext())
			{
				String nextKey = instanceIterator.next();
				CloudInstance nextInstance = instances.get(nextKey);
				if (null != nextInstance)
				{
					List<CloudInstance> nextByProject = ret.get(nextInstance.getProject());
					if (null == nextByProject) // first instance of this project, create its list
					{
						nextByProject = new ArrayList<CloudInstance>();
						ret.put(nextInstance.getProject(), nextByProject);
					}
					nextByProject.add(nextInstance);
				}
			}
		}
		return ret;
	}
	
	public Map<String,CloudInstance> loadManagedCloudProjectInstances()
	{
		// Builds CloudInstance objects from a four-way inner join, so an instance whose project,
		// subproject or tier row is missing is left out. Before construction, each row gets id,
		// tier_id and tierName entries plus nested project and subproject maps of id and name. The
		// result is keyed by cloud_instance_id.
		Map<String,CloudInstance> ret = new HashMap<String,CloudInstance>();
		SQLUtil sql = getDataConnection();
		if (sql != null)
		{
		  // The aliases give the joined name columns distinct keys, since all four tables have a
		  // name column.
		  String queryString = "SELECT \r\na.cloud_instance_id,a.cloud_tier_id,a.cloud_project_id,a.cloud_subproject_id,\r\na.name,"
            +"b.name "
            +"as 'cloud_project_name',c.name as 'cloud_subproject_name',d.name as 'cloud_tier_name' "
            +" FROM cloud_instance a,cloud_project b, cloud_subproject c, cloud_tier d "
            +"where a.cloud_project_id = b.cloud_project_id and a.cloud_subproject_id = c.cloud_subproject_id "
            +"and a.cloud_tier_id = d.cloud_tier_id";
			List<Map> res = (List)sql.executeSQLWithResult(queryString);
	
			if (res != null && res.size() > 0)
			{
				for (Map row: res)
				{
					String cPid = (String) row.get("cloud_instance_id");
					if (cPid != null)
					{
						if (row.get("id") == null)
							row.put("id",cPid);
              row.put("tier_id",row.get("cloud_tier_id"));
              row.put("tierName",row.get("cloud_tier_name"));
						if (row.get("project") == null)
						{
						  Map<String,Object> proj = new HashMap<String,Object>();
						  row.put("project", proj);
						  proj.put("id", row.get("cloud_project_id"));
							proj.put("name",row.get("cloud_project_name"));
						}
            if (row.get("subproject") == null)
            {
              Map<String,Object> subproj = new HashMap<String,Object>();
              row.put("subproject", subproj);
              subproj.put("id", row.get("cloud_subproject_id"));
              subproj.put("name",row.get("cloud_subproject_name"));
            }
            
						CloudInstance cp = new CloudInstance(row);
						ret.put(cPid,cp);
					}
				}
			}
		}
		
		return ret;
	}	
	
	public Map<String,String> loadManagedCloudInstanceTags(String instanceId)
	{
		// Tags of one instance as name to value; a repeated name keeps the last row.
		Map<String,String> ret = new HashMap<String,String>();
		
		SQLUtil sql = getDataConnection();
		if (sql != null)
		{
			List<Map<String, String>> res = executeQueryWithParameters(sql, "select * from cloud_tags where cloud_instance_id = ?", instanceId);
			if (res != null && res.size() > 0)
			{
				for (Map<String, String> row: res)
					ret.put(row.get("name"),row.get("value"));
			}
		}
		
		return ret;
	}
	
	public void loadManagedCloudSubprojects(CloudProject project)
	{
		
		// Adds the stored subprojects of the project to that same object; nothing is returned.
		SQLUtil sql = getDataConnection();
		if (sql != null)
		{
			List<Map<String, String>> res = executeQueryWithParameters(sql, "select * from cloud_subproject where cloud_project_id = ?", project.getId());
			if (res != null && res.size() > 0)
			{
				for (Map<String, String> row: res)
				{
					String cPid = row.get("cloud_subproject_id");
					if (cPid != null)
					{
						if (row.get("id") == null)
							row.put("id",cPid);
						
						project.addSubProject(row.get("id"),row.get("name"));
					}
				}
			}
		}
		
	}

		public void syncCloudProjectsToManagedProjects()
	{
		// Copies every project the API lists into the managed tables. Each project is first
		// upserted into the cache, then inserted into cloud_project together with its subprojects,
		// tiers, instances and tags. Inserts report failure through the returned exception, and
		// duplicates are recognised by message text.
		SQLUtil sql = getDataConnection();
		CloudAPI capi = CloudAPI.getDefault(false);
		if (capi != null)
		{
			String ins = null;
			
			String projectsStr = capi.getProjects();
			
			List<Map<String,Object>> all = RESTUtil.jsonArrayToMapList(projectsStr);
			
			for (Map<String, Object> proj: all)
			{
				String cName = (String) proj.get("id");
				String oName = (String) proj.get("name");
				try {
					// One extra API read per project feeds the cache upsert; a failure there is
					// printed and the managed-table inserts still run.
					importCloudProjectToProjectCache(new CloudProject(capi.getProject(cName)));					
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try
				{
					ins = "insert into cloud_project (name,cloud_project_id,lastModifiedDate,lastModifiedBy,createdDate,createdBy,externalId,source,domainDelegation) "+													
							" values (?,?,?,?,?,?,?,?,?)";
					Exception except = executeUpdateWithParameters(sql, ins, oName, cName,
							(String)proj.get("lastModifiedDate"), (String)proj.get("lastModifiedBy"),
							(String)proj.get("createdDate"), (String)proj.get("createdBy"),
							(String)proj.get("externalId"), (String)proj.get("source"),
							(String)proj.get("domainDelegation"));
					// Only a duplicate error skips the project. Any other insert error still falls
					// through to the subprojects, because the else below governs only the print.
					if (except != null)
					{
					  // a project that is already stored is skipped with all its subprojects
					  if (except.getMessage().toLowerCase().contains("duplicate"))
					  {
							System.out.println("DUPLICATE:"+oName);
							continue;
					  }
					}
					else
						System.out.println("***ADDED:"+oName);	
						
						// Subproject maps come straight from the API JSON; each is inserted under
						// cName with its id, audit fields, compliance level and cmdb value.
						List<Map<String, Object>> s = (List<Map<String,Object>>)proj.get("subprojects");
						for (Map<String, Object> subproj: s)
						{
							ins = "insert into cloud_subproject (cloud_project_id,name,cloud_subproject_id,lastModifiedDate,lastModifiedBy,createdDate,createdBy,complianceLevel,cmdb) "+													
									" values (?,?,?,?,?,?,?,?,?)";

							except = executeUpdateWithParameters(sql, ins, cName, (String)subproj.get("name"), (String)subproj.get("id"),
									(String)subproj.get("lastModifiedDate"), (String)subproj.get("lastModifiedBy"),
									(String)subproj.get("createdDate"), (String)subproj.get("createdBy"),
									(String)subproj.get("complianceLevel"), (String)subproj.get("cmdb"));
							if (except != null)
							{
							  if (except.getMessage().toLowerCase().contains("duplicate"))					
									System.out.println("DUPLICATE SUB:"+oName);										
							}	
							else
								System.out.println("***ADDED SUB:"+oName+":"+(String)subproj.get("name"));	
								//now add the tiers
								List<Map<String, Object>> tiers = (List<Map<String,Object>>) subproj.get("tiers");
								// Tiers are inserted after every subproject whatever that
								// subproject's insert result was; only the log line depends on it.
								for (Map<String, Object> tier: tiers)
								{
									ins = "insert into cloud_tier (cloud_project_id,cloud_subproject_id,cloud_tier_id,name) "+													
											" values (?,?,?,?)";
									except = executeUpdateWithParameters(sql, ins, cName, (String)subproj.get("id"),
											(String)tier.get("id"), (String)tier.get("name"));
									if (except != null)
									{
									  if (except.getMessage().toLowerCase().contains("duplicate"))					
											System.out.println("DUPLICATE TIER:"+oName+":"+(String)subproj.get("name")+":"+(String)tier.get("name"));										
									}
									else
										System.out.println("***ADDED TIER:"+oName+":"+(String)subproj.get("name")+":"+(String)tier.get("name"));	
								}
								//now lets walk instances
								List<Map<String,Object>> instances = RESTUtil.jsonArrayToMapList(capi.getInstancesByProject(cName));
								// The instance list is fetched per project but inside the
								// subproject loop, so each instance of the project is offered once
								// per subproject with that subproject's id, and repeats that hit a
								// unique key are only printed.
								for (Map<String, Object> instance: instances)
								{
									String instanceId = (String) instance.get("id");
									String instanceName = (String) instance.get("name");
									// Each instance's tier id is read from its nested tier object.
									String itierId = (String) ((Map<String,Object>)instance.get("tier")).get("id");
									ins = "insert into cloud_instance (cloud_project_id,cloud_subproject_id,cloud_tier_id,cloud_instance_id,name) "+													
											" values (?,?,?,?,?)";
									except = executeUpdateWithParameters(sql, ins, cName, (String)subproj.get("id"), itierId, instanceId, instanceName);
									if (except != null)
									{
									  if (except.getMessage().toLowerCase().contains("duplicate"))					
											System.out.println("DUPLICATE INSTANCE:"+oName+":"+(String)subproj.get("name")+":"+instanceName);										
									}
									else
										System.out.println("***ADDED INSTANCE:"+oName+":"+(String)subproj.get("name")+":"+instanceName);	
									//tags								
									List<Map<String, Object>> tags = (List<Map<String,Object>>) instance.get("tags");
									// Instances without tags insert nothing more.
									if (tags != null)
									{	
										for (Map<String, Object> t: tags)
										{
											String value = (String) t.get("value");
											String name = (String) t.get("name");
											
											ins = "insert into cloud_tags (cloud_instance_id,name,value) "+													
													" values (?,?,?)";
											except = executeUpdateWithParameters(sql, ins, instanceId, name, value);
											if (except != null)
											{
											  if (except.getMessage().toLowerCase().contains("duplicate"))
													System.out.println("DUPLICATE TAG:"+instanceName+":"+name+"="+value);										
											}	
											else
												System.out.println("***ADDED TAG:"+instanceName+":"+name+"="+value);
										}
									}
								}
						}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
	}

  public String addBuildQueueEntry(File file,int userId)
  {
    // Converts the numeric user id to text; the String overload parses it back.
    return addBuildQueueEntry(file,Integer.toString(userId));
  }
	public String addBuildQueueEntry(File file,String userId)
	{
		String ret = null;
		// Reads the whole file as the build resource; null when the file is null or missing.
		if (file != null && file.exists())
		  ret = addBuildQueueEntry(DRStringUtil.readFileToString(file),userId); 

		return ret;
	}
	public String addBuildQueueEntry(String resource,String userId)
	{
		String ret = null;
		
		SQLUtil sql = getDataConnection();
		if (sql != null && resource != null && resource.length() > 0)
		{
			// The new uuid is returned even if the insert then fails. A non-numeric userId throws
			// NumberFormatException to the caller, because only SQLException is caught here.
			ret = UUID.randomUUID().toString();
			SQLUtil.JdbcConnectedStatement jcs = sql.prepareStatement("insert into cloud_build (cloud_build_resource,cloud_build_uuid,cloud_build_userid)  VALUES (?,?,?)");
			if (jcs != null)
			{
				try {
					PreparedStatement stmt = (PreparedStatement) jcs.getJdbcStatement();
					if (stmt != null)
					{
						try {
							stmt.setString(1, resource);
							stmt.setString(2, ret);
							stmt.setInt(3, Integer.parseInt(userId));
							stmt.execute();
						} catch (SQLException e) {
							e.printStackTrace();
						}
						stmt.close();
						jcs.getJdbcConnection().close();
					}
				} catch (SQLException e) 
				{
					e.printStackTrace();
				}
			}			
		}

		return ret;
	}

	// lock up all non locked builds
	public String getLockQueuedBuilds()
	{
		// Stamps every build that has neither a lock nor a lock time with one new random lock id
		// and the current time, and returns that id for getLockedQueueBuilds. The id is returned
		// even when no rows were free, in which case the later list is empty.
		String builds = null;
		SQLUtil sql = getDataConnection();
		if (sql != null)
		{
			builds = UUID.randomUUID().toString();
			if (builds != null)
			{
				sql.executeSQL("update cloud_build set cloud_build_lock = '"+builds+"', cloud_build_locked = CURRENT_TIMESTAMP where cloud_build_lock is NULL and cloud_build_locked is NULL");
			}
		}
		return builds;
	}	

	public List<String> getLockedQueueBuilds(String buildId)
	{
		// Lists uuids of builds holding a lock from getLockQueuedBuilds; buildId is matched
		// against cloud_build_lock.
		List<String> ret = new ArrayList<String>();
		SQLUtil sql = getDataConnection();
		if (sql != null && buildId != null) 
		{
			List<Map<String,String>> builds = executeQueryWithParameters(sql, "select cloud_build_uuid from cloud_build where cloud_build_lock = ?", buildId);
			for (Map<String,String> uuid: builds)
			{
				if (uuid.get("cloud_build_uuid") != null)
					ret.add(uuid.get("cloud_build_uuid"));
			}
		}
		return ret;
	}
  
	public List<Map<String,Object>>  getBuildByBuildId(String buildId)
  {
    // All columns of the build with this uuid, as string values; null when buildId is null or the
    // query fails.
    List<Map<String,Object>>  res = null;
    SQLUtil sql = getDataConnection();
    if (sql != null && buildId != null) 
    {
      res = executeQueryWithParameters(sql, "select * from cloud_build where cloud_build_uuid = ?", buildId);      
    }
    return res;
  }

	public CloudBuildConfig getBuildResourceAsCloudBuildConfig(String buildId)
	{
	  // Parses the first matching row's YAML into a CloudBuildConfig; null when the build is
	  // missing, has no resource or does not parse.
	  CloudBuildConfig ret = null;
		SQLUtil sql = getDataConnection();
		if (sql != null && buildId != null) 
		{
			List<Map<String,String>> builds = executeQueryWithParameters(sql, "select cloud_build_resource from cloud_build where cloud_build_uuid = ?", buildId);
			if (builds != null)
			{
			  Iterator<Map<String,String>> rit = builds.iterator();
			  if (rit.hasNext())
			  {
			    Map<String,String> map = rit.next();
	        if (map.get("cloud_build_resource") != null)
	          ret = loadConfigurationFromString(map.get("cloud_build_resource"));
			  }
			}
		}
		return ret;
	}
	
	public String getLockedQueueEntry(String buildId)
	{
		// Returns the raw YAML; with several rows, the last non-null resource wins.
		String ret = null;
		SQLUtil sql = getDataConnection();
		if (sql != null && buildId != null) 
		{
			List<Map<String,String>> builds = executeQueryWithParameters(sql, "select cloud_build_resource from cloud_build where cloud_build_uuid = ?", buildId);
			for (Map<String,String> dude: builds)
			{
				if (dude.get("cloud_build_resource") != null)
					ret = dude.get("cloud_build_resource");
			}
		}
		return ret;
	}

	private static void bindParameters(PreparedStatement stmt, Object... params) throws SQLException
	{
		// Binds every parameter as text through String.valueOf, so a null argument is stored or
		// compared as the four-letter string null rather than SQL NULL.
		for (int i = 0; i < params.length; i++)
			stmt.setString(i + 1, String.valueOf(params[i]));
	}

	private List executeQueryWithParameters(SQLUtil sql, String query, Object... params)
	{
		// Runs a parameterized query and copies each row into a column-label-to-string map.
		// Returns null when the statement cannot be prepared or the query throws before the list
		// exists; a failure while reading rows keeps the rows read so far.
		List<Map<String,String>> ret = null;
		SQLUtil.JdbcConnectedStatement jcs = sql.prepareStatement(query);
		if (jcs != null)
		{
			try {
				PreparedStatement stmt = (PreparedStatement) jcs.getJdbcStatement();
				if (stmt != null)
				{
					try {
						bindParameters(stmt, params);
						ResultSet rs = stmt.executeQuery();
						ResultSetMetaData md = rs.getMetaData();
						ret = new ArrayList<Map<String,String>>();
						while (rs.next())
						{
							Map<String,String> row = new HashMap<String,String>();
							for (int i = 1; i <= md.getColumnCount(); i++)
								row.put(md.getColumnLabel(i), rs.getString(i));
							ret.add(row);
						}
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					stmt.close();
					jcs.getJdbcConnection().close();
				}
			} catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
		return ret;
	}

	private Exception executeUpdateWithParameters(SQLUtil sql, String statement, Object... params)
	{
		// Runs a parameterized update and hands back the first exception instead of throwing; null
		// means the statement executed. Callers test the message for duplicate to treat unique-key
		// hits as rows already present.
		Exception ret = null;
		SQLUtil.JdbcConnectedStatement jcs = sql.prepareStatement(statement);
		if (jcs == null)
			return new SQLException("could not prepare statement");
		try {
			PreparedStatement stmt = (PreparedStatement) jcs.getJdbcStatement();
			if (stmt == null)
				return new SQLException("could not prepare statement");
			try {
				bindParameters(stmt, params);
				stmt.execute();
			} catch (SQLException e) {
				ret = e;
			}
			stmt.close();
			jcs.getJdbcConnection().close();
		} catch (SQLException e)
		{
			// A close failure is reported only when execution itself succeeded.
			if (ret == null)
				ret = e;
		}
		return ret;
	}

	public void logBufferedBuildLogMessage(String uuid,String message)
	{
		// Writes immediately on the calling thread with type 0 and text/plain; it does not go
		// through the queue.
		writeBufferedBuildLogMessage(uuid,0,"text/plain",message);
	}
	
	public void logBufferedBuildLogMessage(String uuid,int type,String message)
	{
		// Direct write with the given type.
		writeBufferedBuildLogMessage(uuid,type,"text/plain",message);
	}
	
	public void logBufferedBuildLogMessage(String uuid,String instanceId,String message)
	{
		// Direct write into the instance form of the log row, type 0.
		writeBufferedBuildLogMessage(uuid,instanceId,0,"text/plain",message);
	}
	
	public void logBufferedBuildLogMessage(String uuid,String instanceId,int type,String message)
	{
		// Direct write into the instance form with the given type.
		writeBufferedBuildLogMessage(uuid,instanceId,type,"text/plain",message);
	}
	
	public void logBufferedBuildLogMessage(String uuid,int type,String mime,String message)
	{
		// The only overload that queues. The entry is written later by the drain thread, and it is
		// dropped if 1000 entries are already waiting. Nothing is consumed until a direct write
		// has started the drain thread.
		MCULogEntry pending = new MCULogEntry();
		pending.type=type;
		pending.uuid=uuid;
		pending.mime=mime;
		pending.message=message;		
		
		messages.offer(pending);
	}

	public void writeBufferedBuildLogMessage(String uuid,int type,String mime,String message)
	{
	  // nothing is written until a log thread has been set
	  if (logThread != null)
	  {
	    // start the log thread if it is not running
  	  if (!logThread.isAlive())
  	    logThread.start();
      // Inserts one cloud_build_log row for a build. The first call also starts the drain thread,
      // which from then on feeds queued entries back into this method. A null uuid, message or
      // mime skips the insert without output; SQL errors are printed.
      SQLUtil sql = getDataConnection();
      if ((sql != null) && (uuid != null) && (message != null) && (mime != null))
      {
        SQLUtil.JdbcConnectedStatement jcs = sql.prepareStatement("insert into cloud_build_log (cloud_build_uuid,cloud_build_type,cloud_build_mime,cloud_build_message) values (?,?,?,?)");

        if (jcs != null)
        {
          try
          {
          PreparedStatement stmt = (PreparedStatement) jcs.getJdbcStatement();
          if (null != stmt)
          {
            try
            {
            stmt.setString(1, uuid);
            stmt.setInt(2, type);
            stmt.setString(3, mime);
            stmt.setString(4, message);
            stmt.execute();
            }
            catch (SQLException e)
            {
            e.printStackTrace();
            }
            stmt.close();
            jcs.getJdbcConnection().close();
          }
          }
          catch (SQLException e)
          {
          e.printStackTrace();
          }
        }
      }
	  }
	}
	
  public void writeBufferedBuildLogMessage(String uuid,String instanceId,int type,String mime,String message)
  {
    // nothing is written until a log thread has been set
    if (logThread != null)
    {
      // start the log thread if it is not running
      if (!logThread.isAlive())
        logThread.start();
      // Same as the four-argument writer but also records cloud_instance_uuid. Here instanceId,
      // message and mime must be non-null, while uuid may be null.
      SQLUtil sql = getDataConnection();
      if ((sql != null) && (instanceId != null) && (message != null) && (mime != null))
      {
        SQLUtil.JdbcConnectedStatement jcs = sql.prepareStatement("insert into cloud_build_log (cloud_build_uuid,cloud_instance_uuid,cloud_build_type,cloud_build_mime,cloud_build_message) values (?,?,?,?,?)");

        if (jcs != null)
        {
          try
          {
          PreparedStatement stmt = (PreparedStatement) jcs.getJdbcStatement();
          if (null != stmt)
          {
            try
            {
            stmt.setString(1, uuid);
            stmt.setString(2, instanceId);
            stmt.setInt(3, type);
            stmt.setString(4, mime);
            stmt.setString(5, message);
            stmt.execute();
            }
            catch (SQLException e)
            {
            e.printStackTrace();
            }
            stmt.close();
            jcs.getJdbcConnection().close();
          }
          }
          catch (SQLException e)
          {
          e.printStackTrace();
          }
        }
      }
    }
  } 
  
  public static ManagedBuildArgs toArgs(Map<String,Object> map)
  {
    // Turns a build_* keyed map into ManagedBuildArgs, taking each value's toString and using
    // empty text for missing keys. Example: a map from toObjectMap with build_cpu 4 gives cloudCpu
    // 4 as text.
    ManagedBuildArgs args = new ManagedBuildArgs();
    
    args.cloudName = ((map.get("build_name")  != null) ? map.get("build_name").toString() : "");
	args.cloudAppId = ((map.get("build_appid")  != null) ? map.get("build_appid").toString() : "");
	args.cloudProjectId = ((map.get("build_project_id")  != null) ? map.get("build_project_id").toString() : "");
	args.cloudSubprojectId = ((map.get("build_subproject_id")  != null) ? map.get("build_subproject_id").toString() : "");
	args.cloudTierId = ((map.get("build_tier_id")  != null) ? map.get("build_tier_id").toString() : "");
	args.cloudSite = ((map.get("build_site")  != null) ? map.get("build_site").toString() : "");
	args.cloudImage = ((map.get("build_image")  != null) ? map.get("build_image").toString() : "");
	args.cloudCpu = ((map.get("build_cpu")  != null) ? map.get("build_cpu").toString() : "");
	args.cloudMemory = ((map.get("build_memory")  != null) ? map.get("build_memory").toString() : "");
	args.cloudVolSize = ((map.get("build_storage")  != null) ? map.get("build_storage").toString() : "");
	args.cloudSubproject = ((map.get("build_environment")  != null) ? map.get("build_environment").toString() : "");
    args.cloudDnsAlias = ((map.get("build_dns_alias")  != null) ? map.get("build_dns_alias").toString() : "");

	args.cloudTag = ((map.get("build_tags")  != null) ? map.get("build_tags").toString() : "");
	// Non-empty build_tags text is also parsed as JSON into the cloudTags map.
	if ((null != args.cloudTag) && (args.cloudTag.length() > 0))
	  args.cloudTags = RESTUtil.jsonToMap(args.cloudTag);
	
	args.cloudInit = ((map.get("build_cloud_init")  != null) ? map.get("build_cloud_init").toString() : "");
	
    return args;
  }
  
  public static Map<String,String> toMap(ManagedBuildArgs args)
  {
    // Inverse of toArgs for the columns updateBuildSheet writes. The instance id is empty text,
    // and mounts, states and internal name are not included, so an update built from this map
    // writes NULL into build_mounts and build_states.
    Map<String,String> map = new HashMap<String,String>();
    map.put("build_name", args.cloudName);
    map.put("build_appid",args.cloudAppId);
    map.put("build_project_id",args.cloudProjectId);
    map.put("build_subproject_id",args.cloudSubprojectId);
    map.put("build_tier_id",args.cloudTierId);
    map.put("build_instance_id","");
    map.put("build_site",args.cloudSite);
    map.put("build_image",args.cloudImage);
    map.put("build_cpu",args.cloudCpu);
    map.put("build_memory",args.cloudMemory);
    map.put("build_storage",args.cloudVolSize);
    map.put("build_environment",args.cloudSubproject);
	map.put("build_dns_alias", args.cloudDnsAlias);
    map.put("build_tags",args.cloudTag);
    map.put("build_cloud_init",args.cloudInit);
    return map;
  }
  
  public static Map<String,String> toMap(CloudBuild cb)
  {
    // Flattens a CloudBuild into the string columns of a build sheet row. Vols, mounts, states and
    // tags become JSON-like text through cloudMapAsString, users and roles are empty, and the
    // instance id stays null until an instance exists.
    Map<String,String> map = new HashMap<String,String>();
    map.put("build_name", cb.getName());
    map.put("build_internal_name", cb.getInternalName());
    map.put("build_appid",cb.getAppId());
    map.put("build_project_id",cb.getProjectId());
    map.put("build_subproject_id",cb.getSubprojectId());
    map.put("build_tier_id",cb.getTierId());
    map.put("build_instance_id",null);
    map.put("build_site",cb.getSite());
    map.put("build_image",cb.getImage());
    map.put("build_cpu",cb.getCpu());
    map.put("build_memory",cb.getMemory());
    map.put("build_storage",cloudMapAsString(cb.getVols()));
    map.put("build_users","");
    map.put("build_roles","");
    map.put("build_mounts",cloudMapAsString(cb.getMounts()));
    map.put("build_states",cloudMapAsString(cb.getStates()));
    map.put("build_environment",(String)cb.getEnv());
	map.put("build_dns_alias",cb.getDnsAlias()) ;
    map.put("build_tags",cloudMapAsString(cb.getTags()));
    map.put("build_cloud_init",cb.getCloudInit());
    return map;
  }
  
  public static Map<String,Object> toObjectMap(CloudBuild cb)
  {
    // Same fields as toMap(CloudBuild) with Object values, the input type toArgs expects.
    Map<String,Object> map = new HashMap<String,Object>();
    map.put("build_name", cb.getName());
    map.put("build_internal_name", cb.getInternalName());
    map.put("build_appid",cb.getAppId());
    map.put("build_project_id",cb.getProjectId());
    map.put("build_subproject_id",cb.getSubprojectId());
    map.put("build_tier_id",cb.getTierId());
    map.put("build_instance_id",null);
    map.put("build_site",cb.getSite());
    map.put("build_image",cb.getImage());
    map.put("build_cpu",cb.getCpu());
    map.put("build_memory",cb.getMemory());
    map.put("build_storage",cloudMapAsString(cb.getVols()));
    map.put("build_users","");
    map.put("build_roles","");
    map.put("build_mounts",cloudMapAsString(cb.getMounts()));
    map.put("build_states",cloudMapAsString(cb.getStates()));
    map.put("build_environment",(String)cb.getEnv());
	map.put("build_dns_alias",cb.getDnsAlias()) ;
    map.put("build_tags",cloudMapAsString(cb.getTags()));
    map.put("build_cloud_init",cb.getCloudInit());
    return map;
  }

	public static String cloudMapAsString(Map<String,String> map){
		// Writes a map as a flat JSON object in the map's iteration order, with keys and values
		// inserted verbatim. Example: {a=1, b=2} becomes {"a":"1","b":"2"}, and a null or empty
		// map becomes {}.
		String result = "{";
		if(map != null && map.size() > 0){
			for(String key: map.keySet()){
				if(result.length() > 1){
					result = result + ",";
				}
				result = result + "\"" + key + "\":\"" + map.get(key) + "\"";
			}
		}
		return result + "}";
	}
	
	public void addBuildSheet(String build_id, int build_user, Map<String,String> data){
		
		// Inserts one sheet row per build under build_id, reading values by the toMap keys.
		// Failures are printed and not returned.
		if(build_id != null && data != null){
			
			SQLUtil conn = getDataConnection();
			if(conn != null && data != null){
				JdbcConnectedStatement statement = conn.prepareStatement("INSERT INTO `cloud_build_sheet` (`build_id`, `build_user`, `build_name`, `build_appid`, `build_project_id`, "
						+ "`build_subproject_id`, `build_tier_id`, `build_instance_id`, `build_site`, `build_image`, `build_cpu`,"
						+ " `build_memory`, `build_storage`, `build_environment`, `build_dns_alias`, `build_tags`, "
						+ "`build_cloud_init`,`build_mounts`,`build_states`,`build_internal_name` )"
						+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				if(statement != null){
					try {
						PreparedStatement ipst = (PreparedStatement) statement.getJdbcStatement();
						if(ipst != null){
							try{
								ipst.setString(1, build_id);
								ipst.setInt(2, build_user);
								ipst.setString(3, data.get("build_name"));
								ipst.setString(4, data.get("build_appid"));
								ipst.setString(5, data.get("build_project_id"));
								ipst.setString(6, data.get("build_subproject_id"));
								ipst.setString(7, data.get("build_tier_id"));
								ipst.setString(8, data.get("build_instance_id"));
								ipst.setString(9, data.get("build_site"));
								ipst.setString(10, data.get("build_image"));
								ipst.setString(11, data.get("build_cpu"));
								ipst.setString(12, data.get("build_memory"));
								ipst.setString(13, data.get("build_storage"));
								ipst.setString(14, data.get("build_environment"));
								ipst.setString(15, data.get("build_dns_alias"));								
								ipst.setString(16, data.get("build_tags"));
								ipst.setString(17, data.get("build_cloud_init"));
								ipst.setString(18, data.get("build_mounts"));
								ipst.setString(19, data.get("build_states"));
								// build_internal_name falls back to build_name when absent, so a
								// map from toMap(ManagedBuildArgs) still fills the column.
								ipst.setString(20, data.get("build_internal_name") != null ? data.get("build_internal_name") : data.get("build_name"));
								ipst.execute();
							}catch(SQLException se){
								se.printStackTrace();
							}
							ipst.close();
							statement.getJdbcConnection().close();
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}	
	
	public List<Map<String,Object>> getUserFromKey(String apikey){
		// DRUser rows whose cloud key equals apikey; null when the key is null or the query fails.
		List<Map<String,Object>> response = null;
		SQLUtil conn = getDataConnection();
		if(conn != null && apikey != null){
			JdbcConnectedStatement statement = conn.prepareStatement("SELECT b.* FROM cloud_key a,DRUser b where a.cloud_key_user = b.DR_USER_ID and a.cloud_key_data = ?");
			if(statement != null){
				try {
					PreparedStatement ipst = (PreparedStatement) statement.getJdbcStatement();
					if(ipst != null){
						try{
							ipst.setString(1, apikey);
							ResultSet rs = ipst.executeQuery();
							response = SQLUtil.toList(statement.getJdbcConnection(), rs);
						}catch(SQLException se){
							se.printStackTrace();
						}
						ipst.close();
						statement.getJdbcConnection().close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return response;
		
	}
	
	
	public String getKeyFromUserADID(String adid){
		// Cloud key of the user with this ADID; the first row wins, and null comes back when none
		// exists.
		String response = null;
		Map<String,Object> map = null;
		SQLUtil conn = getDataConnection();
		if(conn != null && adid != null){
			JdbcConnectedStatement statement = conn.prepareStatement("SELECT a.cloud_key_data FROM cloud_key a,DRUser b where a.cloud_key_user = b.DR_USER_ID and b.DR_USER_ADID = ?");
			if(statement != null){
				try {
					PreparedStatement ipst = (PreparedStatement) statement.getJdbcStatement();
					if(ipst != null){
						try{
							ipst.setString(1, adid);
							ResultSet rs = ipst.executeQuery();
							List<Map<String,Object>> list = SQLUtil.toList(statement.getJdbcConnection(), rs);
							if(list != null && list.size() > 0){
								map = list.get(0);
							}
							if(map != null){
								response = (String) map.get("cloud_key_data");
							}
						}catch(SQLException se){
							se.printStackTrace();
						}
						ipst.close();
						statement.getJdbcConnection().close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return response;
		
	}	
	
	
	public String getKeyFromUserId(int userid){
		// Cloud key of the user id; an id of zero or below returns null without a query.
		String response = null;
		Map<String,Object> map = null;
		SQLUtil conn = getDataConnection();
		if(conn != null && userid > 0){
			JdbcConnectedStatement statement = conn.prepareStatement("SELECT a.cloud_key_data FROM cloud_key a where a.cloud_key_user = ?");
			if(statement != null){
				try {
					PreparedStatement ipst = (PreparedStatement) statement.getJdbcStatement();
					if(ipst != null){
						try{
							ipst.setInt(1, userid);
							ResultSet rs = ipst.executeQuery();
							List<Map<String,Object>> list = SQLUtil.toList(statement.getJdbcConnection(), rs);
							if(list != null && list.size() > 0){
								map = list.get(0);
							}
							if(map != null){
								response = (String) map.get("cloud_key_data");
							}
						}catch(SQLException se){
							se.printStackTrace();
						}
						ipst.close();
						statement.getJdbcConnection().close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return response;
		
	}		
	
	public List<Map<String,Object>> getBuildSheetInstances(String job_id){
		
		// Instance rows recorded under a build job id.
		SQLUtil conn = getDataConnection();
		List<Map<String, Object>> results = null;
		if(conn != null && job_id != null){
			JdbcConnectedStatement statement = conn.prepareStatement("select * from `cloud_build_sheet_instance` where build_job_id = ?");
			if(statement != null){
				try {
					PreparedStatement ipst = (PreparedStatement) statement.getJdbcStatement();
					if(ipst != null){
						try{
							ipst.setString(1, job_id);
							ResultSet rs = ipst.executeQuery();
							results = SQLUtil.toList(statement.getJdbcConnection(), rs);
						}catch(SQLException se){
							se.printStackTrace();
						}
						ipst.close();
						statement.getJdbcConnection().close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return results;
	}

	public void addBuildSheetInstance(String job_id, String build_id, String instance_id, String build_name, int build_user, String build_json, Map<String,String> data){
		// Delegates with a null instance uuid.
		addBuildSheetInstance(job_id , build_id, null, instance_id, build_name, build_user, build_json, data);
	}

	public void addBuildSheetInstance(String job_id, String build_id, String build_uuid, String instance_id, String build_name, int build_user, String build_json, Map<String,String> data){
		
		// Records a created instance. Nothing is written unless build_id, job_id and instance_id
		// are all non-null.
		if(build_id != null && job_id != null){
			
			SQLUtil conn = getDataConnection();
			if(conn != null && instance_id != null){
				JdbcConnectedStatement statement = conn.prepareStatement("INSERT INTO `cloud_build_sheet_instance` "
						+ "(`build_job_id`,`build_id`, `build_user`, `build_name`, `build_instance_uuid`, `build_instance_id`, `build_json`)"
						+ "VALUES (?,?,?,?,?,?,?)");
				if(statement != null){
					try {
						PreparedStatement ipst = (PreparedStatement) statement.getJdbcStatement();
						if(ipst != null){
							try{								
								ipst.setString(1, job_id);
								ipst.setString(2, build_id);
								ipst.setInt(3, build_user);
								ipst.setString(4, build_name);
								ipst.setString(5, build_uuid);
								ipst.setString(6, instance_id);
								ipst.setString(7, build_json);
								
								ipst.execute();
							}catch(SQLException se){
								se.printStackTrace();
							}
							ipst.close();
							statement.getJdbcConnection().close();
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}	
	
	
	public void updateBuildSheet(String build_id,  String build_name, Map<String,String> data){
		
		// Overwrites the build-derived columns of the sheet row matched by build_id and
		// build_name; user, name and internal name stay. Keys missing from data are written as
		// NULL.
		if(build_id != null && data != null){
			
			SQLUtil conn = getDataConnection();
			if(conn != null && data != null){
				JdbcConnectedStatement statement = conn.prepareStatement("update `cloud_build_sheet` set `build_appid` = ?, `build_project_id` = ?, `build_subproject_id` = ?, "
						+ " `build_tier_id` = ?,  `build_instance_id` = ?, `build_site` = ?, `build_image` = ?, `build_cpu` = ?,"
						+ " `build_memory` = ?, `build_storage` = ?, `build_environment` = ?, `build_dns_alias` = ?, `build_tags` = ?, "
						+ "`build_cloud_init` = ?, `build_mounts` = ?, `build_states` = ?  "
						+ "where build_id = ? and build_name = ?");
				if(statement != null){
					try {
						PreparedStatement ipst = (PreparedStatement) statement.getJdbcStatement();
						if(ipst != null){
							try{
								ipst.setString(1, data.get("build_appid"));
								ipst.setString(2, data.get("build_project_id"));
								ipst.setString(3, data.get("build_subproject_id"));
								ipst.setString(4, data.get("build_tier_id"));
								ipst.setString(5, data.get("build_instance_id"));
								ipst.setString(6, data.get("build_site"));
								ipst.setString(7, data.get("build_image"));
								ipst.setString(8, data.get("build_cpu"));
								ipst.setString(9, data.get("build_memory"));
								ipst.setString(10, data.get("build_storage"));
								ipst.setString(11, data.get("build_environment"));
								ipst.setString(12, data.get("build_dns_alias"));
								ipst.setString(13, data.get("build_tags"));
								ipst.setString(14, data.get("build_cloud_init"));
								ipst.setString(15, data.get("build_mounts"));
								ipst.setString(16, data.get("build_states"));
								ipst.setString(17, build_id);
								ipst.setString(18, build_name);							
								ipst.execute();
							}catch(SQLException se){
								se.printStackTrace();
							}
							ipst.close();
							statement.getJdbcConnection().close();
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}	
	
	public void updateBuildSheetInstance(String build_id,  String build_name,String build_instance_id, String build_json){

		
		// Writes the created instance's id and JSON and the access time onto the sheet row matched
		// by build_id and build_name. All four arguments must be non-null.
		if(build_id != null && build_name != null && build_instance_id != null && build_json != null){
			
			SQLUtil conn = getDataConnection();
			if(conn != null && build_id != null){
				JdbcConnectedStatement statement = conn.prepareStatement("update `cloud_build_sheet` set"
						+ " `build_instance_id` = ?, `build_json` = ?, `build_access` = CURRENT_TIMESTAMP "
						+ " where build_id = ? and build_name = ?");
				if(statement != null){
					try {
						PreparedStatement ipst = (PreparedStatement) statement.getJdbcStatement();
						if(ipst != null){
							try{
								ipst.setString(1, build_instance_id);
								ipst.setString(2, build_json);
								ipst.setString(3, build_id);
								ipst.setString(4, build_name);							
								ipst.execute();
							}catch(SQLException se){
								se.printStackTrace();
							}
							ipst.close();
							statement.getJdbcConnection().close();
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}	
	
	public void addNetworkSheet(String build_id, String internal_name, Map<String,Object> data){
		
		// Records one network rule for a build.
		if(build_id != null && data != null){
			
			SQLUtil conn = getDataConnection();
			if(conn != null){
				JdbcConnectedStatement statement = conn.prepareStatement("INSERT INTO `cloud_build_network`"
						+ "(`build_id`,`build_internal_name`,`build_tier`,`build_target`,`build_direction`,`build_port`,`build_port_type`,`build_audit`,`build_class`,`build_description`)"
						+ "VALUES (?,?,?,?,?,?,?,?,?,?)");
				if(statement != null){
					try {
						PreparedStatement ipst = (PreparedStatement) statement.getJdbcStatement();
						if(ipst != null){
							try{
								String tier = (String)data.get("tier");
								String target = (String)data.get("target");
								String audits = (String)data.get("description");
								Integer port = (Integer)data.get("port");
								
								ipst.setString(1, build_id);
								ipst.setString(2, internal_name);								
								ipst.setString(3, (String)data.get("tier"));
								ipst.setString(4, (String)data.get("target"));
								// Direction text to becomes 0 and anything else 1; audit is always
								// 0 and class is nonprod. The port must be an Integer in data,
								// because it is cast directly.
								ipst.setInt(5, "to".equalsIgnoreCase(data.get("direction").toString()) ? 0 : 1);
								ipst.setInt(6, (Integer)data.get("port"));
								ipst.setString(7, (String)data.get("protocol"));
								ipst.setInt(8, 0);
								ipst.setString(9, "nonprod");
								ipst.setString(10, (String)data.get("description"));
								ipst.execute();
								
							}catch(SQLException se){
								se.printStackTrace();
							}
							ipst.close();
							statement.getJdbcConnection().close();
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	
	public List<String> getBuildIds(){
		
		// Distinct build ids, newest sheet first.
		List<String> results = new ArrayList<String>();
		SQLUtil conn = getDataConnection();
		if(conn != null && results != null){
			List<Map<String,Object>> data = conn.executeSQLWithResult("select DISTINCT build_id from cloud_build_sheet order by build_create desc");
            for(Map<String,Object> datum: data){
            	if(datum.get("build_id") != null){
            		results.add((String)datum.get("build_id"));
            	}
            }            
		}
		return results;
	}
		
	public List<Map<String,Object>> getBuildSheet(String build_id){
		
		// Sheet rows of one build, joined with their user and cached project. The inner joins drop
		// sheets whose user or project id is missing from those tables.
		SQLUtil conn = getDataConnection();
		List<Map<String, Object>> results = null;
		if(conn != null && build_id != null){
			JdbcConnectedStatement statement = conn.prepareStatement("SELECT a.*,b.DR_USER_ADID as build_adid,b.DR_USER_NAME as build_user_name,c.cloud_project_name as project_name "
					+ "FROM cloud_build_sheet a, DRUser b,cloud_project_cache c where a.build_user = b.DR_USER_ID and "
					+ "a.build_project_id = c.cloud_project_id and build_id = ? order by build_create desc, build_id ");
			if(statement != null){
				try {
					PreparedStatement ipst = (PreparedStatement) statement.getJdbcStatement();
					if(ipst != null){
						try{
							ipst.setString(1, build_id);
							ResultSet rs = ipst.executeQuery();
							results = SQLUtil.toList(statement.getJdbcConnection(), rs);
						}catch(SQLException se){
							se.printStackTrace();
						}
						ipst.close();
						statement.getJdbcConnection().close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return results;
	}
	
	
	public List<Map<String,Object>> getBuildJob(String job_id){
		
		// Runs the same query as getBuildSheet, so job_id is matched against build_id.
		SQLUtil conn = getDataConnection();
		List<Map<String, Object>> results = null;
		if(conn != null && job_id != null){
			JdbcConnectedStatement statement = conn.prepareStatement("SELECT a.*,b.DR_USER_ADID as build_adid,b.DR_USER_NAME as build_user_name,c.cloud_project_name as project_name "
					+ "FROM cloud_build_sheet a, DRUser b,cloud_project_cache c where a.build_user = b.DR_USER_ID and "
					+ "a.build_project_id = c.cloud_project_id and build_id = ? order by build_create desc, build_id ");
			if(statement != null){
				try {
					PreparedStatement ipst = (PreparedStatement) statement.getJdbcStatement();
					if(ipst != null){
						try{
							ipst.setString(1, job_id);
							ResultSet rs = ipst.executeQuery();
							results = SQLUtil.toList(statement.getJdbcConnection(), rs);
						}catch(SQLException se){
							se.printStackTrace();
						}
						ipst.close();
						statement.getJdbcConnection().close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return results;
	}
	
	public List<Map<String,Object>> getBuildSheets(){
		
		// All sheets with the same joins, newest first.
		SQLUtil conn = getDataConnection();
		List<Map<String, Object>> results = null;
		if(conn != null){
           results = conn.executeSQLWithResult("SELECT a.*,b.DR_USER_ADID as build_adid,b.DR_USER_NAME as build_user_name,c.cloud_project_name as project_name "
           		+ "FROM cloud_build_sheet a, DRUser b,cloud_project_cache c where a.build_user = b.DR_USER_ID and "
           		+ "a.build_project_id = c.cloud_project_id order by build_create desc, build_id");
		}
		return results;
	}	
	

	
	public void buildProject(String project_id, String instance_id, String subproject){
		
	}
	
	public void resolveAndImportBuildInformation(String build_id, String userid, CloudBuildConfig config){
		
		// Resolves each build of a parsed config into concrete cloud ids and stores them on the
		// build sheet. A sheet row is inserted, a project is found or created by
		// allocateProjectImmediateFromCloud, then subproject, tier, tags, alias, cloud-init and
		// domain are filled in and the row is updated. A single try surrounds the loop, so an
		// exception in one build stops the remaining ones.
		if(config != null  && config.getEnv() != null){
			try {
				
				if(config.getBuilds() != null){
					ManagedCloudUtil cu = this;
					CloudAPI api = CloudAPI.getDefault(false);
					if(api != null){					
						Map<String,CloudBuild> builds = config.getBuilds();
						if(builds != null){
							Set<String> build_set = builds.keySet();
							for(String build_name: build_set){
								System.out.println("build name:" + build_name);
								CloudBuild build = builds.get(build_name);
								if(build != null){
									ManagedBuildArgs mba_object = new ManagedBuildArgs();
									// userid is parsed once per build; a non-numeric value throws
									// into the outer catch and ends the import.
									cu.addBuildSheet(build_id, Integer.parseInt(userid), ManagedCloudUtil.toMap(build));
									
									if(api != null){
										mba_object.cloudName = build.getName() != null ? build.getName() : mba_object.cloudName;
										
										mba_object.cloudSite = build.getSite() != null ? build.getSite() : mba_object.cloudSite;
										mba_object.cloudAppId = build.getAppId() != null ? build.getAppId() : mba_object.cloudAppId;
										mba_object.cloudSize = build.getSize() != null ? build.getSize() : mba_object.cloudSize;
										mba_object.cloudCpu = build.getCpu() != null ? build.getCpu() : mba_object.cloudCpu;
										mba_object.cloudMemory = build.getMemory() != null ? build.getMemory() : mba_object.cloudMemory;
										mba_object.cloudCompliance = build.getCompliance() != null ? build.getCompliance() : mba_object.cloudCompliance;
										mba_object.cloudImage = build.getImage() != null ? build.getImage() : mba_object.cloudImage;
										mba_object.cloudProject = build.getProject() != null ? build.getProject() : mba_object.cloudProject;
										
										// The default project name is derived from the app id and
										// compliance. A project written as !name! is used
										// literally with the markers removed, so !Team-Tools!
										// becomes Team-Tools.
										String project_name = CloudAPI.createProjectNameByAppId(mba_object.cloudAppId, "prod".equalsIgnoreCase(mba_object.cloudCompliance));
										
										// A project wrapped in "!" is used by its literal name
										if(mba_object.cloudProject != null && mba_object.cloudProject.startsWith("!") && mba_object.cloudProject.endsWith("!")){
											project_name = mba_object.cloudProject.replace("!", "");
											mba_object.cloudProject = project_name;
										}
										
										CloudProject cloud_project = cu.allocateProjectImmediateFromCloud(project_name, mba_object, "prod".equalsIgnoreCase(mba_object.cloudCompliance));
										mba_object.cloudProject = cloud_project.getName();
										mba_object.cloudProjectId = cloud_project.getId();																				
										mba_object.cloudSubproject = build.getSubproject() != null ? build.getSubproject() : mba_object.cloudSubproject;
										if(mba_object.cloudSubproject == null){
											// Without an explicit subproject, the build's es_level
											// tag names it.
											mba_object.cloudSubproject = build.getTags().get("es_level");
										}
										mba_object.cloudSubproject = cloud_project.validateSubProjectName(mba_object.cloudSubproject);
										mba_object.cloudSubprojectId =cloud_project.getSubProjectIdByName(mba_object.cloudSubproject);										
										mba_object.cloudTier = build.getTier() != null ? build.getTier() : mba_object.cloudTier;
										mba_object.cloudTags = build.getTags() != null ? build.getTags() : mba_object.cloudTags;
										mba_object.cloudDnsAlias = build.getDnsAlias() != null ? build.getDnsAlias() : mba_object.cloudDnsAlias;
										// The tier id is looked up by tier name among the tiers of
										// the resolved subproject.
										mba_object.cloudTierId = cloud_project.getSubProjectTiersByName(mba_object.cloudSubproject).get(mba_object.cloudTier);
										mba_object.cloudInit = build.getCloudInit() != null ? build.getCloudInit() : "";
										// Appends the config args to the cloud-init script as
										// described at processCloudInitArgs.
										mba_object.cloudInit = processCloudInitArgs(config, build, mba_object.cloudInit);
										mba_object.cloudDomain = build.getCloudDomain() != null ? build.getCloudDomain() : "";
										
										cu.updateBuildSheet(build_id, build_name, ManagedCloudUtil.toMap(mba_object));
									}
								}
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
	
	private int computeTotalStorage(Map<String,String> storage_map){
		// Sums volume sizes parsed as integers. Example: {data=100, logs=50} gives 150.
		int total = 0;
		for(String local: storage_map.values()){
			total+=Integer.parseInt(local);
		}
		return total;
	}
	
	// Appends a step to the base64 cloud-init script that writes the config "args" as a properties file
	private String processCloudInitArgs(CloudBuildConfig config, CloudBuild build, String cloud_init){
		// config.args is a list of maps, and every entry of every map becomes a key:value line, so
		// [{env: dev}, {port: 80}] gives env:dev and port:80 on separate lines. With no args, the
		// script is returned unchanged.
		String args_file = "";
		try{
			if(config != null && config.getConfig() != null){
				Map m = config.getConfig();
				if(m != null){
					Object o = m.get("args");
					if(o != null){
						List<Map<Object,Object>> args = (List<Map<Object,Object>>)o;
						if(args != null && args.size() > 0){
							for(Map<Object,Object> arg: args){
								String header = "";
								Set<Object> header_args = arg.keySet();
								for(Object header_arg: header_args){
									System.out.println(header_arg + ":" + arg.get(header_arg));
									header = header + header_arg + ":" + arg.get(header_arg) + "\n";
								}
								args_file = args_file + header;
							}
						}
					}
				}
			}
			
			if(args_file != null && args_file.length() > 0){
				// The incoming script is treated as base64 text. It is decoded, a shell line that
				// decodes the base64 args into /tmp/managed_args.properties is appended between
				// marker comment lines, and the whole script is encoded again.
				cloud_init = new String(new BASE64Decoder().decodeBuffer(cloud_init), "utf-8");
				String base64_args = new BASE64Encoder().encode(args_file.getBytes("utf-8"));
				cloud_init = cloud_init + "\n\n#\n#\n#\n";
				cloud_init = cloud_init + "echo \"" + base64_args + "\" | /usr/bin/base64 -d - > /tmp/managed_args.properties\n";
				cloud_init = cloud_init + "#\n#\n#\n";
				cloud_init = new BASE64Encoder().encode(cloud_init.getBytes("utf-8"));
			}
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		return cloud_init;
	}



	protected void applyDefaultRoles(ManagedBuildArgs bargs, Map<String, CloudBuildConfig> configMap,
			Map<String, CloudProject> projectMap, Map<String, String> userIdCache, CloudBuild build) {

		// Applies up to four role files from configMap in this order: esroles.default.yml,
		// esroles.<tier>.<os>.yml, esroles.<tier>.yml and esroles.<os>.yml. os is windows when the
		// image name contains windows, otherwise linux. Example: tier Web with image centos-8
		// looks for esroles.web.linux.yml, esroles.web.yml and esroles.linux.yml after the default
		// file. Later files can remove users that earlier ones added.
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

			// The project comes from projectMap by bargs.cloudProject; a missing project makes
			// assignProjectRoles do nothing.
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

		// Applies only esroles.default.yml to the given project.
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

		// Same four-file order as the other applyDefaultRoles, but the image counts as windows
		// when its name contains w2k, and the project is passed in directly.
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

		// Adds users from the same four role files to a chat channel; windows detection uses w2k
		// as in the overload above.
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

		// Role files hold a list of maps from role name to a list of maps from operation to user
		// e-mails, shaped like admin: [{add: [user@example]}, {remove: [other@example]}]. Each
		// e-mail is resolved through userIdCache, built by cacheUserIds, and added to or removed
		// from the project role found by name. Unknown users and failed calls are printed and
		// skipped, and operations other than add and remove are ignored.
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
									String uid = userIdCache.get(user);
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

		// Walks the same role structure, converts each user list to chat user ids with
		// MatterMostAPI.toUserId, fetches those users and adds each one to the channel. Entries
		// under remove are read but not acted on.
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
		// Picks a size name for the requested cpu and memory. Sizes are grouped by cpu, the
		// request is clamped to 1..largest cpu and stepped up to the next cpu count that exists,
		// then the smallest memory at or above the request is chosen, or failing that the largest
		// memory for that cpu. The chosen size's cpu and memory are written back into bargs.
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

		// Missing or empty cpu or memory returns defaultValue, or, when that is null, the first
		// size in the one-cpu group.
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

		// use the smallest available cpu count at or above the request
		while (!sizeMap.containsKey(reqcpu) && reqcpu < maxcpu) {
			// Example: sizes s1 (2 cpu, 4), s2 (2 cpu, 8) and m1 (4 cpu, 16). A request for 3 cpu
			// and 6 memory steps from the absent 3 up to 4 and picks m1, setting bargs to 4 and
			// 16. A request for 2 and 12 finds nothing at 2 cpu that reaches 12, so the largest,
			// s2 with 8, is chosen.
			reqcpu++;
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
			// Second pass with the request raised to the largest memory seen, which selects the
			// size that has exactly that memory.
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

		// Writing back the chosen size's real figures means later quota arithmetic uses the size's
		// cpu and memory, not the request.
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
		// Raw events JSON of an instance; a null id gives null without a call.
		if (InstanceId != null) {
			eventsJson = api.getInstanceEvents(InstanceId);
		}

		return eventsJson;
	}

	public static Map<String, String> cacheUserIds(String json) {

		// Maps e-mail to user id from the API's user list JSON, keeping list order; a repeated
		// e-mail keeps the last id.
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
		// Creates one volume per entry of vols at the build's site and returns name:id pairs
		// joined by commas, such as data:v1,logs:v2. A volume whose response cannot be parsed is
		// printed and left out of the result.
		String voljson = null;
		String volumeIds = "";

		if (vols != null) {
			for (String volName : vols.keySet()) {
				String size = vols.get(volName);
				voljson = api.createCloudStorage(serverId, volName, bargs.cloudSite, size);
				try {
					Map<String, Object> volobj = RESTUtil.jsonToObjectMap(voljson);
					if (volumeIds.length() > 0) {
						volumeIds += ",";
					}
					volumeIds += volName + ":" + volobj.get("id").toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return volumeIds;
	}

	private static String createInstance(CloudAPI api, ManagedBuildArgs bargs, boolean makeBoot,
			Map<String, String> vols, Map<String, String> mounts, Map<String, String> states,
			Map<String, List<Map<String, String>>> supplemental) {
		// Single API call carrying every build argument; makeBoot is true when the build declares
		// volumes.
		String json = null;

		json = api.createCloudServer(bargs.cloudName, bargs.cloudSite, bargs.cloudSize, bargs.cloudImage,
				bargs.cloudTier, bargs.cloudTierId, bargs.cloudProject, bargs.cloudProjectId, bargs.cloudSubproject,
				bargs.cloudSubprojectId, bargs.cloudCompliance, bargs.cloudTags, bargs.cloudDomain, bargs.cloudInit,
				makeBoot, vols, mounts, states, supplemental, bargs.cloudDnsAlias);

		return json;
	}

	public String startBuild(String configName, int build_request_id) {

		// Synchronous build of every entry of a queued cloud_build config. A history row is added,
		// then each build gets a best-fit size, a quota extension on its cached project, a new
		// instance recorded on the sheet, a wait for provisioning and its volumes. Returns the
		// history id, or null when the config is missing.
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
					// Round-trips the build through toObjectMap and toArgs to get string
					// arguments.
					ManagedBuildArgs bargs = ManagedCloudUtil.toArgs(ManagedCloudUtil.toObjectMap(build));
					String buildName = build.getName();
					System.out.println("bargs.cloudName:" + bargs.cloudName);
					// Project name and id are read back from the builds map with the build's name
					// as key.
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
					// Quota extension happens only when the project's id is in the cache.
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

						// Quota grows by the request plus a margin: cpu +2, memory +4, storage
						// plus total volume size plus 100. Example: limits 10/32/500 with a 4-cpu,
						// 16-memory build and volumes of 100 and 50 become 16/52/750.
						CloudAPI.getDefault(false).updateProject(project.getId(), project.getSource(),
								project.getExtId(), extCpu, extMem, extStg);

						project.setMemLimit(project.getMemLimit() + Integer.parseInt(bargs.cloudMemory) + 4);
						project.setCpuLimit(project.getCpuLimit() + Integer.parseInt(bargs.cloudCpu) + 2);
						project.setStorageLimit(project.getStorageLimit() + computeTotalStorage(build.getVols()) + 100);

						util.logBufferedBuildLogMessage(configName,
								"Extended to: Cpu:" + project.getCpuLimit() + " Mem:" + project.getMemLimit() + " Stg:"
										+ project.getStorageLimit());
						// The cache row is resynced so later reads see the raised limits.
						util.syncCloudProjectToProjectCache(project.getId());
					}
					System.out.println("bargs.cloudName:" + bargs.cloudProject);

					String serverJson = createInstance(api, bargs, (build.getVols() != null && build.getVols().size() > 0),
							build.getVols(), build.getMounts(), build.getStates(), build.getSupplemental());
					if (serverJson != null) {
						Map<String, Object> serverObj = RESTUtil.jsonToObjectMap(serverJson);
						String serverId = serverObj.get("id").toString();

						// Instance rows are filed under the history id as job and the config uuid
						// as build.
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
						// Polls every five seconds for up to 100 tries, about 500 seconds, until
						// the events text contains provision complete; volumes are added
						// afterwards even if the wait ran out.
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
		// First instance with this project id and name in the cloud database; quotes in the
		// arguments are doubled and a null argument becomes the text null.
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
		// First instance with this IP address in the cloud database.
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

		// Projects owning the instance with this IP, keyed by id and carrying only id and name.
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
		// Projects with this exact name under the default API user's account, keyed by id;
		// allocateProjectImmediateFromCloud uses this as its first check.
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
		// Uses the default API user's account.
		return getCloudProjectFromCloudByName(projectName, CloudAPI.getDefault(false).getUserAccountId());
	}

	public CloudProject getCloudProjectFromCloudByName(String projectName, String accountId) {
		CloudProject project = null;

		// Case-insensitive name match within one account. Only the first row is converted, through
		// toProjectFromResultSet, so every column becomes a field.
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
		// Without subprojects.
		return getProjectsFromCloud(false);
	}

	  
	/**
	 * get the map of projects and their sub projects.
	 * 
	 * @param includeSubProjects whether or not to load sub projects
	 * 
	 * @return a map of projects keyed on project id
	 */
	public Map<String, CloudProject> getProjectsFromCloud( boolean includeSubProjects )
	{
		Map<String, CloudProject> projects = new HashMap<String, CloudProject>();
		
		// Projects of the default API user's account keyed by id. With includeSubProjects, each
		// project costs one more query for its subprojects.
		SQLUtil dc = this.getCloudDataConnection();
		if ( dc != null )
		{
			String accountId = CloudAPI.getDefault( false ).getUserAccountId();
			
			List<Map<String, Object>> result = dc.executeSQLWithResult( "SELECT * FROM projects where account_id = '" + accountId + "'" );
			if ( result != null && result.size() > 0 )
			{
				for ( Map<String, Object> project : result )
				{
					CloudProject cProject = new CloudProject( (String)project.get( "id" ), (String)project.get( "name" ), (String)project.get( "owner_id" ), (String)project.get( "created_by" ), (String)project.get( "external_id" ) );
					
					if ( includeSubProjects )
					{
						List<Map<String, Object>> subProjects = dc.executeSQLWithResult( "SELECT * FROM subprojects where project_id = '" + cProject.getId() + "'" );
						if ( subProjects != null )
						{
							for ( Map<String, Object> subProject : subProjects )
							{
								cProject.addSubProject( (String)subProject.get( "id" ), (String)subProject.get( "name" ) );
							}
						}
					}
					
					projects.put( (String)project.get( "id" ), cProject );
				}
			}
		}
		
		return projects;
	}
	
	/**
	 * get the map of projects and their sub projects for specific creator.
	 *
	 * @param external the creator of the projects
	 * @param includeSubProjects whether or not to load sub projects
	 *
	 * @return a map of projects keyed on project id
	 */
	public Map<String, CloudProject> getProjectsFromCloudByCreator( String external, boolean includeSubProjects )
	{
		Map<String, CloudProject> projects = new HashMap<String, CloudProject>();
		
		// Same as getProjectsFromCloud, but filtered on created_by instead of the account.
		SQLUtil dc = this.getCloudDataConnection();
		if ( dc != null )
		{
			List<Map<String, Object>> result = dc.executeSQLWithResult( "SELECT * FROM projects where created_by = '" + external + "'" );
			if ( result != null && result.size() > 0 )
			{
				for ( Map<String, Object> project : result )
				{
					CloudProject cProject = new CloudProject( (String)project.get( "id" ), (String)project.get( "name" ), (String)project.get( "owner_id" ), (String)project.get( "created_by" ), (String)project.get( "external_id" ) );
					
					if ( includeSubProjects )
					{
						List<Map<String, Object>> subProjects = dc.executeSQLWithResult( "SELECT * FROM subprojects where project_id = '" + cProject.getId() + "'" );
						if ( subProjects != null )
						{
							for ( Map<String, Object> subProject : subProjects )
							{
								cProject.addSubProject( (String)subProject.get( "id" ), (String)subProject.get( "name" ) );
							}
						}
					}
					
					projects.put( (String)project.get( "id" ), cProject );
				}
			}
		}
		
		return projects;
	}
	
	/**
	 * get the network access entries where the tier is source or destination
	 * 
	 * @param tierId the tier id
	 * 
	 * @return a map of access entries keyed on access id
	 */
	public Map<String, CloudTierAccess> getTierAccessFromCloud( String tierId )
	{
		Map<String, CloudTierAccess> tierAccess = new HashMap<String, CloudTierAccess>();
		
		// Access rules in which the tier is source or destination, each tagged with tierId and
		// keyed by access id.
		SQLUtil dc = this.getCloudDataConnection();
		if ( dc != null )
		{
			List<Map<String, Object>> result = dc.executeSQLWithResult( "select id,name,user_requested_source,user_requested_destination,source,destination,from_port,protocol from network_access where (source = '" + tierId + "' OR destination = '" + tierId + "');" );
			if ( result != null && result.size() > 0 )
			{
				for ( Map<String, Object> access : result )
				{
					CloudTierAccess cta = new CloudTierAccess( access );
					cta.setTierId( tierId );
					tierAccess.put( cta.getId(), cta );
				}
			}
		}
		
		return tierAccess;
	}
	
	public CloudProject getProjectFromCloudById( String id )
	{
		CloudProject cProject = null;
		
		// First project with this id, carrying only id and name; null when absent.
		SQLUtil dc = this.getCloudDataConnection();
		if ( dc != null )
		{
			List<Map<String, Object>> result = dc.executeSQLWithResult( "SELECT * FROM projects where id = '" + id + "'" );
			if ( result != null && result.size() > 0 )
			{
				for ( Map<String, Object> project : result )
				{
					cProject = new CloudProject( (String)project.get( "id" ), (String)project.get( "name" ) );
					
					break;
				}
			}
		}
		
		return cProject;
	}
	
	/**
	 * write the artifact to the file provided
	 * 
	 * @param id the artifact uuid
	 * @param f the target file
	 * 
	 * @return the number of bytes written
	 */
	public int getArtifactsById( String id, File f )
	{
		int count = 0;
		
		// Writes the decoded artifact to f and returns the byte count from
		// FileUtil.copyStreamToStream; 0 when the artifact is missing or empty, or the file cannot
		// be opened.
		byte[] buff = this.getArtifactsById( id );
		if ( buff != null && buff.length > 0 )
		{
			try
			{
				FileOutputStream fos = new FileOutputStream( f );
				try
				{
					ByteArrayInputStream bais = new ByteArrayInputStream( buff );
					
					count = FileUtil.copyStreamToStream( bais, fos );
				}
				finally
				{
					if ( fos != null )
					{
						try
						{
							fos.flush();
							fos.close();
						}
						catch ( IOException ex )
						{
							ex.printStackTrace();
						}
					}
				}
			}
			catch ( FileNotFoundException ex )
			{
				ex.printStackTrace();
			}
		}
		
		return count;
	}
	
	/**
	 * get the raw data associated with the artifact
	 * 
	 * @param id the artifact uuid
	 * 
	 * @return the decoded data, or null if not found
	 */
	public byte[] getArtifactsById( String id )
	{
		byte[] markup = null;
		
		// Decodes cloud_user_artifact_data of the first row with this uuid through BASE64Decoder;
		// null when there is no row or no data.
		SQLUtil dc = this.getDataConnection();
		if ( dc != null )
		{
			List<Map<String, Object>> result = null;
			
			result = dc.executeSQLWithResult( "select * from cloud_user_artifact a where cloud_user_artifact_uuid = '" + String.valueOf( id ).replace( "'", "''" ) + "'" );
			
			if ( result != null && result.size() > 0 )
			{
				Map<String, Object> rec = result.get( 0 );
				String encoded = (String)rec.get( "cloud_user_artifact_data" );
				
				if ( encoded != null )
				{
					markup = new BASE64Decoder().decodeBuffer( encoded );
				}
			}
		}
		
		return markup;
	}
	
	/**
	 * list the artifacts that have specific context value
	 * 
	 * @param context the artifact context
	 * 
	 * @return the matching artifacts, or null if none
	 */
	public List<Map<String, Object>> getArtifactsByContextId( String context )
	{
		List<Map<String, Object>> markup = null;
		
		// Artifacts that share a context value; null, not an empty list, when none match.
		SQLUtil dc = this.getDataConnection();
		if ( dc != null )
		{
			List<Map<String, Object>> result = null;
			
			result = dc.executeSQLWithResult( "select * from cloud_user_artifact a where cloud_user_artifact_context = '" + String.valueOf( context ).replace( "'", "''" ) + "'" );
			if ( result != null && result.size() > 0 )
			{
				markup = result;
			}
		}
		
		return markup;
	}
	
	/**
	 * list the artifacts that have specific mime value
	 * 
	 * @param mime the mime type
	 * @param unlocked whether to list only unlocked artifacts
	 * 
	 * @return the matching artifacts, or null if none
	 */
	public List<Map<String, Object>> getArtifactsByMime( String mime, boolean unlocked )
	{
		List<Map<String, Object>> markup = null;
		
		// With unlocked set, only rows without a lock qualify; null when none match.
		SQLUtil dc = this.getDataConnection();
		if ( dc != null )
		{
			List<Map<String, Object>> result = null;
			
			if ( unlocked )
			{
				result = dc.executeSQLWithResult( "select * from cloud_user_artifact a where cloud_user_artifact_mime = '" + mime + "' and a.cloud_user_artifact_lock is NULL" );
			}
			else
			{
				result = dc.executeSQLWithResult( "select * from cloud_user_artifact a where cloud_user_artifact_mime = '" + mime + "'" );
			}
			if ( result != null && result.size() > 0 )
			{
				markup = result;
			}
		}
		
		return markup;
	}
	
	/**
	 * return a list of artifacts that match tag
	 * 
	 * @param tag the tag to match
	 * @param partialMatch whether the tag may match a part of the stored tag
	 * @param unlocked whether to list only unlocked artifacts with exactly this tag
	 * 
	 * @return the matching artifacts, or null if none
	 */
	public List<Map<String, Object>> getArtifactsByTag( String tag, boolean partialMatch, boolean unlocked )
	{
		List<Map<String, Object>> markup = null;
		
		// unlocked takes precedence: it forces an exact tag match and ignores partialMatch.
		// Otherwise partialMatch finds the tag anywhere inside the stored tag through like.
		SQLUtil dc = this.getDataConnection();
		if ( dc != null )
		{
			List<Map<String, Object>> result = null;
			
			if ( unlocked )
			{
				result = dc.executeSQLWithResult( "select * from cloud_user_artifact a where cloud_user_artifact_tag = '" + String.valueOf( tag ).replace( "'", "''" ) + "' and a.cloud_user_artifact_lock is NULL" );
			}
			else
			{
				if ( partialMatch )
				{
					result = dc.executeSQLWithResult( "select * from cloud_user_artifact a where cloud_user_artifact_tag like '%" + String.valueOf( tag ).replace( "'", "''" ) + "%'" );
				}
				else
				{
					result = dc.executeSQLWithResult( "select * from cloud_user_artifact a where cloud_user_artifact_tag = '" + String.valueOf( tag ).replace( "'", "''" ) + "'" );
				}
			}
			if ( result != null && result.size() > 0 )
			{
				markup = result;
			}
		}
		
		return markup;
	}
	
	/**
	 * returns a list of unlocked artifacts ids
	 * 
	 * @return the ids of the unlocked artifacts
	 */
	public List<Integer> unlockedArtifacts()
	{
		List<Integer> artifacts = new ArrayList<Integer>();
		
		// Ids of all unlocked artifacts; the id column arrives as text and is parsed.
		SQLUtil dc = this.getDataConnection();
		if ( dc != null )
		{
			List<Map<String, Object>> result = dc.executeSQLWithResult( "select a.cloud_user_artifact_id from cloud_user_artifact a where a.cloud_user_artifact_lock is NULL" );
			if ( result != null && result.size() > 0 )
			{
				for ( Map<String, Object> row : result )
				{
					artifacts.add( Integer.parseInt( (String)row.get( "cloud_user_artifact_id" ) ) );
				}
			}
		}
		
		return artifacts;
	}
	
	/**
	 * returns the ids of unlocked artifacts without status, based on mime type
	 * 
	 * @param mime the mime type
	 * 
	 * @return the ids of the matching artifacts
	 */
	public List<Integer> unlockedArtifacts( String mime )
	{
		List<Integer> artifacts = new ArrayList<Integer>();
		
		// Unlocked artifacts of a mime type that also have no status yet; a null mime gives an
		// empty list without a query.
		if ( mime == null )
		{
			return artifacts;
		}
		
		SQLUtil dc = this.getDataConnection();
		if ( dc != null )
		{
			List<Map<String, Object>> result = dc.executeSQLWithResult( "select a.cloud_user_artifact_id from cloud_user_artifact a where a.cloud_user_artifact_mime = '" + mime + "' and a.cloud_user_artifact_lock is NULL and a.cloud_user_artifact_status is NULL " );
			if ( result != null && result.size() > 0 )
			{
				for ( Map<String, Object> row : result )
				{
					artifacts.add( Integer.parseInt( (String)row.get( "cloud_user_artifact_id" ) ) );
				}
			}
		}
		
		return artifacts;
	}
	
	/**
	 * Retrieves all the unlocked artifacts
	 * @return Returns a list of maps of Strings to Objects that represent unlocked artifacts, or null if none
	 */
	public List<Map<String, Object>> getUnlockedArtifactInfo()
	{
		List<Map<String, Object>> markup = null;
		
		// All unlocked artifact rows; null when there are none.
		SQLUtil dc = this.getDataConnection();
		if ( dc != null )
		{
			List<Map<String, Object>> result = dc.executeSQLWithResult( "select * from cloud_user_artifact a where a.cloud_user_artifact_lock is NULL" );
			if ( result != null && result.size() > 0 )
			{
				markup = result;
			}
		}
		
		return markup;
	}
	
	/**
	 * Retrieve all artifacts
	 * @return Returns a list of maps of Strings to Objects that represent artifacts, or null if none
	 */
	public List<Map<String, Object>> getArtifactInfo()
	{
		List<Map<String, Object>> result = null;
		
		// Every artifact row; null when the table is empty or unreachable.
		SQLUtil dc = this.getDataConnection();
		if ( dc != null )
		{
			result = dc.executeSQLWithResult( "select * from cloud_user_artifact" );
			if ( result != null && result.size() > 0 )
			{
				return result;
			}
		}
		
		return null;
	}
	
	/**
	 * Locks an artifact in the database
	 * @param id Uniquely identifies the artifact
	 * @param lockId Identifies the owner of the lock
	 * @return Returns whether or not the lock was successfully obtained
	 */
	public boolean lockArtifact( Integer id, String lockId )
	{
		if ( id == null || lockId == null )
		{
			// Conditional lock: the update matches only while the row is unlocked, and true is
			// returned only when a row changed, so two callers locking the same id cannot both
			// succeed.
			return false;
		}
		
		boolean result = false;
		
		try
		{
			SQLUtil dc = this.getDataConnection();
			
			if ( dc != null )
			{
				SQLUtil.JdbcConnectedStatement stmt = dc.prepareStatement( "update cloud_user_artifact set cloud_user_artifact_lock = ? where cloud_user_artifact_id =  ? and cloud_user_artifact_lock is NULL" );
				
				if ( stmt != null )
				{
					PreparedStatement pstmt = (PreparedStatement)stmt.getJdbcStatement();
					
					if ( pstmt != null )
					{
						pstmt.setString( 1, lockId );
						pstmt.setInt( 2, id );
						
						result = pstmt.executeUpdate() > 0;
						
						pstmt.close();
					}
					stmt.getJdbcConnection().close();
				}
			}
		}
		catch ( SQLException ex )
		{
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Unlocks all artifacts held by a lock owner
	 * @param lockId Identifies the owner of the lock
	 */
	public void unlockedArtifact( String lockId )
	{
		if ( lockId == null )
		{
			// Clears the lock on every artifact held by lockId, not just one.
			return;
		}
		
		try
		{
			SQLUtil dc = this.getDataConnection();
			
			if ( dc != null )
			{
				SQLUtil.JdbcConnectedStatement stmt = dc.prepareStatement( "update cloud_user_artifact set cloud_user_artifact_lock = NULL where cloud_user_artifact_lock = ?" );
				
				if ( stmt != null )
				{
					PreparedStatement pstmt = (PreparedStatement)stmt.getJdbcStatement();
					
					if ( pstmt != null )
					{
						pstmt.setString( 1, lockId );
						
						pstmt.execute();
						
						pstmt.close();
					}
					stmt.getJdbcConnection().close();
				}
			}
		}
		catch ( SQLException ex )
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Gets all info for artifacts locked by a specific owner
	 * @param lockId Uniquely identifies the locking owner
	 * @return Returns a list of maps of Strings to Objects that are associated with the locked artifacts
	 */
	public List<Map<String, Object>> getLockedArtifact( String lockId )
	{
		if ( lockId == null )
		{
			// Artifacts currently held by lockId; null when lockId is null or the query fails.
			return null;
		}
		
		List<Map<String, Object>> result = null;
		
		try
		{
			SQLUtil dc = this.getDataConnection();
			
			if ( dc != null )
			{
				SQLUtil.JdbcConnectedStatement stmt = dc.prepareStatement( "select * from cloud_user_artifact where cloud_user_artifact_lock =  ?" );
				
				if ( stmt != null )
				{
					PreparedStatement pstmt = (PreparedStatement)stmt.getJdbcStatement();
					
					if ( pstmt != null )
					{
						pstmt.setString( 1, lockId );
						
						ResultSet rs = pstmt.executeQuery();
						
						result = SQLUtil.toList( stmt.getJdbcConnection(), rs );
						
						pstmt.close();
					}
					stmt.getJdbcConnection().close();
				}
			}
		}
		catch ( SQLException ex )
		{
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Imports an artifact
	 * @param userId Identifies the user
	 * @param context Identifies the artifact's context
	 * @param uuid Uniquely identifies the artifact
	 * @param type Identifies the artifact's name
	 * @param mime Identifies the mime type
	 * @param data Encoded data for the artifact
	 * @param tag Allows artifact to be indexed and searched
	 * @return Whether the import was successful
	 */
	public boolean importArtifact( String userId, String context, String uuid, String type, String mime, String data, String tag )
	{
		if ( userId == null || data == null )
		{
			// Inserts an artifact without lock or status, storing type as the artifact name.
			// userId must be numeric; a non-numeric value throws NumberFormatException to the
			// caller, since only SQLException is caught.
			return false;
		}
		
		boolean result = false;
		
		try
		{
			
			SQLUtil dc = this.getDataConnection();
			
			if ( dc != null )
			{
				SQLUtil.JdbcConnectedStatement stmt = dc.prepareStatement( "insert into cloud_user_artifact " + " ( cloud_user_artifact_user, cloud_user_artifact_context, cloud_user_artifact_uuid,cloud_user_artifact_name, cloud_user_artifact_mime, cloud_user_artifact_data,cloud_user_artifact_tag ) " + " values " + " (  ?,  ?,  ?,  ?,  ?,  ?,  ?   )" );
				
				if ( stmt != null )
				{
					PreparedStatement pstmt = (PreparedStatement)stmt.getJdbcStatement();
					
					if ( pstmt != null )
					{
						pstmt.setInt( 1, Integer.parseInt( userId ) );
						pstmt.setString( 2, context );
						pstmt.setString( 3, uuid );
						pstmt.setString( 4, type );
						pstmt.setString( 5, mime );
						pstmt.setString( 6, data );
						pstmt.setString( 7, tag );
						
						pstmt.execute();
						
						result = true;
						
						pstmt.close();
					}
					stmt.getJdbcConnection().close();
				}
			}
		}
		catch ( SQLException ex )
		{
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Updates the artifact's tag
	 * @param uuid Uniquely identifies the artifact
	 * @param mime identifies the mime type
	 * @param lockId Identifies the owner of the lock
	 * @param tag Allows the artifact to be indexed or searched
	 * @return Whether the artifact was successfully updated
	 */
	public boolean updateArtifactTag( String uuid, String mime, String lockId, String tag )
	{
		// Delegates with a null status, which clears any status the artifact had.
		return updateArtifactTag( uuid, mime, lockId, tag, null );
	}
	
	/**
	 * Updates the artifact's tag
	 * @param uuid Uniquely identifies the artifact
	 * @param mime identifies the mime type
	 * @param lockId Identifies the owner of the lock
	 * @param tag Allows the artifact to be indexed or searched
	 * @param status the new status of the artifact
	 * @return Whether the artifact was successfully updated
	 */
	public boolean updateArtifactTag( String uuid, String mime, String lockId, String tag, String status )
	{
		if ( uuid == null || tag == null )
		{
			// Overwrites tag, lock, mime and status together for the uuid, so passing a null
			// lockId also unlocks the artifact and a null status clears it. Returns true once
			// execute has run, even when no row matched.
			return false;
		}
		
		boolean result = false;
		
		try
		{
			SQLUtil dc = this.getDataConnection();
			
			if ( dc != null )
			{
				SQLUtil.JdbcConnectedStatement stmt = dc.prepareStatement( "update cloud_user_artifact " + " set cloud_user_artifact_tag = ?, " + " cloud_user_artifact_lock = ?, " + " cloud_user_artifact_mime = ?, " + " cloud_user_artifact_status = ? " + " where " + " cloud_user_artifact_uuid = ? " );
				
				if ( stmt != null )
				{
					PreparedStatement pstmt = (PreparedStatement)stmt.getJdbcStatement();
					if ( pstmt != null )
					{
						pstmt.setString( 1, tag );
						pstmt.setString( 2, lockId );
						pstmt.setString( 3, mime );
						pstmt.setString( 4, status );
						pstmt.setString( 5, uuid );
						
						pstmt.execute();
						
						result = true;
						
						pstmt.close();
					}
					stmt.getJdbcConnection().close();
				}
			}
		}
		catch ( SQLException ex )
		{
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * append to the existing tag contents
	 * 
	 * @param uuid Uniquely identifies the artifact
	 * @param tag the text to append
	 * 
	 * @return Whether the artifact was successfully updated
	 */
	public boolean appendArtifactTag( String uuid, String tag )
	{
		if ( uuid == null || tag == null )
		{
			// Appends text to the stored tag, treating a missing tag as empty.
			// startProjectBuildThreaded appends a comma and a JSON object, so the tag reads as
			// several objects separated by commas, which convertTagToJSON wraps in brackets.
			return false;
		}
		
		boolean result = false;
		
		try
		{
			SQLUtil dc = this.getDataConnection();
			
			if ( dc != null )
			{
				SQLUtil.JdbcConnectedStatement stmt = dc.prepareStatement( "update cloud_user_artifact " + " set cloud_user_artifact_tag = CONCAT(IFNULL(cloud_user_artifact_tag,''), ?) " + " where " + " cloud_user_artifact_uuid = ? " );
				
				if ( stmt != null )
				{
					PreparedStatement pstmt = (PreparedStatement)stmt.getJdbcStatement();
					if ( pstmt != null )
					{
						pstmt.setString( 1, tag );
						pstmt.setString( 2, uuid );
						
						pstmt.execute();
						
						result = true;
						
						pstmt.close();
					}
					stmt.getJdbcConnection().close();
				}
			}
		}
		catch ( SQLException ex )
		{
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Reads a YAML build sheet and describes the requested servers as JSON
	 * 
	 * @param data the YAML build sheet
	 * @param masterUuid the uuid of the master artifact
	 * 
	 * @return a JSON object with the servers, the requested totals and any errors
	 */
	public String validateBuild( byte[] data, String masterUuid )
	{
		String serversJson = "";
		if ( data != null && data.length > 0 )
		{
			try
			{
				ObjectMapper om = new ObjectMapper( new YAMLFactory() );
				
				CloudBuildConfig cbc = om.readValue( data, CloudBuildConfig.class );
				
				if ( cbc != null && cbc.getBuilds() != null )
				{
					if ( cbc.getEnv() != null )
					{
						String host = cbc.getEnv().get( "host" );
						
						Map<String, CloudBuild> bs = cbc.getBuilds();
						
						if ( bs != null )
						{
							int requestedCPUs = 0;
							int requestedRam = 0;
							int requestedStorage = 0;
							
							// limits for one sheet; database tiers allow more storage
							int totalCPUs = 80;
							int totalRam = 192;
							int totalStorage = 6000;
							
							boolean databaseServers = false;
							
							for ( CloudBuild cb : bs.values() )
							{
								try
								{
									// A single build whose tier contains database raises the
									// storage limit to 8500 for the whole sheet, not just for that
									// build.
									if ( cb.getTier() != null && cb.getTier().contains( "database" ) )
									{
										databaseServers = true;
										totalStorage = 8500;
									}
									
									// STORAGE
									String storageLayout = "";
									Map<String, String> vols = cb.getVols();
									
									if ( vols != null )
									{
										for ( String vol : vols.values() )
										{
											if ( storageLayout.length() > 0 )
											{
												storageLayout += ",";
											}
											
											storageLayout += vol;
											
											// Volume sizes must parse as integers, and a
											// non-numeric size throws into this build's catch.
											requestedStorage += Integer.parseInt( vol );
										}
									}
									
									if ( serversJson.length() > 0 )
									{
										serversJson += ",";
									}
									
									serversJson += "{";
									serversJson += "\"file\":\"automation\",";
									
									serversJson += "\"appid\":\"" + cb.getAppId() + "\"";
									serversJson += ",";
									
									serversJson += "\"name\":\"" + cb.getName() + "\"";
									serversJson += ",";
									
									serversJson += "\"internalname\":\"" + cb.getInternalName() + "\"";
									serversJson += ",";
									
									serversJson += "\"domain\":\"" + cb.getCloudDomain() + "\"";
									serversJson += ",";
									
									serversJson += "\"cpu\":\"" + cb.getCpu() + "\"";
									serversJson += ",";
									
									serversJson += "\"memory\":\"" + cb.getMemory() + "\"";
									serversJson += ",";
									
									serversJson += "\"storage\":\"" + storageLayout + "\"";
									serversJson += ",";
									
									serversJson += "\"tier\":\"" + cb.getTier() + "\"";
									serversJson += ",";
									
									serversJson += "\"image\":\"" + cb.getImage() + "\"";
									serversJson += ",";
									
									serversJson += "\"project\":\"" + cb.getProject() + "\"";
									serversJson += ",";
									
									// cpu and memory must be numeric text; the totals compare
									// directly with the limits above.
									requestedCPUs += Integer.parseInt( cb.getCpu() );
									requestedRam += Integer.parseInt( cb.getMemory() );
									
									// Project and subproject ids come from the cache by exact
									// project name; unknown names give empty ids.
									CloudProject project = loadProjectFromProjectCacheByName( cb.getProject() );
									if ( project != null )
									{
										serversJson += "\"projectid\":\"" + project.getId() + "\"";
									}
									else
									{
										serversJson += "\"projectid\":\"\"";
									}
									serversJson += ",";
									
									serversJson += "\"subproject\":\"" + cb.getSubproject() + "\"";
									serversJson += ",";
									
									if ( project != null )
									{
										if ( project.getSubProjectIdByName( cb.getSubproject() ) != null )
										{
											serversJson += "\"subprojectid\":\"" + project.getSubProjectIdByName( cb.getSubproject() ) + "\"";
										}
										else
										{
											serversJson += "\"subprojectid\":\"\"";
										}
									}
									else
									{
										serversJson += "\"subprojectid\":\"\"";
									}
									
									serversJson += ",";
									serversJson += "\"host\":\"" + host + "\"";
									
									serversJson += "}";
								} catch ( Exception e )
								{
									e.printStackTrace();
								}
							}
							
							String json = "";
							json += "\"servers\":[" + serversJson + "]";
							json += ",";
							
							// The upload monitor later reads masteruuid back from this JSON and
							// loads the cloud_build row with that uuid, so it must name such a row
							// for an automated build to run.
							json += "\"masteruuid\":\"" + masterUuid + "\"";
							json += ",";
							
							// Counts every build entry, including any whose summary threw.
							json += "\"serversRequested\":\"" + bs.size() + "\"";
							json += ",";
							
							json += "\"cpuRequested\":\"" + requestedCPUs + "\"";
							json += ",";
							
							json += "\"memoryRequested\":\"" + requestedRam + "\"";
							json += ",";
							
							json += "\"storageRequested\":\"" + requestedStorage + "\"";
							json += ",";
							
							String errors = "";
							if ( requestedCPUs > totalCPUs || requestedRam > totalRam || requestedStorage > totalStorage )
							{
								errors = "Excessive Size";
							}
							
							json += "\"errors\":\"" + errors + "\"";
							
							return "{" + json + "}";
						}
						return "{\"servers\" : [],\"serversRequested\": \"0\",\"errors\": \"No Servers\"}";
					}
					return "{\"servers\" : [],\"serversRequested\": \"0\",\"errors\": \"Invalid Sheet\"}";
				}
				return "{\"servers\" : [],\"serversRequested\": \"0\",\"errors\": \"Invalid Sheet\"}";
			} catch ( Exception e )
			{
				e.printStackTrace();
				return "{\"servers\" : [],\"serversRequested\": \"0\",\"errors\": \"Unreadable Sheet\"}";
			}
		}
		return "{\"servers\" : [],\"serversRequested\": \"0\",\"errors\": \"Unreadable Sheet\"}";
	}

	/**
	 * Single mutable value slot. processBuildDef stores the chat channel id in it, so
	 * startProjectBuildThreaded can post the summary after its loop.
	 */
	public interface MCUHolder<T> {
	     T getValue();

		 void setValue(T value);
	}

	public Map<String, Object> convertTagToJSON(String tag) {
		Map<String, Object> tagMap = null;
		// Wraps the tag in brackets and parses it as a JSON array, returning the first object.
		// Tags extended by appendArtifactTag still parse, and the appended objects are ignored.
		// The known summary fields are printed; null comes back when parsing yields no list.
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
			// Builds every entry of the cloud_build config named buildResourceName one after
			// another on the calling thread, under a new master uuid. iteration must be positive
			// and is written as the user id of the history, sheet and instance rows. A failure in
			// one build is printed and the next build continues.
			try {
				Map<String, String> results = new HashMap<String, String>();
				CloudBuildConfig buildResourceAsCloudBuildConfig = getBuildResourceAsCloudBuildConfig(buildResourceName);
				if (buildResourceAsCloudBuildConfig != null && buildResourceAsCloudBuildConfig.getBuilds() != null) {
					String masterUuid = UUID.randomUUID().toString();
					String historyUuid = UUID.randomUUID().toString();
					ManagedCloudUtil parent = this;
					// Role overrides and the API's user list are loaded once and shared by all
					// builds in this run.
					Map<String, CloudBuildConfig> roleDefs = parent.getUserRoleOverrides();
					String iterator = Integer.toString(iteration);
					CloudAPI api = CloudAPI.getDefault(false);
					if (api != null) {
						Map<String, String> userIds = cacheUserIds(api.getUsers());
						Map<String, CloudBuild> buildDefs = buildResourceAsCloudBuildConfig.getBuilds();
						if (buildDefs != null) {
							// History is keyed by the new master uuid, not by buildResourceName.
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
									// The projects tag is built once, after the first build that
									// gets this far, from the env values processBuildDef set.
									if (projectsTag.length() == 0) {
										projectsTag = projectsTag + ",{\"projectId\": \""
												+ buildResourceAsCloudBuildConfig.getEnv().get("projectId")
												+ "\",\"project\": \""
												+ buildResourceAsCloudBuildConfig.getEnv().get("projectName")
												+ "\"}";
									}
									// One markdown table row per build, ended by a literal
									// backslash-n sequence rather than a newline. The name is read
									// after processBuildDef has replaced it with the instance DNS
									// name.
									buildTable = buildTable + "| " + build.getInternalName() + " | " + build.getName() + " | "
											+ build.getTier() + " |\\n";
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// The holder carries the channel id set by the last build that reached
							// channel creation. When it is non-null, the projects tag is appended
							// to the converted artifact named in params and the table is posted to
							// that channel.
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
	
		// Carries out one build: sheet row, project name, allocation, roles, subproject and tier,
		// chat channel, quota extension, instance creation, provisioning wait and volumes.
		// Progress goes into buildParams lastEventMessage as HTML spans and into log rows keyed by
		// masterUuid and a fresh event uuid. results receives build name to DNS name and internal
		// name to tier id.
		System.out.println(Thread.currentThread().getName() +" - build name:"+buildName);

		final String eventUuid = UUID.randomUUID().toString();
	
		ManagedBuildArgs managedBuildArgs = new ManagedBuildArgs();
		if (build != null) {
			// The sheet row is keyed by masterUuid so startProjectBuildThreaded's history row and
			// every build of the run share one id.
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
					// A project written as !name! is used by its literal name; otherwise the name
					// is derived from the app id and whether compliance is prod.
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
					// Allocation is serialized on the parent instance, so two builds running
					// through the same instance allocate one after the other.
					synchronized (parent) {
						managedAllocatedProject = parent.allocateProjectImmediateFromCloud(projectNameToAllocate, managedBuildArgs, ( (				"prod".equalsIgnoreCase(managedBuildArgs.cloudCompliance)) ) );
					}
					
					if (roleDefs != null ) {
						buildParams.put("lastEventMessage", "<span>Apply project roles...</span>");
						parent.logBufferedBuildLogMessage(masterUuid,eventUuid, "Apply project roles...");
						// Setting the environment variable DEBUG_NO_CLOUDROLES to y skips role
						// assignment.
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
					// When allocation returned null, this call throws, and the caller's per-build
					// catch moves on to the next build.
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
						// Without an explicit subproject, the es_level tag supplies it.
						managedBuildArgs.cloudSubproject = build.getTags().get("es_level");
					} 
					managedBuildArgs.cloudSubproject = managedAllocatedProject.validateSubProjectName(managedBuildArgs.cloudSubproject);
					managedBuildArgs.cloudSubprojectId = managedAllocatedProject.getSubProjectIdByName(managedBuildArgs.cloudSubproject);
					
					// createChannel finds or creates the channel named after the project. A null
					// id skips channel users but is still stored in the holder, replacing any
					// earlier build's channel.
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
					buildParams.put("cloudHost", api.getHost());
					
					// These env values are what startProjectBuildThreaded reads to build the
					// projects tag.
					buildResourceAsCloudBuildConfig.getEnv().put("projectName", managedBuildArgs.cloudProject);
					buildResourceAsCloudBuildConfig.getEnv().put("projectId", managedBuildArgs.cloudProjectId);

					managedBuildArgs.cloudTier = (build.getTier() != null ? build.getTier() : managedBuildArgs.cloudTier);

					managedBuildArgs.cloudTags = (build.getTags() != null ? build.getTags() : managedBuildArgs.cloudTags);

					managedBuildArgs.cloudDnsAlias = (build.getDnsAlias() != null ? build.getDnsAlias() : managedBuildArgs.cloudDnsAlias);
					// cloudTags is the build's own tag map whenever the build has tags, so these
					// entries are added to the CloudBuild as well. They link the instance to the
					// master uuid, the event uuid and the channel.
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

					// The tier id is looked up by tier name among the tiers of the chosen
					// subproject; a missing tier only prints a note.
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

					// Fitting and quota extension are serialized on the shared api object, so
					// builds do not read and raise the same limits at the same time. The extension
					// uses the same margins as startBuild: cpu +2, memory +4, storage plus volumes
					// plus 100.
					synchronized ( api ) {
						if (managedBuildArgs.cloudCpu != null && managedBuildArgs.cloudCpu.length() > 0 && managedBuildArgs.cloudMemory != null && managedBuildArgs.cloudMemory.length() > 0) {
							managedBuildArgs.cloudSize = findBestFit(api,managedBuildArgs, managedBuildArgs.cloudCpu, managedBuildArgs.cloudMemory, managedBuildArgs.cloudSize);
						}
						
						
						buildParams.put("lastEventMessage", "<span>Waiting for resource check...</span>");
						try {
							CloudProject cloudProjectCurrent = new CloudProject(api.getProject(managedBuildArgs.cloudProjectId));
							buildParams.put("lastEventMessage", "<span>Extending Current: Cpu:"+cloudProjectCurrent.getCpuLimit()+" Mem:"+cloudProjectCurrent.getMemLimit()+" Stg:"+cloudProjectCurrent.getStorageLimit()+"</span>");
							parent.logBufferedBuildLogMessage( masterUuid,eventUuid, "Extending Current: Cpu:"+cloudProjectCurrent.getCpuLimit()+" Mem:"+cloudProjectCurrent.getMemLimit()+" Stg:"+cloudProjectCurrent.getStorageLimit());
			 
							// Limits are read fresh from the API here rather than from the cache,
							// then the cache row is resynced below.
							api.updateProject(cloudProjectCurrent.getId(), cloudProjectCurrent.getSource(), cloudProjectCurrent.getExtId(), Integer.toString( cloudProjectCurrent.getCpuLimit() + Integer.parseInt(managedBuildArgs.cloudCpu) + 2 ), Integer.toString( cloudProjectCurrent.getMemLimit() + Integer.parseInt(managedBuildArgs.cloudMemory) + 4), Integer.toString( cloudProjectCurrent.getStorageLimit() + computeTotalStorage( build.getVols() ) + 100 ) );
							
							cloudProjectCurrent.setMemLimit( cloudProjectCurrent.getMemLimit() +  Integer.parseInt(managedBuildArgs.cloudMemory) + 4);
							cloudProjectCurrent.setCpuLimit( cloudProjectCurrent.getCpuLimit() + Integer.parseInt(managedBuildArgs.cloudCpu) + 2 );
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
						// The sheet row is updated with the resolved ids before the instance is
						// requested.
						parent.updateBuildSheet(masterUuid, buildName, toMap(managedBuildArgs) );
						
						
						String newinstance = createInstance(api, managedBuildArgs, (build.getVols() != null && build.getVols().size() > 0),build.getVols(), build.getMounts(), build.getStates(), build.getSupplemental());
						if (newinstance != null) {
							Map<String, Object> result = RESTUtil.jsonToObjectMap(newinstance);
							String instanceId = result.get("id").toString();
							String instancedns = result.get("dns").toString();
							
							// The build's name is replaced by the DNS name the API returned, and
							// later readers of the build, including the summary table, see that
							// name.
							build.setName(instancedns);
							// Instance rows are filed under historyUuid as job id and masterUuid
							// as build id, with the event uuid as instance uuid.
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
								// Waits up to 1000 rounds, each a one-second sleep plus two event
								// fetches, so at least about 17 minutes. The first event the map
								// yields is shown as the latest status, and a provision complete
								// event is shown as success.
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

									// The loop ends on the raw events text, not on the map scanned
									// above.
									BreakOut = getInstanceEvents(api, instanceId ).contains("provision complete"); 
									TIMEOUT--;
								}
								
								
								// A wait that used up every round reports a timeout; otherwise
								// volumes are created and the result is posted to the channel.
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
							// No instance JSON came back, so the failure is reported through
							// buildParams only.
							buildParams.put("lastEventMessage", "<span>" + buildName+" failed. </span>");
							buildParams.put("lastEventType", "error");
						}

					}
		}

	}

	public String createProjectMatterMostName(String appId, boolean isProduction) {
		String projectName = null;
		// Builds a chat-side project name from the prefix ESMB-, N for nonproduction or A for
		// production, the app's id and its cleaned short name. Apostrophes are removed, spaces
		// become dashes, & becomes -and-, and repeated dashes collapse. Example: id 123 with name
		// Data Sync & Report gives ESMB-N123-Data-Sync-and-Report. Null when the app id is
		// unknown.
		String pathname = "ESMB-";
		String compliance = "N";
		if (isProduction) {
			compliance = "A";
		}

		Map<String, CloudAppInfo> all = CloudAPI.getCloudAppIds();
		if (all != null) {
			// The app id is trimmed before the lookup, so surrounding spaces do not matter.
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
		// Finds the private channel whose name CloudAPI derives from the project name, or creates
		// it in the bot's team. A new channel gets the user id written in the call added, an
		// introduction post and, when a project id is given, a link to the project. Returns the
		// channel id, or null on any exception or missing bot.
		MatterMostAPI bot = MatterMostAPI.getDefault();
		if (bot != null) { 
			try {
				bot.apiGetMe();
				MMBot me = bot.getMe();
				System.out.println("Id:"+me.getId());
				
				//Get User teams, probably one team for now.
				String teams = bot.apiGetUserTeams(me.getId());
				
				System.out.println("teams:"+teams);
				// The teams response is parsed into one MMTeam, whose id hosts any new channel.
				MMTeam team = new MMTeam(teams);
				System.out.println("team id:"+team.getId()+":"+team.getDisplayname());

				String channelDesc = CloudAPI.createChannelDescByProjectName(projectName);
				String channelDescLong = "";
				String channelDescName = CloudAPI.createChannelNameByProjectName(projectName);
				System.out.println("channelName:"+channelDescName);
				
				MMChannel channelSearch = null;
				String search = null;
				String ch = bot.apiGetChannelByName(channelDescName);
				
				// An existing channel is reused as it is, with no users added and nothing posted.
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
	
	
    

    /**
     * 
     * @param channelId
     * @param message
     */
    public void sendToChannel(String channelId, String message) {
        // Resolves a channel name to its id when such a channel exists and posts there; otherwise
        // the argument is used as the channel id exactly as given.
        final MatterMostAPI core = MatterMostAPI.getDefault();

        if (core != null) {
            try {
                core.apiGetMe();
                String usersTeams = core.apiGetUserTeams(core.getMe().getId());
                MMTeam team = new MMTeam(usersTeams);
                String idBuild = "";

                System.out.println("channelIdOrName:" + channelId);
                MMChannel channel = null;
                String result = core.apiGetChannelByName(channelId);

                if(result != null) {
                    channel = new MMChannel(result);
                    System.out.println("found channelId:" + channel.getId());
                    if(channel.getId() != null) {
                        channelId = channel.getId();
                    }
                }
                
                MatterMostAPI.postToChannel(channelId, message);
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * 
     * @param channelId
     * @param displayName
     * @return
     */
    public String createRawChannel(String channelId, String displayName) {
        // Like createChannel for an arbitrary name: an existing channel's id is returned,
        // otherwise a private channel with that name and display name is created and the user id
        // written in the call is added.
        final MatterMostAPI core = MatterMostAPI.getDefault();

        if (core != null) {
            try {
                core.apiGetMe();
                MMBot bot = core.getMe();
                System.out.println("Id:"+bot.getId());
                String usersTeams = core.apiGetUserTeams(bot.getId());
                System.out.println("teams:"+usersTeams);
                MMTeam team = new MMTeam(usersTeams);
                System.out.println("team id:"+team.getId()+":"+team.getDisplayname());
                String idBuild = "";
                String purpose = "";

                System.out.println("channelId:" + channelId);
                MMChannel channel = null;
                String result = core.apiGetChannelByName(channelId);

                if(result != null) {
                    channel = new MMChannel(result);
                    System.out.println("found channelId:" + channel.getId());
                    if(channel.getId() != null) {
                        channelId = channel.getId();
                    }
                } else {
                    String newResult = core.apiCreateChannel(team.getId(), channelId, displayName, "Sync Build for " + channelId + ".", idBuild + purpose, MatterMostAPI.ChannelType.privateChannel);
                    System.out.println("new channelId:"+newResult);
                    channel = new MMChannel(newResult);
                    // add the build user to the new channel
                    String userId = "exampleuserid0000000000000";
                    if(channel.getId() != null) {
                        String newUser = core.apiAddUserToChannel(channel.getId(), userId);
                        System.out.println("addUser:"+newUser);
                    }
                }
                
                channelId = channel.getId();
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
        
        return channelId;
    }
    
    /**
     * 
     * @param id
     * @return
     */
    @SuppressWarnings("rawtypes")
    public CloudAccount getCloudAccountById(String id) {
        // Account by id from the cloud database; with several rows, the last one wins.
        CloudAccount cloudAccount = null;

        SQLUtil sqlUtil = getCloudDataConnection();
        
        if(sqlUtil != null) {
            String sqlStatement = "select * from accounts where id='" + id.trim().replace("'", "''") + "'";
            
            List cloudProjects = sqlUtil.executeSQLWithResult(sqlStatement);
            
            if(cloudProjects != null && cloudProjects.size() > 0) {
                Iterator i = cloudProjects.iterator();
                while(i.hasNext()) {
                    Map result = (Map)i.next();
                    
                    cloudAccount = new CloudAccount(result);
                }
            }
        }
        
        return cloudAccount;
    }

    /**
     * 
     * @param name
     * @return
     */
    @SuppressWarnings("rawtypes")
    public CloudAccount getCloudAccountByName(String name) {
        // Case-insensitive, trimmed name match; the last row wins.
        CloudAccount cloudAccount = null;

        SQLUtil sqlUtil = getCloudDataConnection();
        
        if(sqlUtil != null) {
            String sqlStatement = "select * from accounts where lower(trim(name))='" + name.toLowerCase().trim().replace("'", "''") + "'";
            
            List cloudProjects = sqlUtil.executeSQLWithResult(sqlStatement);
            
            if(cloudProjects != null && cloudProjects.size() > 0) {
                Iterator i = cloudProjects.iterator();
                while(i.hasNext()) {
                    Map result = (Map)i.next();
                    
                    cloudAccount = new CloudAccount(result);
                }
            }
        }
        
        return cloudAccount;
    }
    
    /**
     * Get the accounts of a company, keyed by id.
     * 
     * @param name; name of the company
     * @return
     */
    @SuppressWarnings("rawtypes")
    public Map<String, CloudAccount> getCloudAccountByCompany(String name) {
        // Accounts whose trimmed company matches case-insensitively, keyed by id.
        Map<String, CloudAccount> cloudAccounts = new HashMap<String, CloudAccount>();
        CloudAccount cloudAccount = null;

        SQLUtil sqlUtil = getCloudDataConnection();
        
        if(sqlUtil != null) {
            String sqlStatement = "select * from accounts where lower(trim(company))='" + name.toLowerCase().trim().replace("'", "''") + "'";
            
            List cloudProjects = sqlUtil.executeSQLWithResult(sqlStatement);
            
            if(cloudProjects != null && cloudProjects.size() > 0) {
                Iterator i = cloudProjects.iterator();
                while(i.hasNext()) {
                    Map result = (Map)i.next();
                    
                    cloudAccount = new CloudAccount(result);
                    cloudAccounts.put(cloudAccount.getId(), cloudAccount);
                }
            }
        }
        
        return cloudAccounts;
    }
    
    /**
     * Get all accounts, keyed by id.
     * 
     * @return
     */
    @SuppressWarnings("rawtypes")
    public Map<String, CloudAccount> getCloudAccounts() {
        // Every account keyed by id.
        Map<String, CloudAccount> cloudAccounts = new HashMap<String, CloudAccount>();
        CloudAccount cloudAccount = null;

        SQLUtil sqlUtil = getCloudDataConnection();
        
        if(sqlUtil != null) {
            List cloudProjects = sqlUtil.executeSQLWithResult("select * from accounts");
            
            if(cloudProjects != null && cloudProjects.size() > 0) {
                Iterator i = cloudProjects.iterator();
                while(i.hasNext()) {
                    Map result = (Map)i.next();
                    
                    cloudAccount = new CloudAccount(result);
                    cloudAccounts.put(cloudAccount.getId(), cloudAccount);
                }
            }
        }
        
        return cloudAccounts;
    }
    
    /**
     * Get a group by its name.
     * 
     * @param name
     * @return
     */
    @SuppressWarnings("rawtypes")
    public CloudGroup getCloudGroupByName(String name) {
       CloudGroup cloudGroup = null;
       
       // Strip the group suffix
       if(name != null) {
           // Every @group in the name is removed before matching, so ops@group looks up ops; the
           // match is case-insensitive and trimmed, and the last row wins.
           name = name.replace("@group", "");
       }
       
       SQLUtil sqlUtil = getCloudDataConnection();
       
       if(sqlUtil != null) {
           String sqlStatement = "select * from user_groups where lower(trim(name))='" + name.toLowerCase().trim().replace("'", "''") + "'";
           
           List cloudProjects = sqlUtil.executeSQLWithResult(sqlStatement);
           
           if(cloudProjects != null && cloudProjects.size() > 0) {
               Iterator i = cloudProjects.iterator();
               while(i.hasNext()) {
                   Map result = (Map)i.next();
                   
                   cloudGroup = new CloudGroup(result);
               }
           }
       }
       
       return cloudGroup;
    }
    
    /**
     * Get a list of Groups for this Cloud.
     * 
     * @return
     */
   @SuppressWarnings("rawtypes")
   public Map<String, CloudGroup> getCloudUserGroups() {
      // Every group keyed by id.
      Map<String, CloudGroup> cloudProjectMembers = new HashMap<String, CloudGroup>();
      CloudGroup cloudGroup = null;
      
      SQLUtil sqlUtil = getCloudDataConnection();
      
      if(sqlUtil != null) {
          String sqlStatement = "SELECT * FROM user_groups";
          
          List cloudProjects = sqlUtil.executeSQLWithResult(sqlStatement);
          
          if(cloudProjects != null && cloudProjects.size() > 0) {
              Iterator i = cloudProjects.iterator();
              while(i.hasNext()) {
                  Map result = (Map)i.next();
                  
                  cloudGroup = new CloudGroup(result);
                  cloudProjectMembers.put(cloudGroup.getId(), cloudGroup);
              }
          }
      }
      
      return cloudProjectMembers;
   }
    
   /**
    * 
    * @param username
    * @return
    */
   @SuppressWarnings("rawtypes")
   public Map<String, CloudGroup> getCloudUserGroupsByUserId(String username) {
      // Groups of the user whose username matches exactly, found through the membership table and
      // keyed by group id.
      Map<String, CloudGroup> cloudGroupMembers = new HashMap<String, CloudGroup>();
      CloudGroup cloudProjectMember = null;
      
      SQLUtil sqlUtil = getCloudDataConnection();
      
      if(sqlUtil != null) {
          String sqlStatement = "select a.* from user_groups a, user_group_memberships b," +
                  "users c where c.username = '" + (username != null ? username.replace("'", "''") : username) + "' and b.user_id = c.id and " +
                  "a.id = b.user_group_id;";
          
          List cloudProjects = sqlUtil.executeSQLWithResult(sqlStatement);
          
          if(cloudProjects != null && cloudProjects.size() > 0) {
              Iterator i = cloudProjects.iterator();
              while(i.hasNext()) {
                  Map result = (Map)i.next();
                  
                  cloudProjectMember = new CloudGroup(result);
                  cloudGroupMembers.put(cloudProjectMember.getId(), cloudProjectMember);
              }
          }
      }
      
      return cloudGroupMembers;
   }
   
    
    /**
     * 
     * @param resourceId
     * @return
     */
    @SuppressWarnings("rawtypes")
    public Map<String, List<String>> getCloudProjectUserRoles(String resourceId) {
        // Maps each entity id holding a permission on the resource to its role ids, one list entry
        // per matching permission row, so repeats are kept.
        Map<String, List<String>> userRoles = new HashMap<String, List<String>>();
        
        SQLUtil sqlUtil = getCloudDataConnection();
        
        if(sqlUtil != null) {
            String sqlStatement = "select a.entity_id,b.role_id from " +
                    "db.project_permissions a,db.role_permissions b " +
                    "where a.resource_id = '" + resourceId.trim().replace("'", "''") + "' " +
                    " and b.permission_id = a.permission_id";
            
            List cloudProjects = sqlUtil.executeSQLWithResult(sqlStatement);
            
            if(cloudProjects != null && cloudProjects.size() > 0) {
                Iterator i = cloudProjects.iterator();
                while(i.hasNext()) {
                    Map result = (Map)i.next();
                    
                    String id = (String)result.get("entity_id");
                    String roleId = (String)result.get("role_id");
                    
                    List<String> roles = userRoles.get(id);
                    
                    if(roles == null) {
                        roles = new ArrayList<String>();
                        userRoles.put(id, roles);
                    }
                    
                    roles.add(roleId);
                }
            }
        }
        
        return userRoles;
    }
    
    /**
     * Get the Roles for this Cloud.
     * 
     * @param resourceId; unique resource identifier
     * @return
     */
   @SuppressWarnings("rawtypes")
public Map<String, CloudRole> getCloudProjectRoles(String resourceId) {
      // Roles of a resource keyed by name; equal names keep the last row.
      Map<String, CloudRole> roles = new HashMap<String, CloudRole>();
      
      SQLUtil sqlUtil = getCloudDataConnection();
      
      if(sqlUtil != null) {
          String sqlStatement = "select * from roles where resource_id = '" + resourceId.trim().replace("'", "''") + "'";
          
          List cloudProjects = sqlUtil.executeSQLWithResult(sqlStatement);
          
          if(cloudProjects != null && cloudProjects.size() > 0) {
              Iterator i = cloudProjects.iterator();
              while(i.hasNext()) {
                  Map result = (Map)i.next();
                  
                  CloudRole cloudRole = new CloudRole((String)result.get("id"),(String)result.get("name"),(String)result.get("resource_id"),(String)result.get("created_date"), (String)result.get("last_modified_date"));
                  roles.put(cloudRole.getName(), cloudRole);
              }
          }
      }
      
      return roles;
   }

   /**
    * Get the Roles for this Cloud keyed by id.
    * 
    * @param resourceId; unique resource identifier
    * @return
    */
  @SuppressWarnings("rawtypes")
public Map<String, CloudRole> getCloudProjectRolesById(String resourceId) {
      // The same rows keyed by id.
      Map<String, CloudRole> roles = new HashMap<String, CloudRole>();
      
      SQLUtil sqlUtil = getCloudDataConnection();
      
      if(sqlUtil != null) {
          String sqlStatement = "select * from roles where resource_id = '" + resourceId.trim().replace("'", "''") + "'";
          
          List cloudProjects = sqlUtil.executeSQLWithResult(sqlStatement);
          
          if(cloudProjects != null && cloudProjects.size() > 0) {
              Iterator i = cloudProjects.iterator();
              while(i.hasNext()) {
                  Map result = (Map)i.next();
                  
                  CloudRole cloudRole = new CloudRole((String)result.get("id"),(String)result.get("name"),(String)result.get("resource_id"),(String)result.get("created_date"), (String)result.get("last_modified_date"));
                  roles.put(cloudRole.getId(), cloudRole);
              }
          }
      }
      
      return roles;
   }
  
    /**
     * Get a list of the users associated with this Cloud.
     * 
     * @param resourceId; unique resource identifier
     * @return
     */
    @SuppressWarnings("rawtypes")
    public Map<String, CloudUser> getCloudProjectUsers(String resourceId) {
        // Distinct users holding any project permission on the resource, keyed by user id.
        Map<String, CloudUser> cloudProjectMembers = new HashMap<String, CloudUser>();
        
        SQLUtil sqlUtil = getCloudDataConnection();
        
        if(sqlUtil != null) {
            String sqlStatement = "select * from users where id in " +
                "(select distinct entity_id from project_permissions where " +
                "resource_id = '" + resourceId.trim().replace("'", "''") + "')";
            
            List cloudProjects = sqlUtil.executeSQLWithResult(sqlStatement);
            
            if(cloudProjects != null && cloudProjects.size() > 0) {
                Iterator i = cloudProjects.iterator();
                while(i.hasNext()) {
                    Map result = (Map)i.next();
                    
                    CloudUser cloudProjectMember = new CloudUser(result);
                    cloudProjectMembers.put(cloudProjectMember.getId(), cloudProjectMember);
                }
            }
        }
        
        return cloudProjectMembers;
    }

    /**
     * 
     * @return
     */
    @SuppressWarnings("rawtypes")
    public Map<String, CloudUser> getCloudUsers() {
        // Every user keyed by id.
        Map<String, CloudUser> cloudProjectMembers = new HashMap<String, CloudUser>();
        CloudUser cloudProjectMember = null;
        
        SQLUtil sqlUtil = getCloudDataConnection();
        
        if(sqlUtil != null) {
            String sqlStatement = "select * from users";
            
            List cloudProjects = sqlUtil.executeSQLWithResult(sqlStatement);
            
            if(cloudProjects != null && cloudProjects.size() > 0) {
                Iterator i = cloudProjects.iterator();
                while(i.hasNext()) {
                    Map result = (Map)i.next();
                    
                    cloudProjectMember = new CloudUser(result);
                    cloudProjectMembers.put(cloudProjectMember.getId(), cloudProjectMember);
                }
            }
        }
        
        return cloudProjectMembers;
    }

    /**
     * 
     * @param id
     * @return
     */
    @SuppressWarnings("rawtypes")
    public CloudUser getCloudUser(String id) {
        // User by id; with several rows, the last one wins.
        CloudUser cloudProjectMember = null;
        
        SQLUtil sqlUtil = getCloudDataConnection();
        
        if(sqlUtil != null) {
            String sqlStatement = "select * from users where id = '" + id.trim().replace("'", "''") + "'";
            
            List cloudProjects = sqlUtil.executeSQLWithResult(sqlStatement);
            
            if(cloudProjects != null && cloudProjects.size() > 0) {
                Iterator i = cloudProjects.iterator();
                while(i.hasNext()) {
                    Map result = (Map)i.next();
                    
                    cloudProjectMember = new CloudUser(result);
                }
            }
        }
        
        return cloudProjectMember;
    }
    
    /**
     * 
     * @param group
     * @return
     */
    public Map<String, CloudUser> getCloudUserGroupMembers(CloudGroup group) {
        // Delegates with the group's id.
        return getCloudUserGroupMembers(group.getId());
    }
    
    /**
     * Get the list of Users in a group by the id.
     * 
     * @param id; unique identifier of the group
     * @return
     */
    @SuppressWarnings("rawtypes")
    public Map<String, CloudUser> getCloudUserGroupMembers(String id) {
        // Members found through the membership table, keyed by user id.
        Map<String, CloudUser> cloudUserGroupMembers = new HashMap<String, CloudUser>();
        CloudUser cloudUserGroupMember = null;
        
        SQLUtil sqlUtil = getCloudDataConnection();
        
        if(sqlUtil != null) {
            String sqlStatement = "select b.* from user_group_memberships a,users b where a.user_group_id = '" + id.trim().replace("'", "''") + "' "
                    + "and a.user_id = b.id";
            
            List cloudUserGroupMemberships = sqlUtil.executeSQLWithResult(sqlStatement);
            
            if(cloudUserGroupMemberships != null && cloudUserGroupMemberships.size() > 0) {
                Iterator i = cloudUserGroupMemberships.iterator();
                while(i.hasNext()) {
                    Map result = (Map)i.next();
                    
                    cloudUserGroupMember = new CloudUser(result);
                    cloudUserGroupMembers.put(cloudUserGroupMember.getId(), cloudUserGroupMember);
                }
            }
        }
        
        return cloudUserGroupMembers;
    }
    
    /**
     * 
     * @param result
     * @return
     */
    public CloudProject toProjectFromResultSet(Map<String, Object> result) {
        // Converts a database row into the string map CloudProject accepts: each column name goes
        // through DRStringUtil.toCamelCase and loses any remaining underscores, and each value
        // becomes its toString.
        Map<String, String> data = new HashMap<String, String>();
        Iterator i = result.keySet().iterator();
        
        while(i.hasNext()) {
            String key = (String)i.next();
            String newKey = key;
            newKey = DRStringUtil.toCamelCase(key);
            newKey = newKey.replace("_", "");
            data.put(newKey, result.get(key).toString());
        }
        
        return new CloudProject(data);
    }

    /**
     * 
     * @param groupName
     * @param user
     * @return
     */
    public boolean isUserInGroup(String groupName, String user) {
        // True when the named group exists and one of its members has an e-mail equal to user,
        // ignoring case. Each call costs two cloud database queries, and monitorAutoApprovals runs
        // it once per configured group and request.
        boolean userInGroup = false;
        
        CloudGroup cloudGroup = getCloudGroupByName(groupName);
        
        // Does the user exist in this group...
        if(cloudGroup != null) {
            Map<String, CloudUser> users = getCloudUserGroupMembers(cloudGroup.getId());
            
            Iterator i = users.keySet().iterator();
            
            while(i.hasNext()) {
                CloudUser cloudUser = users.get(i.next());
                
                if(cloudUser.getEmail() != null && cloudUser.getEmail().equalsIgnoreCase(user)) {
                    userInGroup = true;
                    break;
                }
            }
        }
        
        return userInGroup;
    }
    
    /**
     * 
     * @param resource
     * @return
     */
    public int getCloudResourcePercentage(CloudResource resource) {
        // Allocated divided by limit for one resource of the default account, truncated to a whole
        // percent; -1 when the account cannot be read. Example: 47 of 50 is 0.94, giving 94. A
        // zero limit divides as float: a positive allocation gives Infinity and then
        // Integer.MAX_VALUE, and zero allocation gives NaN and then 0.
        int percentage = -1;
        
        CloudAPI api = CloudAPI.getDefault(false);
        CloudAccount account = api.getCloudAccountEx();
        
        if(account != null) {
            Float fAllocated = 0.0f;
            Float fTotal = 0.0f;
            
            switch(resource) {
                case CPU:
                    fAllocated = Float.parseFloat(account.getCpuAllocated());
                    fTotal = Float.parseFloat(account.getCpuLimit());
                    break;
                case MEMORY:
                    fAllocated = Float.parseFloat(account.getMemoryAllocated());
                    fTotal = Float.parseFloat(account.getMemoryLimit());
                    break;
                case VOLUMES:
                    fAllocated = Float.parseFloat(account.getVolumesAllocated());
                    fTotal = Float.parseFloat(account.getVolumeLimit());
                    break;
            }
            
            float fResult = (fAllocated / fTotal);

            percentage = (int)(fResult * 100);
        }
        
        return percentage;
    }
    
    /**
     * A convenience method to convert the provided string to an int value.
     * 
     * @param sValue; string value to parse
     * @return
     */
    public static int asInt(String sValue) {
        // Parses with 0 as the fallback.
        return asInt(sValue, 0);
    }

    /**
     * A convenience method to convert the string value to an int.
     * 
     * @param sValue; String value to parse
     * @param defaultValue; default value in the event of an error or null value
     * @return
     */
    public static int asInt(String sValue, int defaultValue) {
        // Null keeps the default silently; unparsable text prints a trace and keeps it. Example:
        // 12x returns defaultValue.
        int iReturn = defaultValue;
        
        try {
            if(sValue != null) {
                iReturn = Integer.parseInt(sValue);
            }
        } catch(NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        
        return iReturn;
    }
    
    /**
     * A convenience method to load the value of a configuration value and
     * convert the value to an int.  If an error occurs a zero (0) is returned.
     * 
     * @param identifier
     * @param name
     * @return
     */
    public int configAsInt(String identifier, String name) {
        // Default 0.
        return configAsInt(identifier, name, 0);
    }
    
    /**
     * A convenience method to load the value of a configuration value and
     * convert the value to an int.  If an error occurs the default value is
     * returned.
     * 
     * @param identifier
     * @param name
     * @param defaultValue
     * @return
     */
    public int configAsInt(String identifier, String name, int defaultValue) {
        // Reads the identifier group under environment DEFAULT and parses one key; a missing key
        // or an unparsable value gives defaultValue. Each call is one database query. Example:
        // configAsInt(CONF_CLOUDRES, toplimit, 95) returns 95 until a toplimit row exists.
        int iReturn = defaultValue;
        
        try {
            Map<String, String> configuration = loadConfiguration(identifier);
            
            if(configuration != null && configuration.get(name) != null) {
                iReturn = Integer.parseInt(configuration.get(name));
            }
        } catch(NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        
        return iReturn;
    }
    
    /**
     * A convenience method to load the value of a configuration value as a
     * string.  If an error occurs null is returned.
     * 
     * @param identifier
     * @param name
     * @return
     */
    public String configAsString(String identifier, String name) {
        // Null default.
        return configAsString(identifier, name, null);
    }
    
    /**
     * A convenience method to load the value of a configuration value as a
     * string.  If a problem occurs the default value is returned.
     * 
     * @param identifier
     * @param name
     * @param defaultValue
     * @return
     */
    public String configAsString(String identifier, String name, String defaultValue) {
        // String counterpart; any exception gives defaultValue.
        String sReturn = defaultValue;
        
        try {
            Map<String, String> configuration = loadConfiguration(identifier);
            
            if(configuration != null && configuration.get(name) != null) {
                sReturn = configuration.get(name);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        return sReturn;
    }
    
    /**
     * Not implemented; always returns null.
     * 
     * @param channelId
     * @return
     */
    public Object getChannelDataMessages(String channelId) {
        return null;
    }
    

    /**
     * Not implemented; always returns null.
     * 
     * @param channelId
     * @return
     */
    public Object getChannelStatusMessages(String channelId) {
        return null;
    }
    
    /**
     * Prints the messages of a channel; always returns null.
     * 
     * @param channelId
     * @return
     */
    public Object getChannelMessages(String channelId) {
        // Prints what it finds in two passes: a raw text scan for message fields, then a JSON
        // parse of the response wrapped in brackets that prints the message of each entry under
        // posts.
        final MatterMostAPI core = MatterMostAPI.getDefault();

        if (core != null) {
            core.apiGetMe();
            MMBot bot = core.getMe();
            System.out.println("Id:"+bot.getId());
            String usersTeams = core.apiGetUserTeams(bot.getId());
            System.out.println("teams:"+usersTeams);
            MMTeam team = new MMTeam(usersTeams);
            System.out.println("team id:"+team.getId()+":"+team.getDisplayname());
            
            String result = core.apiGetChannelPosts(channelId);
            
            if(result != null) {
                System.out.println("result:"+result);
                
                String searchFor = "\"message\"";
                int startIndex = result.indexOf(searchFor, 0);
                while(startIndex >= 0) {
                    // Skips the field name plus one character, the colon, and reads up to the next
                    // comma. Example: "message":"hi", yields "hi", printed as hi once the quotes
                    // are removed.
                    startIndex += (searchFor.length()+1);
                    int endIndex = result.indexOf(",", startIndex);
                    String atName = result.substring(startIndex, endIndex).replace("\"", "");
                    System.out.println("m:" + atName);
                    startIndex = result.indexOf(searchFor, endIndex);
                }
                
                // Wrapping in brackets lets the single response object parse through the array
                // helper.
                List<? extends Map> myResults = RESTUtil.jsonArrayToMapList("["+result+"]");
                
                Iterator i = myResults.iterator();
                while(i.hasNext()) {
                    Map<String, Object> map = (Map<String, Object>)i.next();
                    
                    // posts
                    if(map.containsKey("posts")) {
                        Map<String, Object> posts = (Map<String, Object>)map.get("posts");
                        
                        // Make sure we have something...
                        if(posts != null) {
                            Iterator j = posts.keySet().iterator();
                            
                            while(j.hasNext()) {
                                String postId = (String)j.next();
                                
                                Map<String, Object> post = (Map<String, Object>)posts.get(postId);
                                System.out.println("post:" + post.get("message"));
                                
                            }
                        }
                    }
                }
                
            }
        }    
        
        return null;
    }
    
}
