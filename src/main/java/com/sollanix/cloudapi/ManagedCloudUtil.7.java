package com.sollanix.cloudapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.sollanix.cloudapi.model.CloudBuild;
import com.sollanix.cloudapi.model.CloudProject;
import com.sollanix.cloudapi.model.CloudTierAccess;
import com.sollanix.util.db.SQLUtil;
import com.sollanix.util.file.FileUtil;
import com.sollanix.util.serialization.BASE64Decoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManagedCloudUtil
{
	  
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
		
		SQLUtil dc = this.getDataConnection();
		if ( dc != null )
		{
			List<Map<String, Object>> result = null;
			
			result = dc.executeSQLWithResult( "select * from cloud_user_artifact a where cloud_user_artifact_uuid = '" + id + "'" );
			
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
		
		SQLUtil dc = this.getDataConnection();
		if ( dc != null )
		{
			List<Map<String, Object>> result = null;
			
			result = dc.executeSQLWithResult( "select * from cloud_user_artifact a where cloud_user_artifact_context = '" + context + "'" );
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
		
		SQLUtil dc = this.getDataConnection();
		if ( dc != null )
		{
			List<Map<String, Object>> result = null;
			
			if ( unlocked )
			{
				result = dc.executeSQLWithResult( "select * from cloud_user_artifact a where cloud_user_artifact_tag = '" + tag + "' and a.cloud_user_artifact_lock is NULL" );
			}
			else
			{
				if ( partialMatch )
				{
					result = dc.executeSQLWithResult( "select * from cloud_user_artifact a where cloud_user_artifact_tag like '%" + tag + "%'" );
				}
				else
				{
					result = dc.executeSQLWithResult( "select * from cloud_user_artifact a where cloud_user_artifact_tag = '" + tag + "'" );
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
			return false;
		}
		
		boolean result = false;
		
		try
		{
			SQLUtil dc = this.getDataConnection();
			
			if ( dc != null )
			{
				SQLUtil.JdbcConnectedStatement stmt = dc.prepareStatement( "update cloud_user_artifact set cloud_user_artifact_lock = ? where cloud_user_artifact_id =  ?" );
				
				if ( stmt != null )
				{
					PreparedStatement pstmt = (PreparedStatement)stmt.getJdbcStatement();
					
					if ( pstmt != null )
					{
						pstmt.setString( 1, lockId );
						pstmt.setInt( 2, id );
						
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
	 * Unlocks all artifacts held by a lock owner
	 * @param lockId Identifies the owner of the lock
	 */
	public void unlockedArtifact( String lockId )
	{
		if ( lockId == null )
		{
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
									
									requestedCPUs += Integer.parseInt( cb.getCpu() );
									requestedRam += Integer.parseInt( cb.getMemory() );
									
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
							
							json += "\"masteruuid\":\"" + masterUuid + "\"";
							json += ",";
							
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
}
