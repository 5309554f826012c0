package com.sollanix.cloudapi;

import com.sollanix.cloudapi.managed.ManagedBuildArgs;
import com.sollanix.cloudapi.model.CloudBuild;
import com.sollanix.cloudapi.model.CloudProject;
import com.sollanix.util.db.SQLUtil;
import com.sollanix.util.db.SQLUtil.JdbcConnectedStatement;
import com.sollanix.util.serialization.BASE64Decoder;
import com.sollanix.util.serialization.BASE64Encoder;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ManagedCloudUtil {

	public static String cloudMapAsString(Map<String,String> map){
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
		addBuildSheetInstance(job_id , build_id, null, instance_id, build_name, build_user, build_json, data);
	}

	public void addBuildSheetInstance(String job_id, String build_id, String build_uuid, String instance_id, String build_name, int build_user, String build_json, Map<String,String> data){
		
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
											mba_object.cloudSubproject = build.getTags().get("es_level");
										}
										mba_object.cloudSubproject = cloud_project.validateSubProjectName(mba_object.cloudSubproject);
										mba_object.cloudSubprojectId =cloud_project.getSubProjectIdByName(mba_object.cloudSubproject);										
										mba_object.cloudTier = build.getTier() != null ? build.getTier() : mba_object.cloudTier;
										mba_object.cloudTags = build.getTags() != null ? build.getTags() : mba_object.cloudTags;
										mba_object.cloudDnsAlias = build.getDnsAlias() != null ? build.getDnsAlias() : mba_object.cloudDnsAlias;
										mba_object.cloudTierId = cloud_project.getSubProjectTiersByName(mba_object.cloudSubproject).get(mba_object.cloudTier);
										mba_object.cloudInit = build.getCloudInit() != null ? build.getCloudInit() : "";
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
		int total = 0;
		for(String local: storage_map.values()){
			total+=Integer.parseInt(local);
		}
		return total;
	}
	
	// Appends a step to the base64 cloud-init script that writes the config "args" as a properties file
	private String processCloudInitArgs(CloudBuildConfig config, CloudBuild build, String cloud_init){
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

}
