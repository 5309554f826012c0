/*
 * Holds a parsed build configuration: env variables, general config, build, role, project and
 * network sections, plus the source YAML text and load location. getBuilds turns each build entry
 * into a CloudBuild that shares the same env map, and the static merge folds one CloudBuild's
 * volumes, tags and cloud-init into another.
 */
package com.sollanix.cloudapi;

import com.sollanix.cloudapi.model.CloudBuild;
import com.sollanix.util.serialization.BASE64Decoder;
import com.sollanix.util.serialization.BASE64Encoder;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CloudBuildConfig {
	private Map<String, String> env;
	private Map<String, Object> config;
	/**
	 * Each list element maps build names to that build's attribute map; getBuilds flattens them
	 * into one map.
	 */
	private List<Map<String, Map<String, Object>>> build;
	private List<Map<String, Map<String, List<String>>>> roles;
	private Map<String, Map<String, Object>> projects;
	private List<Map<String, Map<String, Object>>> network;
	
	private File loadLocation=null;
	private String ymlText=null;
	
	public Map<String, String> getEnv() {
		return env;
	}
	public void setEnv(Map<String, String> env) {
		this.env = env;
	}
	public Map<String, Object> getConfig() {
		return config;
	}
	public void setConfig(Map<String, Object> config) {
		this.config = config;
	}
	public List<Map<String, Map<String, Object>>> getBuild() {
		return build;
	}
	public void setBuild(List<Map<String, Map<String, Object>>> build) {
		this.build = build;
	}
	public List<Map<String, Map<String, List<String>>>> getRoles() {
		return roles;
	}
	/**
	 * Roles, projects and network are set from Object with unchecked casts, so a wrongly shaped
	 * value surfaces only when its elements are read.
	 */
	public void setRoles(Object value) {
		this.roles = (List<Map<String, Map<String, List<String>>>>)value;
	}
	public Map<String, Map<String, Object>> getProject() {
		return projects;
	}
	public void setProjects(Object value) {
		this.projects = (Map<String, Map<String, Object>>)value;
	}
	public List<Map<String, Map<String, Object>>> getNetwork() {
		return network;
	}
	public void setNetwork(Object value) {
		this.network = (List<Map<String, Map<String, Object>>>)value;
	}
	
	/**
	 * Order follows the list and then each map's key order; a name seen again replaces the earlier
	 * build but keeps its first position, as LinkedHashMap does on re-insertion.
	 */
	public Map<String,CloudBuild> getBuilds() {
		Map<String,CloudBuild> ret = new LinkedHashMap<String,CloudBuild>();
		if(this.build!=null)
		{
			
			for(Map<String, Map<String, Object>> r:build)
			{
				if(r!=null)
				{
					Set<String> keys = r.keySet();
					for(Object key:keys.toArray())
					{
						Map<String, Object> b = r.get(key);
						CloudBuild cb = new CloudBuild((String)key, this.env, b);
						ret.put(cb.getName(), cb);
					}
				}
			}
		}
		return ret;
	}
	/**
	 * Mutates and returns b; if either argument is null, b comes back unchanged. b2's vols and
	 * tags overwrite b's on equal keys. Example: b's init decodes to A and b2's to B, giving
	 * base64 of B\r\nA; if b's decodes empty, b takes b2's encoded value. Any exception is printed
	 * and b is returned partly merged.
	 */
	public static CloudBuild merge(CloudBuild b, CloudBuild b2) {
		
		if(b!=null&&b2!=null)
		{
			try
			{
				Map<String, String> vols = b2.getVols();
				if(vols!=null)
				{
					if(vols!=null && vols.size()>0)
					{
						b.getVols().putAll(vols);
					}
				}
				Map<String, String> tags = b2.getTags();
				if(tags!=null)
				{
					if(tags!=null && tags.size()>0)
					{
						b.getTags().putAll(tags);
					}
				}
				// the cloud init of b2 is prepended to the one of b
				BASE64Decoder d = new BASE64Decoder();
				byte[] dt = d.decodeBuffer(b.getCloudInit());
				if(dt!=null&&dt.length>0)
				{
					String s2 = new String(dt,"utf-8");
					
					if(s2!=null)
					{
						dt = d.decodeBuffer(b2.getCloudInit());
						if(dt!=null&&dt.length>0)
						{
							String s = new String(dt,"utf-8");
							if(s!=null)
							{
								s=s+"\r\n"+s2;
								BASE64Encoder e = new BASE64Encoder();
								b.setCloudInit(e.encode(s.getBytes("utf-8")));
								
							}
						}
					}
				}
				else
				{
					b.setCloudInit(b2.getCloudInit());
				}
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			return b;
		}
		return b;
	}
	public void setSrcYml(String ymlText) {
		this.ymlText =ymlText;
		
	}
	
	public String getSrcYml()
	{
		return this.ymlText;
	}
	public Object getScript() {
		return null;
	}
	public File getLoadLocation() {
		return loadLocation;
	}
	public void setLoadLocation(File loadLocation) {
		this.loadLocation = loadLocation;
	}

}
