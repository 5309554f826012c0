package com.sollanix.cloudapi;

import com.sollanix.cloudapi.model.CloudAccount;
import com.sollanix.cloudapi.model.CloudAppInfo;
import com.sollanix.cloudapi.model.CloudApproval;
import com.sollanix.cloudapi.model.CloudEvent;
import com.sollanix.cloudapi.model.CloudProject;
import com.sollanix.cloudapi.model.CloudSite;
import com.sollanix.cloudapi.model.CloudSize;
import com.sollanix.util.network.NetUtil;
import com.sollanix.util.network.RESTUtil;
import com.sollanix.util.serialization.BASE64Encoder;
import com.sollanix.util.string.DRStringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * REST client of the cloud management server.
 */
public class CloudAPI {

	/**
	 * Templates below are filled by String.replace on their %NAME% placeholders. Quoted
	 * placeholders take strings. Bare ones, the limits, must be JSON numbers.
	 */
	private static final String CLOUDAPIARG_CREATEINSTANCESTG_JSON = "{\r\n    \"name\": \"%CLOUDVOLNAME%\",\r\n    \"site\": \"%CLOUDSITE%\",\r\n    \"size\": \"%CLOUDSIZE%\"\r\n}";
	private static final String CLOUDAPIARG_CREATEACCESS_JSON = "{\r\n\"fromPort\":\"%CLOUDNETPORT%\",\r\n\"userRequestedSource\":\"%CLOUDNETSRC%\",\r\n\"userRequestedDestination\":\"%CLOUDNETDEST%\",\r\n\"protocol\":\"%CLOUDNETPROTOCOL%\",\r\n\"name\":\"%CLOUDNETNAME%\",\r\n\"description\":\"%CLOUDNETDESC%\"\r\n}\r\n";
	/**
	 * Same rule as the template above, with both ends fixed at the nonprod compliance level.
	 */
	private static final String CLOUDAPIARG_CREATESECUREACCESS_JSON = "{\r\n\"fromPort\":\"%CLOUDNETPORT%\",\r\n\"userRequestedSource\":\"%CLOUDNETSRC%\",\r\n\"userRequestedDestination\":\"%CLOUDNETDEST%\",\r\n\"protocol\":\"%CLOUDNETPROTOCOL%\",\r\n\"name\":\"%CLOUDNETNAME%\",\r\n\"description\":\"%CLOUDNETDESC%\",\r\n\"sourceNcrComplianceLevel\":\"nonprod\",\r\n\"destinationNcrComplianceLevel\":\"nonprod\"\r\n}\r\n";
	private static final String CLOUDAPIARG_CREATEPROJECT_JSON = "{\r\n\t\"name\": \"%CLOUDPROJECT%\",\r\n\t\"defaultSite\": \"%CLOUDSITE%\",\r\n\t\"externalId\": \"%CLOUDEXTID%\",\r\n\t\"source\": \"%CLOUDSOURCE%\",\r\n   \"cpuLimit\": %CLOUDCPULIMIT%,\r\n   \"memoryLimit\": %CLOUDMEMLIMIT%,\r\n   \"volumeLimit\": %CLOUDDISKLIMIT%,\t\r\n   \"domainDelegation\":\"%CLOUDDOMAIN%\", \r\n\t\"account\": {\r\n\t\t\"id\": \"%CLOUDACCOUNT%\" \r\n\t},\r\n   \"subprojects\": [\r\n%CLOUDSUBPROJECTS%\t]\r\n}";
	private static final String CLOUDAPIARG_UPDATEPROJECTRES_WITHNAME_JSON = "{\r\n    \"name\": \"%CLOUDPROJNAME%\",\r\n    \"externalId\": \"%CLOUDEXTID%\",\r\n    \"source\": \"%CLOUDSOURCE%\",\r\n    \"cpuLimit\": %CLOUDCPULIMIT%,\r\n    \"memoryLimit\": %CLOUDMEMLIMIT%,\r\n    \"volumeLimit\": %CLOUDDISKLIMIT%\r\n}";
	private static final String CLOUDAPIARG_UPDATEPROJECTRES_JSON = "{\r\n    \"externalId\": \"%CLOUDEXTID%\",\r\n    \"source\": \"%CLOUDSOURCE%\",\r\n    \"cpuLimit\": %CLOUDCPULIMIT%,\r\n    \"memoryLimit\": %CLOUDMEMLIMIT%,\r\n    \"volumeLimit\": %CLOUDDISKLIMIT%\r\n}";
	/**
	 * Boot script for addVolumes. Only if pvcreate on /dev/sda succeeds does the disk join rootvg.
	 * All its space then becomes the xfs volume appvol, which is added to /etc/fstab and mounted
	 * at /apps.
	 */
	private static final String VOL_ADD_SCRIPT = "#!/bin/bash\r\n\r\ntimedatectl set-timezone America/Chicago\r\n\r\nDEVICE=\"sda\"\r\n\r\npvcreate /dev/${DEVICE}\r\nRC=$?\r\n\r\nif [[ ${RC} -eq 0 ]] ; then  \r\n  vgextend rootvg /dev/${DEVICE}\r\n  lvcreate -l 100%VG -n appvol rootvg \r\n  mkfs.xfs /dev/rootvg/appvol\r\n  mkdir -p /apps\r\n  echo \"/dev/mapper/rootvg-appvol /apps      xfs     defaults        0 0\" |    sudo tee -a /etc/fstab\r\n\r\n  mount /apps\r\nfi";

	private static final String CLOUD_API_CONFIG = "cloud.api.config";
	private static final String CLOUD_API_PROPERTIES = "cloudapi.properties";

	/**
	 * The three subprojects of an app id's project, in order; subprojectEnvs maps each to its
	 * environment key.
	 */
	public static final String subprojectNamesForAppId[] = new String[]{"DevTest", "UAT", "Production"};
	public static final Map<String, String> subprojectEnvs = new HashMap<String, String>();
	static {
		subprojectEnvs.put("DevTest", "dev");
		subprojectEnvs.put("UAT", "uat");
		subprojectEnvs.put("Production", "prod");
	}

	private String url;
	private String host = null;
	private String apiKey = null;

	public static CloudAPI getInstance(String host, String apiKey) {
		return new CloudAPI(host, apiKey, false);
	}

	public static CloudAPI getInstance(String host, String apiKey, boolean acceptAll) {
		return new CloudAPI(host, apiKey, acceptAll);
	}

	public static CloudAPI getDefault() {
		return getDefault(false);
	}

	public static CloudAPI getDefault(boolean acceptAll) {
		Properties props = loadProperties();
		return new CloudAPI(props.getProperty("host"), props.getProperty("key"), acceptAll);
	}

	private CloudAPI(String host, String apiKey, boolean acceptAll) {
		this.host = host;
		this.apiKey = apiKey;
		this.url = makeApiUrl(host);
		if (acceptAll)
			NetUtil.acceptAllCerts();
	}

	/**
	 * The host may carry its scheme and port (http://localhost:8089), otherwise https is used.
	 */
	private static String makeApiUrl(String hostname) {
		if (hostname != null && hostname.contains("://"))
			return hostname;
		return "https://" + hostname;
	}

	/**
	 * Settings from cloudapi.properties in the folder -Dcloud.api.config names: host, key, cloudTuningKey.
	 */
	private static Properties loadProperties() {
		Properties props = new Properties();
		// The file is read on every call, so getProperties sees edits. A missing folder property,
		// a missing file or a read error leaves the set empty after a console note.
		if (System.getProperty(CLOUD_API_CONFIG) != null) {
			File f = new File(System.getProperty(CLOUD_API_CONFIG), CLOUD_API_PROPERTIES);
			try (FileInputStream in = new FileInputStream(f)) {
				props.load(in);
			} catch (Exception e) {
				System.out.println("CloudAPI: could not read " + f + ": " + e);
			}
		}
		return props;
	}

	public Properties getProperties() {
		return loadProperties();
	}

	public String getHost() {
		return host;
	}

	public String getCurrentKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	/**
	 * Built per request, so a setApiKey takes effect on the next call.
	 */
	private Map<String, String> headers() {
		Map<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders.put("Content-Type", "application/json");
		requestHeaders.put("x-api-key", apiKey);
		return requestHeaders;
	}

	private String get(String path) {
		return RESTUtil.executeGETCommand(url + path, "", null, headers());
	}

	private String post(String path, String jsonPayload) {
		return RESTUtil.executePOSTCommand(url + path, jsonPayload, null, headers());
	}

	/**
	 * The response code of a PUT is dropped here; setAccountResources keeps its own.
	 */
	private String put(String path, String jsonPayload) {
		return RESTUtil.executePUTCommand(url + path, jsonPayload, null, headers(), new RESTUtil.ResponseCode());
	}

	/**
	 * Used for quoted template values, so a null becomes "" rather than the text null.
	 */
	private static String nvl(String s) {
		return s != null ? s : "";
	}

	// ---- static helpers

	public static String toLookupName(String name) {
		// Example: "ES Sandbox" becomes "essandbox"; null stays null.
		return name != null ? name.toLowerCase().replace(" ", "") : null;
	}

	/**
	 * Tier names are proper case: "application" becomes "Application".
	 */
	public static String getTierProper(String tier) {
		if (tier == null || tier.length() == 0)
			return tier;
		// Example: "dATABASE" becomes "Database"; null and "" come back unchanged.
		return tier.substring(0, 1).toUpperCase() + tier.substring(1).toLowerCase();
	}

	/**
	 * The projects of a JSON answer that holds one project or an array of them.
	 */
	public static List<Map<String, Object>> asProjects(String json) {
		// Anything that is neither an array nor an object, null included, gives an empty list.
		if (json != null && json.trim().startsWith("["))
			return RESTUtil.jsonArrayToMapList(json);
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		if (json != null && json.trim().startsWith("{"))
			result.add(RESTUtil.jsonToObjectMap(json));
		return result;
	}

	/**
	 * The application ids known to the cloud, keyed by app id.
	 */
	public static Map<String, CloudAppInfo> getCloudAppIds() {
		Map<String, CloudAppInfo> result = new LinkedHashMap<String, CloudAppInfo>();
		// Always uses getDefault's host and key, never those of an instance. A repeated app id
		// replaces the earlier entry but keeps its first place.
		for (Map<String, Object> app : RESTUtil.jsonArrayToMapList(getDefault(false).get("/apps"))) {
			CloudAppInfo info = new CloudAppInfo(app);
			result.put(info.getAppid(), info);
		}
		return result;
	}

	/**
	 * ESMB-{A|N}{appid}-{short name}, prod projects are audited (A).
	 */
	public static String createProjectNameByAppId(String appId, boolean prod) {
		String projectName = null;
		if (appId != null) {
			// The id is trimmed only for the lookup; the name uses the id as the cloud stores it.
			// Each call makes one /apps request, and unknown or null ids give null.
			CloudAppInfo appinfo = getCloudAppIds().get(appId.trim());
			if (appinfo != null) {
				// Example: "Ops & Data" becomes "Ops---and---Data" before runs of "-" go through
				// removeDuplicateSeqChars.
				String shortName = appinfo.getName().replace("'", "").replace(" ", "-").replace("&", "-and-");
				shortName = DRStringUtil.removeDuplicateSeqChars(shortName, "-");
				projectName = "ESMB-" + (prod ? "A" : "N") + appinfo.getAppid() + "-" + shortName;
			}
		}
		return projectName;
	}

	public static String createChannelNameByProjectName(String projectName) {
		return projectName != null ? projectName.toLowerCase().replace(" ", "-") : null;
	}

	public static String createChannelDescByProjectName(String projectName) {
		return projectName != null ? "Cloud project " + projectName : null;
	}

	// ---- account

	public String getUserAccount() {
		return get("/accounts");
	}

	public String getUserAccountId() {
		List<Map<String, Object>> accounts = RESTUtil.jsonArrayToMapList(getUserAccount());
		// Takes the first account the key sees, or null when it sees none.
		return accounts.size() > 0 ? (String) accounts.get(0).get("id") : null;
	}

	public CloudAccount getCloudAccountEx() {
		String json = get("/accounts/" + getUserAccountId());
		return json != null ? new CloudAccount(json) : null;
	}

	public RESTUtil.ResponseCode setAccountResources(String accountId, int cpuLimit, int memoryLimit, int volumeLimit) {
		RESTUtil.ResponseCode rc = new RESTUtil.ResponseCode();
		String json = "{\"cpuLimit\": " + cpuLimit + ", \"memoryLimit\": " + memoryLimit + ", \"volumeLimit\": " + volumeLimit + "}";
		// The body of the answer is dropped; only the response code comes back.
		RESTUtil.executePUTCommand(url + "/accounts/" + accountId, json, null, headers(), rc);
		return rc;
	}

	// ---- projects

	public String getProjects() {
		return get("/projects");
	}

	public String getProject(String projectId) throws Exception {
		return get("/projects/" + projectId);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public String createProject(String name, String source, String site, String externalId, String accountId,
			String cpu, String mem, String storage, String delegation, List subprojects) {
		// Each list entry maps subproject names to an optional detail map. Example: Dev
		// X={environment=dev} gives a subproject named Dev X with environment dev. A detail named
		// "name" overrides the key.
		String subprojectJson = "";
		if (subprojects != null) {
			for (Object entry : subprojects) {
				for (Object spName : ((Map) entry).keySet()) {
					Map<String, Object> details = new LinkedHashMap<String, Object>();
					details.put("name", spName);
					if (((Map) entry).get(spName) instanceof Map)
						details.putAll((Map) ((Map) entry).get(spName));
					subprojectJson += (subprojectJson.length() > 0 ? ",\r\n" : "") + RESTUtil.mapObjectsToJson(details);
				}
			}
		}

		// cpu, mem and storage go in bare and without nvl, so they must be numbers, and a null
		// throws NullPointerException from replace. With no subprojects the array is left empty.
		String jsonPayload = CLOUDAPIARG_CREATEPROJECT_JSON.
		replace("%CLOUDPROJECT%", nvl(name)).
		replace("%CLOUDSITE%", nvl(site)).
		replace("%CLOUDEXTID%", nvl(externalId)).
		replace("%CLOUDSOURCE%", nvl(source)).
		replace("%CLOUDCPULIMIT%", cpu).
		replace("%CLOUDMEMLIMIT%", mem).
		replace("%CLOUDDISKLIMIT%", storage).
		replace("%CLOUDDOMAIN%", nvl(delegation)).
		replace("%CLOUDACCOUNT%", nvl(accountId)).
		replace("%CLOUDSUBPROJECTS%", subprojectJson + "\r\n");

		return post("/projects", jsonPayload);
	}

	/**
	 * Leaves the name out, so the project keeps it; the limits follow the same number rule as
	 * createProject.
	 */
	public String updateProject(String projectId, String source, String externalId, String cpu, String mem, String storage) {
		String jsonPayload = CLOUDAPIARG_UPDATEPROJECTRES_JSON.
		replace("%CLOUDEXTID%", nvl(externalId)).
		replace("%CLOUDSOURCE%", nvl(source)).
		replace("%CLOUDCPULIMIT%", cpu).
		replace("%CLOUDMEMLIMIT%", mem).
		replace("%CLOUDDISKLIMIT%", storage);
		return put("/projects/" + projectId, jsonPayload);
	}

	public String updateProject(String projectId, String name, String source, String externalId, String cpu, String mem, String storage) {
		String jsonPayload = CLOUDAPIARG_UPDATEPROJECTRES_WITHNAME_JSON.
		replace("%CLOUDPROJNAME%", nvl(name)).
		replace("%CLOUDEXTID%", nvl(externalId)).
		replace("%CLOUDSOURCE%", nvl(source)).
		replace("%CLOUDCPULIMIT%", cpu).
		replace("%CLOUDMEMLIMIT%", mem).
		replace("%CLOUDDISKLIMIT%", storage);
		return put("/projects/" + projectId, jsonPayload);
	}

	public String updateProjectOwner(CloudProject project, String owner) {
		Map<String, String> body = new HashMap<String, String>();
		body.put("owner", owner);
		return put("/projects/" + project.getId(), RESTUtil.mapToJson(body));
	}

	public String updateProjectLicenses(String projectId, String externalId, String[] licenses) {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("externalId", externalId);
		// licenses must not be null, because Arrays.asList throws on a null array.
		body.put("licenses", Arrays.asList(licenses));
		return put("/projects/" + projectId, RESTUtil.mapObjectsToJson(body));
	}

	public String updateProjectDomain(String projectId, String source, String externalId, String domain) {
		Map<String, String> body = new HashMap<String, String>();
		body.put("source", source);
		body.put("externalId", externalId);
		body.put("domainDelegation", domain);
		return put("/projects/" + projectId, RESTUtil.mapToJson(body));
	}

	public String getSubprojects() {
		return get("/subprojects");
	}

	/**
	 * The subprojects of the key's projects, each with its project and its tiers.
	 */
	public String getTiers() {
		return get("/tiers");
	}

	// ---- instances

	public String getInstances() {
		return get("/instances");
	}

	public String getInstancesByProject(String projectId) {
		return get("/projects/" + projectId + "/instances");
	}

	public String createCloudServer(String name, String site, String size, String image, String tier, String tierId,
			String project, String projectId, String subproject, String subprojectId, String compliance,
			Map<String, String> tags, String domain, String userInit, boolean addVolumes) {
		// No volume maps, states, supplemental entries or DNS alias.
		return createCloudServer(name, site, size, image, tier, tierId, project, projectId, subproject, subprojectId,
				compliance, tags, domain, userInit, addVolumes, null, null, null, null, null);
	}

	/**
	 * Creates a server from the create-instance template (CloudAPIResolver); with addVolumes and no user init
	 * the server is booted with the script that adds its volumes.
	 */
	public String createCloudServer(String name, String site, String size, String image, String tier, String tierId,
			String project, String projectId, String subproject, String subprojectId, String compliance,
			Map<String, String> tags, String domain, String userInit, boolean addVolumes, Map<String, String> vols,
			Map<String, String> mounts, Map<String, String> states, Map<String, List<Map<String, String>>> supplemental,
			String dnsAlias) {
		// The template depends on the site and the resolver's current version; the resolver gets
		// this client under "api".
		CloudAPIResolverCtx ctx = CloudAPIResolver.createContext();
		ctx.setContextObject("api", this);
		ctx.setContextValue("site", nvl(site));
		String jsonPayload = CloudAPIResolver.getCreateInstanceJson(ctx, CloudAPIResolver.getCurrentVersion());

		String tagJson = "";
		if (tags != null) {
			for (String tag : tags.keySet()) {
				// Each entry starts with a comma, so it follows whatever the template puts before
				// %CLOUDTAGS%. Example: env=dev adds ,{"name": "env", "value": "dev"}.
				tagJson += ",{\"name\": \"" + tag + "\", \"value\": \"" + tags.get(tag) + "\"}";
			}
		}

		String dnsJson = "";
		// Without an alias, %CLOUDDNSNAME% becomes empty.
		if (dnsAlias != null && dnsAlias.length() > 0) {
			dnsJson = CloudAPIResolver.getDnsAliasJson().
			replace("%CLOUDDNSNAME%", dnsAlias).
			replace("%CLOUDDNSDOMAIN%", nvl(domain));
		}

		String init = nvl(userInit);
		// A given user init always wins; the volume script is used only when none is given. If
		// encoding fails, init stays empty.
		if (addVolumes && init.length() == 0) {
			try {
				init = new BASE64Encoder().encode(VOL_ADD_SCRIPT.getBytes("utf-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Placeholders are replaced in this order, so a value that itself holds a later
		// placeholder would be filled too. %CLOUDBACKUP% is always emptied.
		jsonPayload = jsonPayload.
		replace("%CLOUDBACKUP%", "").
		replace("%CLOUDINIT%", init).
		replace("%CLOUDNAME%", nvl(name)).
		replace("%CLOUDSITE%", nvl(site)).
		replace("%CLOUDSIZE%", nvl(size)).
		replace("%CLOUDIMAGE%", nvl(image)).
		replace("%CLOUDDNSNAME%", dnsJson).
		replace("%CLOUDTAGS%", tagJson).
		replace("%CLOUDSUBPROJECTID%", nvl(subprojectId)).
		replace("%CLOUDSUBPROJECT%", nvl(subproject)).
		replace("%CLOUDTIERID%", nvl(tierId)).
		replace("%CLOUDTIER%", nvl(tier)).
		replace("%CLOUDCOMPLIANCE%", nvl(compliance)).
		replace("%CLOUDPROJECTID%", nvl(projectId)).
		replace("%CLOUDPROJECT%", nvl(project));

		return post("/instances", jsonPayload);
	}

	public String createCloudStorage(String cloudId, String storageName, String site, String sizeGb) {
		// storageName and sizeGb must not be null; the size goes into a quoted field.
		String jsonPayload = CLOUDAPIARG_CREATEINSTANCESTG_JSON.
		replace("%CLOUDVOLNAME%", storageName).
		replace("%CLOUDSITE%", nvl(site)).
		replace("%CLOUDSIZE%", sizeGb);
		return post("/instances/" + cloudId + "/volumes", jsonPayload);
	}

	public String getInstanceEvents(String instanceId) {
		// A null answer becomes "" here.
		return nvl(get("/instances/" + instanceId + "/events"));
	}

	/**
	 * The instance's events keyed by their time, latest first.
	 */
	public Map<Calendar, CloudEvent> getEventsByInstance(String instanceId) {
		Map<Calendar, CloudEvent> result = new LinkedHashMap<Calendar, CloudEvent>();
		for (Map<String, Object> event : RESTUtil.jsonArrayToMapList(getInstanceEvents(instanceId))) {
			Calendar cal = Calendar.getInstance();
			// Each event needs a numeric timestamp. Events with the same timestamp share a key,
			// and the later one wins.
			cal.setTimeInMillis(((Number) event.get("timestamp")).longValue());
			result.put(cal, new CloudEvent(event));
		}
		return result;
	}

	// ---- catalogue

	public Map<String, CloudSize> getSizes() {
		Map<String, CloudSize> result = new LinkedHashMap<String, CloudSize>();
		for (Map<String, Object> size : RESTUtil.jsonArrayToMapList(get("/sizes"))) {
			CloudSize cs = new CloudSize(size);
			// Keyed by name, so a repeated name replaces the earlier size.
			result.put(cs.getName(), cs);
		}
		return result;
	}

	/**
	 * The sites by name; with backupInfo each carries its backup policies.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, CloudSite> getSites(boolean backupInfo) {
		Map<String, CloudSite> result = new LinkedHashMap<String, CloudSite>();
		for (Map<String, Object> site : RESTUtil.jsonArrayToMapList(get("/sites"))) {
			// backupPolicies is read only when asked for; otherwise the site gets null.
			result.put((String) site.get("name"), new CloudSite((String) site.get("id"), (String) site.get("name"),
					(String) site.get("url"), (String) site.get("timeZone"), (String) site.get("startDate"),
					(String) site.get("serverUrl"), backupInfo ? (List<Map<String, Object>>) site.get("backupPolicies") : null));
		}
		return result;
	}

	public Map<String, Map<String, Object>> getImages() {
		Map<String, Map<String, Object>> result = new LinkedHashMap<String, Map<String, Object>>();
		for (Map<String, Object> image : RESTUtil.jsonArrayToMapList(get("/images"))) {
			result.put((String) image.get("id"), image);
		}
		return result;
	}

	// ---- people

	public String getUsers() {
		return get("/users");
	}

	public String addUserToProjectRole(String roleId, String userId) {
		return post("/roles/" + roleId + "/users/" + userId, "{}");
	}

	public String addUserEmailToProjectRole(String roleId, String userEmail) {
		Map<String, String> body = new HashMap<String, String>();
		body.put("email", userEmail);
		return post("/roles/" + roleId + "/users", RESTUtil.mapToJson(body));
	}

	public String removeUserFromProjectRole(String roleId, String userEmail) {
		// Only the key header is sent, as this request has no body; the email goes into the path
		// as given.
		Map<String, String> requestHeaders = new HashMap<String, String>();

		String jsonParameters = null;
		requestHeaders.put("x-api-key", apiKey);

		return RESTUtil.executeDELETECommand (url + "/roles/" + roleId + "/users/" + userEmail, null, jsonParameters, requestHeaders);
	}

	public Map<String, CloudApproval> getCloudApprovals(String status) {
		Map<String, CloudApproval> result = new LinkedHashMap<String, CloudApproval>();
		// status goes into the query string as given.
		for (Map<String, Object> approval : RESTUtil.jsonArrayToMapList(get("/approvals?status=" + status))) {
			CloudApproval ca = new CloudApproval(approval);
			result.put(ca.getId(), ca);
		}
		return result;
	}

	public String setApprovalStatus(String approvalId, String status) {
		Map<String, String> body = new HashMap<String, String>();
		body.put("status", status);
		return put("/approvals/" + approvalId, RESTUtil.mapToJson(body));
	}

	public String createNetworkAccess(String port, String source, String destination, String protocol, String name, String description) {
		// port, source, destination and protocol must not be null; only name and description pass
		// through nvl.
		String jsonPayload = CLOUDAPIARG_CREATEACCESS_JSON.
		replace("%CLOUDNETPORT%", port).
		replace("%CLOUDNETSRC%", source).
		replace("%CLOUDNETDEST%", destination).
		replace("%CLOUDNETPROTOCOL%", protocol).
		replace("%CLOUDNETNAME%", nvl(name)).
		replace("%CLOUDNETDESC%", nvl(description));
		return post("/network-access", jsonPayload);
	}

	/**
	 * A rule of the given tier (non-prod on both ends).
	 */
	public String createNetworkAccess(String port, String tierId, String source, String destination, String protocol, String name, String description) {
		String jsonPayload = CLOUDAPIARG_CREATESECUREACCESS_JSON.
		replace("%CLOUDNETPORT%", port).
		replace("%CLOUDNETSRC%", source).
		replace("%CLOUDNETDEST%", destination).
		replace("%CLOUDNETPROTOCOL%", protocol).
		replace("%CLOUDNETNAME%", nvl(name)).
		replace("%CLOUDNETDESC%", nvl(description));
		return post("/tiers/" + tierId + "/network-access", jsonPayload);
	}
}
