package com.sollanix.cloudapi;
import com.sollanix.cloudapi.model.CloudAccount;
import com.sollanix.cloudapi.model.CloudGroup;
import com.sollanix.cloudapi.model.CloudProject;
import com.sollanix.cloudapi.model.CloudRole;
import com.sollanix.cloudapi.model.CloudUser;
import com.sollanix.util.db.SQLUtil;
import com.sollanix.util.mattermost.MatterMostAPI;
import com.sollanix.util.mattermost.model.MMBot;
import com.sollanix.util.mattermost.model.MMChannel;
import com.sollanix.util.mattermost.model.MMTeam;
import com.sollanix.util.network.RESTUtil;
import com.sollanix.util.string.DRStringUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class contains many convenience methods to work with cloud resources.
 */
public class ManagedCloudUtil {
    
    private String user;

    /**
     * 
     * @param channelId
     * @param message
     */
    public void sendToChannel(String channelId, String message) {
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
                    startIndex += (searchFor.length()+1);
                    int endIndex = result.indexOf(",", startIndex);
                    String atName = result.substring(startIndex, endIndex).replace("\"", "");
                    System.out.println("m:" + atName);
                    startIndex = result.indexOf(searchFor, endIndex);
                }
                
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
    
    /**
     * Resources available.
     */
    public enum CloudResource {
        CPU,
        MEMORY,
        VOLUMES;
    }
    
    /**
     * Holds a single entry of a log.
     */
    class MCULogEntry {
        String uuid;
        int type;
        String mime;
        String message;
    
    }
    
    /**
     * An utility class that holds a value to share across nested scopes
     * 
     * @param <T> the generic type this holder is sharing
     */
    public interface MCUHolder<T> {
      T getValue();
      void setValue(T value);
    }
    
    public enum ProjectCacheType {
        nonprod,
        prod
    }
}
