/*
 * Reads a YAML build configuration and drives a cloud API through CloudAPI, either to build
 * servers or to print and change projects, users, tiers, roles and instances. main parses the
 * flags into a CommandLineMapper and finds the config, cloning a Git repository first when -c is a
 * URL. Then it either runs the build path (project creation, role changes, one instance per build
 * entry, event polling, volumes, network rules) or runs a single listing or role action. Lookups
 * go through caches built from the API's JSON arrays: projects and tiers keyed by name, users
 * keyed by email. In build mode the one mapper is working state that each build entry overwrites.
 */
package com.sollanix.cloudapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.sollanix.cloudapi.model.CloudBuild;
import com.sollanix.cloudapi.model.CloudProject;
import com.sollanix.cloudapi.model.CloudSize;
import com.sollanix.util.console.CommandLineArgs;
import com.sollanix.util.git.DRGitUtil;
import com.sollanix.util.network.RESTUtil;
import com.sollanix.util.string.DRStringUtil;
import com.sollanix.util.yml.YamlFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Tool that uses command line options to automate installations
 *
 */
public class CloudToolV2
{
	/**
	 * Default config file name. It is the default value of -c and is used to build the fallback
	 * path in the working directory.
	 */
	private static final String configFixedName = "cloudtool.yml";
	private static CommandLineArgs commandline = null;
	

	/**
	 * Command line entry point
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		// Set only when -c names a Git URL. A non-null value later makes the build branch push its
		// captured output back to that repository.
		File tempDir = null;
		
		// Each addArgumentField/addSwitchField call below names a public field of this object as
		// its second argument. main reads the parsed values from these fields once attach has run.
		CommandLineMapper mapper = new CommandLineMapper();
		
		// The whole run sits in one try, so an unexpected exception is printed and main returns
		// normally instead of exiting with a status.
		try{
			//Create the commandline Arguments object and specify at least one field
			CommandLineArgs commandline = new CommandLineArgs(mapper)
					.addArgumentField("-c", "config", CloudToolV2.configFixedName, "The name of the config yml file or the URL to a repo containing a build.yml file.  Default is: "+CloudToolV2.configFixedName)
					.addSwitchField("--verbose", "verbose", false, "Turn on verbose output.")
					.addSwitchField("-v", "verbose", false, "Turn on verbose output.")
					.addSwitchField("--vv", "veryverbose", false, "Turn on VERY verbose output.")
					.addSwitch("-n", false, "Turn off headers.")
					.addSwitchField("--out-csv", "outCSV", false, "Output CSV data.")
					.addSwitchField("--out-json", "outJSON", false, "Output JSON data.")
					.addSwitchField("--out-xls", "outExcel", false, "Output Excel workbook.")
					.addSwitchField("--as-cid", "getCloudId", false, "Return cloud ids.")
					.addSwitchField("--cloud-build", "cloudBuild", false, "Use config yml (-c) to initiate a cloud build.")
					.addSwitchField("--cloud-instances", "cloudInstances", false, "Return list of cloud instances for a project.")
					.addSwitchField("--cloud-projects", "cloudProjects", false, "Return list of cloud projects for a user.")
					.addSwitchField("--cloud-subprojects", "cloudSubprojects", false, "Return list of cloud subprojects for a key.")
					.addSwitchField("--cloud-tiers", "cloudTiers", false, "Return list of cloud tiers for a project and subproject.")
					.addSwitchField("--cloud-users", "cloudUsers", false, "Return a list of all users.")
					.addSwitchField("--cloud-roles", "cloudRoles", false, "Return a list of all roles for a project. (--cloud-project)")
					.addSwitchField("--add", "cloudAdd", false, "Add a specified object.")
					.addSwitchField("--delete", "cloudDelete", false, "Remove a specified object")
					.addSwitchField("--cloud-compliance", "cloudCompliance", false, "Enable audit-able compliance.")
					
					.addArgumentField("--cloud-master", "cloudMaster", "", "Specify the name of a master configuration.")
					.addArgumentField("--cloud-name", "cloudName", "", "Specify the name of a cloud instance.")
					.addArgumentField("--cloud-tag", "cloudTag", "", "Specify a tag(s) of a cloud instance. Format is tag=value")
					.addArgumentField("--cloud-site", "cloudSite", "", "Specify the site of a cloud instance.")
					.addArgumentField("--cloud-size", "cloudSize", "", "Specify the size of a cloud instance.")
					.addArgumentField("--cloud-image", "cloudImage", "", "Specify the image for a cloud instance.")
					.addArgumentField("--cloud-app-id", "cloudAppId", "", "Specify the appid for a cloud instance(s).")
					.addArgumentField("--cloud-compliance", "cloudCompliance", "", "Specify the compliance, audit or non-audit.")
					.addArgumentField("--cloud-role", "cloudRole", "", "Specify the project role.")
					.addArgumentField("--cloud-user", "cloudUser", "", "Specify the users email.")
					.addArgumentField("--cloud-tier", "cloudTier", "", "Specify the tier name for a cloud instance.")
					.addArgumentField("--cloud-tier-id", "cloudTierId", "", "Specify the tier id name for a cloud instance.")
					.addArgumentField("--cloud-project", "cloudProject", "", "Specify the project name for a cloud instance.")
					.addArgumentField("--cloud-project-id", "cloudProjectId", "", "Specify the project id name for a cloud instance.")
					.addArgumentField("--cloud-subproject", "cloudSubproject", "", "Specify the subproject name for a cloud instance.")
					.addArgumentField("--cloud-subproject-id", "cloudSubprojectId", "", "Specify the subproject id name for a cloud instance.")
					.addArgumentField("--cloud-key", "apiKey", "", "Specify the API key to access cloud api server.")
					.addArgumentField("--cloud-host", "apiHost", "", "Specify the API host name of cloud api server.")
					.addArgumentField("--vol-name", "cloudVolName", "", "Specify the volume name of a cloud storage.")
					.addArgumentField("--vol-site", "cloudVolSite", "", "Specify the volume site of a cloud storage.")
					.addArgumentField("--vol-size", "cloudVolSize", "", "Specify the volume size of a cloud storage.")
					.addSwitch("--envtest", false, "This switch puts tool in test mode.")
					
				// finish the builder
				.attach(args);
			
			// Usage examples shown together with the generated help text.
			String usageString = "To use the config file to create cloud instances:\r\n" + 
					"	cbc -c ./cloudconfig.yml --cloud-build\r\n" + 
					"\r\n" + 
					"Alternately, a URL to a Git repository containing a build.yml file may be specified:\r\n" + 
					"	cbc -c https://git.example/group/managed-builds/buildmyservers.git  --cloud-build\r\n";
			
			commandline.setUsage(usageString);
			// -n is registered with addSwitch, which names no mapper field, so its state is read
			// with isSet and copied into displayHeaders by hand.
			mapper.displayHeaders = !commandline.isSet("-n");
			
			// Help and --envtest both exit with status 0 before any config file, Git or network
			// access takes place.
			if (commandline.isSet("--help"))
			{
				System.out.println(commandline.getHelp());
				System.exit(0);
			}
		
	
			if (commandline.isSet("--envtest"))
			{
				System.out.println("Exiting on envtest...");
				System.exit(0);
			}
			
			
			Object instances = null;
			
			// Fallback location of cloudtool.yml. On Windows it is an absolute path under
			// user.dir; on other systems it is relative to the working directory.
			String configPath = null;
			
			// check for windows
			if (System.getProperty("os.name") != null && System.getProperty("os.name").toLowerCase().contains("windows"))
			{
				// get current directory
				configPath = System.getProperty("user.dir")+"\\"+CloudToolV2.configFixedName;
			}
			else
			{
				configPath = "./"+CloudToolV2.configFixedName;
			}
			
			
			// A value supplied through -c replaces the fallback path.
			if (mapper.config != null)
			{
				configPath = mapper.config;
				
				if (configPath.toLowerCase().startsWith("http"))
				{
					// A random UUID directory under java.io.tmpdir gives every run its own clone
					// target, so repeated runs do not clash.
					String uuid = UUID.randomUUID().toString();
					String tmpdir = System.getProperty("java.io.tmpdir");
					
					tempDir = new File(tmpdir + File.separator + uuid);
					
					// Clones the repository into the temporary directory using the credentials
					// passed here. The clone must exist before listFiles can search it.
					DRGitUtil.cloneRepo(configPath, tempDir.getCanonicalPath(),  "git-user", "GIT_PASSWORD_PLACEHOLDER");
					
					// Only the top level of the clone is searched, and build.yml is matched
					// without regard to case. Subdirectories are not searched.
					File[] files = tempDir.listFiles(new FilenameFilter()
							{
								public boolean accept(File dir, String name) {
									return ("build.yml".equalsIgnoreCase(name));
								}
							}
					);
					
					// When no build.yml is found, configPath keeps the URL. The exists check below
					// then fails, and the "could not find" message goes to the redirected output.
					if (files.length > 0)
					{
						configPath = files[0].getCanonicalPath();
						System.out.println("Found build.yml: "+configPath);
					}
					
					// The output file sits inside the clone, so everything printed after the
					// redirect becomes part of what the build branch pushes back to the
					// repository.
					String csvName = tempDir.getCanonicalPath() + File.separator + "output.txt";
					
					// send output to file
					System.setOut(new PrintStream(new FileOutputStream(csvName)));
				}
			}
			
			String apiKey = mapper.apiKey;
			String host = mapper.host;
			
			// A missing config file ends the run with status 1, whether the file was local or
			// expected inside a clone.
			File configFile = new File(configPath);
			
			if (configFile.exists())
			{
				// --cloud-build runs the build path. Every other action loads the same file only
				// to read its env section.
				if (mapper.cloudBuild)
				{
					// Jackson's YAML factory binds the file straight to CloudBuildConfig. Parse
					// errors are caught by the catch at the end of this block.
					ObjectMapper mapper1 = new ObjectMapper(new YAMLFactory());
	
					try {
						CloudBuildConfig config = mapper1.readValue(configFile, CloudBuildConfig.class);
				
						if (config != null)
						{
							// The config's env map supplies the API key and host for this branch.
							// A missing env section throws here, and the catch below reports the
							// failure.
							String key = config.getEnv().get("apiKey");
							
							CloudAPI cloud = CloudAPI.getInstance(config.getEnv().get("host"), key);
							
							if (cloud != null)
							{
								// Only the first account returned is used. A null id makes
								// createNewProject skip project creation.
								String accountId = getAccount(cloud);
								
								// try to create a new project if it's in config
								if (config.getProject() != null)
								{
									// The project is created before the caches are built, so the
									// new project and its subprojects can be found by name in the
									// steps below.
									createNewProject(cloud, accountId, mapper, config.getProject());
								}
								
								// The projects cache holds each project under its exact name and a
								// lowercase, space-free form. The users cache maps email to id.
								Map<String, CloudProject> projects = cacheProjectIds(cloud.getProjects());
								Map<String, String> userids = cacheUserIds(cloud.getUsers());
								
								Map<String, CloudBuild> builds = config.getBuilds();
								
								if (builds != null)
								{
									// apply all of the "roles" to the project...
									if (config.getRoles() != null)
									{
										// Roles are applied to the project named by env "project".
										// An unknown name gives null, and assignProjectRoles then
										// does nothing.
										assignProjectRoles(cloud, projects.get(config.getEnv().get("project")), mapper, config.getRoles(),  userids);
									}
									
									// The builds are processed in the order the map gives them.
									// Jackson's default Map type keeps the document order of the
									// YAML.
									for(String buildName : builds.keySet())
									{
										System.out.println("build name:"+buildName);
										CloudBuild build = builds.get(buildName);
										if (build != null && cloud != null)
										{
											String buildTierId = null;
											
											// A field set on the build entry overrides the mapper.
											// A null field keeps the current mapper value, which
											// may have been left by an earlier build entry and not
											// by a flag.
											mapper.cloudName = build.getName() != null ? build.getName() : mapper.cloudName;
											mapper.cloudSite = build.getSite() != null ? build.getSite() : mapper.cloudSite;
											mapper.cloudSize = build.getSize() != null ? build.getSize() : mapper.cloudSize;
											mapper.cloudCpu = build.getCpu() != null ? build.getCpu() : mapper.cloudCpu;
											mapper.cloudMemory = build.getMemory() != null ? build.getMemory() : mapper.cloudMemory;
											mapper.cloudImage = build.getImage() != null ? build.getImage() : mapper.cloudImage;
											mapper.cloudProject = build.getProject() != null ? build.getProject() : mapper.cloudProject;
											// With no explicit projectId, the id comes from the
											// cache by project name. A name that is not in the
											// cache makes get return null, and the dereference
											// then throws, which ends all remaining builds through
											// the outer catch.
											mapper.cloudProjectId = build.getProjectId() != null ? build.getProjectId() : projects.get(mapper.cloudProject).getId();
											mapper.cloudSubproject = build.getSubproject() != null ? build.getSubproject() : mapper.cloudSubproject;
											// With no explicit subprojectId, the id is found by
											// subproject name inside the project resolved for the
											// project id.
											mapper.cloudSubprojectId = build.getSubprojectId() != null ? build.getSubprojectId() : projects.get(mapper.cloudProject).getSubProjectIdByName(mapper.cloudSubproject);
											mapper.cloudTier = build.getTier() != null ? build.getTier() : mapper.cloudTier;
											mapper.cloudTags = build.getTags() != null ? build.getTags() : mapper.cloudTags;
											mapper.cloudCompliance = build.getCompliance() != null ? build.getCompliance() : mapper.cloudCompliance;
											// Tiers are fetched again for each build entry and
											// narrowed to the current project and subproject,
											// because either one can change between entries.
											Map<String, String> tierIds = cacheTierIds(cloud.getTiers(), mapper.cloudProject, mapper.cloudSubproject);
	
											// Because tierIds holds tier names, lowercase names
											// and ids as keys, the build's tier field may give a
											// tier either by name or by id.
											mapper.cloudTierId = build.getTierId() != null ? build.getTierId() : tierIds.get(mapper.cloudTier);
											
											// A missing tier id is only logged. The instance
											// request is still sent, with a null tier id.
											if (mapper.cloudTierId == null)
											{
												System.out.println("cloudTierId == null");
											}
											
											// Unlike the other fields, cloudInit and cloudDomain
											// reset to empty strings, so they never carry over
											// from one build entry to the next.
											mapper.cloudInit = build.getCloudInit() != null ? build.getCloudInit() : "";
											mapper.cloudDomain = build.getCloudDomain() != null ? build.getCloudDomain() : "";
											
											checkProjectResources(cloud, builds, projects.get(mapper.cloudProject));
											
											// if cpu and mem are set, use those to override size
											if (mapper.cloudCpu != null && mapper.cloudCpu.length() > 0 && mapper.cloudMemory != null && mapper.cloudMemory.length() > 0)
											{
												mapper.cloudSize = findBestFit(cloud, mapper.cloudCpu, mapper.cloudMemory, mapper.cloudSize);
											}
											
											// The last argument is true only when the build entry
											// lists volumes. createInstance passes this flag on as
											// createCloudServer's final parameter.
											String instanceJSON = createInstance(cloud, mapper, (build.getVols() != null && build.getVols().size() > 0));
											
											String instanceId = null;
											
											if (instanceJSON != null)
											{
												Map<String, Object> result = null;;
												// The creation response must be a JSON object with
												// an "id". Without one, toString throws, and the
												// remaining builds are abandoned through the outer
												// catch.
												result = RESTUtil.jsonToObjectMap(instanceJSON);
												
												instanceId = result.get("id").toString();
												String events = "";

												// Polling makes at most 100 checks 5 seconds apart,
												// about 500 seconds in total. If "complete" never
												// shows up in the events text, the loop ends anyway
												// and volume creation still goes ahead.
												int cnt = 100;
												
												// wait for the instance build to complete
												while (!events.contains("complete") && cnt > 0)
												{
													cnt--;
													Thread.sleep(5000);
													
													events = getInstanceEvents(cloud, instanceId);
												}
												
												// create instance storage
												if (build.getVols() != null && build.getVols().size() > 0)
												{
													// Volumes are attached only after the wait, so the
													// instance id refers to a server whose build has
													// completed or has timed out.
													createInstanceStorage(cloud, instanceId, mapper, build.getVols());
												}
											}
											
										}
										
										// recache projects and user ids
										projects = cacheProjectIds(cloud.getProjects());
										// The project and user caches are fetched again after
										// every build entry, so later entries and the network step
										// see projects, subprojects and tiers created so far.
										userids = cacheUserIds(cloud.getUsers());
									}
									
									// add the network routes if enabled
									if (config.getNetwork() != null)
									{
										// Network rules run once, after all builds, so they can
										// refer to subprojects and tiers the builds created, using
										// the last refreshed projects cache.
										requestNetworkAccess(cloud, projects, config.getNetwork());					
									}
								}
								
							}
						}
					}
					catch (Exception e) {
						// Any exception ends the build loop at that entry. Execution still
						// continues to the flush and push below.
						e.printStackTrace();
						System.err.println("An error has occured creating servers.");
					}
					
					// Flushing before the push makes sure the redirected output file is complete
					// when it is committed.
					System.out.flush();
					
					if (tempDir != null)
					{
						// Commits the clone, including output.txt, and pushes it to the master
						// branch of the URL given with -c.
						DRGitUtil.push(tempDir, mapper.config, "master", "New Build Output", "git-user", "GIT_PASSWORD_PLACEHOLDER");
					}
				}
				else
				{
					// Returns null on any parse error, in which case nothing is printed and main
					// returns without an explicit exit.
					CloudBuildConfig build = loadCloudBuildConfig(configFile);
					
					if (build != null)
					{
						if (build.getEnv() != null)
						{
	
							Map<String, String> env = build.getEnv();
							
							if (env != null)
							{
								String key = env.get("apiKey");
								String hostName = env.get("host");
								
								// Both apiKey and host must be in env. Otherwise no action runs
								// and main returns normally.
								if (key != null && hostName != null)
								{
									Map<String, CloudProject> projectIds = null; 
									Map<String, String> userIds = null; 
									Map<String, String> userNames = null; 
									Map<String, String> userEmails = null; 
									
									CloudAPI cloud = CloudAPI.getInstance(hostName, key);
		
									if (cloud != null && key != null)
									{
										// The caches are built once here and shared by whichever
										// listing or role action runs.
										projectIds = cacheProjectIds(cloud.getProjects());
										userIds = cacheUserIds(cloud.getUsers());
										userNames = cacheUserNames(cloud.getUsers());
										userEmails = cacheUserEmails(cloud.getUsers());
										
										// The flags are tested in a fixed order, and only the
										// first one that is set runs. For example, --cloud-users
										// together with --cloud-tiers prints users only.
										if (mapper.cloudInstances) // --cloud-instances
										{
											// getInstances does its own filtering and printing.
											instances = getInstances(cloud, mapper);
										}
										else if (mapper.cloudProjects) // --cloud-projects
										{
											String projectJSON = cloud.getProjects();
											
											List projectList = RESTUtil.jsonArrayToMapList(projectJSON);
											
											if (projectList != null)
											{
												if (mapper.displayHeaders)
												{
													System.out.println("\nProjects for Current Key");
													System.out.println("==================================");
												}
												
												for (Object projectObj : projectList)
												{
													Map projectMap = (Map) projectObj;
													// Each line gives the name padded to 60 columns, the
													// id, and externalId padded to 5 columns.
													System.out.println( DRStringUtil.padEnd((String) projectMap.get("name"), ' ', 60) + " [" + projectMap.get("id") + "][" + DRStringUtil.pad((String) projectMap.get("externalId"), ' ', 5) + "]");
													
													if (mapper.verbose)
														System.out.println("   cpu:" + projectMap.get("cpuInUse") + "/" + projectMap.get("cpuLimit") + " mem:" + projectMap.get("memoryInUse") + "/" + projectMap.get("memoryLimit") + " vol:" + projectMap.get("volumesInUse") + "/" + projectMap.get("volumeLimit"));
													
													// When --cloud-subprojects is given together with
													// --cloud-projects, subprojects are nested under
													// each project here. Given alone, it reaches the
													// separate subprojects branch below.
													if (mapper.cloudSubprojects)
													{
														List subProjectList = (List) projectMap.get("subprojects");
														
														for (Object subprojectObj : subProjectList)
														{
															Map subprojectMap = (Map) subprojectObj;
															
															System.out.println("   " + DRStringUtil.padEnd((String) subprojectMap.get("name"), ' ', 57) + " [" + subprojectMap.get("id") + "][" + DRStringUtil.pad((String) projectMap.get("cmdb"), ' ', 5) + "]");
														}
													}
												}
												System.out.println();
											}
										} // --end cloud-projects
										else if (mapper.cloudSubprojects)
										{
											String subprojectJSON = cloud.getSubprojects();
											
											List subprojectList = RESTUtil.jsonArrayToMapList(subprojectJSON);
			
											if (subprojectList != null)
											{
												if (mapper.displayHeaders)
												{
													System.out.println("\nSubprojects for Current Key");
													System.out.println("==================================");
												}
												
												for (Object subprojectEntry : subprojectList)
												{
													Map subprojectMap = (Map) subprojectEntry;
													System.out.println( DRStringUtil.padEnd((String) subprojectMap.get("name"), ' ', 60) + "[" + subprojectMap.get("id") + "]");
												}
												System.out.println();
											}
										} // end --cloud-subprojects
										else if (mapper.cloudUsers)
										{
											String userJSON = cloud.getUsers();
											
											List userList = RESTUtil.jsonArrayToMapList(userJSON);
				
											if (userList != null)
											{
												if (mapper.displayHeaders)
												{
													System.out.println("\nCloud Users");
													System.out.println("==================================");
												}
				
												for (Object userObj : userList)
												{
													Map userMap = (Map) userObj;
													System.out.println( DRStringUtil.padEnd((String) userMap.get("name"), ' ', 30) + " " + DRStringUtil.padEnd((String) userMap.get("email"), ' ', 35) + " [" + userMap.get("id") + "]");
												}
												
												System.out.println();
											}
										} // end --cloud-users
										else if (mapper.cloudRoles)
										{
											if (mapper.cloudProject != null)
											{
												// The lookup accepts either the exact project name
												// or its lowercase, space-free form, because
												// cacheProjectIds stores both keys.
												CloudProject project = projectIds.get(mapper.cloudProject);
												
												if (project != null)
												{
													// Add and delete need both --cloud-user, given as an
													// email, and --cloud-role, given as a role name. The
													// email is turned into a user id through the users
													// cache, and the role name into a role id through
													// the project.
													if (mapper.cloudAdd) // --add
													{
														// add a user to a project.  --cloud-role=CloudUser --cloud-user={email}
														
														if (mapper.cloudUser != null && mapper.cloudRole != null)
														{
															// convert email to an id
															String userId = userIds.get(mapper.cloudUser);
															String roleId = project.getProjectRoleIdByName(mapper.cloudRole);
	
															cloud.addUserToProjectRole(roleId, userId);
														}
													}
													else if (mapper.cloudDelete) // --delete
													{
														// remove a user from a project.  --cloud-role=CloudUser --cloud-user={email}
														if (mapper.cloudUser != null && mapper.cloudRole != null)
														{
															// convert email to an id
															String userId = userIds.get(mapper.cloudUser);
															String roleId = project.getProjectRoleIdByName(mapper.cloudRole);
															
															cloud.removeUserFromProjectRole(roleId, userId);
														}
													}
													else
													{
														if (mapper.displayHeaders )
														{
															System.out.println("\n" + project.getName() + " Roles");
															System.out.println("==================================");
														}
														
														// show the roles
														for (String id : project.getRoles().keySet())
														{
															System.out.println(project.getRoles().get(id) + " [" + id + "]");
														}
														System.out.println();
													}
												}
												else
												{
													System.out.println("Could not find project \""+ mapper.cloudProject + "\"");
												}
											}
											else
											{
												System.out.println("A project name must be provided with the --cloud-project argument.");
											}
											
										} // end --cloud-roles
										else if (mapper.cloudTiers)
										{
											String tierJSON = cloud.getTiers();
											
											List tierList = RESTUtil.jsonArrayToMapList(tierJSON);
				
											if (tierList != null)
											{
												if (mapper.displayHeaders)
												{
													System.out.println("\nTiers for Current Key");
													System.out.println("==================================");
												}
												
												for (Object tierObj : tierList)
												{
													Map tierMap = (Map) tierObj;
													
													// Each element of the tiers response is a subproject
													// that carries its parent project and a list of
													// tiers. A "project/subproject[id]" line is followed
													// by tab-indented "tier:id" lines.
													Map tmpMap = (Map) tierMap.get("project");
													
													System.out.println( (String) tmpMap.get("name") + "/" + tierMap.get("name") + "[" + tierMap.get("id") + "]");
													
													List tierList2 = (List) tierMap.get("tiers");
													
													if (tierList2 != null)
													{
														for (Object tierObj2 : tierList2)
														{
															Map tierMap2 = (Map) tierObj2;
															System.out.println("\t" + (String) tierMap2.get("name") + ":" + (String) tierMap2.get("id"));
														}
													}
												}
												
												System.out.println();
											}
										}
										// Every listing or role action ends with status 1,
										// including one that succeeds.
										System.exit(1);
									}
								}		
							}
						}
					}
				}
			}
			else // could not find config file
			{
				// Reports the resolved path and exits with status 1.
				System.out.println("Could not find config file:" + configFile.getCanonicalPath());
				System.exit(1);
			}
	
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Will submit the network routing requests to the API
	 * @param cloud
	 * @param projects
	 * @param network
	 */
	private static void requestNetworkAccess(CloudAPI cloud, Map<String, CloudProject> projects, List<Map<String, Map<String, Object>>> network)
	{
		// Each element of the network list maps a rule name to a rule map with source and
		// destination (subproject names), sourceip and destinationip, port, protocol, name and
		// description. An endpoint becomes a tier id when its subproject and derived tier name can
		// be found, and otherwise a resolved IP address. Rules are submitted one at a time, with a
		// pause between requests.
		if (cloud != null && projects != null && network != null)
		{
			for(Map<String, Map<String, Object>> entry : network)
			{
				for(String key : entry.keySet())
				{
					String tierIdSrc = null;
					String tierIdDest = null;
					
					System.out.println(key);
					Map<String, Object> rule = entry.get(key);
					// source, destination, sourceip and destinationip must all be present.
					// toString on a missing key throws, and since this is not caught here the
					// remaining rules are abandoned.
					String source = rule.get("source").toString();
					String destination = rule.get("destination").toString();
					String sourceIP = rule.get("sourceip").toString();
					String destinationIP = rule.get("destinationip").toString();
					
					String srcSubProjectId = getSubProject(source, projects);
					String destSubProjectId = getSubProject(destination, projects);
					
					String srcTierName = null;
					String destTierName = null;
					
					if (sourceIP != null)
					{
						System.out.println("sourceIP:" + sourceIP);
						// CloudAPI.getTierProper derives from the address the tier name that is
						// looked up under the subproject below.
						srcTierName = CloudAPI.getTierProper(sourceIP);
						System.out.println("srcTierName:" + srcTierName);
					}
					
					if (destinationIP != null)
					{
						System.out.println("destIP:" + destinationIP);
						destTierName = CloudAPI.getTierProper(destinationIP);
						System.out.println("destTierName:" + destTierName);
					}
					
					// find tierId from subprojectId (if it exists) and sourceip
					if (srcSubProjectId != null)
					{
						System.out.println("sourceSubProjectId:" + srcSubProjectId);
						if (sourceIP != null)
						{
							// The subproject is passed by name. getSubProjectTierId looks up the
							// tier among that subproject's tiers.
							tierIdSrc = getSubProjectTierId(source, srcTierName, projects);
						}
					}
					
					if (destSubProjectId != null)
					{
						System.out.println("destSubProjectId:" + destSubProjectId);
						if (destinationIP != null)
						{
							tierIdDest = getSubProjectTierId(destination, destTierName, projects);
						}
					}
					
					System.out.println("tierIdSrc:" + tierIdSrc);
					System.out.println("tierIdDest:" + tierIdDest);
					
					// fall back to the resolved address when no tier id was found
					if (tierIdSrc == null)
					{
		  				// When no tier id was found, a host name is resolved to its IP text. An
		  				// address that is already an IP resolves to itself, and a name that cannot
		  				// be resolved is used unchanged.
		  				InetAddress address;
		  				
		 				try {
							address = InetAddress.getByName(sourceIP);
							System.out.println(address.getHostAddress());
							tierIdSrc = address.getHostAddress();
		 				}
		 				catch(UnknownHostException uhe)
		 				{
		 					tierIdSrc = sourceIP;
		 					uhe.printStackTrace();
		 				}
					}
					
					if (tierIdDest == null)
					{
		  				InetAddress address;
		  				
		 				try {
							address = InetAddress.getByName(destinationIP);
							System.out.println(address.getHostAddress());
							tierIdDest = address.getHostAddress();
		 				}
		 				catch(UnknownHostException uhe)
		 				{
		 					tierIdDest = destinationIP;
		 					uhe.printStackTrace();
		 				}
					}
					
					System.out.println("tierIdSrc:" + tierIdSrc);
					System.out.println("tierIdDest:" + tierIdDest);
					
					// When a rule has no name, its description is used as the name.
					if (rule.get("name") == null)
					{
						rule.put("name", rule.get("description"));
					}
					
					try {
						// A failed request is printed, and the loop moves on to the next rule.
						cloud.createNetworkAccess(rule.get("port").toString().trim(), tierIdSrc.trim(), tierIdDest.trim(), rule.get("protocol").toString().trim(), rule.get("name").toString().trim(), rule.get("description").toString().trim());
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					try {
						// Waits 2 seconds between consecutive network requests.
						Thread.sleep(2000);
					}catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	

	/**
	 * Uses the subproject name to find the id of the subproject object
	 * @param subProjectName
	 * @param projectIds
	 * @return
	 */
	private static String getSubProject(String subProjectName, Map<String, CloudProject> projectIds)
	{
		// Projects are scanned in cache order, and the first project that has a subproject with
		// the given name supplies the id. Each project sits under two keys, so it can be checked
		// twice, with the same answer. Returns null when no project has the name.
		String result = null;
		
		for(String key : projectIds.keySet())
		{
			CloudProject cloudProject = projectIds.get(key);
			
			if (cloudProject != null)
			{
				if (cloudProject.getSubProjectIdByName(subProjectName) != null)
				{
					result = cloudProject.getSubProjectIdByName(subProjectName);
					break;
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Uses the subproject name and the tier name to find the tierId
	 * @param subprojectId name of the subproject
	 * @param tierName
	 * @param projectIds
	 * @return
	 */
	private static String getSubProjectTierId(String subprojectId, String tierName, Map<String, CloudProject> projectIds)
	{
		// The first parameter carries a subproject name, as the network rules pass it. The search
		// stops at the first project that owns that subproject, even when the tier is missing
		// there, and returns null in that case. tierName must be non-null, because it is
		// lowercased to match the tier keys.
		String result = null;
		
		for(String key : projectIds.keySet())
		{
			CloudProject cloudProject = projectIds.get(key);
			
			if (cloudProject != null)
			{
				if (cloudProject.getSubProjectIdByName(subprojectId) != null)
				{
					Map<String, String> tierIds = cloudProject.getSubProjectTiersByName(subprojectId);
					
					result = tierIds.get(tierName.toLowerCase());
					break;
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Examine the cloud catalog to determine the smallest size that will satisfy cpu and mem requirements
	 * @param cpu
	 * @param mem
	 * @return
	 */
	private static String findBestFit(CloudAPI cloud, String cpu, String mem, String defaultSize)
	{
		// Sizes are grouped by CPU count. Starting at the requested CPU, the search steps up to
		// the first count the catalog offers, capped at the largest count. It then takes the
		// smallest memory at or above the request, or the largest memory in that group when none
		// is big enough. Example: sizes 2/4, 2/8 and 4/16 (cpu/mem) with a request of 3/6 land in
		// the 4-CPU group and return the 4/16 size name. A request of 2/32 returns the 2/8 size.
		String result = null;
		
		Map<Integer, List<CloudSize>> tmp = new HashMap<Integer, List<CloudSize>>();
		
		// Both inputs must be integer strings. They are parsed before the check below, so a
		// non-numeric value throws NumberFormatException.
		int tempcpu = Integer.parseInt(cpu);
		int tempmem = Integer.parseInt(mem);
		
		Map<String, CloudSize> cloudSizes = cloud.getSizes();
		
		for(CloudSize size : cloudSizes.values())
		{
			List<CloudSize> tmpSizes = tmp.get(size.getCpu());
			
			if (tmpSizes == null)
			{
				tmpSizes = new ArrayList<CloudSize>();
				tmp.put(size.getCpu(), tmpSizes);
			}
			
			tmpSizes.add(size);
		}
		
		if ((cpu != null && mem != null) && (cpu == null || cpu.length() != 0) && (mem == null || mem.length() != 0))
		{
			
			List<CloudSize> sizeList = null;
			
			// find the appropriate size
			while(true)
			{
				sizeList = tmp.get(tempcpu);
				
				if (sizeList != null)
				{
					break;
				}
				// The loop ends because the largest CPU key always has a group. A request above it
				// jumps straight to that key. An empty catalog makes Collections.max throw
				// NoSuchElementException.
				tempcpu = tempcpu < Collections.max(tmp.keySet()) ? tempcpu + 1 : Collections.max(tmp.keySet());
			}
			
			int smallest = Integer.MAX_VALUE;
			int max = 0;
			
			for(CloudSize cs : sizeList)
			{
				int cmem = cs.getMem();
				
				if (max < cmem)
				{
					max = cmem;
				}
				
				if (tempmem <= cmem)
				{
					if (cmem < smallest)
					{
						smallest = cmem;
						result = cs.getName();
					}
				}
			}
			
			if (result == null)
			{
				// Second pass, with reqmem set to the group's largest memory: the smallest entry
				// meeting it is the largest-memory size in the group.
				int reqmem = max;
				smallest = Integer.MAX_VALUE;
				
				for(CloudSize cs : sizeList)
				{
					int cmem = cs.getMem();
					System.out.println("mem:"+cmem+"/reqmem:"+reqmem);
					if (reqmem <= cmem)
					{
						if (cmem < smallest)
						{
							System.out.println("mem:"+cmem+"/reqmem:"+reqmem);
							smallest = cmem;
							result = cs.getName();
						}
					}
				}
			}
		}
		else
		{
			// use defaultsize
			if (defaultSize == null)
			{
				// Without a default size, the first size in the 1-CPU group is used. The catalog
				// must offer 1-CPU sizes for this step to succeed.
				CloudSize cs = tmp.get(1).get(0);
				result = cs.getName();
			}
			else
				result = defaultSize;
		}
		
		return result;
	}
	
	
	private static boolean checkProjectResources(CloudAPI cloud, Map<String, CloudBuild> builds, CloudProject cloudProject)
	{
		boolean canProceed = false;
		
		cloud.getSizes();
		
		return canProceed;
	}
	

	
	
	/**
	 * Takes the id of the first account in the JSON array. Returns null when the array is empty or
	 * does not parse.
	 */
	private static String getAccount(CloudAPI cloud)
	{
		String result = null;
		
		String accountJSON = cloud.getUserAccount();
		List accountList = RESTUtil.jsonArrayToMapList(accountJSON);
		
		if (accountList != null)
		{
			for(Object obj : accountList)
			{
				Map map = (Map) obj;
				result = (String) map.get("id");
				break;
			}
		}
		return result;
	}
	
	/**
	 * cache ids by name
	 * @param jsonString
	 * @return
	 */
	private static Map<String, String> cacheIds(String jsonString)
	{
		// Maps name to id in response order. When two elements share a name, the later id replaces
		// the earlier one.
		Map<String, String> ids = new LinkedHashMap<String, String>();
		
		List elements = RESTUtil.jsonArrayToMapList(jsonString);
		
		if (elements != null)
		{
			for(Object obj : elements)
			{
				Map map = (Map) obj;
				ids.put((String) map.get("name"), (String) map.get("id"));
			}
		}
		
		return ids;
	}
	
	/**
	 * cache user ids by email
	 * @param jsonString
	 * @return
	 */

	private static Map<String, String> cacheUserIds(String jsonString)
	{
		// Maps user email to user id, which is what role changes need when users are given by
		// email. With a duplicate email the later entry wins.
		Map<String, String> ids = new LinkedHashMap<String, String>();
		
		List elements = RESTUtil.jsonArrayToMapList(jsonString);
		
		if (elements != null)
		{
			for(Object obj : elements)
			{
				Map map = (Map) obj;
				ids.put((String) map.get("email"), (String) map.get("id"));
			}
		}
		return ids;
	}

	private static Map<String, String> cacheUserEmails(String jsonString)
	{
		// Reverse lookup that maps user id to email.
		Map<String, String> ids = new LinkedHashMap<String, String>();
		
		List elements = RESTUtil.jsonArrayToMapList(jsonString);
		
		if (elements != null)
		{
			for(Object obj : elements)
			{
				Map map = (Map) obj;
				
				ids.put((String) map.get("id"), (String) map.get("email"));
			}
		}
		
		return ids;
	}
	
	private static Map<String, String> cacheUserNames(String jsonString)
	{
		// Reverse lookup that maps user id to display name.
		Map<String, String> ids = new LinkedHashMap<String, String>();
		
		List elements = RESTUtil.jsonArrayToMapList(jsonString);
		
		if (elements != null)
		{
			for(Object obj : elements)
			{
				Map map = (Map) obj;
				
				ids.put((String) map.get("id"), (String) map.get("name"));
			}
		}
		
		return ids;
	}
	
	
	
	private static Map<String, CloudProject> cacheProjectIds(String jsonString)
	{
		// Builds one CloudProject per element, holding its resource limits and usage, its
		// subprojects with their tiers, and its available roles. The limit and usage values are
		// cast to Integer, so the parsed JSON must give them as Integers or as null.
		Map<String, CloudProject> ids = new LinkedHashMap<String, CloudProject>();
		
		List elements = RESTUtil.jsonArrayToMapList(jsonString);
		
		if (elements != null)
		{
			for(Object obj : elements)
			{
				Map map = (Map) obj;
				
				String name = (String) map.get("name");
				
				String id = (String) map.get("id");
				
				CloudProject cp = new CloudProject(id, name);
				
				// add the resource limits
				cp.setCpuLimit((Integer) map.get("cpuLimit"));
				cp.setCpuUsage((Integer) map.get("cpuInUse"));
				cp.setMemLimit((Integer) map.get("memoryLimit"));
				cp.setMemUsage((Integer) map.get("memoryInUse"));
				cp.setStorageLimit((Integer) map.get("volumeLimit"));
				cp.setStorageUsage((Integer) map.get("volumesInUse"));
				
				// add the subprojects
				List<Map> subprojects = (List<Map>) map.get("subprojects");
				
				if (subprojects != null)
				{
					for(Map subProjMap : subprojects)
					{
						cp.addSubProject((String) subProjMap.get("id"), (String) subProjMap.get("name"));
						// Stores each subproject's tier list under the subproject id, for later
						// lookups of tiers by subproject name.
						cp.addSubProjectTier((String) subProjMap.get("id"), (List<Map>) subProjMap.get("tiers"));
					}
				}
				
				// add the roles
				List<Map> roles = (List<Map>) map.get("availableRoles");
				
				if (roles != null)
				{
					for(Map role : roles)
					{
						cp.addRole((String) role.get("id"), (String) role.get("name"));
					}
				}
				
				ids.put(name, cp);
				// Second key so that names typed without spaces or capitals still match. For
				// example, "Data Platform" is also stored under "dataplatform".
				ids.put(name.toLowerCase().replace(" ", ""), cp);
			}
		}
		
		return ids;
	}

	
	
	/**
	 * Caches the tier ids by project (can be more than one)
	 * @param jsonString
	 * @return
	 */
	private static Map<String, String> cacheTierIds(String jsonString, String cloudProject, String cloudSubproject)
	{
		// Keeps only tiers of the subproject whose own name and parent project name both match,
		// ignoring case. cloudProject and cloudSubproject must be non-null.
		Map<String, String> ids = new LinkedHashMap<String, String>();
		
		List elements = RESTUtil.jsonArrayToMapList(jsonString);
		
		for(Object obj : elements)
		{
			Map map = (Map) obj;
			
			Map projectMap = (Map) map.get("project");
			
			if (cloudProject.toLowerCase().equals(((String) projectMap.get("name")).toLowerCase()))
			{
				if (cloudSubproject.toLowerCase().equals(((String) map.get("name")).toLowerCase()))
				{
					List<Map> tiers = (List<Map>) map.get("tiers");
					
					if (tiers != null)
					{
						for(Map m2 : tiers)
						{
						   // Three entries per tier: exact name to id, id to name, and lowercase
						   // name to id. A tier "Web" with id "t1" gives Web→t1, t1→Web and
						   // web→t1.
						   ids.put((String) m2.get("name"), (String) m2.get("id"));
						   ids.put((String) m2.get("id"), (String) m2.get("name"));
						   ids.put(((String) m2.get("name")).toLowerCase(), (String) m2.get("id"));
						}
					}
				}
			}
		}
		
		return ids;
	}	
	
	/**
	 * Prints the instances matching the mapper filters and returns all instances
	 * @param cloud
	 * @param mapper
	 * @return
	 */
	protected static List<Map<String, Object>> getInstances(CloudAPI cloud, CommandLineMapper mapper)
	{
		// Prints the instances that pass the mapper filters and returns the full, unfiltered list.
		String instancesJSON = cloud.getInstances();

		List instances = RESTUtil.jsonArrayToMapList(instancesJSON);
		
		if (instances != null)
		{
			Map sizes = cloud.getSizes();
			
			if (mapper.displayHeaders)
			{
				System.out.println("\nInstances");
				
				if (mapper.cloudAppId != null)
				{
					System.out.println(" AppId: "+mapper.cloudAppId);
				}
				
				if (mapper.cloudProject != null)
				{
					System.out.println(" Project: "+mapper.cloudProject);
				}
				
				if (mapper.cloudSubproject != null)
				{
					System.out.println(" Subproject: "+mapper.cloudSubproject);
				}
				
				System.out.println("===========================");
			}
			
			for(Object obj : instances)
			{
				Map map = (Map) obj;
				
				// Only one primary filter applies, tested in this order: a name that matches
				// either the instance name or its DNS name, then a tag, then a project with an
				// optional subproject. The app id filter below is applied on top of whichever one
				// ran.
				if (mapper.cloudName != null)
				{
					if (!mapper.cloudName.toLowerCase().equals(map.get("name").toString().toLowerCase()) && !mapper.cloudName.toLowerCase().equals(map.get("dns").toString().toLowerCase()))
						continue;
				}
				else if (mapper.cloudTag != null) //tag or tag=value
				{
					// Only the tag=value form filters, matched without regard to case after
					// trimming. For example, env=prod keeps instances with a tag named env whose
					// value is prod. A tag without "=" lets every instance through.
					if (mapper.cloudTag.contains("="))
					{
						String[] tagRequest = mapper.cloudTag.split("=");
						List tagList = (List) map.get("tags");
						
						if (tagList == null)
							continue;
						
						boolean hasTag = false;
						
						for(Object obj2: tagList)
						{
							if (tagRequest[0].trim().equalsIgnoreCase((String) ((Map) obj2).get("name")) && tagRequest[1].trim().equalsIgnoreCase((String) ((Map) obj2).get("value")))
							{
								hasTag = true;
								break;
							}
						}
						if (!hasTag)
							continue;
					}
				}
				else if (mapper.cloudProject != null)
				{
					if (mapper.cloudProject.toLowerCase().equals(((Map) map.get("project")).get("name").toString().toLowerCase()))
					{
						if (mapper.cloudSubproject != null)
						{
							if (!mapper.cloudSubproject.toLowerCase().equals(((Map) map.get("subproject")).get("name").toString().toLowerCase()))
								continue;
						}
					}
					else
						continue;
				}
				
				if (mapper.cloudAppId != null)
				{
					// The app id must appear in parentheses inside the subproject name. App id
					// 1234 matches a subproject named "Payments (1234)".
					if (!((String) ((Map) map.get("subproject")).get("name")).contains("("+mapper.cloudAppId+")"))
						continue;
				}
				
				// --as-cid suppresses the normal row. The short name[id] form is printed further
				// down, unless the very verbose dump runs instead.
				if (!mapper.getCloudId)
				{
					System.out.println(DRStringUtil.padEnd((String) map.get("name"), ' ', 30) + " [" + DRStringUtil.padEnd((String) map.get("dns"), ' ', 32) + "] [" + map.get("id") + "]");
					
					if (mapper.verbose)
					{
						System.out.println("\tId   : " + map.get("id"));
						System.out.println("\tProj : " + ((Map) map.get("project")).get("name"));
						System.out.println("\tSub  : " + ((Map) map.get("subproject")).get("name"));
						System.out.println("\tTier : " + ((Map) map.get("tier")).get("name").toString());
						System.out.println("\tSite : " + map.get("site"));
						// The instance's size name is looked up in the size catalog to show its
						// CPU and memory. A size missing from the catalog makes this line throw.
						System.out.println("\tSize : " + map.get("size") + " (Cpu:" + ((CloudSize) sizes.get(map.get("size"))).getCpu() + " Mem:" +((CloudSize) sizes.get(map.get("size"))).getMem()+")");
						System.out.println("\tImage: " + ((Map)map.get("image")).get("name").toString() + " ("+((Map)map.get("image")).get("id").toString()+")");
					}
				}
				
				// The full field dump needs both -v and --vv. Map-valued fields such as project or
				// tier print only their id, and the name field is skipped because the row above
				// already shows it.
				if (mapper.verbose && mapper.veryverbose)
				{
					Set<String> keys = map.keySet();
					
					for(String key : keys)
					{
						if (!"name".equals(key))
						{
							Object value = map.get(key);
							
							if (!(value instanceof Map))
							{
								System.out.println("\t" + key +":"+map.get(key));
							}
							else if ("Integer".equals(value.getClass().getSimpleName()))
							{
								System.out.println("\t" + key +":"+map.get(key));
							}
							else if ("ArrayList".equals(value.getClass().getSimpleName()))
							{
								System.out.println("\t"+key+":"+map.get(key));
							}
							else
							{
								System.out.println("\t"+key+":"+((Map)map.get(key)).get("id"));
							}
						}
					}
				}
				else
				{
					if (mapper.getCloudId)
					{
						System.out.println(map.get("name") + "[" + map.get("id") + "]");
					}
					
				}
			}
		}

		return instances;
	}
	
	/**
	 * Creates the provided project configuration
	 * @param cloud
	 * @param accountId
	 * @param mapper
	 * @param projectConfig
	 */
	private static void createNewProject(CloudAPI cloud, String accountId, CommandLineMapper mapper, Map projectConfig)
	{
		// The project fields come from lowercase keys of the config's project section. Each value
		// is cast to String, so limits must be quoted in the YAML to avoid a ClassCastException.
		// Nothing is created without an account id.
		if (cloud != null)
		{
			if (projectConfig != null && accountId != null)
			{
				cloud.createProject((String) projectConfig.get("name"), (String) projectConfig.get("sourcesystem")
							, (String) projectConfig.get("defaultsite"), (String) projectConfig.get("externalid")
							, accountId, (String) projectConfig.get("cpulimit"), (String) projectConfig.get("memorylimit")
							, (String) projectConfig.get("storagelimit"), null, (List) projectConfig.get("subprojects"));
			}
		}
	}

	/**
	 * The roles section is a list of maps, each from a role name to a list of operations, and each
	 * operation maps "add" or "remove" to a list of user emails. Any other operation name is
	 * ignored. Each user change is tried on its own, so one failure does not stop the rest.
	 */
	private static void assignProjectRoles(CloudAPI cloud, CloudProject project, CommandLineMapper mapper, List<Map<String, Map<String, List<String>>>> roles, Map<String, String> userIds)
	{
		if (cloud != null && project != null && roles != null)
		{
			for(Map<String, Map<String, List<String>>> entry : roles)
			{
				for(String roleName : entry.keySet())
				{
					System.out.println(roleName);
					
					// each role holds a list of add/remove operations
					List<Map<String, List<String>>> options	 = (List<Map<String, List<String>>>) (Object) entry.get(roleName);
					
					for(Map<String, List<String>> option : options)
					{
						for(String opName : option.keySet())
						{
							List<String> users = option.get(opName);
							
							System.out.println(users);
							
							for(String userEmail : users)
							{
								// An email that is not in the users cache yields a null id, which
								// is still passed to the API call, and the call's failure is
								// reported by the catch.
								String userId = userIds.get(userEmail);
								
								if ("add".equals(opName))
								{
									try {
										System.out.println("Adding "+userEmail+"["+userId+"] to "+ project.getName() + "[" + project.getId() + "]");
										cloud.addUserToProjectRole(project.getProjectRoleIdByName(roleName), userId);
									}
									catch(Exception e)
									{
										System.out.println("Could not add "+userEmail+"["+userId+"] to "+ project.getName() + "[" + project.getId() + "]");
									}
								}
								else if ("remove".equals(opName))
								{
									try {
										System.out.println("Removing "+userEmail+"["+userId+"] to "+ project.getName() + "[" + project.getId() + "]");
										cloud.removeUserFromProjectRole(project.getProjectRoleIdByName(roleName), userId);
									}
									catch(Exception e)
									{
										System.out.println("Could not remove "+userEmail+"["+userId+"] to "+ project.getName() + "[" + project.getId() + "]");
									}
								}
							}
							
						}
						
					}
				}
			}
			
		}
	
	}
	
	/**
	 * Creates a cloud server from the mapper settings
	 * @param cloud
	 * @param mapper
	 * @return
	 */
	private static String createInstance(CloudAPI cloud, CommandLineMapper mapper, boolean cloudInit)
	{
		// Sends the mapper's current instance fields to createCloudServer and returns its raw JSON
		// response. The boolean is what main passes to show that volumes will follow.
		String resultJSON = null;
		
		resultJSON = cloud.createCloudServer(mapper.cloudName, mapper.cloudSite, mapper.cloudSize
										, mapper.cloudImage, mapper.cloudTier, mapper.cloudTierId
										, mapper.cloudProject, mapper.cloudProjectId
										, mapper.cloudSubproject, mapper.cloudSubprojectId
										, mapper.cloudCompliance, mapper.cloudTags, mapper.cloudDomain, mapper.cloudInit, cloudInit);
		
		return resultJSON;
	}
	
	/**
	 * Creates all of the storage devices for the instance
	 * @param cloud
	 * @param instanceId
	 * @param mapper
	 * @return
	 */
	private static String createInstanceStorage(CloudAPI cloud, String instanceId, CommandLineMapper mapper, Map<String, String> volConfig)
	{
		// Each entry maps a volume name to its size. Volumes are created on the mapper's current
		// site, which is the build entry's site. Because the try wraps the loop, the first failure
		// skips the remaining volumes. The method always returns null.
		try{
			if (volConfig != null)
			{
				for(String volName : volConfig.keySet())
				{
					String size = volConfig.get(volName);
					cloud.createCloudStorage(instanceId, volName, mapper.cloudSite, size);
				}
			}
		}catch(Exception e){e.printStackTrace();}
		
		return null;
	}
	
	
	/**
	 * returns the task events associated with the instance
	 * @param cloud
	 * @param instanceId
	 * @return
	 */
	private static String getInstanceEvents(CloudAPI cloud, String instanceId)
	{
		// Returns null for a null instance id without calling the API.
		String result = null;
		
		if (instanceId != null)
		{
			result = cloud.getInstanceEvents(instanceId);
		}
		
		return result;
	}
	

	private static InputStream openRes(String str)
	{
		InputStream result = null;
		
		try
		{
			System.out.println("Searching for aes...");
			result = ClassLoader.getSystemResourceAsStream("/" + str);
			
			if (result == null)
			{
				result = ClassLoader.getSystemResourceAsStream(str);
				
				if (result == null)
				{
					result = new CloudToolV2().getClass().getResourceAsStream(str);
					
					if (result == null)
					{
						result = new CloudToolV2().getClass().getResourceAsStream("/" + str);
						
						if (result == null)
						{
							System.out.println("DEBUGGING OPEN RES LOCALLY:" + new File( "." ).getAbsolutePath());
							result = new FileInputStream(new File( "." ).getAbsolutePath() + "\\tool\\" + str);
						}
					}
				}
			}
		}catch(Exception e){e.printStackTrace();}
		return result;
	}
	
	private static YamlFile readYamlFile()
	{
		YamlFile result = null;
		
		return result;
	}
	
	private static Map<String, CloudBuild> loadYaml(File f)
	{
		Map<String, CloudBuild> result = null;
		ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
		
		try {
			CloudBuildConfig config = mapper.readValue(f, CloudBuildConfig.class);
			
			if (config != null)
			{
				result = config.getBuilds();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	private static CloudBuildConfig loadCloudBuildConfig(File f)
	{
		// Parses the whole file into CloudBuildConfig. Returns null on any read or parse error,
		// after printing the stack trace.
		CloudBuildConfig result = null;
		
		ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
		
		try {
			result = mapper.readValue(f, CloudBuildConfig.class);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	/**
	 * Holds the parsed flags, filled through the field names registered in main. In build mode the
	 * same object also carries each build entry's values, so whatever one entry sets stays in
	 * place for the next unless that entry overrides it.
	 */
	public static class CommandLineMapper {
	
		public boolean listUsers = false; // whether or not to list users
		public boolean envTest = false;
		public String host = null;
		public String user = null;
		public String userpassword = null;
		public String outputfileName = null;
		/**
		 * Value of -c. It is either a file path or a Git URL starting with "http".
		 */
		public String config = null;
		public String configRSA = null;
		
		public boolean isArgError = false; // flag for error parsing
		
		public boolean listUnits = false; // list servers ids
		
		public boolean help = false;
		
		public String sexpect = null; // expect string for tcl script
		
		public String hexFile = null; // full path to hex file
		
		public String windowsRoot = "c:/opt";
		public String boostfsHome = "/opt/emc/boostfs";
		public String boostfsTool = "/opt/emc/boostfs/bin/boostfs";
		public String crontabList = "crontab -l";
		
		public String encryptString = null;
		
		private String cronjob = "python /opt/emc/boostfs/bin/DSTPostgreSQLBackup.py -r 45";
		
		private String crontime = "2230"; // time to run cron job
		
		private boolean addcron = false;
		
		private String pipelineDir = "/opt/emc/boostfs/bin";
		private String usrbinDir = "/usr/bin";
		
		/**
		 * Set by either --verbose or -v, which both name this field.
		 */
		public boolean verbose = false;

		public String apiKey;
		public String apiHost;
		
		public String cloudName = null;
		public String cloudSize = null;
		/**
		 * Set only from build entries. It holds an integer string that findBestFit parses,
		 * together with cloudMemory.
		 */
		public String cloudCpu = null;
		public String cloudMemory = null;
		public String cloudSite = null;
		public String cloudImage = null;
		public String cloudProject = null;
		public String cloudProjectId = null;
		public String cloudSubproject = null;
		public String cloudSubprojectId = null;
		public String cloudTier = null;
		public String cloudTierId = null;
		/**
		 * Used for new instances when neither a flag nor a build entry supplies a compliance
		 * value.
		 */
		public String cloudCompliance = "nonprod";
		public String cloudRole = null;
		public String cloudUser = null;
		public String cloudAppId = null;
		public String cloudDomain = null;
		public String cloudInit = null;
		/**
		 * Filter for instance listings, written as tag=value.
		 */
		public String cloudTag = null;
		
		public boolean cloudBuild = false;
		public boolean cloudInstances = false;
		public boolean cloudProjects = false;
		public boolean cloudSubprojects = false;
		public boolean cloudTiers = false;
		public boolean cloudUsers = false;
		public boolean cloudRoles = false;
		
		public boolean cloudAdd = false;
		public boolean cloudDelete = false;
		
		/**
		 * Set by --as-cid. It switches instance output to the short name[id] form.
		 */
		public boolean getCloudId = false;
		
		//presentation modes
		public boolean veryverbose = false;
		public boolean outCSV = false;
		public boolean outJSON = false;
		public boolean outExcel = false;
		
		public String cloudVolName = null;
		public String cloudVolSite = null;
		public String cloudVolSize = null;
		
		public String cloudMaster = null;
		
		/**
		 * Cleared by -n. When false, the listing titles and separator lines are not printed.
		 */
		public boolean displayHeaders = true;
		
		/**
		 * Tag map sent when creating an instance. Only build entries set it.
		 */
		public Map<String, String> cloudTags;
	}
}
