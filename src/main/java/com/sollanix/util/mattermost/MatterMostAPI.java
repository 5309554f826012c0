/*
 * Wraps a chat server's REST API for a bot account. Each instance builds its base URL from a host
 * name and sends its API key unchanged as the Authorization header; two methods send it as
 * x-api-key instead. JSON bodies are made by filling %NAME% placeholders in string templates or by
 * joining strings by hand. Most api* methods return the raw response text, print and swallow any
 * exception, and return null on failure; the wrapper methods turn that text into MMUser,
 * MMChannel, MMPost or MMTeam objects. Lookups scoped to a team first ask who owns the key, then
 * fetch that user's teams and take the id from MMTeam.
 */
package com.sollanix.util.mattermost;

import com.sollanix.cloudapi.model.CloudProject;
import com.sollanix.util.file.FileUtil;
import com.sollanix.util.mattermost.model.MMBot;
import com.sollanix.util.mattermost.model.MMChannel;
import com.sollanix.util.mattermost.model.MMPost;
import com.sollanix.util.mattermost.model.MMTeam;
import com.sollanix.util.mattermost.model.MMUser;
import com.sollanix.util.network.NetUtil;
import com.sollanix.util.network.RESTUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MatterMostAPI {

	/**
	 * apiCreateChannel turns privateChannel into the type code "P" and any other value, null
	 * included, into "O".
	 */
	public static enum ChannelType {privateChannel, publicChannel}

	/**
	 * Placeholders in these templates are filled with plain String.replace and no JSON escaping,
	 * so each value must already be safe inside a JSON string.
	 */
	private static final String APIARG_CREATE_CHANNEL = "{\r\n  \"team_id\": \"%MMTEAMID%\",\r\n  \"name\": \"%MMCHANNELNAME%\",\r\n  \"display_name\": \"%MMCHANNELDISPLAY%\",\r\n  \"purpose\": \"%MMCHANNELPURPOSE%\",\r\n  \"header\": \"%MMCHANNELHEADER%\",\r\n  \"type\": \"%MMCHANNELTYPE%\"\r\n}";
	/**
	 * Chosen by apiPostToChannel when a root post id is given, so the new post goes out with
	 * root_id set to that id.
	 */
	private static final String APIARG_POST_CHANNEL_WITH_ROOT = "{\r\n\"channel_id\": \"%MMCHANNELID%\",\r\n\"message\": \"%MMCHANNELMSG%\",\r\n\"root_id\": \"%MMMSGROOT%\"\r\n}\r\n";
	private static final String APIARG_POST_CHANNEL = "{\r\n\"channel_id\": \"%MMCHANNELID%\",\r\n\"message\": \"%MMCHANNELMSG%\"\r\n}\r\n";
	private static final String AUTHORIZATION = "Authorization";
	private static final String APIARG_AUTHXML = "<?xml version=\"1.0\"?><auth_info><username>%%USER%%</username><password>%%PASSWORD%%</password></auth_info>";
	private static final String APIARG_NFSCREATE_XML = "<export_create><path>%PATH%</path><clients><name>%CLIENTS%</name><options>%OPTIONS%</options></clients></export_create>";
	private static final String APIARG_DDBUSERCREATE_XML = "<user_create><name>%USERNAME%</name><role>none</role><password>%USERPASSWORD%</password><min_days_between_change>0</min_days_between_change><max_days_between_change>90</max_days_between_change><warn_days_before_expire>7</warn_days_before_expire><force_password_change>false</force_password_change></user_create>";
	private static final String APIARG_DDBUSERCREATE_JSON = "{\t\t  \"name\": \"%USERNAME%\",\t\t  \"role\": \"none\",\t\t  \"password\": \"%USERPASSWORD%\",\t\t  \"min_days_between_change\": 0,\t\t  \"max_days_between_change\": 90,\t\t  \"warn_days_before_expire\": 7,\t\t  \"force_password_change\": false}";
	private static final String APIARG_DDBSTGUNITCREATE_JSON = "{  \"name\": \"%STGUNITNAME%\",  \"user\": \"%USERNAME%\"}";
	private static final String CLOUDAPIARG_CREATEINSTANCE_DNSALIAS_JSON = " \"dnsAliases\": [\r\n        {\r\n            \"alias\": \"%CLOUDDNSNAME%\"\r\n        }\r\n    ],\r\n";
	private static final String CLOUDAPIARG_CREATEINSTANCE_JSON = "{\r\n    \"userInit\": \"%CLOUDINIT%\",\r\n    \"name\": \"%CLOUDNAME%\",\r\n    \"site\": \"%CLOUDSITE%\",\r\n    \"size\": \"%CLOUDSIZE%\",\r\n    \"image\": {\r\n        \"id\": \"%CLOUDIMAGE%\"\r\n    },\r\n%CLOUDDNSNAME%\t\"tags\": [\r\n        {\r\n            \"name\": \"es_managed\",\r\n            \"value\": \"true\"\r\n}%CLOUDTAGS%            ],\r\n    \"subproject\": {\r\n        \"name\": \"%CLOUDSUBPROJECT%\",\r\n        \"id\": \"%CLOUDSUBPROJECTID%\"\r\n    },\r\n    \"tier\": {\r\n        \"name\": \"%CLOUDTIER%\",\r\n        \"id\": \"%CLOUDTIERID%\",\r\n        \"subproject\": {\r\n            \"name\": \"%CLOUDSUBPROJECT%\",\r\n            \"id\": \"%CLOUDSUBPROJECTID%\",\r\n            \"complianceLevel\": \"%CLOUDCOMPLIANCE%\"\r\n        }\r\n    },\r\n    \"project\": {\r\n        \"name\": \"%CLOUDPROJECT%\",\r\n        \"id\": \"%CLOUDPROJECTID%\"\r\n    }\r\n\r\n  \r\n}";
	private static final String CLOUDAPIARG_CREATEINSTANCESTG_JSON = "{\r\n    \"name\": \"%CLOUDVOLNAME%\",\r\n    \"site\": \"%CLOUDSITE%\",\r\n    \"size\": \"%CLOUDSIZE%\"\r\n}";
	private static final String CLOUDAPIARG_CREATEACCESS_JSON = "{\r\n\"fromPort\":\"%CLOUDNETPORT%\",\r\n\"userRequestedSource\":\"%CLOUDNETSRC%\",\r\n\"userRequestedDestination\":\"%CLOUDNETDEST%\",\r\n\"protocol\":\"%CLOUDNETPROTOCOL%\",\r\n\"name\":\"%CLOUDNETNAME%\",\r\n\"description\":\"%CLOUDNETDESC%\"\r\n}\r\n";
	private static final String CLOUDAPIARG_CREATESECUREACCESS_JSON = "{\r\n\"fromPort\":\"%CLOUDNETPORT%\",\r\n\"userRequestedSource\":\"%CLOUDNETSRC%\",\r\n\"userRequestedDestination\":\"%CLOUDNETDEST%\",\r\n\"protocol\":\"%CLOUDNETPROTOCOL%\",\r\n\"name\":\"%CLOUDNETNAME%\",\r\n\"description\":\"%CLOUDNETDESC%\",\r\n\"sourceNcrComplianceLevel\":\"nonprod\",\r\n\"destinationNcrComplianceLevel\":\"nonprod\"\r\n}\r\n";
	private static final String CLOUDAPIARG_CREATEPROJECT_JSON = "{\r\n\t\"name\": \"%CLOUDPROJECT%\",\r\n\t\"defaultSite\": \"%CLOUDSITE%\",\r\n\t\"externalId\": \"%CLOUDEXTID%\",\r\n\t\"source\": \"%CLOUDSOURCE%\",\r\n   \"cpuLimit\": %CLOUDCPULIMIT%,\r\n   \"memoryLimit\": %CLOUDMEMLIMIT%,\r\n   \"volumeLimit\": %CLOUDDISKLIMIT%,\t\r\n   \"domainDelegation\":\"%CLOUDDOMAIN%\", \r\n\t\"account\": {\r\n\t\t\"id\": \"%CLOUDACCOUNT%\" \r\n\t},\r\n   \"subprojects\": [\r\n%CLOUDSUBPROJECTS%\t]\r\n}";
	private static final String CLOUDAPIARG_UPDATEPROJECTRES_WITHNAME_JSON = "{\r\n    \"name\": \"%CLOUDPROJNAME%\",\r\n    \"externalId\": \"%CLOUDEXTID%\",\r\n    \"source\": \"%CLOUDSOURCE%\",\r\n    \"cpuLimit\": %CLOUDCPULIMIT%,\r\n    \"memoryLimit\": %CLOUDMEMLIMIT%,\r\n    \"volumeLimit\": %CLOUDDISKLIMIT%\r\n}";
	private static final String CLOUDAPIARG_UPDATEPROJECTRES_JSON = "{\r\n    \"externalId\": \"%CLOUDEXTID%\",\r\n    \"source\": \"%CLOUDSOURCE%\",\r\n    \"cpuLimit\": %CLOUDCPULIMIT%,\r\n    \"memoryLimit\": %CLOUDMEMLIMIT%,\r\n    \"volumeLimit\": %CLOUDDISKLIMIT%\r\n}";
	private static final String CLOUDAPIARG_CREATEPROJECTSUBPROJECTS_JSON = "{\r\n    \"subprojects\": [\r\n%CLOUDSUBPROJECTS%\t]\r\n}";
	private static final String VOL_ADD_SCRIPT = "#!/bin/bash\r\n\r\ntimedatectl set-timezone America/Chicago\r\n\r\nDEVICE=\"sda\"\r\n\r\npvcreate /dev/${DEVICE}\r\nRC=$?\r\n\r\nif [[ ${RC} -eq 0 ]] ; then  \r\n  vgextend rootvg /dev/${DEVICE}\r\n  lvcreate -l 100%VG -n appvol rootvg \r\n  mkfs.xfs /dev/rootvg/appvol\r\n  mkdir -p /apps\r\n  echo \"/dev/mapper/rootvg-appvol /apps      xfs     defaults        0 0\" |    sudo tee -a /etc/fstab\r\n\r\n  mount /apps\r\nfi";

	private String url;
	private String authToken = null;
	private String systemId = null;
	private String host = null;
	private String apiKey = null;
	
	public static final String subprojectNamesForAppId[] = new String[]{"DevTest", "UAT", "Production"};
	
	private static final String defaultHost = "chat.example";
	/**
	 * Used as the whole Authorization header value, so it carries the scheme word as well as the
	 * token.
	 */
	private static final String defaultKey = "Bearer <MATTERMOST_ACCESS_TOKEN>";
	
	private Map<String, CloudProject> projectCache;
	
	/**
	 * Each call builds a new instance on the default host and key; no instance is shared between
	 * calls.
	 */
	public static MatterMostAPI getDefault() {
		MatterMostAPI mmapi = new MatterMostAPI(defaultHost, defaultKey);
		return mmapi;
	}
	
	public static MatterMostAPI getDefault(boolean acceptAll) {
		MatterMostAPI mmapi = new MatterMostAPI(defaultHost, defaultKey, acceptAll);
		return mmapi;
	}	

	public MatterMostAPI(String host, String apiKey) {		
		this(host, apiKey, false);
	}
	
	/**
	 * The base URL is worked out once here from host. acceptAll only triggers the static
	 * NetUtil.acceptAllCerts call and is not stored on the instance.
	 */
	public MatterMostAPI(String host, String apiKey, boolean acceptAll) {
		this.host = host;
		this.apiKey = apiKey;
		this.url = makeApiUrl(host);
		if (acceptAll)
			NetUtil.acceptAllCerts();
	}
	
	public static String makeApiUrl(String hostname) {
		return "https://" + hostname + "/api/v4";
	}

	/**
	 * POSTs a volume spec to /instances/{cloudId}/volumes with the key in x-api-key, not
	 * Authorization. sizeGb is placed inside quotes in the JSON. Returns the response text, or
	 * null if the call throws.
	 */
	public String createCloudStorage(String cloudId, String storageName, String site, String sizeGb) {

		String result = null;

		Map<String, String> requestHeaders = new HashMap<String, String>();
		String formParameters = null;
		
		requestHeaders.put("Content-Type", "application/json");
		requestHeaders.put("x-api-key", apiKey);
		

		String jsonPayload = CLOUDAPIARG_CREATEINSTANCESTG_JSON.
		replace("%CLOUDVOLNAME%", storageName).
		replace("%CLOUDSITE%", site).
		replace("%CLOUDSIZE%", sizeGb);
			
		try {			 
			result = RESTUtil.executePOSTCommand (url + "/instances/" + cloudId + "/volumes", jsonPayload, formParameters, requestHeaders);
		} catch (Exception e) {
			e.printStackTrace();
		}	 
		return result;
	}

	/**
	 * Sends DELETE to /roles/{roleId}/users/{userEmail} with the email put into the path as it is.
	 * There is no try block, so any runtime exception from RESTUtil reaches the caller.
	 */
	public String removeUserFromProjectRole(String roleId, String userEmail) {

		Map<String, String> requestHeaders = new HashMap<String, String>();

		String jsonParameters = null;
		requestHeaders.put("x-api-key", apiKey);
		
		return RESTUtil.executeDELETECommand (url + "/roles/" + roleId + "/users/" + userEmail, null, jsonParameters, requestHeaders);
	}

	/**
	 * Makes a new users/me request on every call. If that request failed, null is passed to MMBot.
	 */
	public MMBot getMe() {
		return new MMBot(apiGetMe());
	}	
	
	/**
	 * Returns the JSON of the account that owns the API key, or null if the GET throws.
	 */
	public String apiGetMe() {

		Map<String, String> requestHeaders = new HashMap<String, String>();
		String jsonParameters = null;

		requestHeaders.put(AUTHORIZATION, apiKey);

		String result = null;

		try {			 
			result = RESTUtil.executeGETCommand (url + "/users/me", "", jsonParameters, requestHeaders);
		} catch (Exception e) {
			e.printStackTrace();
		}
	   
		return result;

	}
	
	/**
	 * GETs /users/{userId}/teams and returns the raw JSON, or null on failure. Callers hand it to
	 * MMTeam to get one team id.
	 */
	public String apiGetUserTeams(String userId) {

		Map<String, String> requestHeaders = new HashMap<String, String>();
		String jsonParameters = null;

		requestHeaders.put(AUTHORIZATION, apiKey);

		String result = null;

		try {			 
			result = RESTUtil.executeGETCommand (url + "/users/" + userId + "/teams", "", jsonParameters, requestHeaders);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;

	}
	
	/**
	 * Replaces every @ with -, so ann@host becomes ann-host. Null or empty input returns null, not
	 * an empty array. A null element throws NullPointerException.
	 */
	public static String []toUserId(String[] fromUserName) {
		String[] result = null;
		if (fromUserName != null && fromUserName.length > 0) {
			result = new String[fromUserName.length];
			for (int i = 0; i < fromUserName.length; i++) {
				result[i] = fromUserName[i].replace("@", "-");
			}
		}
		return result;
		
	}
	/**
	 * All names go out in one request. A null array throws in Arrays.asList before any request is
	 * made. A null or empty response gives an empty list; otherwise each array element becomes one
	 * MMUser, in response order.
	 */
	public List<MMUser> getUsersFromUserNames(String[] users2) {
		List<MMUser> result = new ArrayList<MMUser>();
		String json = apiGetUsersDataFromUserName(Arrays.asList(users2));
		if (json != null && json.length() > 0) {			
			List<Map<String, Object>> results = RESTUtil.jsonArrayToMapList(json);		
			for (Map<String, Object> resMap: results) {
				MMUser res = new MMUser(resMap);
				result.add(res);
			}
		}
		return result;
	}
	
	/**
	 * Works the same way as getUsersFromUserNames but looks users up by id through
	 * apiGetUsersDataFromUserId.
	 */
	public List<MMUser> getUsersFromUserIds(String[] userIds) {
		List<MMUser> result = new ArrayList<MMUser>();
		String json = apiGetUsersDataFromUserId(Arrays.asList(userIds));
		if (json != null && json.length() > 0) {			
			List<Map<String, Object>> results = RESTUtil.jsonArrayToMapList(json);		
			for (Map<String, Object> resMap: results) {
				MMUser res = new MMUser(resMap);
				result.add(res);
			}
		}
		return result;
		
	}

	public String apiGetUsersDataFromUserName(String[] usernames) {
		return apiGetUsersDataFromUserName(Arrays.asList(usernames));
		
	}
	/**
	 * Builds the JSON array by hand, joining quoted names with a comma and a newline: a and b give
	 * ["a",<newline>"b"]. Names are not escaped. A null or empty list sends no request and returns
	 * null.
	 */
	public String apiGetUsersDataFromUserName(List<String> usernames) {

		String result = null;

		Map<String, String> requestHeaders = new HashMap<String, String>();
		String fields = "";
		
		requestHeaders.put("Content-Type", "application/json");
		requestHeaders.put(AUTHORIZATION, apiKey);


		if (usernames != null && usernames.size() > 0) {		

			for(String username: usernames) {
				if (fields.length() > 0)
					fields += ",\n";
				fields += "\"" + username + "\"";
			}

			String jsonPayload = "[" + fields + "]";			
			try {			 
				result = RESTUtil.executePOSTCommand (url + "/users/usernames", jsonPayload, null, requestHeaders);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
		
	}
	
	
	/**
	 * Builds the same hand-joined array as apiGetUsersDataFromUserName but POSTs it to /users/ids.
	 * A null or empty list returns null with no request.
	 */
	public String apiGetUsersDataFromUserId(List<String> userIds) {

		String result = null;

		Map<String, String> requestHeaders = new HashMap<String, String>();
		String formParameters = null;
		String fields = "";
		
		requestHeaders.put("Content-Type", "application/json");
		requestHeaders.put(AUTHORIZATION, apiKey);


		if (userIds != null && userIds.size() > 0) {		

			for(String userId: userIds) {
				if (fields.length() > 0)
					fields += ",\n";
			
				fields += "\"" + userId + "\"";
			}

			String jsonPayload = "[" + fields + "]";			
			try {			 
				result = RESTUtil.executePOSTCommand (url + "/users/ids", jsonPayload, formParameters, requestHeaders);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
		
	
	}

	/**
	 * POSTs the filled channel template to /channels and returns the created channel's JSON, or
	 * null on failure. The text values are placed into the JSON unescaped.
	 */
	public String apiCreateChannel(String teamId, String name, String displayName, String purpose, String header, ChannelType ctype) {

		String result = null;

		Map<String, String> requestHeaders = new HashMap<String, String>();
		String formParameters = null;
		
		requestHeaders.put("Content-Type", "application/json");
		requestHeaders.put(AUTHORIZATION, apiKey);

		String jsonPayload = APIARG_CREATE_CHANNEL.
		replace("%MMTEAMID%", teamId).
		replace("%MMCHANNELNAME%", name).
		replace("%MMCHANNELDISPLAY%", displayName).
		replace("%MMCHANNELPURPOSE%", purpose).
		replace("%MMCHANNELHEADER%", header).
		replace("%MMCHANNELTYPE%", ctype == ChannelType.privateChannel ? "P" : "O");


		try {			 
			result = RESTUtil.executePOSTCommand (url + "/channels", jsonPayload, null, requestHeaders);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
		
	}

	/**
	 * Skips the request and returns null when userIdToAdd is null or empty; channelId is not
	 * checked.
	 */
	public String apiAddUserToChannel(String channelId, String userIdToAdd) {

		String result = null;

		Map<String, String> requestHeaders = new HashMap<String, String>();
		String formParameters = null;
		
		requestHeaders.put("Content-Type", "application/json");
		requestHeaders.put(AUTHORIZATION, apiKey);

		if (userIdToAdd != null && userIdToAdd.length() > 0) {
			String jsonPayload = "{\"user_id\": \"" + userIdToAdd + "\"}";
			
			try {			 
				result = RESTUtil.executePOSTCommand (url + "/channels/" + channelId + "/members", jsonPayload, null, requestHeaders);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	// Sends a message to a channel given by name or id.
	public void sendToChannel(String channelIdOrName, String message) {

		if (channelIdOrName != null) {
			try {			
				String teamsJson = apiGetUserTeams(getMe().getId());
				MMTeam team = new MMTeam(teamsJson);
				String channelId = "";
				// Tries the argument as a channel name first. This lookup gives null both when the
				// name is unknown and when the request throws.
				String apiGetChannelByName = apiGetChannelByName(channelIdOrName);

				if (apiGetChannelByName != null) {
					MMChannel channel = new MMChannel(apiGetChannelByName);
					if (channel.getId() != null)
						channelIdOrName = channel.getId();
				}

				// If the name lookup gave an id, that id is used. Otherwise the original argument
				// is posted to as if it were already a channel id.
				apiPostToChannel(channelIdOrName, message);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// post to a channel
	public static void postToChannel(String MMChannelId, String message) {
		postToChannel(MMChannelId, null, message);
	}
	
	/**
	 * Builds a default instance on each call, returns nothing, and reports failure only by stack
	 * trace. A null channel or message means no request is made.
	 */
	public static void postToChannel(String channelId, String rootMsgId, String message) {
		try {
			if (channelId != null && message != null) {
				MatterMostAPI mmapi = MatterMostAPI.getDefault();
				if (mmapi != null) 
					mmapi.apiPostToChannel(channelId, rootMsgId, message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String apiPostToChannel(String channelId, String message) {
		return apiPostToChannel(channelId, null, message);
	}

	/**
	 * Quotes, CR, LF and tab are changed to their JSON escape forms before substitution. For
	 * example, say "hi", a newline, then ok becomes say \"hi\"\nok. A null channel, or a null or
	 * empty message, sends nothing and returns null.
	 */
	public String apiPostToChannel(String channelId, String rootPostId, String message) {

		String result = null;

		Map<String, String> requestHeaders = new HashMap<String, String>();
		String formParameters = null;
		
		requestHeaders.put("Content-Type", "application/json");
		requestHeaders.put(AUTHORIZATION, apiKey);
		
		if (channelId != null && message != null && message.length() > 0) {
			// callers write their line breaks as JSON escapes (\\n), so backslashes are passed on as they are
			message = message.replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
			String jsonPayload = null;
			// Only a null root gives a top-level post. Any non-null root, even an empty one, uses
			// the template with root_id.
			if (rootPostId == null) {
				jsonPayload = APIARG_POST_CHANNEL.
				replace("%MMCHANNELID%", channelId).
				replace("%MMCHANNELMSG%", message);
			} else {
				jsonPayload = APIARG_POST_CHANNEL_WITH_ROOT.
				replace("%MMCHANNELID%", channelId).
				replace("%MMCHANNELMSG%", message).
				replace("%MMMSGROOT%", rootPostId);				
			}
			
			try {			 
				result = RESTUtil.executePOSTCommand (url + "/posts", jsonPayload, null, requestHeaders);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;		
	}


	/**
	 * Success is judged only by the text OK appearing anywhere in the response. A null response
	 * counts as failure.
	 */
	public boolean deleteChannel(String channelId) {
		boolean result = false;
		String jsonResult = apiDeleteChannel(channelId);
		if (jsonResult != null && jsonResult.contains("OK"))
			result = true;
		return result;
	}

	/**
	 * Has no try block, so runtime exceptions from RESTUtil reach deleteChannel and its callers.
	 */
	public String apiDeleteChannel(String channelId) {
		
		Map<String, String> requestHeaders = new HashMap<String, String>();
		String formParameters = null;
		
		requestHeaders.put(AUTHORIZATION, apiKey);

		return RESTUtil.executeDELETECommand (url + "/channels/" + channelId, null, formParameters, requestHeaders);
		
	}

	/**
	 * Finds the team from the key's own account. getMe repeats the users/me request, so three
	 * requests run before the channel GET. Exceptions in that GET are dropped without a trace and
	 * give null. Failures in the me or teams steps are not caught here.
	 */
	public String apiGetChannelByName(String channelName) {
		String result = null;

		Map<String, String> requestHeaders = new HashMap<String, String>();
		String jsonParameters = null;

		// Uses the same API key that the other access points use
		requestHeaders.put(AUTHORIZATION, apiKey);

		apiGetMe();
		String teamsJson = apiGetUserTeams(getMe().getId());
		MMTeam team = new MMTeam(teamsJson);
		String teamId = team.getId();


			
		try {	
			// The channel name is appended to the path without encoding.
			result = RESTUtil.executeGETCommand(url  + "/teams/" + teamId + "/channels/name/" + channelName, jsonParameters, null, requestHeaders);
		} catch (Exception e) {
		}

		return result;
		
	}

	/* Returns the channels of the bearer's user in its team.
	 * 
	 * MM /users/{userId}/teams/{teamId}/channels
	 */	
	
	public String apiGetBearerChannels() {

		String result = null;

		Map<String, String> requestHeaders = new HashMap<String, String>();
		String jsonParameters = null;

		// Uses the same API key that the other access points use
		requestHeaders.put(AUTHORIZATION, apiKey);

		// Get the current user/team info for the bearer token
		apiGetMe();
		// bot is kept so the same id is used both for the teams lookup and in the channels path.
		MMBot bot = getMe();
		String teamsJson = apiGetUserTeams(bot.getId());
		MMTeam team = new MMTeam(teamsJson);
		String teamId = team.getId();

			
		try {	
			result = RESTUtil.executeGETCommand(url  + "/users/" + bot.getId() + "/teams/" + teamId + "/channels", jsonParameters, null, requestHeaders);
		} catch (Exception e) {
		}

		return result;
	}



	/**
	 * Sends name=channelName as the query text to the team's channels/autocomplete endpoint. rc
	 * receives the status code and message that RESTUtil reports.
	 */
	public String apiSearchChannels(String channelName) {

		String result = null;

		Map<String, String> requestHeaders = new HashMap<String, String>();
		String jsonParameters = "name=" + channelName;		

		// Uses the same API key that the other access points use
		requestHeaders.put(AUTHORIZATION, apiKey);

		apiGetMe();
		String teamsJson = apiGetUserTeams(getMe().getId());
		MMTeam team = new MMTeam(teamsJson);
		String teamId = team.getId();

			
		try {	
			RESTUtil.ResponseCode rc = new RESTUtil.ResponseCode();
			result = RESTUtil.executeGETCommand(url  + "/teams/" + teamId + "/channels/autocomplete", jsonParameters, null, requestHeaders, rc);
			String msg = rc.mesage;
			int statusCode = rc.code;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Uses its argument directly as the path segment under /channels, with no team or name lookup.
	 * There is no try block, so exceptions reach the caller.
	 */
	public String apiGetChannelPostsByName(String channelName) {
		Map<String, String> requestHeaders = new HashMap<String, String>();
		String formParameters = null;
		
		requestHeaders.put(AUTHORIZATION, apiKey);

		return RESTUtil.executeGETCommand (url + "/channels/" + channelName + "/posts", null, null, requestHeaders);
	}
	
	
	/**
	 * Keys users by lower-cased email, so two addresses that differ only in case collide and the
	 * later user in the list wins. Users with a null email are left out. Null or empty input gives
	 * an empty map. The result is a HashMap, so its iteration order is not by email.
	 */
	public static Map<String, MMUser> sortByEmail(List<MMUser> users) {
		Map<String, MMUser> result = new HashMap<String, MMUser>();
		if (users != null && users.size() > 0) {
			for (MMUser user : users) {
				if (user.getEmail() != null) {
					result.put(user.getEmail().toLowerCase(), user);
				}
			}
		}
		return result;
	}

	/**
	 * The argument becomes the /channels/{value}/posts path segment. Unlike
	 * apiGetChannelPostsByName, errors here are printed and give null instead of reaching the
	 * caller.
	 */
	public String apiGetChannelPosts(String channelName) {
		String result = null;

		Map<String, String> requestHeaders = new HashMap<String, String>();
		String jsonParameters = null;

		// Uses the same API key that the other access points use
		requestHeaders.put(AUTHORIZATION, apiKey);

		apiGetMe();
		String teamsJson = apiGetUserTeams(getMe().getId());
		MMTeam team = new MMTeam(teamsJson);
		String teamId = team.getId();

			
		try {	
			result = RESTUtil.executeGETCommand(url  + "/channels/" + channelName + "/posts", jsonParameters, null, requestHeaders);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}


	public String apiGetChannelFile(String fileId) {
		return apiGetChannelFile(fileId, null);
	}

	/**
	 * The response bytes come back through rc.data and are written to file only when file is not
	 * null. The method returns rc.content in every case, so after a failed request it returns
	 * whatever the ResponseCode holds at that point.
	 */
	public String apiGetChannelFile(String fileId, File file) {
		RESTUtil.ResponseCode rc = new RESTUtil.ResponseCode();
		Map<String, String> requestHeaders = new HashMap<String, String>();
		String jsonParameters = null;

		// Uses the same API key that the other access points use
		requestHeaders.put(AUTHORIZATION, apiKey);

		apiGetMe();
		String teamsJson = apiGetUserTeams(getMe().getId());
		MMTeam team = new MMTeam(teamsJson);
		String teamId = team.getId();


		try {
			RESTUtil.executeGETCommand(url  + "/files/" + fileId, jsonParameters, null, requestHeaders, rc);
			if (rc != null && rc.data != null && file != null) {
				FileUtil.writeFile(file, rc.data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rc.content;
	}
	
	/**
	 * Returns the id of an existing channel with this name. Otherwise it creates a private channel
	 * with the purpose "Sync Build for <name>." and adds one fixed user to it. If anything throws,
	 * the name passed in is returned instead of an id; otherwise the result is whatever
	 * MMChannel.getId gives.
	 */
	public String createNewChannel(String channelName, String channelDisplayName) {
		String result = channelName;
		MatterMostAPI mm = this;
		if (mm != null) {
			try {	

				// Get the teamsJson:
				mm.apiGetMe();
				String teamsJson = mm.apiGetUserTeams(mm.getMe().getId());
				MMTeam team = new MMTeam(teamsJson);
				
				// create a new channel	
				MMChannel channel = null;
				String header = "";

				String channelJson = mm.apiGetChannelByName(channelName);

				if (channelJson != null) {
					channel = new MMChannel(channelJson);
				} else {
					String createChannelJson = mm.apiCreateChannel (team.getId(), channelName, channelDisplayName, 
							"Sync Build for " + channelName + ".", header, MatterMostAPI.ChannelType.privateChannel);

					channel = new MMChannel(createChannelJson);
					// The fixed user id that is added to every channel this method creates.
					String userId ="<MATTERMOST_USER_ID>";
					if (channel.getId() != null) {
						mm.apiAddUserToChannel(channel.getId(), userId);
					}
				}

				result = channel.getId();

			} catch (Exception e) {
				e.printStackTrace();
			}
		} 

		return result;
	}


	/**
	 * Returns posts keyed by creation time in a TreeMap, so iteration runs oldest first. When two
	 * posts share a create time, only the one handled later is kept. A create date that is not a
	 * number throws NumberFormatException out of this method, since there is no try block here.
	 */
	public Map<Long, MMPost> getChannelMessages(String channelName) {
		Map<Long, MMPost> result = new TreeMap<Long, MMPost>();
		
		MatterMostAPI mm = this;
		if (mm != null) {
			// Get the teamsJson:
			mm.apiGetMe();
			String teamsJson = mm.apiGetUserTeams(mm.getMe().getId());
			MMTeam team = new MMTeam(teamsJson);

			String posts = mm.apiGetChannelPosts(channelName);

			if (posts != null) {

				// Steps over each "message" field; the position found is not used further.
				int lastMessageStart = posts.indexOf("\"message\"", 0);
				while (lastMessageStart >= 0) {
					lastMessageStart = posts.indexOf("\"message\"", posts.indexOf(",", lastMessageStart + ("\"message\"").length() + 1));
				}

				// Wrapping the single response object in brackets makes it a JSON array with one
				// element, the form passed to jsonArrayToMapList.
				posts = "[" + posts + "]";
				List<Map<String, Object>> postList = RESTUtil.jsonArrayToMapList(posts);

				for (Map<String, Object> pmap: postList) {
					// Only the response's posts object is read. Each of its values is one post's
					// field map, which is turned into an MMPost.
					if (pmap.containsKey("posts")) {
						Map<String, Object> msg = (Map<String, Object>) pmap.get("posts");
						
						if (msg != null) {
							Set<String> keys = msg.keySet();
							for (String key: keys) {
								Map<String, Object> amsg = (Map<String, Object>)msg.get(key);

								MMPost post = new MMPost(amsg);
								
								result.put(Long.parseLong(post.getCreateDate()), post);
							}
						}
					}
				}
			}
		} 

		return result;
	}

	/**
	 * Channels are keyed by id. A channel that fails to convert is printed and skipped. The
	 * response from apiGetBearerChannels is passed to jsonArrayToMapList even when it is null.
	 */
	public Map<String, MMChannel> getBearerChannels() {
		Map<String, MMChannel> result = new HashMap<String, MMChannel>();
		String txtChannels = apiGetBearerChannels();

		List<Map<String, Object>> results = RESTUtil.jsonArrayToMapList(txtChannels);

		for (Map<String, Object> m: results) {
			try {				
				MMChannel channel = new MMChannel(m);
				result.put(channel.getId(), channel);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}

		return result;
	}
	
	/**
	 * Scans the channels in HashMap order and compares names without regard to case. When several
	 * channels match, the one returned depends on that order. A null displayName throws
	 * NullPointerException once any channel exists.
	 */
	public MMChannel getBearerChannelByDisplayName(String displayName) {
		MMChannel result = null;
		
		Map<String, MMChannel> channels = getBearerChannels();
		if (channels != null && channels.size() > 0) {						
			for (MMChannel channel: channels.values()) {
				if (displayName.equalsIgnoreCase(channel.getDisplayName())) {
					result = channel;
					break;
				}
			}
			
		}
		
		return result;
	}

	/**
	 * Returns the first user from the id lookup, or null when nothing came back.
	 */
	public MMUser getUserById(String customerUserId) {
		MMUser result = null;
		List<MMUser> users = getUsersFromUserIds(new String[]{customerUserId});
		if (users != null && users.size() > 0)
			result = users.get(0);
		return result;
		
	}	
}
