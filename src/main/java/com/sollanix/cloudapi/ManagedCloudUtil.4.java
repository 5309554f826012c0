package com.sollanix.cloudapi;

import com.sollanix.cloudapi.managed.ManagedBuildArgs;
import com.sollanix.cloudapi.model.CloudBuild;
import com.sollanix.cloudapi.model.CloudInstance;
import com.sollanix.cloudapi.model.CloudProject;
import com.sollanix.util.db.SQLUtil;
import com.sollanix.util.network.RESTUtil;
import com.sollanix.util.string.DRStringUtil;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

@SuppressWarnings("unchecked")
public class ManagedCloudUtil
{

class MCULogEntry {
  String uuid,mime,message;
  int type;
};
  
  // bounded queue of pending build log entries
  static LinkedBlockingQueue<MCULogEntry> messages = new LinkedBlockingQueue(1000);
  static Thread logThread = null;

  
	public Map<String,CloudProject> loadManagedCloudProjectsSortByName()
	{
		Map<String,CloudProject> ret = new TreeMap<String,CloudProject>();
		for (CloudProject cp: loadManagedCloudProjects().values())
			ret.put(cp.getName(), cp);
    return ret;
	}
		

	public Map<String,CloudProject> loadManagedCloudProjects()
	{
		Map<String,CloudProject> ret = new HashMap<String,CloudProject>();
		SQLUtil sql = getDataConnection();
		if (sql != null)
		{
			List<Map<String, String>> res = sql.executeSQLWithResult("select * from cloud_project");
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
		Map<String,CloudInstance> ret = new HashMap<String,CloudInstance>();
		SQLUtil sql = getDataConnection();
		if (sql != null)
		{
		  String queryString = "SELECT \r\na.cloud_instance_id,a.cloud_tier_id,a.cloud_project_id,a.cloud_subproject_id,\r\na.name,"
            +"b.name "
            +"as 'cloud_project_name',c.name as 'cloud_subproject_name',d.name as 'cloud_tier_name' "
            +" FROM cloud_instance a,cloud_project b, cloud_subproject c, cloud_tier d "
            +"where a.cloud_project_id = b.cloud_project_id and a.cloud_subproject_id = c.cloud_subproject_id "
            +"and a.cloud_tier_id = d.cloud_tier_id";
			List<Map> res = sql.executeSQLWithResult(queryString);
	
			if (res != null && res.size() > 0)
			{
				for (Map row: res)
				{
					String cPid = (String) row.get("cloud_instance_id");
					if (cPid != null)
					{
						if (row.get("id") == null)
							row.put("id",cPid);
              row.put("tierId",row.get("cloud_tier_id"));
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
								for (Map<String, Object> instance: instances)
								{
									String instanceId = (String) instance.get("id");
									String instanceName = (String) instance.get("name");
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
    return addBuildQueueEntry(file,Integer.toString(userId));
  }
	public String addBuildQueueEntry(File file,String userId)
	{
		String ret = null;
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
		List<String> ret = new ArrayList<String>();
		SQLUtil sql = getDataConnection();
		if (sql != null && buildId != null) 
		{
			List<Map<String,String>> builds = executeQueryWithParameters(sql, "select cloud_build_uuid from cloud_build where cloud_build_lock = ?", buildId);
			for (Map<String,String> uuid: builds)
			{
				if (uuid.get("cloud_build_uuid") != null)
					ret.add((String) uuid.get("cloud_build_uuid"));
			}
		}
		return ret;
	}
  
	public List<Map<String,Object>>  getBuildByBuildId(String buildId)
  {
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
	          ret = loadConfigurationFromString((String) map.get("cloud_build_resource"));
			  }
			}
		}
		return ret;
	}
	
	public String getLockedQueueEntry(String buildId)
	{
		String ret = null;
		SQLUtil sql = getDataConnection();
		if (sql != null && buildId != null) 
		{
			List<Map<String,String>> builds = executeQueryWithParameters(sql, "select cloud_build_resource from cloud_build where cloud_build_uuid = ?", buildId);
			for (Map<String,String> dude: builds)
			{
				if (dude.get("cloud_build_resource") != null)
					ret = (String) dude.get("cloud_build_resource");
			}
		}
		return ret;
	}

	private static void bindParameters(PreparedStatement stmt, Object... params) throws SQLException
	{
		for (int i = 0; i < params.length; i++)
			stmt.setString(i + 1, String.valueOf(params[i]));
	}

	private List executeQueryWithParameters(SQLUtil sql, String query, Object... params)
	{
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
			if (ret == null)
				ret = e;
		}
		return ret;
	}

	public void logBufferedBuildLogMessage(String uuid,String message)
	{
		writeBufferedBuildLogMessage(uuid,0,"text/plain",message);
	}
	
	public void logBufferedBuildLogMessage(String uuid,int type,String message)
	{
		writeBufferedBuildLogMessage(uuid,type,"text/plain",message);
	}
	
	public void logBufferedBuildLogMessage(String uuid,String instanceId,String message)
	{
		writeBufferedBuildLogMessage(uuid,instanceId,0,"text/plain",message);
	}
	
	public void logBufferedBuildLogMessage(String uuid,String instanceId,int type,String message)
	{
		writeBufferedBuildLogMessage(uuid,instanceId,type,"text/plain",message);
	}
	
	public void logBufferedBuildLogMessage(String uuid,int type,String mime,String message)
	{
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
    ManagedBuildArgs args = new ManagedBuildArgs();
    
    args.cloudName = (String)((map.get("build_name")  != null) ? map.get("build_name").toString() : "");
	args.cloudAppId = (String)((map.get("build_appid")  != null) ? map.get("build_appid").toString() : "");
	args.cloudProjectId = (String)((map.get("build_project_id")  != null) ? map.get("build_project_id").toString() : "");
	args.cloudSubprojectId = (String)((map.get("build_subproject_id")  != null) ? map.get("build_subproject_id").toString() : "");
	args.cloudTierId = (String)((map.get("build_tier_id")  != null) ? map.get("build_tier_id").toString() : "");
	args.cloudSite = (String)((map.get("build_site")  != null) ? map.get("build_site").toString() : "");
	args.cloudImage = (String)((map.get("build_image")  != null) ? map.get("build_image").toString() : "");
	args.cloudCpu = (String)((map.get("build_cpu")  != null) ? map.get("build_cpu").toString() : "");
	args.cloudMemory = (String)((map.get("build_memory")  != null) ? map.get("build_memory").toString() : "");
	args.cloudVolSize = (String)((map.get("build_storage")  != null) ? map.get("build_storage").toString() : "");
	args.cloudSubproject = (String)((map.get("build_environment")  != null) ? map.get("build_environment").toString() : "");
    args.cloudDnsAlias = (String)((map.get("build_dns_alias")  != null) ? map.get("build_dns_alias").toString() : "");

	args.cloudTag = (String)((map.get("build_tags")  != null) ? map.get("build_tags").toString() : "");
	if ((null != args.cloudTag) && (args.cloudTag.length() > 0))
	  args.cloudTags = RESTUtil.jsonToMap(args.cloudTag);
	
	args.cloudInit = (String)((map.get("build_cloud_init")  != null) ? map.get("build_cloud_init").toString() : "");
	
    return args;
  }
  
  public static Map<String,String> toMap(ManagedBuildArgs args)
  {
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
}
