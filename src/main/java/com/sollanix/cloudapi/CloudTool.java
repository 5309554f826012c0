/*
 * Reads command line options and a YAML config file, then uses the cloud API to create cloud
 * instances or to list instances, projects, subprojects or tiers. main parses the arguments into
 * CommandLineArgs and finds the config file. With --cloud-build it reads every build from the
 * config through Jackson, turns project, subproject and tier names into ids with cacheIds and
 * cacheTierIds, calls createInstance and then createInstanceStorage for each build, and returns.
 * Otherwise YAML attributes override the argument values, and one listing or one instance creation
 * runs against the host and key. The resource extraction and output file helpers share the class
 * but are not on that path.
 */
package com.sollanix.cloudapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.sollanix.cloudapi.model.CloudBuild;
import com.sollanix.util.file.FileUtil;
import com.sollanix.util.network.RESTUtil;
import com.sollanix.util.yml.YamlFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Command line tool for listing and creating cloud instances through the cloud API.
 */
public class CloudTool {


    /**
     * Used when no -c option is given. On Windows it is joined to the user.dir directory with a
     * backslash; on other systems it is made relative with "./", which also resolves against the
     * working directory.
     */
    private static final String configFixedName = "cloudtool.yml";
	/**
	 * Set at the start of main to the arguments parsed for this run.
	 */
	private static CommandLineArgs commandline = null;

    /***
     * Reads the cloud configuration yml and lists or creates cloud instances.
     * 
     * @param as the command line arguments
     */
    public static void main(String as[]) {
        // An exception anywhere in the flow is printed, and main then returns without an explicit
        // exit code.
        try {
            CommandLineArgs commandline = new CommandLineArgs(as);
            CloudTool.commandline = commandline;
            
            // The checks run in this order, so help wins even when parsing failed. For "--help
            // -c", help is set first, then reading the value for -c throws and sets isArgError,
            // and the help text is still printed with exit code 0. With no arguments at all,
            // isArgError alone is set, so the help is printed with exit code 1.
            if (commandline.help) {
            	System.out.println(commandline.getHelp());
                System.exit(0);
            }
            else if (commandline.isArgError) {
            	System.out.println(commandline.getHelp());
                System.exit(1);
            }
            else if (commandline.envTest) {
            	System.out.println("Exiting on envtest...");
                System.exit(0);
            }
            CloudAPI api = null;
            String configFileName = null;
    		// Both System.getProperty calls read the same property; the null check keeps
    		// toLowerCase from being called on a missing value.
    		if ((System.getProperty("os.name") != null) && (System.getProperty("os.name").toLowerCase().contains("windows"))) {
    			configFileName = (System.getProperty("user.dir")) + "\\" + configFixedName;
    		}
    		else {
    			configFileName = "./" + configFixedName;
    		}
            // An explicit -c path replaces the default chosen above on every operating system.
            if (commandline.config != null){
            	configFileName = commandline.config;
            }
            // key comes only from --cloud-key and host only from -h. In single-system mode the
            // YAML may still replace either one.
            String key = commandline.apiKey;
            String host = commandline.host;
            
            File configFile = new File(configFileName);
            // The config file is required in every mode except help and envtest. Even when every
            // value is on the command line, a missing file prints its canonical path and exits
            // with code 1.
            if(configFile.exists()){
            	
            	// Build mode ends with the return below, so the listing flags and the
            	// single-instance section never run when --cloud-build is given.
            	if (commandline.cloudBuild) {
            		ObjectMapper yamlReader = new ObjectMapper(new YAMLFactory());
            		CloudBuildConfig configuration;
					try {
						configuration = yamlReader.readValue(configFile, CloudBuildConfig.class);
						if (configuration != null) {
							
							Map<String, CloudBuild> builds = configuration.getBuilds();
	            			
		            		if (builds != null) {
		            			Set<String> names = builds.keySet();
		            			Iterator<String> itr = names.iterator();
		            			while (itr.hasNext()) {
		            				String name = itr.next();
		            				System.out.println("build name:" + name);
		            				CloudBuild build = builds.get(name);
		            				if (build != null) {
		            					// Each build starts from a fresh parse of the same
		            					// arguments. Values written into commandline by an earlier
		            					// build therefore never carry into the next one, and each
		            					// build falls back only to command line values and
		            					// defaults.
		            					commandline = new CommandLineArgs(as);
		            					
		            					// Each build supplies its own host and key. The top-level
		            					// key and host are not used in this mode.
		            					api = CloudAPI.getInstance(build.getHost(), build.getApiKey());
		            					if (api != null) {
		            						Map<String, String> projects = null;
		            						Map<String, String> subprojects = null;
		            						Map<String, String> tiers = null;
		            						// These are name-to-id maps. They are used only when a
		            						// build gives a project or subproject name without an
		            						// explicit id.
		            						projects = cacheIds(api.getProjects());
		            						subprojects = cacheIds(api.getSubprojects());
		            						
		            						commandline.cloudName = build.getName() != null ? build.getName() : commandline.cloudName;
		            						commandline.cloudSite = build.getSite() != null ? build.getSite() : commandline.cloudSite;
		            						commandline.cloudImage = build.getImage() != null ? build.getImage() : commandline.cloudImage;
		            						
		            						commandline.cloudProject = build.getProject() != null ? build.getProject() : commandline.cloudProject;
		            						// The project name is set on the line above before
		            						// this lookup, so a name from the build is looked up.
		            						// For example, a build with project "X" and no
		            						// projectId, where projects is {"X":"p-1"}, gets
		            						// "p-1". A name missing from the map yields null here
		            						// rather than the command line id.
		            						commandline.cloudProjectId = build.getProjectId() != null ? build.getProjectId() : projects.get(commandline.cloudProject);
		            						commandline.cloudSubproject = build.getSubproject() != null ? build.getSubproject() : commandline.cloudSubproject;
		            						commandline.cloudSubprojectId = build.getSubprojectId() != null ? build.getSubprojectId() : subprojects.get(commandline.cloudSubproject);
		            						
		            						commandline.cloudTier = build.getTier() != null ? build.getTier() : commandline.cloudTier;
		            						commandline.cloudTags = build.getTags() != null ? build.getTags() : commandline.cloudTags;
           						
		            						// The tier map is built after the project and
		            						// subproject names are settled because cacheTierIds
		            						// keeps only tiers under that pair. The lookup by
		            						// cloudTier matches an exact tier name or its
		            						// lowercase form, which is how cacheTierIds stores the
		            						// keys.
		            						tiers = cacheTierIds(api.getTiers(), commandline.cloudProject, commandline.cloudSubproject);		
		            						commandline.cloudTierId = build.getTierId() != null ? build.getTierId() : tiers.get(commandline.cloudTier);
		            						
		            						// createInstance returns the API response text. It is
		            						// parsed as JSON and its "id" value names the new
		            						// instance for the volume calls. With a null response
		            						// no volumes are created.
		            						String data = createInstance(api, commandline);
		            						if (data != null) {
		            							Map config = RESTUtil.jsonToObjectMap(data);
		            							String instanceId = config.get("id").toString();
		            							// The build's vols map gives a volume name as the
		            							// key and its size as the value. Each volume is
		            							// created in the site the build resolved above.
		            							createInstanceStorage(api, instanceId, commandline, build.getVols());
		            						}
		            					}
		            				}
		            			}
		            		}
							
						}
					} catch (Exception e) {
						// The try surrounds the whole loop, so one failing build stops every build
						// after it. Either way the method returns here.
						e.printStackTrace();
					}
					return;
            	}
            	else { //build one system, use the environment args that were provided.
            	
					// In single-system mode each listed YAML attribute overrides the matching
					// command line value only when present. The name, size and tags are not read
					// from the YAML, so they come from the arguments or the defaults.
					YamlFile yaml = new YamlFile(configFile);	
	            	if (yaml != null) {
	            		
	            		key = yaml.getAttribute("apiKey") != null ? yaml.getAttribute("apiKey") : key;
	            		host = yaml.getAttribute("host") != null ? yaml.getAttribute("host") : host;
	                	
	            		commandline.cloudSite = yaml.getAttribute("site") != null ? yaml.getAttribute("site") : commandline.cloudSite;
	            		commandline.cloudImage = yaml.getAttribute("image") != null ? yaml.getAttribute("image") : commandline.cloudImage;
	            		commandline.cloudTier = yaml.getAttribute("tier") != null ? yaml.getAttribute("tier") : commandline.cloudTier;
	            		commandline.cloudTierId = yaml.getAttribute("tier-id") != null ? yaml.getAttribute("tier-id") : commandline.cloudTierId;
	            		commandline.cloudProject = yaml.getAttribute("project") != null ? yaml.getAttribute("project") : commandline.cloudProject;
	            		commandline.cloudProjectId = yaml.getAttribute("project-id") != null ? yaml.getAttribute("project-id") : commandline.cloudProjectId;
	            		commandline.cloudSubproject = yaml.getAttribute("subproject") != null ? yaml.getAttribute("subproject") : commandline.cloudSubproject;
	            		commandline.cloudSubprojectId = yaml.getAttribute("subproject-id") != null ? yaml.getAttribute("subproject-id") : commandline.cloudSubprojectId;
	            	}
            	}
            }
            else {
            	System.out.println("Could not find config file:" + configFile.getCanonicalPath());
            	System.exit(1);
            }
            // Both a key and a host are needed. Without either one, nothing further happens and
            // main ends with no message.
            if (((commandline != null) && (key != null)) && (host != null)) {
            	
	        	api = CloudAPI.getInstance(host, key);
	            if ((api != null) && (key != null)){
	            	cacheIds(api.getProjects());
	                cacheIds(api.getSubprojects());
	                cacheTierIds(api.getTiers(), "ES Sandbox", "Default");
	            	// Only the first selected action runs, in this order: instances, projects,
	            	// subprojects, tiers, and otherwise instance creation.
	            	if (commandline.cloudInstances) {
	            		getInstances(api, commandline);
	            	}
	            	else if (commandline.cloudProjects) {
	            		// Each element of the projects array is printed as name[id], in the order
	            		// the API returns them.
	            		List<Map<String, Object>> arry = RESTUtil.jsonArrayToMapList(api.getProjects());
	            		if (arry != null) {
	            			if (commandline.displayHeaders) {
	            				System.out.println("\nProjects for Current Key");
		                		System.out.println("==================================");
	            			}
		            		for (Map obj : arry) {
		            			System.out.println(obj.get("name") + "[" + obj.get("id") + "]");
		            		}
		            		System.out.println();
	            		}
	            	}
	            	else if (commandline.cloudSubprojects) {
	            		// Subprojects are printed in the same name[id] form as projects.
	            		List<Map<String, Object>> arry = RESTUtil.jsonArrayToMapList(api.getSubprojects());
	            		if (arry != null) {
		            		if (commandline.displayHeaders) {
		            			System.out.println("\nSubprojects for Current Key");
		                		System.out.println("==================================");
		            		}
		            		for (Map obj : arry) {
		            			System.out.println(obj.get("name") + "[" + obj.get("id") + "]");
		            		}
		            		System.out.println();
	            		}
	            	}
	            	else if (commandline.cloudTiers) {
	            		List<Map<String, Object>> arry = RESTUtil.jsonArrayToMapList(api.getTiers());
	            		if (arry != null) {
		            		if (commandline.displayHeaders) {
		            			System.out.println("\nTiers for Current Key");
		                		System.out.println("==================================");
		            		}
		            		for (Map obj : arry) {
		            			// Each element of the tiers response carries a "project" object,
		            			// its own name and id, and a "tiers" list. The element is printed
		            			// as project/name[id], followed by one tab-indented name:id line
		            			// per tier.
		            			Map prj = (Map)obj.get("project");
		            			System.out.println((String)prj.get("name") + "/" + obj.get("name") + "[" + obj.get("id") + "]");
		            			List<Map> tierList = (List<Map>) obj.get("tiers");
		            			if (tierList != null) {
		            				for (Map<String, String> tier : tierList) {
		            					System.out.println("\t" + tier.get("name") + ":" + tier.get("id"));
		            				}
		            			}
		            		}
		            		System.out.println();
	            		}
	            	}
	            	else {
	            		
	            		// Without --cloud-name, a name is made from the current epoch
	            		// milliseconds. For example, 1700000000000 gives
	            		// "ESManaged-1700000000000", so separate runs get different names.
	            		if (commandline.cloudName == null) {
	            			commandline.cloudName = "ESManaged-" + (new Date().getTime());
	            		}
	            		
	            		createInstance(api, commandline);
	            	}
	            }
            }
        } catch (Exception exception) {
        	exception.printStackTrace();
        }
    }
    
    /**
     * Turns a JSON array of objects into a name-to-id map that keeps the response order. A
     * repeated name keeps the last id. When the parser returns null, the result is an empty map,
     * so callers can call get on it without a null check.
     */
    private static Map<String, String> cacheIds(String data) {
    	Map<String, String> ids = new LinkedHashMap<String, String>();
    	List<Map<String, Object>> items = RESTUtil.jsonArrayToMapList(data);
    	if (items != null) {
	    	for(Map item : items) {
	    		ids.put((String)item.get("name"), (String)item.get("id"));
	    	}
    	}
    	return ids;
    }
    
    /**
     * Keeps only the entries whose project name and own name equal the given names, ignoring case.
     * Each tier is stored three ways: a tier {name:"Application", id:"tier-1"} adds
     * "Application"->"tier-1", "tier-1"->"Application" and "application"->"tier-1". A lookup by
     * name, by lowercase name or by id therefore hits.
     */
    private static Map<String, String> cacheTierIds(String data, String projectName, String subprojectName) {
    	Map<String, String> ids = new LinkedHashMap<String, String>();
    	List<Map<String, Object>> list = RESTUtil.jsonArrayToMapList(data);
    	for (Map<String, Object>obj : list) {
    		Map prj = (Map)obj.get("project");
    		if (projectName.toLowerCase().equals(((String)prj.get("name")).toLowerCase()) && (subprojectName.toLowerCase().equals(((String)obj.get("name")).toLowerCase()))){
		    	List<Map> items = (List<Map>)obj.get("tiers");
		    	if (items != null) {
			    	for(Map item : items) {
			    		ids.put((String)item.get("name"), (String)item.get("id"));
			    		ids.put((String)item.get("id"), (String)item.get("name"));
			    		ids.put(((String)item.get("name")).toLowerCase(), (String)item.get("id"));
			    	}
		    	}
    		}
    	}
    	return ids;
    }
    
    /**
     * Prints the instances, filtered by name when --cloud-name is set, and returns the whole
     * parsed list without that filter. The default line is name[dns] (powerState). --as-cid
     * replaces it with name[id]. --verbose lists every other field instead.
     */
    protected static List<Map<String, Object>> getInstances(CloudAPI api, CommandLineArgs commandline){
    	List<Map<String, Object>> instances;
    	instances = RESTUtil.jsonArrayToMapList(api.getInstances());
		if (instances != null) {
			if (commandline.displayHeaders) {
				System.out.println("\nInstances");
	    		System.out.println("===========================");
			}
			for (Map<String, Object> inst : instances) {
				
				// The name match ignores case. An instance with no "name" field would fail at
				// toString here.
				if ((commandline.cloudName != null) && (!commandline.cloudName.toLowerCase().equals(inst.get("name").toString().toLowerCase()))) {
					continue;
				}
				if (!commandline.getCloudId) {
					System.out.println(inst.get("name") + "[" + inst.get("dns") + "]" + "  (" + inst.get("powerState") + ")");
				}
				
				if (commandline.verbose) {
					
					for (String key : inst.keySet()) {
						if (!"name".equals(key)) {
							Object datum = inst.get(key);
							// Plain values are printed as they are. Nested objects are shown only
							// by their "id" entry, which keeps each verbose line short.
							if (!(datum instanceof Map)) {
								System.out.println("\t" + key + ":" + inst.get(key));
							} 
							else {
								if ("ArrayList".equals(datum.getClass().getSimpleName())) {
									System.out.println("\t" + key + ":" + inst.get(key));
								}
								else {
									System.out.println("\t" + key + ":" + ((Map)inst.get(key)).get("id"));
								}
							}
						}
					}
				}
				else if (commandline.getCloudId) {
					System.out.println(inst.get("name") + "[" + inst.get("id") + "]");
				}
			}
		}
		return instances;
    }
    
    /**
     * Passes the resolved fields to createCloudServer by position, with fixed null and false
     * values for the remaining parameters. The response text is returned as it is, and the build
     * path reads the new instance id from it.
     */
    private static String createInstance(CloudAPI api, CommandLineArgs commandline) {
    	return api.createCloudServer(commandline.cloudName, commandline.cloudSite, commandline.cloudSize, commandline.cloudImage, 
    								 commandline.cloudTier, commandline.cloudTierId,	        				
    								 commandline.cloudProject, commandline.cloudProjectId, 
    								 commandline.cloudSubproject, commandline.cloudSubprojectId,
    								 null, commandline.cloudTags, null, null, false);
    }

    /**
     * Makes one createCloudStorage call per volume entry, with the instance id, the volume name,
     * the given site and the size. The call results are not kept, and the method returns null in
     * every case.
     */
    private static String createInstanceStorage(CloudAPI api, String id, CommandLineArgs commandline, Map<String, String> vols) {
    	if (vols != null) {
    		Set<String> keys = vols.keySet();
    		for (String key : keys) {
    			String size = vols.get(key);
    			api.createCloudStorage(id, key, commandline.cloudSite, size);
    		}
    	}
    	return null;
    }
    
    /**
     * Looks for the "sexpect" resource four ways. The system class loader is tried with and
     * without a leading slash; then this class's own lookup is tried, which reads a plain name
     * relative to the package and a slash name from the classpath root. A found resource is copied
     * to the given path and marked executable with chmod.
     */
    private static void extractSexpect(String sexpect) {
    	try {
    		InputStream res = null;
    	
    		System.out.println("Searching for sexpect in archive..."); 
    		res = ClassLoader.getSystemResourceAsStream("/sexpect"); 
    		if (res == null) {
    			res = ClassLoader.getSystemResourceAsStream("sexpect"); 
    			if (res == null) {
    				res = new CloudTool().getClass().getResourceAsStream("sexpect");
    				if (res == null) {
    					res = new CloudTool().getClass().getResourceAsStream("/sexpect");
    				}
	    		 }
    		}
	    	if (res != null) {
	    		System.out.println("Found sexpect in archive..."); 
	    		// The output stream is closed in the finally block even if the copy or the chmod
	    		// call throws. The exception is then printed by the outer catch.
	    		FileOutputStream fout = new FileOutputStream(sexpect);
	    		if (fout != null) {
	    			try {
	    				System.out.println("Creating sexpect as: " + sexpect); 
	    				FileUtil.copyStreamToStream(res, fout);
	    				fout.flush();
	    				Runtime.getRuntime().exec("chmod +x " + sexpect);
	    			}
	    			finally {
	    				fout.close();
	    			}
	    			System.out.println("Complete"); 
	    		}
	    	}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Uses the same four-step resource search and copy-then-chmod steps as extractSexpect, this
     * time for the boostfs_expect.sh resource.
     */
    private static void extractSexpectScript(String sexpectScript) {
    	try {
    		InputStream res = null;
    	
    		System.out.println("Searching for sexpect in archive..."); 
    		res = ClassLoader.getSystemResourceAsStream("/boostfs_expect.sh"); 
    		if (res == null) {
    			res = ClassLoader.getSystemResourceAsStream("boostfs_expect.sh"); 
    			if (res == null) {
    				res = new CloudTool().getClass().getResourceAsStream("boostfs_expect.sh");
    				if (res == null) {
    					res = new CloudTool().getClass().getResourceAsStream("/boostfs_expect.sh");
    				}
	    		 }
    		}
	    	if (res != null) {
	    		System.out.println("Found sexpectScript in archive..."); 
	    		FileOutputStream fout = new FileOutputStream(sexpectScript);
	    		if (fout != null) {
	    			try {
	    				System.out.println("Creating sexpectScript as: " + sexpectScript); 
	    				FileUtil.copyStreamToStream(res, fout);
	    				fout.flush();
	    				Runtime.getRuntime().exec("chmod +x " + sexpectScript);
	    			}
	    			finally {
	    				fout.close();
	    			}
	    			System.out.println("Complete"); 
	    		}
	    	}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Open the resource from the classpath as an input stream, falling back to the local tool directory.
     * 
     * @param resName The name of the binary resource
     * @return The InputStream for the resource.
     */
    private static InputStream openRes(String resName) {
    	// Uses the same four classpath lookups as the extract methods, with the given resource
    	// name. As a last step it opens a file under a "tool" folder in the current directory,
    	// joined with backslashes. If that open fails, the exception is printed and null is
    	// returned. The caller owns the returned stream.
    	InputStream res = null;
    	try { 
    		System.out.println("Searching for aes..."); 
    		res = ClassLoader.getSystemResourceAsStream("/" + resName); 
    		if (res == null) {
    			res = ClassLoader.getSystemResourceAsStream(resName); 
    			if (res == null) {
    				res = new CloudTool().getClass().getResourceAsStream(resName);
    				if (res == null) {
    					res = new CloudTool().getClass().getResourceAsStream("/" + resName);
    					if (res == null) {
    						//can't find from the app.jar, try to read locally, used for debugging
    						System.out.println("DEBUGGING OPEN RES LOCALLY:" + new File(".").getAbsolutePath());
    						res = new FileInputStream(new File(".").getAbsolutePath() + "\\tool\\" + resName);
    					}
    				}
	    		 }
    		}
	    } catch (Exception e) {
			e.printStackTrace();
		}
    	return res;
    }

    /**
     * Writes a YAML "create:" block with unit, user and, only when not null, upass, each as a
     * four-space-indented line. Every line is also echoed to standard output. Errors are printed,
     * and the stream is closed in the finally block.
     */
    private static boolean writeOutputFile(File output, String user, String unit, String uPass){
    	boolean success = false;
    	if (output != null) {
    		FileOutputStream fos = null;
    		try {
    			fos = new FileOutputStream(output);
    			if (fos != null) {
        			//*** Create the output yaml
    				String line = "create:\n";
    				System.out.println("ddauto:complete");
    				fos.write(line.getBytes("utf-8"));
    				System.out.println("create:");
    				line = "    unit: " + unit + "\n";
    				fos.write(line.getBytes("utf-8"));
    				System.out.println("    unit: " + unit);
    				line = "    user: " + user + "\n";
    				fos.write(line.getBytes("utf-8"));
    				System.out.println("    user: " + user);
    				if (uPass != null) {
	    				line = "    upass: " + uPass + "\n";
	    				fos.write(line.getBytes("utf-8"));
	    				System.out.println("    upass: " + uPass);
    				}
            	}
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    		}
    		finally {
    			if (fos != null) {
    				try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
    			}
    		}
    	}
    	return success;
    }
    
    private static YamlFile readYamlFile(){
    	YamlFile yaml = null;
    	return yaml;
    }
    
    /**
     * Holds every option as a public field with a default. The constructor overwrites fields from
     * the arguments, and main or the build loop may then overwrite them again from the config.
     */
    public static class CommandLineArgs {
    	
        public boolean listUsers = false;  
        public boolean envTest = false;  
        public String host = null;
        public String user = null;
        public String userpassword = null;
        public String outputfileName = null;
        public String config = null;
        public String configRSA = null;
        public boolean isArgError = false;
        public boolean listUnits = false;
        public boolean help = false;
        public String sexpect = null;
        public String hexFile = null;
        public String windowsRoot = "c:/opt";
        public String boostfsHome = "/opt/emc/boostfs";
        /**
         * Field initializers run before the constructor body. This path and pipelineDir are
         * therefore built from the default boostfsHome, and a later --broot does not change them.
         */
        public String boostfsTool = boostfsHome + "/bin/boostfs";
        public String crontabList = "crontab -l";
        public String encryptString = null;
        private String cronjob = "python /opt/emc/boostfs/bin/DSTPostgreSQLBackup.py -r 45";
        private String crontime = "2230";
        private boolean addcron = false;
        private String pipelineDir = boostfsHome + "/bin";
        private String usrbinDir = "/usr/bin";
        public boolean verbose = false;
        
        public String apiKey;
        public String apiHost;
        public String cloudName = null;
        /**
         * These defaults are used for creation whenever neither the arguments nor the config give
         * a value.
         */
        public String cloudSize= "pico";
        public String cloudSite = "na-central-kc";
        public String cloudImage = "ssnc-cloud-el7-base";
        
        public String cloudProject = "ES Sandbox";
        public String cloudProjectId = "project-e6a1a8f6-199b-4c74-859d-baa64cc17489";
        public String cloudSubproject = "Default";
        public String cloudSubprojectId = "subproject-6160d988-08a2-4cd0-bbd4-22cffcd47a0f";
        public String cloudTier = "Application";
        public String cloudTierId = "tier-fc86dca2-3e5b-469c-b81e-9d235b3c6644";
        public boolean cloudBuild = false;
        public boolean cloudInstances = false; //display the instances.
        public boolean cloudProjects = false; 
        public boolean cloudSubprojects = false; 
        public boolean cloudTiers = false; 
        public boolean getCloudId = false; 
        public String cloudVolName = null;
        public String cloudVolSite = null;
        public String cloudVolSize = null;
        public boolean displayHeaders = true;
        public Map<String, String> cloudTags;
        /**
         * Reads the tokens left to right. An option that takes a value consumes the next token
         * through ++i, a later repeat overrides an earlier one, and unknown tokens are skipped
         * without notice. The do-while reads args[0] even for an empty array, so no arguments, or
         * an option missing its value, throw and set isArgError; options parsed before the failure
         * stay set.
         */
        public CommandLineArgs(String args[]) {
        	
            try {
                int i = 0;
                do {
                	String id = (args[i]);
                	if ("--users".equals(id)) {
                		listUsers = true;
                }
                else if ("--help".equals(id)) {
                		help = true;
                }
                else if ("--verbose".equals(id)) {
                		verbose = true;
                }
                else if ("-v".equals(id)) {
                	verbose = true;
                }
                else if ("-n".equals(id)) {
                		displayHeaders = false;
                }
                else if ("--as-cid".equals(id)) {
                	getCloudId = true;
            	}
                else if ("--envtest".equals(id)) {
                		envTest = true;
                }
                else if ("--extract-sexpect".equals(id)){
                	sexpect = args[++i];
                }
                else if ("--units".equals(id)) {
                		listUnits = true;
                }
                else if ("-a".equals(id)) {
                	configRSA = args[++i];
                }
                else if ("-c".equals(id)) {
                	config = args[++i];
                }
                else if ("-h".equals(id)) {
                    host = args[++i];
                }
                else if ("-u".equals(id)) {
                    user = args[++i];
                }
                else if ("-p".equals(id)) {
                    userpassword = args[++i];
                }
                else if ("-o".equals(id)) {
                	outputfileName = args[++i];
                }
                else if ("-wr".equals(id)) {
                	windowsRoot = args[++i];
                }
                else if ("--broot".equals(id)) {
                	boostfsHome = args[++i];
                }
                else if ("--btool".equals(id)) {
                	boostfsTool = args[++i];
                }
                else if ("--encrypt".equals(id)) {
                	encryptString = args[++i];
                }
                else if ("--cron".equals(id)) {
                	addcron = true;
                }
                else if ("--bin".equals(id)) {
                	pipelineDir = args[++i];
                }
                else if ("--cloud-build".equals(id)) {
                	cloudBuild = true;
                }
                else if ("--cloud-instances".equals(id)) {
                	cloudInstances = true;
                }
                else if ("--cloud-projects".equals(id)) {
                	cloudProjects = true;
            	}
                else if ("--cloud-subprojects".equals(id)) {
                	cloudSubprojects = true;
            	}
                else if ("--cloud-tiers".equals(id)) {
                	cloudTiers = true;
            	}
                else if ("--cloud-name".equals(id)) {
                	cloudName = args[++i];
                }
                else if ("--cloud-site".equals(id)) {
                	cloudSite = args[++i];
                }
                else if ("--cloud-size".equals(id)) {
                	cloudSize = args[++i];
                }
                else if ("--cloud-image".equals(id)) {
                	cloudImage = args[++i];
                }
                else if ("--cloud-tier".equals(id)) {
                	cloudTier = args[++i];
                }
                else if ("--cloud-tier-id".equals(id)) {
                	cloudTierId = args[++i];
                }
                else if ("--cloud-project".equals(id)) {
                	cloudProject = args[++i];
                }
                else if ("--cloud-project-id".equals(id)) {
                	cloudProjectId = args[++i];
                }
                else if ("--cloud-subproject".equals(id)) {
                	cloudSubproject = args[++i];
                }
                else if ("--cloud-subproject-id".equals(id)) {
                	cloudSubprojectId = args[++i];
                }
                else if ("--cloud-key".equals(id)) {
                	apiKey = args[++i];
                }
                else if ("--cloud-host".equals(id)) {
                	apiHost = args[++i];
                }
                else if ("--vol-name".equals(id)) {
                	cloudVolName = args[++i];
            	}
                else if ("--vol-site".equals(id)) {
                	cloudVolSite = args[++i];
                }
                else if ("--vol-size".equals(id)) {
                	cloudVolSize = args[++i];
                }
                	// Moves past the current token. An option that took a value has already
                	// advanced i over it, so the loop resumes at the next option.
                	i++;
                } while (i < args.length);
            }
            catch (Exception e) {
                 isArgError = true;
            }
        }
        
        /**
         * Builds the usage text with CRLF line endings, including sample formats for the config
         * and output files.
         */
        public String getHelp() {
        	StringBuilder sb = new StringBuilder("Usage:\r\n\r\n");
        	sb.append("Arguments:\r\n");
        	sb.append("    --users\r\n");
        	sb.append("        List all defined DDBoost Users. \r\n    \r\n");
        	sb.append("    --units\r\n");
        	sb.append("        List all defined DDBoost storage units.\r\n    \r\n");
        	sb.append("    -c\r\n");
        	sb.append("        The configuration yml file with api information.\r\n        \r\n");
        	sb.append("    -h\r\n");
        	sb.append("        The api host and port, must also provide user id and password.\r\n        \r\n");
        	sb.append("    -u\r\n");
        	sb.append("        The api user id, must also provide user password and host.\r\n        \r\n");
        	sb.append("    -p\r\n");
        	sb.append("        The api user password, must also provide the user id and host.\r\n        \r\n");
        	sb.append("    -o\r\n");
        	sb.append("        The output file location containing the new DDBoost storage unit and user\r\n        \r\n");
        	sb.append("    --help\r\n");
        	sb.append("        Print this information\r\n");
        	sb.append("\r\n");
        	sb.append("Format of api configuration yml:\r\n");
        	sb.append("api:\r\n");
        	sb.append("    host: <data-domain-url-with-port>\r\n");
        	sb.append("    user: <data-domain-user>\r\n");
        	sb.append("    upass: <data-domain-password>\r\n");
        	sb.append("    \r\n");
        	sb.append("Format of api output yml:\r\n");
        	sb.append("create:\r\n");
        	sb.append("    unit: stg-dda-y9gn0b\r\n");
        	sb.append("    user: dda-y9gn0b\r\n");
        	sb.append("    upass: TSL?4J7Wz");
        	return sb.toString();
        }
    }
}
