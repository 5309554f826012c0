/*
 * Facade handed to scripts as "cloud" that wraps a CloudAPI and a ManagedCloudUtil. It returns
 * projects as CloudProject objects converted with Context.javaToJS in the stored scope. The update
 * methods turn a script project back into a CloudProject with Context.jsToJava and forward its id,
 * source and external id. copyProject rebuilds a whole project under a new name: its users and
 * roles, its limits, and its servers with their volumes. The public fields are read directly by
 * scripts.
 */
package com.sollanix.cloudapi.js.global;

import com.sollanix.cloudapi.CloudAPI;
import com.sollanix.cloudapi.ManagedCloudUtil;
import com.sollanix.cloudapi.model.CloudInstance;
import com.sollanix.cloudapi.model.CloudProject;
import com.sollanix.cloudapi.model.CloudRole;
import com.sollanix.cloudapi.model.CloudTierAccess;
import com.sollanix.cloudapi.model.CloudUser;
import com.sollanix.cloudapi.model.CloudVolume;
import com.sollanix.util.network.RESTUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class Cloud {
	private CloudAPI capi = null;
	public String bob = "field-bob";
	public String href = null;
	public String accountid = null;
	private Scriptable sc = null;
	private ManagedCloudUtil mcu = null;
	
	
	/**
	 * capi must not be null. The ManagedCloudUtil is looked up for this API's host and current
	 * key, and href and accountid are copied once at construction.
	 */
	public Cloud(CloudAPI capi, Scriptable sc){
		this.capi = capi;
		this.sc = sc;
		this.mcu = ManagedCloudUtil.getInstance(capi.getHost(), capi.getCurrentKey());
		this.href = this.capi.getHost();
		this.accountid = this.capi.getUserAccountId();
		
	}
	
	public String getName(){
		return "Cloud::getName()";
	}
	
	public Object getProjects(){
		return getProjects(null);
	}
	
	/**
	 * Each filter is "key=value". A project is kept only if every filter whose key has a non-null
	 * value contains that value, ignoring case. For example, "name=prod" keeps a project named
	 * "MyProd-App". Filters without '=' or with absent keys are ignored. Results are keyed by
	 * project id.
	 */
	public Object getProjects(String[]filters){
		NativeObject projectsObj = new NativeObject();
		List<Map<String,Object>> projects = CloudAPI.asProjects(this.capi.getProjects());
		for(Map<String,Object> project : projects){
			boolean found = true;
			if(filters != null && filters.length > 0){
				for(String filter : filters){
					String[] parts = filter.split("=");
					if(parts != null && parts.length > 1){
						Object val = project.get(parts[0]);
						if(val != null){
							String sval = val.toString().toLowerCase();
							found = sval.contains(parts[1].toLowerCase());
							if(!found)
								break;
						}
					}
				}
				if(found)
					projectsObj.defineProperty((String)project.get("id"), Context.javaToJS(new CloudProject(project), sc), 0);
			}
			else
				projectsObj.defineProperty((String)project.get("id"), Context.javaToJS(new CloudProject(project), sc), 0);
		}
		return projectsObj;
	}
	
	/**
	 * Any failure is printed and null is returned.
	 */
	public Object getProject(String id){
		Object result = null;
		try {
			result = Context.javaToJS(new CloudProject(this.capi.getProject(id)), sc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public Object updateProjectLimits(Object proj, String cpu, String memory, String volume){
		// proj must wrap a CloudProject, for example one obtained from getProjects or getProject.
		CloudProject project = (CloudProject)Context.jsToJava(proj, CloudProject.class);
		return this.capi.updateProject(project.getId(), project.getSource(), project.getExtId(), cpu, memory, volume);
	}
	
	public Object updateProjectOwner(Object proj, String owner){
		CloudProject project = (CloudProject)Context.jsToJava(proj, CloudProject.class);
		return this.capi.updateProjectOwner(project, owner);
	}
	
	public Object getImages(){
		Map<String,Map<String,Object>> images = this.capi.getImages();
		NativeObject imagesObject = new NativeObject();
		for(String id : images.keySet()){
			imagesObject.defineProperty(id,Context.javaToJS(images.get(id), sc),0);
		}
		return imagesObject;
	}
	
	public  Object updateProjectLicenses(Object proj,  String licenses[]){
		CloudProject project = (CloudProject)Context.jsToJava(proj, CloudProject.class);
		return this.capi.updateProjectLicenses(project.getId(), project.getExtId(), licenses);
	}
	
	public  Object updateProjectDomain(Object proj, String domain){
		CloudProject project = (CloudProject)Context.jsToJava(proj, CloudProject.class);
		return this.capi.updateProjectDomain(project.getId(), project.getSource(), project.getExtId(), domain);
	}

	/**
	 * In order: reads the source project, reads its users, roles and user-role links, creates a
	 * new project, gives each user one role, copies the limits, recreates each instance with its
	 * volumes, and prints the source tier access rules. It returns newname only if all of these
	 * finish, otherwise null.
	 */
	public Object copyProject(String id, String newname, boolean prod){
		Object result = null;
		try{
			String projectStr = capi.getProject(id);
			System.out.println(projectStr);
			Map<String,Object> project = RESTUtil.jsonToObjectMap(projectStr);
			for(String key : project.keySet()){
				System.out.println(key+"="+project.get(key));
			}
			// The copied map keeps only plain attributes. The id and the nested lists are removed
			// before the JSON round trip, and externalId is later read from project2.
			project.remove("id");
			project.put("name", newname);
			project.put("managed", "true");
			project.remove("subprojects");
			project.remove("imageGroups");
			project.remove("licenseOptions");
			project.remove("availableRoles");
			project.remove("_permissions");
			String jsonProject = RESTUtil.mapObjectsToJson(project);
			System.out.println(jsonProject);
			Map<String,Object> project2 = RESTUtil.jsonToObjectMap(jsonProject);
			for(String key : project2.keySet()){
				System.out.println(key+"="+project2.get(key));
			}
			
			//now get the users and roles.
			Map<String,CloudUser> users = this.mcu.getCloudProjectUsers(id);
			for(String userid : users.keySet()){
				System.out.println("\t" + userid + ":" + users.get(userid).getEmail());
			}
			Map<String,CloudRole> roles = this.mcu.getCloudProjectRolesById(id);
			for(String roleid : roles.keySet()){
				System.out.println("\t" + roleid + ":" + roles.get(roleid).getName());
			}
			// Maps user id to role ids. The role names are joined into strings like
			// "Developer,Viewer,".
			Map<String,List<String>> userRoles = this.mcu.getCloudProjectUserRoles(id);
			for(String userid : userRoles.keySet()){
				List<String> roleids = userRoles.get(userid);
				String roleStr = "";
				for(String roleid : roleids){
					roleStr += roles.get(roleid).getName() + ",";
				}
				System.out.println("\t" + userid + ":" + users.get(userid).getEmail() + ":"+roleStr);
			}
		
			CloudProject newProj = null;
			
			if(project2 != null){
				try {
					newProj = this.mcu.createNamedCacheProject(capi, newname, (String)project2.get("externalId"), prod);
					Map<String,String> newRolesByName = new HashMap<String,String>();
					Map<String,CloudRole> newRoles = this.mcu.getCloudProjectRolesById(newProj.getId());
					for(String roleid : newRoles.keySet()){
						System.out.println("\t" + roleid + ":" + newRoles.get(roleid).getName());
						newRolesByName.put(newRoles.get(roleid).getName(),roleid);
					}	
					
					// A fixed administrator account is added to the new project's Administrator
					// role before any copied user.
					capi.addUserEmailToProjectRole(newRolesByName.get("Administrator"), "admin@corp.example");
					
					//now map users
					for(String userid : userRoles.keySet()){
						List<String> roleids = userRoles.get(userid);
						String roleStr = "";
						for(String roleid : roleids){
							roleStr += roles.get(roleid).getName() + ",";
						}
						// Each user gets exactly one role, by priority: Administrator, Maintainer,
						// Developer, Deployer, Supporter, and otherwise Viewer. For example,
						// "Developer,Viewer," maps to Developer. Roles are matched by name in the
						// new project.
						if(roleStr.contains("Administrator")){
							capi.addUserEmailToProjectRole(newRolesByName.get("Administrator"), users.get(userid).getEmail());
						}
						else if(roleStr.contains("Maintainer")){
							capi.addUserEmailToProjectRole(newRolesByName.get("Maintainer"), users.get(userid).getEmail());
						}
						else if(roleStr.contains("Developer")){
							capi.addUserEmailToProjectRole(newRolesByName.get("Developer"), users.get(userid).getEmail());
						}
						else if(roleStr.contains("Deployer")){
							capi.addUserEmailToProjectRole(newRolesByName.get("Deployer"), users.get(userid).getEmail());
						}
						else if(roleStr.contains("Supporter")){
							capi.addUserEmailToProjectRole(newRolesByName.get("Supporter"), users.get(userid).getEmail());
						}
						else{
							capi.addUserEmailToProjectRole(newRolesByName.get("Viewer"), users.get(userid).getEmail());
						}
						
					}
					
					// The limits are cast to Integer, so a missing limit throws here, and the
					// catch below handles it.
					capi.updateProject(newProj.getId(), (String)project.get("source"), (String)project.get("externalId"), 
							((Integer)project.get("cpuLimit")).toString(), ((Integer)project.get("memoryLimit")).toString(), ((Integer)project.get("volumeLimit")).toString() );
				}
				catch(Exception e){
					e.printStackTrace();
					// Rethrowing hands the error to the outer catch, so instance copying is
					// skipped and null is returned.
					throw e;
				}
			}
		
			//now get instances
			String instStr = capi.getInstancesByProject(id);
			System.out.println(instStr);
			List<Map<String,Object>> listInst = RESTUtil.jsonArrayToMapList(instStr);
			System.out.println("listInst:"+listInst.size());
			for(Map<String,Object> inst : listInst){
				Map<String,String> vols = new HashMap<String,String>();
				CloudInstance newInst = new CloudInstance(inst);
				
				System.out.println("\t"+inst.get("name"));
				System.out.println("\t" + newInst.getTierName() + "/" + newInst.getName() + "[" + newInst.getSize() + "]");
				if(newInst.getVols() != null && newInst.getVols().size() > 0){
					for(CloudVolume vol : newInst.getVols()){
						System.out.println("\t\t" + vol.getName() + ":"+vol.getSize());
						vols.put(vol.getName(), vol.getSize());
					}
				}

				// Tier ids are keyed by lower-case tier name, which is why the lookup lower-cases
				// getTierName().
				Map<String,String> tiers = newProj.getSubProjectTiersByName(newInst.getSubprojectName());
				// The environment is "prod" or "Nonprod" depending on prod. The volume flag is
				// true only when the source instance has volumes.
				String instReturn = capi.createCloudServer((String)inst.get("name"), (String)inst.get("site"), 
						newInst.getSize(),	(String)((Map<String,Object>)inst.get("image")).get("id"), newInst.getTierName(), tiers.get(newInst.getTierName().toLowerCase()),
						newProj.getName(), newProj.getId(), newInst.getSubprojectName(), newProj.getSubProjectIdByName(newInst.getSubprojectName()), 
						(prod?"prod":"Nonprod"), 
						new HashMap<String,String>(), (String)inst.get("domainDelegation"), "", (newInst.getVols() != null && newInst.getVols().size() > 0), 
						vols, new HashMap<String,String>(), new HashMap<String,String>(),new HashMap<String,List<Map<String,String>>>(),"");
				if(instReturn != null){
					// give the new server time to come up before attaching storage
					int i = 12;
					// 12 passes of 10 seconds each add up to about two minutes.
					while(i>0){
						Thread.sleep(10000);
						i--;
					}
					String instJson = instReturn;
					Map<String,Object> instproj = RESTUtil.jsonToObjectMap(instJson);
					
					String instId = instproj.get("id").toString();
					for(String key : vols.keySet()){
						// i starts at 10 and decreases after each attempt, with a break once it
						// drops below zero, so each volume gets at most 11 attempts with a
						// 5-second pause after every one.
						i = 10;
						String res = null;
						while(res == null){
							res = capi.createCloudStorage(instId, key, (String)inst.get("site"), vols.get(key));
							Thread.sleep(5000);
							i--;
							if(i < 0)
								break;
						}
					}
				}
				// The source tier's access rules are only printed, not recreated.
				String tierId = newInst.getTierId();
				if(tierId != null){
					Map<String,CloudTierAccess> tierAccesses = this.mcu.getTierAccessFromCloud(tierId);
					if(tierAccesses != null && tierAccesses.size() > 0){
						for(String key : tierAccesses.keySet()){
							CloudTierAccess acc = tierAccesses.get(key);
							System.out.println("\t\t\t"+acc.getName()+","+acc.getUserSrc()+","+acc.getUserDest()+","+acc.getPort()+","+acc.getProtocol());
						}
					}
				}
			}	
			result = newname;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Takes a project object from a script and copies it by its id.
	 */
	public Object copyProject(Object proj, String newname, boolean prod){
		CloudProject project = (CloudProject)Context.jsToJava(proj, CloudProject.class);
		return copyProject(project.getId(), newname, prod);
	}
	
	/**
	 * Prints the raw instance JSON and always returns null.
	 */
	public Object getInstances(String id){
		String result = this.capi.getInstancesByProject(id);
		System.out.println(result);
		
		return null;
	}
	
	
}
