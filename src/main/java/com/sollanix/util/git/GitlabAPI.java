/*
 * Wraps the GitLab REST API for groups, projects, branches, repository files, CI/CD variables,
 * pipeline schedules, trigger tokens and runners. Most methods build a JSONRequest against
 * baseURL, add fields, issue a get, post, put or delete, and wrap the returned maps in Gitlab*
 * objects. triggerPipeline instead posts a hand-built form body through RESTUtil. baseURL is fixed
 * at construction, and sessionToken is the fallback credential for methods that pass their token
 * through resolveToken. Compound calls such as findOrCreateGroup, findOrCreateProject and the
 * directory form of addFile chain a search or file walk into one or more create requests.
 */
package com.sollanix.util.git;

import com.sollanix.util.gitlab.GitlabFile;
import com.sollanix.util.gitlab.GitlabGroup;
import com.sollanix.util.gitlab.GitlabObject;
import com.sollanix.util.gitlab.GitlabProject;
import com.sollanix.util.gitlab.GitlabReturn;
import com.sollanix.util.gitlab.GitlabSchedule;
import com.sollanix.util.gitlab.GitlabTreeItem;
import com.sollanix.util.network.RESTUtil;
import com.sollanix.util.network.json.JSONRequest;
import com.sollanix.util.string.StringUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GitlabAPI {
	/**
	 * Normalised by the three-argument constructor to end with "/", so "api/" can be appended
	 * without a doubled or missing separator.
	 */
	private String hostURL;
	private  String baseVersion;  //v4
	private String baseURL;  //$GITLAB_HOST_URL + api/ + v4
	
	private String sessionToken = null; //this is the session token used for all calls (can be overridden to each API call)
	
	/**
	 * Timezone names in the form sent as cron_timezone by createPipelineSchedule.
	 */
	public static final String CRON_TIMEZONE_US_CENTRAL = "Central Time (US & Canada)";
	public static final String CRON_TIMEZONE_US_EASTERN = "Eastern Time (US & Canada)";
	public static final String CRON_TIMEZONE_US_MOUNTAIN = "Mountain Time (US & Canada)";
	public static final String CRON_TIMEZONE_US_PACIFIC = "Pacific Time (US & Canada)";
	/**
	 * A five-field cron expression in the same format that createPipelineSchedule sends as cron.
	 */
	public static final String CRON_SCHEDULE_DEFAULT = "0 1 * * *";
	
	public GitlabAPI(){
		// If GITLAB_HOST_URL is unset, hostURL is null and the endsWith call in the three-argument
		// constructor throws a NullPointerException.
		this(System.getenv("GITLAB_HOST_URL"));
	}
	public GitlabAPI(String hostURL){
		this(hostURL, "v4");
	}
	public GitlabAPI(String hostURL, String version){
		this.hostURL = hostURL;
		this.baseVersion = version;
		if(!this.hostURL.endsWith("/")) this.hostURL += "/";
		this.baseURL = this.hostURL + "api/"+this.baseVersion;
	}
	
	/**
	 * Returns the groups already found for groupPath. Otherwise it creates the last path segment
	 * under the parent group and searches again, returning null if no parent matches.
	 */
	public List<GitlabGroup> findOrCreateGroup(String token, String groupPath, String groupName){
		List<GitlabGroup> gitlabGroups = findGroup(token, groupPath);
		if(gitlabGroups != null && gitlabGroups.size() >0) {
			return gitlabGroups;
		}
		else {
			gitlabGroups = null;
		}
		
		// For "a/b/c" the parent is "a/b" and the new group is "c". A path without "/" makes
		// lastIndexOf return -1, and substring(0, -1) throws.
		String parentGroup = groupPath.substring(0, groupPath.lastIndexOf("/"));
		String groupNewName = groupPath.substring(groupPath.lastIndexOf("/")+1);
		
		if(parentGroup != null && parentGroup.length() >0) {
			List<GitlabGroup> parentGitlabGroups = findGroup(token, parentGroup);
			if(parentGitlabGroups != null) {
				for(GitlabGroup curGitlabGroup : parentGitlabGroups) {
					// The search can return several groups, so only an exact path match is used as
					// the parent.
					if(curGitlabGroup.getPath().equals(parentGroup)) {
						GitlabGroup data = createGroup(token, curGitlabGroup.getId(), groupNewName, groupName);
						if(data != null) {
							// The group is looked up again by its full path so the caller gets the
							// same list form as the found case.
							gitlabGroups = findGroup(token, groupPath);
						}
						break;
					}
				}
			}
		}
		
		return gitlabGroups;
	}
	
	public List<GitlabGroup> findGroup(String token, String search){
		// The explicit token is used if given, otherwise the session token. Each returned JSON
		// object becomes one GitlabGroup.
		JSONRequest request = new JSONRequest(this.baseURL + "/groups", resolveToken(token));
		request.add("search", search);
		List<Map<String, Object>> data = request.get(true);
		
		List<GitlabGroup> gitlabGroups = new ArrayList<GitlabGroup>();
		for(Map<String, Object> group : data) {
			gitlabGroups.add(new GitlabGroup(group));
		}
		return gitlabGroups;
	}
	

	public List<GitlabProject> findProject(String token){
		return findProject(token, null);
	}
	
	public List<GitlabProject> findProject(String token, String search){
		JSONRequest request = new JSONRequest(this.baseURL + "/projects", resolveToken(token));
		request.add("search", search);
		List<Map<String, Object>> data = request.get(true);
		
		List<GitlabProject> gitlabProjects = new ArrayList<GitlabProject>();
		for(Map<String, Object> project : data) {
			gitlabProjects.add(new GitlabProject(project));
		}
		return gitlabProjects;
	}
	
	//Get a list of repository branches from a project
	public  List<GitlabObject> getBranches(String token, String id) {
		List<GitlabObject> gitlabBranches = new ArrayList<GitlabObject>();
		
		JSONRequest request = new JSONRequest(this.baseURL + "/projects/"+id+"/repository/branches", resolveToken(token));
		for(Map<String,Object> branch : request.get(true)) {
			gitlabBranches.add(new GitlabObject(branch));
		}
		
		return gitlabBranches;
	}
	
	
	/**
	 * The same name is used for both the display name and the URL path of the new group.
	 */
	public GitlabGroup createGroup(String token, String parentId, String name, String description) {
		JSONRequest request = new JSONRequest(this.baseURL + "/groups", resolveToken(token));
		request.add("name", name);
    	request.add("path", name);
    	request.add("description", description);
    	request.add("parent_id", parentId);
		Map<String, Object> data = request.post();
		return new GitlabGroup(data);
	}
	
	/**
	 * A single search hit is returned whatever its group. With several hits it tries to pick one
	 * by group_id. With none, or no pick, it creates the project under group_id.
	 */
	public GitlabProject findOrCreateProject(String token, String group_id, String name, String description){
		GitlabProject gitlabProject = null;
		
		List<GitlabProject> projects = findProject(token, name);
		if(projects != null && projects.size() >0) {
			if(projects.size() ==1) {
				return projects.get(0);
			}else { //multiple found
				for(GitlabProject curProject : projects) {
					if(((String)curProject.get("")).equals(group_id)) {
						return curProject;
					}
				}
			}
		}
		
		gitlabProject = createProject(token, group_id, name, description);
		
		return gitlabProject;
	}
	
	
	//Create new project under the given namespace.
	public GitlabProject createProject(String token, String group_id, String name, String description) {
		JSONRequest request = new JSONRequest(this.baseURL + "/projects", resolveToken(token));
    	request.add("name", name);
    	request.add("description", description);
    	request.add("name", name);
    	request.add("namespace_id", group_id);
    	// The project is created with a README so the default branch exists and files or branches
    	// can be added straight away.
    	request.add("initialize_with_readme", "true");
    	Map<String, Object> response = request.post();
    	return new GitlabProject(response);
	}
	
	/* Create a branch for a given project.
	*
	*@param  token     The token to use to authentication the HTTP request
	*@param  projectID       The project id (prime key for the project)
	*@param  branch     The target new branch name
	*@param  ref 	The source branch or commit sha
	*@return        The created branch
	*/	
	public GitlabObject createBranch(String token, String projectID, String branch, String ref) {
		JSONRequest request = new JSONRequest(this.baseURL + "/projects/"+projectID+"/repository/branches", resolveToken(token));
    	request.add("branch", branch);
    	request.add("ref", ref);

    	Map<String, Object> response = request.post();
    	return new GitlabObject(response);
	}
	
	/**
	 * Sends one attribute per call, so setting several project settings needs several PUTs.
	 */
	public GitlabReturn updateProject(String token, String projectID, String key, String value) {
		JSONRequest request = new JSONRequest(this.baseURL + "/projects/"+projectID, resolveToken(token));
		request.add(key, value);
    	Map<String, Object> response = request.put();
    	return new GitlabReturn(response);
	}
	
	
	/**
	 * Depth-first walk that collects plain files only. Directory order follows File.listFiles,
	 * which guarantees no order.
	 */
	private void getFilesRecursive(File parentDir, List<File> fileList) {
		if (parentDir.isDirectory()) {
			for (File file : parentDir.listFiles()) {
				getFilesRecursive(file, fileList);
			}
		}
		else {
			fileList.add(parentDir);
		}
	}
	
	//Create a new file in the repository of a project.
	//<base64_content> = base64.b64encode("file content")
	
	public GitlabReturn addFile(String token, String projectID, String targetBranch, File sourceFile) {
		GitlabReturn response = null;
		if(sourceFile != null && sourceFile.exists()) {
			if(sourceFile.isDirectory()) { //this is a directory  let's get all files under this directory
				List<File> fileList = new ArrayList<File>();
				for (File file : sourceFile.listFiles()) {
					getFilesRecursive(file, fileList);
		        }
				File[] files = fileList.toArray(new File[fileList.size()]);
				if(files != null) {
					for(File file : files) {
						if(file.isFile()) {
							// The relative folder is the parent path with the source path removed.
							// For source "/tmp/site", "/tmp/site/css/a.css" gives "/css", and the
							// six-argument overload turns that into "css/". Files directly under
							// the source give "" and land at the root.
							response = addFile(token, projectID, file.getName(), file.getParent().replace(sourceFile.getPath(), ""), targetBranch, StringUtil.readFileToBase64String(file));
						}
					}
				}
			}
			else { //single file
				// A single file goes to the repository root under its own name, since the
				// five-argument overload passes no location.
				response = addFile(token, projectID, sourceFile.getName(), targetBranch, StringUtil.readFileToBase64String(sourceFile));
			}
		}
		
		return response;
	}	
	
	public GitlabReturn addFile(String token, String projectID, String fileLocation, String targetBranch, String base64Content) {
		return addFile(token, projectID, fileLocation, null, targetBranch, base64Content);
	}
	
	//Create a new file in the repository of a project.
	public GitlabReturn addFile(String token, String projectID, String fileName, String location, String targetBranch, String base64Content) {
		String path = "";
		if(location != null && location.length() >0) {
			// Backslashes become "/" so Windows-style locations map onto repository paths. A
			// leading "/" is dropped so the path does not start with an empty segment.
			String folder = location.replace("\\", "/");
			if(folder.startsWith("/")) {
				folder = folder.substring(1);
			}
			path +=(folder+"/");
			// GitLab takes the whole file path as one URL segment, so separators are sent as %2F.
			// Location "\docs\api" with file "read me.md" gives "docs%2Fapi%2Fread%20me.md".
			path = path.replace("/", "%2F");
		}
		System.out.println("PATH("+location+"):"+path);
	   	// Only spaces in the file name are escaped here. Other reserved characters go into the URL
	   	// unchanged.
	   	JSONRequest request = new JSONRequest(this.baseURL + "/projects/"+projectID+"/repository/files/"+path+fileName.replace(" ", "%20"), token);
    	request.add("branch", targetBranch);
    	request.add("author_email", "automation@tools.example");
    	request.add("author_name", "Automation Created");
    	request.add("content", base64Content);
    	request.add("commit_message", "Automation Created");
    	request.add("encoding", "base64");

		Map<String, Object> response = request.post();
		return new GitlabReturn(response);
	}	
	


	/**
	 * Chooses whether the id passed to the variable methods names a project or a group.
	 */
	public enum VariableContext {PROJECT, GROUP};
	/**
	 * Creates an environment-type variable that is unprotected, unmasked, not raw, and available
	 * to every environment scope ("*").
	 */
	public GitlabReturn createVariable(VariableContext context, String token, String projectId, String variableName, String variableValue, String description) {
		String baseAPILevel = this.baseURL + "/projects/";
		if(context == VariableContext.GROUP) {
			baseAPILevel = this.baseURL + "/groups/";
		}
		JSONRequest request = new JSONRequest(baseAPILevel +projectId+"/variables", token);
    	request.add("key", variableName);
    	request.add("variable_type", "env_var");
    	request.add("value", variableValue);
    	request.add("protected", "false");
    	request.add("masked", "false");
    	request.add("raw", "false");
    	request.add("environment_scope", "*");
    	request.add("description", description);

		Map<String, Object> response = request.post();
		return new GitlabReturn(response);
	}	

	public GitlabReturn updateVariable(VariableContext context, String token, String projectId, String variableName, String variableValue) {
		String baseAPILevel = this.baseURL + "/projects/";
		if(context == VariableContext.GROUP) {
			baseAPILevel = this.baseURL + "/groups/";
		}
		// The variable key is part of the URL, and only its value is changed.
		JSONRequest request = new JSONRequest(baseAPILevel +projectId+"/variables/"+variableName, token);
    	request.add("value", variableValue);
    	
		Map<String, Object> response = request.put();
		return new GitlabReturn(response);
	}
	
	/**
	 * Issues one POST per map entry in keySet order and discards each response. It always returns
	 * an empty GitlabReturn, and a null map throws.
	 */
	public GitlabReturn createPipelineScheduleVariables(String token, String sessionToken, String projectId, String scheduleId, Map<String,String> preDefinedVariables) {
		for(String key : preDefinedVariables.keySet()) {
			createPipelineScheduleVariable(token, sessionToken, projectId, scheduleId, key, preDefinedVariables.get(key));
		}
		return new GitlabReturn(new HashMap<String, Object>());
	}	
	
		public GitlabReturn createPipelineScheduleVariable(String token, String sessionToken, String projectId, String scheduleId, String key, String value) {
			JSONRequest request = new JSONRequest(this.baseURL + "/projects/"+projectId+"/pipeline_schedules/"+scheduleId+"/variables", token);
	    	// The sessionToken argument goes in the request body as a field named token, separate
	    	// from the token used to authorise the request.
	    	request.add("token", sessionToken);
	    	request.add("key", key);
	    	request.add("variable_type", "env_var");
	    	request.add("value", value);

			Map<String, Object> response = request.post();
			return new GitlabReturn(response);
		}	
	
	public GitlabSchedule createPipelineSchedule(String token, String sessionToken, String target_projectId, String branch, String cronSchedule, String cronTimezone, String active, String description) {
		JSONRequest request = new JSONRequest(this.baseURL + "/projects/"+target_projectId+"/pipeline_schedules", token);
    	request.add("token", sessionToken);
    	request.add("id", target_projectId); //what project is this pipeline to deploy from?
    	request.add("description", description);
    	request.add("ref", branch);  //main
    	request.add("cron", cronSchedule); //"0 1 * * *" every day at 1am
    	request.add("cron_timezone", cronTimezone); //"Eastern Time (US & Canada)"
    	request.add("active", active);//"true"
    	
    	Map<String, Object> response = request.post();
    	return new GitlabSchedule(response);	
	}	
	
	/**
	 * Enables an existing runner, by id, on the given project.
	 */
	public GitlabReturn addPipelineRunner(String token, String projectID, String runnerId) {
		//add the runner
		JSONRequest request = new JSONRequest(this.baseURL + "/projects/"+projectID+"/runners", token);
    	request.add("runner_id", runnerId);

		Map<String, Object> response = request.post();
		return new GitlabReturn(response);
		
	}

	//List the repository tree of a project, following the paged responses.
	public Map<String, GitlabTreeItem> getProjectFiles(String token, String projectID, String path){
		// Uses "main" as the branch when the caller gives none.
		String branch = "main";
		return getProjectFiles(token, projectID, path, branch);
	}
	
	public Map<String, GitlabTreeItem> getProjectFiles(String token, String projectID, String path, String branch){
		// Keyed by repository path in a TreeMap, so entries come back sorted and a repeated path
		// keeps only its latest item.
		Map<String, GitlabTreeItem> gitlabLocations = new TreeMap<String, GitlabTreeItem>();
		
		// Case-insensitive so "X-Next-Page" is found whatever case the server uses for the header
		// name.
		Map<String, String> respHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		
		JSONRequest request = new JSONRequest(this.baseURL + "/projects/"+projectID+"/repository/tree", token);
		
		int pageCount = 1;
		while(pageCount >0) {
			request.add("path", path);
			request.add("recursive", "true");
			request.add("ref", branch); 
	    	request.add("page", ""+pageCount); 
	    	request.add("per_page", "100");
	    	// Cleared before each page so a next-page value from the previous response cannot be
	    	// read again and repeat the loop.
	    	respHeaders.clear();
	    	List<Map<String, Object>> data = (List)request.get(true, respHeaders);
	    	for (Map<String, Object> item : data) {
	    		gitlabLocations.put((String)item.get("path"), new GitlabTreeItem(item));
	    	}
	    	
    		pageCount=0;
	    	String nextPage = respHeaders.get("X-Next-Page");
	    	if(nextPage != null && nextPage.length() >0) {
	    		// For example, page 1 returning X-Next-Page "2" fetches page 2. An empty or
	    		// missing header on the last page leaves pageCount at 0 and ends the loop. A
	    		// non-numeric value throws NumberFormatException.
	    		pageCount = Integer.parseInt(nextPage);
	    	}
		}
		
		return gitlabLocations;
	}
	
	public GitlabFile getProjectFile(String id, String filePath){
		// A null token makes resolveToken fall back to the session token.
		return getProjectFile(null,id,filePath,"main");
	}
	
	public GitlabFile getProjectFile(String token, String id, String filePath){
		return getProjectFile(token,id,filePath,"main");
	}
	
	public GitlabFile getProjectFile(String token, String id, String filePath, String branch){
		// The whole file path is one URL segment, so "src/App.java" is sent as "src%2FApp.java".
		JSONRequest request = new JSONRequest(this.baseURL + "/projects/"+id+"/repository/files/" + filePath.replace("/", "%2F"), resolveToken(token));
    	request.add("ref", branch);
		Map<String, Object> data = request.get();
		
		if(data != null) {
			return new GitlabFile(data);
		}
		// Null when the request returns no data, so callers must check before use.
		return null;
	}
	
	public GitlabReturn unprotectBranch(String token, String projectId, String branchName) {
		JSONRequest request = new JSONRequest(this.baseURL + "/projects/"+projectId+"/protected_branches/"+branchName, token);
		// A null result from delete, such as an empty body, becomes an empty map so the caller
		// always gets a GitlabReturn.
		Map<String, Object> data = (Map) request.delete();
		
		if(data == null) {
			data = new HashMap<String,Object>();
		}
		return new GitlabReturn(data);
	}	
	
	public GitlabReturn createPipelineTriggerToken(String token, String projectId, String description) {
		JSONRequest request = new JSONRequest(this.baseURL + "/projects/"+projectId+"/triggers", token);
		request.add("description", description);
		
		Map<String, Object> data = request.post();
		return new GitlabReturn(data);
	}
	
	//Polls the pipeline status every 5 seconds until it is no longer running
	public boolean waitPipelineRunning(String token, String projectId, String pipelineId) {
		boolean isRunning = false;
		GitlabReturn gitlabReturn = null;
		
		while(true) {
			try {
				System.out.println("waitPipelineRunning["+pipelineId+"] waiting...");
				Thread.sleep(5*1000);
	
				gitlabReturn = getPipelineStatus(token, projectId, pipelineId);
				isRunning = "running".equals((String)gitlabReturn.get("status"));
				if(!isRunning) {
					break;
				}			
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		System.out.println("waitPipelineRunning["+pipelineId+"] COMPLETE...");
		return true;
	
	}
	
	public GitlabReturn getPipelineStatus(String token, String projectId, String pipelineId) {
		JSONRequest request = new JSONRequest(this.baseURL + "/projects/"+projectId+"/pipelines/"+pipelineId, token);
		
		Map<String, Object> data = request.get();
		return new GitlabReturn(data);
	}
	
	public List<GitlabReturn> getPipelineTokens(String token, String projectId) {
		String path = this.baseURL + "/projects/"+projectId+"/triggers";
		JSONRequest request = new JSONRequest(path, resolveToken(token));
		// Uses resolveToken, so a null token lists triggers with the session token.
		List<Map<String, Object>> responseTokens = request.get(true);
		
		List<GitlabReturn> gitlabTokens = new ArrayList<GitlabReturn>();
		for(Map<String, Object> returnTokens : responseTokens) {
			gitlabTokens.add(new GitlabReturn(returnTokens));
		}
		
		return gitlabTokens;
	}

	/**
	 * Returns the first trigger whose description matches exactly, or null if none does. A null
	 * description throws on equals.
	 */
	public GitlabReturn findPipelineToken(String token, String projectId, String description) {
		GitlabReturn pipelineToken = null;
		List<GitlabReturn> scheduledPipelines = getPipelineTokens(token, projectId);
		if(scheduledPipelines != null) {
			for(GitlabReturn curPipelineSchedule : scheduledPipelines) {
				if(description.equals((String)curPipelineSchedule.get("description"))) {
					pipelineToken = curPipelineSchedule; 
					break;
				}
			}
		}
		
		return pipelineToken;
	}
	
	/**
	 * Form-encodes a value as UTF-8, so "a b&c" becomes "a+b%26c". If encoding throws, the raw
	 * value is returned.
	 */
	private String encodeValue(String value) {
    		String data = value;
	    	try {
	            data =  URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
	        } catch (UnsupportedEncodingException ex) {
	            ex.printStackTrace();
	        }
	    	return data;
	}
	// token - session token
	// token_trigger - pipeline trigger token
	public GitlabReturn triggerPipeline(String token, String token_trigger, String projectId, String ref, Map<String,String> variables) {
		String buffer="";
		Map<String, String> headers = new HashMap<String, String>();
		String jsonResponse = null;
		RESTUtil.ResponseCode responseCode = new RESTUtil.ResponseCode();
		
		if(variables != null) {
			for(String key : variables.keySet()) {
				// Each variable becomes a form field "variables[KEY]=value". Only the value is
				// encoded, not the key.
				buffer+="variables["+key+"]="+encodeValue(variables.get(key))+"&";
			}
		}
		
		buffer+="token="+token_trigger+"&";
		// With variables {ENV: "qa 1"}, trigger token T and ref main, the body is
		// "variables[ENV]=qa+1&token=T&ref=main".
		buffer+="ref="+ref;
		
	    headers.put("Content-Type", "application/x-www-form-urlencoded");
	    headers.put("Authorization", "Bearer "+token);
	    responseCode.disableBlindSSLSocket = true;
	    jsonResponse = RESTUtil.executePOSTCommand(this.baseURL + "/projects/"+projectId+"/trigger/pipeline", buffer,
					  null, headers, responseCode);	
	    if(jsonResponse == null) {
	    	// A null response is replaced by an empty JSON object, so the parse yields an empty
	    	// map instead of failing.
	    	jsonResponse = "{}";
	    }
    	return new GitlabReturn(RESTUtil.jsonToObjectMap(jsonResponse));		
	}
	public GitlabReturn playScheduledPipeline(String token, String ignore, String projectId, String scheduleId) {
		// Runs the schedule at once, independent of its cron timing.
		JSONRequest request = new JSONRequest(this.baseURL + "/projects/"+projectId+"/pipeline_schedules/"+scheduleId+"/play", token);
    	Map<String, Object> response = request.post();
    	return new GitlabReturn(response);	
	}
	
	public List<GitlabReturn> getScheduledPipelines(String token, String projectId) {
		List<GitlabReturn> gitlabSchedule = null;
		JSONRequest request = new JSONRequest(this.baseURL + "/projects/"+projectId+"/pipeline_schedules", token);
		List<Map<String,Object>> data = request.get(true);
		gitlabSchedule = toGitlabReturn(data);
		return gitlabSchedule;
	}
	
	/**
	 * Wraps each response map in a GitlabReturn, keeping list order.
	 */
	private static List<GitlabReturn> toGitlabReturn(List<Map<String,Object>> dataList) {
		List<GitlabReturn> gitlabReturns = new ArrayList<GitlabReturn>();
		for(Map<String,Object> data : dataList) {
			gitlabReturns.add(new GitlabReturn(data));
		}
		return gitlabReturns;
	}
	
	
	
	public String getVersion() {
		return this.baseVersion;
	}
	
	public String getURL() {
		return this.baseURL;
	}
	
	/**
	 * An explicit token always wins. Otherwise the session token is used, which stays null until
	 * setSessionToken is called.
	 */
	private String resolveToken(String token) {
		if(token != null) {
			return  token;
		}
		return this.sessionToken;
	}
	
	public String getSessionToken() {
		return this.sessionToken;
	}
	public void setSessionToken(String token) {
		this.sessionToken = token;
	}

    //#########################################################################
	// this is for gitlab API argument transmit - json
    //#########################################################################
	public static class JSONArguments extends HashMap{
		public JSONArguments add(String key, String value) {
			put(key, value);
			return this;
		}
	}
	public static JSONArguments getArgs() {
		return new JSONArguments();
	}
	
	public static String getRepoShortName(String repoURL) {
		return repoURL.substring(repoURL.lastIndexOf("/")+1).replace(".git", "");
	}
	public static String getRepoFullPath(String repoURL) {
		String repoShortName = repoURL.substring(repoURL.indexOf("//")+2);
		return repoShortName.substring(repoShortName.indexOf("/")+1);
	}	
	public static String getRepoPrefix(String repoURL) {
		String repoShortName = repoURL.substring(repoURL.indexOf("//")+2);
		repoShortName = repoShortName.substring(repoShortName.indexOf("/")+1);
		return repoShortName.substring(0, repoShortName.lastIndexOf("/"));
	}	

	
	
}
