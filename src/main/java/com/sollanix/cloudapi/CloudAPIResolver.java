/*
 * Supplies the JSON request templates for creating cloud instances and DNS aliases. It reads them
 * from files in the directory named by the cloud.api.config system property, or falls back to the
 * built-in strings below. The public getters choose a version, call resolveApiTemplate, and return
 * the constant when that yields null. An optional context carries a site name and a CloudAPI
 * object: the site selects a site-specific file, and together with the API it fills the backup
 * placeholder.
 */
package com.sollanix.cloudapi;

import com.sollanix.cloudapi.model.CloudSite;
import com.sollanix.util.string.DRStringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CloudAPIResolver {
	
	/**
	 * System property that overrides CURRENT_VERSION in getCurrentVersion.
	 */
	private static final String CLOUD_API_VERSION="cloud.api.version";
	/**
	 * System property naming the template directory; while it is unset no file is read and every
	 * getter returns its built-in constant.
	 */
	private static final String CLOUD_API_CONFIG = "cloud.api.config";
	private static final String CLOUD_API_REF_CREATEINSTANCE = "capi_createinstance";
	private static final String CLOUD_API_REF_DNSALIAS = "capi_dnsalias";
	private static final String CURRENT_VERSION = "1.0.0";	
	/**
	 * Built-in DNS alias fragment; it ends with a trailing comma, so it forms valid JSON only when
	 * another member follows it, and its %CLOUDDNSNAME% and %CLOUDDNSDOMAIN% tokens are not
	 * replaced anywhere in this class.
	 */
	private static final String CLOUDAPIARG_CREATEINSTANCE_DNSALIAS_JSON=" \"dnsAliases\": [\r\n" + 
			"        {\r\n" + 
			"            \"hostname\": \"%CLOUDDNSNAME%\",\r\n" + 
			"            \"domain\": \"%CLOUDDNSDOMAIN%\"\r\n" + 
			"        }\r\n" + 
			"    ],\r\n" ;
	/**
	 * Returned unchanged when no file template resolves, so every %CLOUD...% token, including
	 * %CLOUDBACKUP%, stays in the text; backup substitution applies only to file-loaded templates.
	 */
	private static final String CLOUDAPIARG_CREATEINSTANCE_JSON="{\r\n" + 
			"    \"userInit\": \"%CLOUDINIT%\",\r\n" + 
			"    \"backupPolicy\": \"%CLOUDBACKUP%\",\r\n" + 
			"    \"name\": \"%CLOUDNAME%\",\r\n" + 
			"    \"site\": \"%CLOUDSITE%\",\r\n" + 
			"    \"size\": \"%CLOUDSIZE%\",\r\n" + 
			"    \"image\": {\r\n" + 
			"        \"id\": \"%CLOUDIMAGE%\"\r\n" + 
			"    },\r\n" + 
			"%CLOUDDNSNAME%\r\n"+
			"	\"tags\": [\r\n" + 
			"        {\r\n" + 
			"            \"name\": \"es_managed\",\r\n" + 
			"            \"value\": \"true\"\r\n" + 
			"}\r\n" + 
			"%CLOUDTAGS%\r\n" + 
			"            ],\r\n" + 
			"    \"subproject\": {\r\n" + 
			"        \"name\": \"%CLOUDSUBPROJECT%\",\r\n" + 
			"        \"id\": \"%CLOUDSUBPROJECTID%\"\r\n" + 
			"    },\r\n" + 
			"    \"tier\": {\r\n" + 
			"        \"name\": \"%CLOUDTIER%\",\r\n" + 
			"        \"id\": \"%CLOUDTIERID%\",\r\n" + 
			"        \"subproject\": {\r\n" + 
			"            \"name\": \"%CLOUDSUBPROJECT%\",\r\n" + 
			"            \"id\": \"%CLOUDSUBPROJECTID%\",\r\n" + 
			"            \"complianceLevel\": \"%CLOUDCOMPLIANCE%\"\r\n" + 
			"        }\r\n" + 
			"    },\r\n" + 
			"    \"project\": {\r\n" + 
			"        \"name\": \"%CLOUDPROJECT%\",\r\n" + 
			"        \"id\": \"%CLOUDPROJECTID%\"\r\n" + 
			"    }\r\n" + 
			"\r\n" +
			"  \r\n" +
			"}";

	/**
	 * Context-free variant: the lookup never picks a site-specific file and never fills the
	 * backup, so a loaded %CLOUDBACKUP% token is just removed.
	 */
	private static String resolveApiTemplate(String version, String apiRefName) {
		return resolveApiTemplate(null,version,apiRefName);
		
	}
	/**
	 * Yields null when apiRefName is null, when the config property is unset, or when neither
	 * candidate file exists.
	 */
	private static String resolveApiTemplate(CloudAPIResolverCtx ctx,String version, String apiRefName) {
		String ret = null;  
		if(apiRefName==null)
		{
			return null;
		}
		
		if(System.getProperty(CLOUD_API_CONFIG)!=null)
		{
			String cloud_api_config = System.getProperty(CLOUD_API_CONFIG);
			version = version.trim();
			apiRefName=apiRefName.trim();
			String cfgText2=null;
			String cfgText = cloud_api_config+File.separator+apiRefName+"."+version+".json";
			
			// a site specific template is preferred over the generic one
			if(ctx!=null)
			{
				if(ctx.getContextValue("site")!=null)
				{
					
					// Site is lower-cased, e.g. directory cfg, ref capi_createinstance, site YKT,
					// version 1.0.0 gives cfg/capi_createinstance.ykt.1.0.0.json, with
					// cfg/capi_createinstance.1.0.0.json as fallback.
					cfgText2 = cloud_api_config+File.separator+apiRefName+"."+ctx.getContextValue("site").toLowerCase()+"."+version+".json";
				}
				else
				{
					cfgText2 = cloud_api_config+File.separator+apiRefName+"."+version+".json";
				}
			}
			else
			{
				cfgText2 = cloud_api_config+File.separator+apiRefName+"."+version+".json";
			}
			// The site file is tried first and the generic one only if it is missing; without a
			// site both paths are the same file, checked twice.
			File o = new File(cfgText2);
			if(o!=null&&o.exists())
			{
				ret = DRStringUtil.readFileToString(o);
			}
			else
			{
				o = new File(cfgText);
				if(o!=null&&o.exists())
				{
					ret = DRStringUtil.readFileToString(o);
				}
				
			}
			
			
			// Backup filling needs a context holding an api object and a loaded template
			// containing the token; any other loaded template has the token stripped in the else
			// branch.
			if(ctx!=null&&ctx.getContextObject("api")!=null&&ret!=null&&ret.contains("%CLOUDBACKUP%"))
			{
				CloudAPI api = (CloudAPI)ctx.getContextObject("api");
				// Sites are scanned in map order and the first whose name contains the context
				// site, ignoring case, decides; if none matches, %CLOUDBACKUP% stays in the text.
				Map<String, CloudSite> l = api.getSites(true);
				if(l!=null)
				{
					System.out.println("Cloud Sites:"+l.size());
					for(CloudSite cs:l.values())
					{
						System.out.println("site:"+cs.getName());
						if(cs.getName().toLowerCase().contains(ctx.getContextValue("site").toLowerCase()))
						{
							String v = cs.getRandomBackupTime("offsite copy", "1 Month");
							if(v!=null)
							{
								System.out.println("Site "+cs.getName()+" randomTime:"+v);
								// The token becomes a complete backupPolicy member with trailing
								// comma, not just a value.
								ret = ret.replace("%CLOUDBACKUP%", "\"backupPolicy\": \""+v+"\",");
								break;
							}
							else
							{
								// A matching site without such a backup time drops the token, so
								// the member is omitted.
								ret = ret.replace("%CLOUDBACKUP%","");
								break;
							}
						}
					}
				}
			}
			else if(ret!=null)
			{
				ret = ret.replace("%CLOUDBACKUP%","");
			}
		}
		return ret;
	}

	/**
	 * Value is returned untrimmed; it is trimmed only inside resolveApiTemplate when a file lookup
	 * happens.
	 */
	public static String getCurrentVersion() {
		
		
		String configName = CURRENT_VERSION;
		if(System.getProperty(CLOUD_API_VERSION)!=null)
		{
			configName = System.getProperty(CLOUD_API_VERSION);
		}
		return configName;
	}
	public static String getDnsAliasJson()
	{
		return getDnsAliasJson(getCurrentVersion());
	}
	
	/**
	 * Never uses a context, so only the generic file or the built-in fragment can come back.
	 */
	public static String getDnsAliasJson(String version) {
		
		String ret = resolveApiTemplate(version,CLOUD_API_REF_DNSALIAS);
		if(ret!=null)
		{
			return ret;
		}
		
		return CLOUDAPIARG_CREATEINSTANCE_DNSALIAS_JSON;
	}
	public static String getCreateInstanceJson() {
		
		return getCreateInstanceJson(getCurrentVersion());
		
	}
	public static String getCreateInstanceJson(String version) {
		
		return getCreateInstanceJson(null,version);
	}
	public static String getCreateInstanceJson(CloudAPIResolverCtx ctx, String version) {
		
		String ret = resolveApiTemplate(ctx,version,CLOUD_API_REF_CREATEINSTANCE);
		if(ret!=null)
		{
			return ret;
		}
		
		return CLOUDAPIARG_CREATEINSTANCE_JSON;
	}
	/**
	 * Prints both templates without context, then create-instance templates for sites ykt and kc
	 * using the default CloudAPI.
	 */
	public static void main(String[] args) {
		
		String test = getCreateInstanceJson();
		System.out.println("=================================");
		System.out.println("getCreateInstanceJson:\n"+test);
		String test2 = getDnsAliasJson();
		System.out.println("=================================");
		System.out.println("getCreateInstanceJson:\n"+test2);
		
		
		CloudAPIResolverCtx ctx = createContext();
		
		ctx.setContextObject("api", CloudAPI.getDefault(false));
		ctx.setContextValue("site", "ykt");

		test = getCreateInstanceJson(ctx,getCurrentVersion());
		System.out.println("=================================");
		System.out.println("getCreateInstanceJson[YKT]:\n"+test);
		
		
		CloudAPIResolverCtx ctx2 = createContext();
		ctx2.setContextObject("api", CloudAPI.getDefault(false));
		ctx2.setContextValue("site", "kc");
		
		test = getCreateInstanceJson(ctx2,getCurrentVersion());
		System.out.println("=================================");
		System.out.println("getCreateInstanceJson[KC]:\n"+test);
		
	}
	
	
	/**
	 * Each call returns a fresh, unsynchronized context backed by two HashMaps, keeping strings
	 * and objects in separate namespaces; a missing key reads as null.
	 */
	public static CloudAPIResolverCtx createContext()
	{
		return new CloudAPIResolverCtx() {
			Map<String, String> map = new HashMap<String,String>();
			Map<String, Object> objs = new HashMap<String,Object>();
			public String getContextValue(String key) {
				return map.get(key);
			}

			public void setContextValue(String key, String value) {
				map.put(key, value);
			}

			@Override
			public Object getContextObject(String key) {
				return objs.get(key);
			}

			@Override
			public void setContextObject(String key, Object value) {
				objs.put(key, value);
			}
		};
	}
}
