/*
 * Registers virtual machines back into the inventory from .vmx files found on DR datastores, for
 * VMs named in the CSV configuration. executeTool loads the configuration and calls
 * buildReferenceMappings to cache each cluster's resource pool and hosts. It then scans the
 * datastores of each valid cluster's master host and builds one registration per lowercase VM
 * name. Each name with no existing ".dr" VM is queued, and processVM registers it and records the
 * status. The three map fields are shared state: buildReferenceMappings must fill them before
 * getRandomClusterHost or any registration is built.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.configuration.impl.EsxCSVConfiguration;
import com.welvivio.util.esx.environment.EsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.welvivio.util.esx.model.DefinedVM;
import com.welvivio.util.esx.model.RegisterHostedVirtualMachine;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class DRRegisterVMs extends LoggingEsxQueueConnection<RegisterHostedVirtualMachine> implements EsxTool {
	
	HashMap<String,Folder> folderRef = new HashMap<String,Folder>();
	
	/**
	 * Cluster name to its resource pool, looked up through mapFoldersToCluster when a registration
	 * is built.
	 */
	Map<String,ResourcePool> mapClusterToResources = new HashMap<String,ResourcePool>();
	/**
	 * Cluster name to its host array, which getRandomClusterHost picks from.
	 */
	Map<String,HostSystem[]> mapClusterToHosts = new HashMap<String,HostSystem[]>();
	/**
	 * Datastore folder name to cluster name, e.g. "HE1DR" to "DSHE1DR", so a folder found on a
	 * datastore leads to both a host and a resource pool.
	 */
	Map<String,String> mapFoldersToCluster = new HashMap<String,String>();
	Random rand = new Random();
	
	public DRRegisterVMs() throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException {
		super("Register VM");
	}
	
	@Override
	protected EsxSdkUser getSDKUser() {
		return null;
	}
	
	@Override
	protected EsxEnvironment getEnvironment() {
		return null;
	}
	
	/**
	 * Nothing to do on connect; the maps are built later, in executeTool.
	 */
	@Override
	protected void connected(Folder m_rootFolder) {
		
	}
	
	/**
	 * Registers one queued VM and records REGISTERING, then REGISTERED or ERROR. A null entry or a
	 * null host is skipped without any status change.
	 */
	@Override
	protected void processVM(RegisterHostedVirtualMachine regVM) {
		if (regVM!=null){
			String vmName = regVM.getVmName().trim();
			HostSystem host = regVM.getHost();
			ResourcePool respool = regVM.getResource();
			String fileName = regVM.getFileName();
			if (host!=null){
				
				try {
					// strip the "<folder>!" prefix from the datastore path
					if (fileName.contains("!")){
						// Keeps only the second "!" segment, e.g. "KEY!dir/name.vmx" becomes
						// "dir/name.vmx"; any further "!" segments are dropped.
						fileName = fileName.split("!")[1].trim();
					}
					
					// The suffix check is case sensitive: "app" becomes "app.DR", "app.DR" stays
					// as is, and "app.dr" becomes "app.dr.DR".
					if (!vmName.endsWith(".DR")){
						vmName+=".DR";
					}
					System.out.println("Registering:" + vmName + " @ " + fileName);
					updateStatus(vmName, "REGISTERING", fileName);
					 // The arguments are the datastore path, the display name, asTemplate=false,
					 // the resource pool and the host; the VM goes into the folder named in its
					 // configuration.
					 Task task = regVM.getFolder().registerVM_Task(fileName,vmName,false,respool,host);
					 if (task!=null){
						
						 // Blocks this worker until the task finishes, so the state read next is
						 // final.
						 task.waitForTask();
					
						TaskInfo taskInfo = task.getTaskInfo();
						if (taskInfo!=null){
							String msg = "";
							
							// Any state other than error is treated as success and marked
							// REGISTERED.
							if (taskInfo.getState()!=TaskInfoState.error){
								if (taskInfo.getDescription()!=null){
									msg = taskInfo.getDescription().getMessage();
								}
								System.out.println("Registering["+Thread.currentThread().getName()+"]:" + vmName + ":" + taskInfo.getState().toString() + ":" + msg);
								updateStatus(vmName, "REGISTERED", fileName);
							} else {
								if (taskInfo.getError()!=null){
									msg = taskInfo.getError().getLocalizedMessage();
								}
								System.out.println("FAILED Registering ["+Thread.currentThread().getName()+"]:" + vmName + ":TASK:" + taskInfo.getState().toString()+":" + msg);
								// On error the status carries the fault message in place of the
								// file path.
								updateStatus(vmName, "ERROR",msg);
							}
							regVM.setLastTaskInfo(taskInfo);
							
						}
					 }
					
				} catch (Exception e) {
					// The exception is printed and not rethrown; if it comes after the REGISTERING
					// update, that status is left unchanged.
					e.printStackTrace();
				}
			}
		}
	}
	
	
	public static void main(String[] args) {
		try {
			DRRegisterVMs tool = new DRRegisterVMs();
			tool.executeTool(args);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Fills the fixed folder-to-cluster pairs, then caches the resource pool and host array of
	 * every eligible cluster, printing each one.
	 */
	protected void buildReferenceMappings(){
		mapFoldersToCluster.put("HE1DR", "DSHE1DR");
		mapFoldersToCluster.put("HE2DR", "DSHE2DR");
		mapFoldersToCluster.put("HE3DR", "DSHE3DR");
		mapFoldersToCluster.put("SSRVDR", "DSSRVDR");
		
		for(String cname: getEligibleClusters()){
			ResourcePool rp = this.getClusterResources(cname);
			System.out.println("\tResourcePool:" + rp.getName());
			mapClusterToResources.put(cname, rp);
			
			HostSystem[] hosts = this.getClusterHosts(cname);
			mapClusterToHosts.put(cname,hosts);
			for(HostSystem h: hosts){
				System.out.println("\t[" + cname + "]:" + h.getName());
			}
		}
		
	}
	
	@Override
	public void executeTool(String[] args) {
		try {
			EsxCSVConfiguration config = new EsxCSVConfiguration();
			config.load();
			
			// Configuration keys are later matched against lowercased .vmx names, so only
			// lowercase keys can ever match.
			Map<String,DefinedVM> cfgMap = config.getConfiguredVMs();
			if (cfgMap!=null){
				buildReferenceMappings();
				
				Map<String,Folder> dsfolderMap = getDRDatastoreFolderMap();
				
				Map<String,RegisterHostedVirtualMachine> batchToRegister = new HashMap<String,RegisterHostedVirtualMachine>();
				
				// Lowercase name to configured name; entries are removed as VMs are found, so
				// whatever is left is reported as having no .vmx file.
				Map<String,String> miscfg = new HashMap<String,String>();
				if (miscfg!=null){
					for(String vmname: cfgMap.keySet()){
						miscfg.put(vmname.toLowerCase(), vmname);
					}
				}
				
				System.out.println("definedVMs:" + cfgMap.size());
				
				// Counts every matching .vmx file, duplicates included, so the final total can
				// exceed the configured count.
				int vmxCntr = 0;
				
				if (dsfolderMap!=null){
					String[] clusters = getEnvValidClusterNames();
					for(String clustername: clusters){
						// Only the master host of each cluster is used to list datastores for .vmx
						// files.
						HostSystem[] hosts = this.getClusterHosts(clustername);
						HostSystem master = this.findMasterHost(hosts);
						if (master!=null){
							System.out.println("MASTER:" + master.getName());
							List<String> vmx = getFilesFromDatastore(master.getDatastores(),new String[]{"*.vmx"});
							if (vmx!=null && vmx.size()>0){
								for(String file: vmx){
									// Takes the .vmx file name, not the directory:
									// "KEY!dir/App1.vmx" splits on "/" to "App1.vmx", which gives
									// "app1".
									String vmname = file.split("/")[1].replace(".vmx", "").toLowerCase();
									if (cfgMap.containsKey(vmname)){
										DefinedVM defVM = cfgMap.get(vmname);
										Folder reqFolder = getFolder(defVM.getFolderName());
										System.out.println("\tvmDefinedFolder:" + reqFolder.getName());
										
										// The text before "!" is the key into the DR datastore
										// folder map.
										String key = file.split("!")[0].trim();
										
										String cluster = "UNKNOWN";
										vmxCntr+=1;
										
										Folder folder = dsfolderMap.get(key);
										if (folder!=null){
											String rname = folder.getName();
											// The folder name picks both a random host and,
											// through its cluster, the resource pool; e.g. folder
											// "HE2DR" gives cluster "DSHE2DR". The VM is
											// registered under its configured name.
											RegisterHostedVirtualMachine regvm = new RegisterHostedVirtualMachine(reqFolder,this.getRandomClusterHost(rname),mapClusterToResources.get(mapFoldersToCluster.get(folder.getName())),file,defVM.getName());
											// put returns the entry already stored for this name;
											// on the first sighting prevVM becomes the new entry
											// itself.
											RegisterHostedVirtualMachine prevVM = batchToRegister.put(vmname, regvm);
											if (prevVM==null){
												prevVM = regvm;
											}
											
											System.out.println("\t(" + vmxCntr + ":" + defVM.getName() + ") using " + rname + ":" +  file);
											
											// remove returns null only when the name was already
											// removed, i.e. for the second or later .vmx of the
											// same VM, so only duplicates reach the comparison
											// below.
											if (miscfg.remove(vmname)==null){
												System.out.println("\tMISSING:" + vmname);
												
												// compare file counts of the current and the previously chosen VM directory
												int currentFileCount = 0;
												int prevFileCount = 0;
												// Directory of the current .vmx: "KEY!dir/App1.vmx"
												// gives "dir".
												String currentFilePath = file.split("!")[1].split("/")[0].trim();
												
												System.out.println("\tDEEP SCAN:" + currentFilePath);
												List<String> vmfiles = getFilesFromDatastore(currentFilePath, new String[]{"*"});
												if (vmfiles!=null && vmfiles.size()>0){
													for(String vmfile: vmfiles){
														System.out.println("\t\t(" + vmxCntr + ":" + defVM.getName() + ") " +  vmfile);
														currentFileCount++;
													}
												}
												String prevFile = prevVM.getFileName();
												System.out.println("\tPREVIOUS VM:" + prevFile);
												 
												String prevFilePath = prevFile.split("!")[1].split("/")[0].trim();
												
												System.out.println("\tPREV DEEP SCAN:" + prevFilePath);
												List<String> prevfiles = getFilesFromDatastore(prevFilePath, new String[]{"*"});
												if (prevfiles!=null && prevfiles.size()>0){
													for(String prevFileItem: prevfiles){
														System.out.println("\t\t(" + vmxCntr + ":" + defVM.getName() + ") " +  prevFileItem);
														prevFileCount++;
													}
												}
												
												System.out.println("\t\tCURR:" + currentFileCount + " PREV:" + prevFileCount);
												
												// The copy whose directory holds more files wins;
												// e.g. current 5 and previous 8 restores the
												// previous entry, while a tie keeps the newer one
												// placed above.
												if (prevFileCount > currentFileCount){
													System.out.println("\tSWITCHING TO PREV:" + prevFilePath + " has more files.");
													batchToRegister.put(vmname, prevVM);
												}
												
											}
											
											
										}
									} else {
										System.out.println("\t" + file);
									}
								}
							}
						}
					}
					System.out.println("Datastore VMs found:" + vmxCntr +  " of " + cfgMap.size());
					if (miscfg!=null && miscfg.size()>0){
						System.out.println("Remaining VMs (" + miscfg.size() + "):");
						for(String vm: miscfg.keySet()){
							System.out.println("\t" + vm);
						}
					}
					
					// BATCH register
					if (batchToRegister!=null && batchToRegister.size()>0){
						
						for(String vname: batchToRegister.keySet()){
							try {
								// Keys are lowercase, so "app1" is checked as "app1.dr"; an
								// existing VM is only marked REGISTERED with its first datastore
								// name and is not queued.
								VirtualMachine vm = getVirtualMachine(vname + ".dr");
								if (vm!=null){
									// already exist in environment
									System.out.println("VM:" + vm.getName() + " already exists.");
									updateStatus(vm,"REGISTERED",vm.getDatastores()[0].getName());
								} else {
									RegisterHostedVirtualMachine regVM = batchToRegister.get(vname);
									if (regVM!=null){
										System.out.println("Submitting VM:" + regVM.getVmName());
										updateStatus(regVM.getVmName(),"QUEUED",regVM.getFileName());
										this.addVMToQueue(regVM);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
					}
				}
			}
			// Reached on every path that does not throw, even when nothing was queued.
			waitForQueue();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps a datastore folder name to its cluster and picks one of that cluster's cached hosts
	 * uniformly, e.g. "HE1DR" to "DSHE1DR" to a random host; an empty host array makes nextInt
	 * throw.
	 */
	protected HostSystem getRandomClusterHost(String cluster){
		HostSystem h = null;
		if (mapClusterToHosts!=null && mapFoldersToCluster!=null){
			HostSystem[] hosts = mapClusterToHosts.get(mapFoldersToCluster.get(cluster));
			h= hosts[rand.nextInt(hosts.length)];
		}
		return h;
	}
	
}
