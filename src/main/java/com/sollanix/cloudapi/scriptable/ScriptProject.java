/*
 * Lets JavaScript code look up cloud projects and list a project's instances. It uses the default
 * CloudAPI and the context and scope of the JavaScriptInstance passed in. instances calls get to
 * resolve the project before it queries the instances.
 */
package com.sollanix.cloudapi.scriptable;

import com.sollanix.cloudapi.CloudAPI;
import com.sollanix.cloudapi.ManagedCloudUtil;
import com.sollanix.cloudapi.model.CloudInstance;
import com.sollanix.cloudapi.model.CloudProject;
import com.sollanix.util.network.RESTUtil;
import com.sollanix.util.script.javascript.JavaScriptInstance;

import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class ScriptProject {
	CloudAPI capi = CloudAPI.getDefault(false);
	private JavaScriptInstance js = null;
	
	public ScriptProject(JavaScriptInstance js) {
		this.js = js;
	}
	
	public CloudProject get(String id) {
		CloudProject project = null;
		try {
			// Ids not starting with "project" are treated as names: "web" is looked up by name,
			// while "project-12" or null go to capi.getProject, which keeps the first result. Any
			// exception is printed and null returned.
			if(id!=null && !id.startsWith("project"))
				project = ManagedCloudUtil.getInstance().getCloudProjectFromCloudByName(id);
			else {
				List<Map<String,Object>> projects = CloudAPI.asProjects(capi.getProject(id));
				if(projects!=null&&projects.size()>0) {
					project = new CloudProject(projects.get(0));
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return project;
	}
	
	public Object instances(String projectId) {
		Scriptable instanceList = null;
		Context cx = (Context)js.getContext();
		CloudProject cproj = get(projectId);
		if(cproj!=null) {
			List<Map<String,Object>> instances = 
					RESTUtil.jsonArrayToMapList(capi.getInstancesByProject(cproj.getId()));
			if(instances!=null) {
				// Each instance is wrapped with javaToJS and put under its id through the scope,
				// with the new object as start. Null is returned when the project or the instance
				// list is missing.
				instanceList = cx.newObject((Scriptable)js.getScope());
				for(Map<String,Object> instance: instances)
					((Scriptable)js.getScope()).put(
							(String)instance.get("id"), instanceList, 
							Context.javaToJS(new CloudInstance(instance), (Scriptable)js.getScope()));
			}
		}
		return instanceList;
	}
}
