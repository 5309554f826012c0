/*
 * Registers DR copies of configured VMs from the .vmx files found on cluster datastores, then
 * moves each DR VM to an "ic-" datastore. executeTool loads the CSV from args[0] and calls
 * buildReferenceMappings, which fills the folder, resource-pool and host maps that
 * getRandomClusterHost reads later. It then lists .vmx files on each valid cluster's master host
 * and matches their names to configured VMs. It builds one RegisterHostedVirtualMachine per VM,
 * choosing between duplicate copies by file count, and queues those that do not yet exist under a
 * ".dr" name. processVM registers each queued request with a ".DR" name suffix. After
 * waitForQueue, a second pass relocates and renames every existing ".dr" VM that is not yet on an
 * "ic-" datastore.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxQueueConnection;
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
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class DRRegisterDCVMs extends EsxQueueConnection<RegisterHostedVirtualMachine> implements EsxTool {
	HashMap<String,Folder> folderRef = new HashMap<String,Folder>();
	/**
	 * Keyed by the cluster names returned by getEligibleClusters, and filled only by
	 * buildReferenceMappings.
	 */
	Map<String,ResourcePool> mapClusterToResources = new HashMap<String,ResourcePool>();
	/**
	 * Keyed by the same cluster names as the resource-pool map, holding each cluster's hosts.
	 */
	Map<String, HostSystem[]> mapClusterToHosts = new HashMap<String,HostSystem[]>();
	/**
	 * Maps a DR datastore folder name to its cluster name, e.g. "HE2DR" to "DSHE2DR".
	 */
	Map<String,String> mapFoldersToCluster = new HashMap<String,String>();
	/**
	 * Used by getRandomClusterHost to spread registrations over a cluster's hosts.
	 */
	Random rand = new Random();

	public DRRegisterDCVMs() throws IllegalArgumentException,
			InvalidProperty, RuntimeFault, RemoteException {
		super();
	}



	@Override
	protected EsxSdkUser getSDKUser() {
		return null;
	}



	@Override
	protected void connected(Folder rootFolder) {
	}



	@Override
	protected void processVM(RegisterHostedVirtualMachine vmRegister) {
		if ( vmRegister != null ) {
			String vmName = vmRegister.getVmName().trim();
			HostSystem host = vmRegister.getHost();
			ResourcePool resources = vmRegister.getResource();
			String vmxFile = vmRegister.getFileName();
			
			// A request with no target host is dropped without any output.
			if ( host != null ) {
				try {
					// File entries have the form "key ! datastore path". Only the part after the
					// first "!" is a registrable path, e.g. "A ! [A] web01/web01.vmx" becomes "[A]
					// web01/web01.vmx".
					if ( vmxFile.contains("!") ) {
						vmxFile = vmxFile.split("!")[1].trim();
					}
					
					// "web01" becomes "web01.DR", and a name already ending in ".DR" is kept as
					// is.
					if ( !vmName.endsWith(".DR")) {
						vmName += ".DR";
					}
					System.out.println("Registering:"+vmName+" @ "+vmxFile );
					// The false argument registers the file as a VM rather than a template, placed
					// in the request's folder, resource pool and host.
					Task registerTask = vmRegister.getFolder().registerVM_Task(vmxFile, vmName, false, resources, host);
					if ( registerTask != null ) {
						registerTask.waitForTask();
						TaskInfo info = registerTask.getTaskInfo();
						if ( info != null ) {
							String taskMessage = "";
							// On success the task description message is printed; on error the
							// fault's localized message is printed instead.
							if ( info.getState() != TaskInfoState.error ) {
								if ( info.getDescription() != null  ) {
									taskMessage = info.getDescription().getMessage();
								}
								System.out.println("Registering["+Thread.currentThread().getName()+"]:"+vmName+":"+info.getState().toString()+":"+taskMessage );
							} else {
								if ( info.getError() != null ) {
									taskMessage = info.getError().getLocalizedMessage();
								}
								System.out.println("FAILED Registering ["+Thread.currentThread().getName()+"]:"+vmName+":TASK:"+info.getState().toString()+":"+taskMessage );
							}
							// The finished task info is stored on the request whatever its
							// outcome.
							vmRegister.setLastTaskInfo(info);
						}
					}
				} catch ( Exception e ) {
					// An exception drops this registration only; other queued requests are still
					// processed.
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void main( String[] args ) {
		try {
			new DRRegisterDCVMs().executeTool(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Must run before getRandomClusterHost, which reads all three maps filled here.
	 */
	protected void buildReferenceMappings() {
		mapFoldersToCluster.put("HE1DR", "DSHE1DR");
		mapFoldersToCluster.put("HE2DR", "DSHE2DR");
		mapFoldersToCluster.put("HE3DR", "DSHE3DR");
		mapFoldersToCluster.put("SSRVDR", "DSSRVDR");	
		// Each eligible cluster gets its resource pool and its host array, and the hosts are
		// echoed for checking.
		String[] eligibleClusterHosts = getEligibleClusters();
		for ( String clusterHost : eligibleClusterHosts ) {
			ResourcePool clusterResource = getClusterResources(clusterHost);
			System.out.println("\tResourcePool:"+clusterResource.getName());
			mapClusterToResources.put(clusterHost, clusterResource);
			HostSystem[] hosts = getClusterHosts(clusterHost);
			mapClusterToHosts.put(clusterHost,hosts);
			for (HostSystem h : hosts ){
				System.out.println("\t["+clusterHost+"]:"+h.getName());
			}
		}
	}
	
	@Override
	public void executeTool(String[] args) {
		try {
			// args[0] is the CSV path. With no arguments the index error is caught at the end of
			// this method and nothing is done.
			EsxCSVConfiguration config = new EsxCSVConfiguration(args[0]);
			config.load();
			Map<String,DefinedVM> definedVMs = config.getConfiguredVMs();
			if ( definedVMs != null ) {
				buildReferenceMappings();
				Map<String, Folder> dsFolders = getDRDatastoreFolderMap();
				Map<String, RegisterHostedVirtualMachine> perVM = new HashMap<String, RegisterHostedVirtualMachine>();
				// Maps lowercased configured names to the originals. Names are removed as VMs are
				// matched, so what is left at the end are configured VMs with no matching .vmx
				// file.
				Map<String, String> vmNames = null;
				if ( definedVMs != null ) {
					vmNames = new HashMap<String,String>();
					for ( String vmName : definedVMs.keySet() ) {
						vmNames.put(vmName.toLowerCase(), vmName);
						
					}
				}
				System.out.println("definedVMs:"+definedVMs.size());
				int numVMs = 0;
				if ( dsFolders != null ) {
					String[] validClusterNames = getEnvValidClusterNames();
					for ( String clusterName : validClusterNames ) {
						// Only the datastores visible to each cluster's master host are searched.
						// A cluster with no master host is skipped.
						HostSystem masterClusterHost = findMasterHost(getClusterHosts(clusterName));
						if ( masterClusterHost != null ) {
							System.out.println("MASTER:"+masterClusterHost.getName());
							List<String> vmFiles = getFilesFromDatastore(masterClusterHost.getDatastores(), new String[]{"*.vmx"});
							if ( vmFiles != null && vmFiles.size() > 0 ) {
								for ( String vm : vmFiles ) {
									// The file name segment loses ".vmx" and is lowercased, e.g.
									// "[A] Web01/Web01.vmx" gives "web01". Matching therefore
									// succeeds only for configuration keys stored in lower case.
									String vmNameFile = vm.split("/")[1];
									vmNameFile = vmNameFile.replace(".vmx", "");
									vmNameFile = vmNameFile.toLowerCase();
									
									if ( definedVMs.containsKey(vmNameFile) ) {
										DefinedVM vmObj = definedVMs.get(vmNameFile);
										
										// The VM is registered into the folder named in its
										// configuration, not into the datastore's folder.
										Folder vmFolder = getFolder(vmObj.getFolderName());
										System.out.println("\tvmDefinedFolder:"+vmFolder.getName());
										String found = "UNKNOWN";
										// The counter includes every matching .vmx, duplicates
										// too, so the summary can exceed the number of distinct
										// VMs.
										numVMs++;
										String vmDatastore = vm.split("!")[0].trim();
										// The key before "!" selects the DR datastore folder. A
										// file on a datastore with no such folder is counted but
										// never registered.
										Folder dsFolder = dsFolders.get(vmDatastore);
										if ( dsFolder != null ) {
											String dsFolderName = dsFolder.getName();
											// The host is picked at random from the cluster mapped
											// to the datastore folder, and the resource pool is
											// found through the same folder-to-cluster mapping.
											RegisterHostedVirtualMachine vmReg = new RegisterHostedVirtualMachine(vmFolder, getRandomClusterHost(dsFolderName), mapClusterToResources.get(mapFoldersToCluster.get(dsFolder.getName())),vm,vmObj.getName());
											// The first copy found for a name is kept for now.
											if ( !perVM.containsKey(vmNameFile) ) {
												perVM.put(vmNameFile, vmReg);
												System.out.println("\t(" +  numVMs + ":" + vmObj.getName() + ") using "+ dsFolderName +":"+vm);		
												vmNames.remove(vmNameFile);
											} else {
												// For a repeated name the entry was already removed
												// on the first match, so remove returns null and the
												// two copies are compared by a full listing of their
												// folders.
												if ( vmNames.remove(vmNameFile) == null ) {
													System.out.println("\tMISSING:"+vmNameFile);
													int currFiles = 0;
													int prevFiles = 0;
													// The VM folder is the path text before the first
													// "/", e.g. "[A] web01" for "A ! [A]
													// web01/web01.vmx".
													String currSource = vm.split("!")[1].split("/")[0].trim();
													System.out.println("\tDEEP SCAN:"+currSource);
													List<String> filesCurr = getFilesFromDatastore(currSource, new String[]{"*"});
													if ( filesCurr != null && filesCurr.size() > 0 ) {
														for ( String x : filesCurr ) {
															System.out.println("\t\t(" +  numVMs + ":" + vmObj.getName() + ") " + x);
															currFiles++;
														}
													}
													System.out.println("\tPREVIOUS VM:"+perVM.get(vmNameFile).getFileName());
													
													String prevSource = perVM.get(vmNameFile).getFileName().split("!")[1].split("/")[0].trim();
													System.out.println("\tPREV DEEP SCAN:"+prevSource);
													List<String> files = getFilesFromDatastore(prevSource, new String[]{"*"});
													if ( files != null && files.size() > 0 ) {
														for ( String file : files ) {
															System.out.println("\t\t(" +  numVMs + ":" + vmObj.getName() + ") " + file);
															prevFiles++;
														}
													}
													
													System.out.println("\t\tCURR:"+currFiles + " PREV:" + prevFiles);
													// The earlier copy wins only with strictly more
													// files. With 9 against 9, or 9 against 12, the
													// current copy replaces it.
													if ( prevFiles > currFiles ) {
														System.out.println("\tSWITCHING TO PREV:" + prevSource + " has more files.");
													} else {
														perVM.put(vmNameFile, vmReg);
													}
													
												}
											}
										}
									} else {
										System.out.println("\t" +  vm);
									}
								}
							}
						}
					}
					System.out.println("Datastore VMs found:"+numVMs+" of "+definedVMs.size());
					if ( vmNames != null && vmNames.size() > 0 ) {
						System.out.println("Remaining VMs ("+vmNames.size()+"):");
						for ( String vmName: vmNames.keySet() ) {
							System.out.println("\t"+vmName);
						}
					}
					if (perVM != null ) {
						if ( perVM.size() > 0 ) {
							for ( String vmName : perVM.keySet() ) {
								// A VM already present under "<name>.dr" is not registered again.
								VirtualMachine vm = getVirtualMachine(vmName+".dr");
								if ( vm == null ) {
									RegisterHostedVirtualMachine regVm = perVM.get(vmName);
									if ( regVm != null ) {
										System.out.println("Submitting VM:"+regVm.getVmName());
										addVMToQueue(regVm);
									}
								} else {
									System.out.println("VM:"+vm.getName()+" already exists.");
								}
							}
						}
					}
				}
				// The relocation pass below runs only after waitForQueue returns.
				waitForQueue();
				// Every configured name is checked, so DR VMs registered by earlier runs are
				// relocated as well.
				for ( String vmName : definedVMs.keySet() ) {
					VirtualMachine vm = getVirtualMachine(vmName+".dr");
					if ( vm != null ) {
						String icDS = null;
						for ( Datastore ds : vm.getDatastores() ) {
							// The match is case-insensitive, and any single "ic-" datastore is
							// enough to leave the VM where it is.
							if ( ds != null && ds.getName().toLowerCase().startsWith("ic-")) {
								icDS = ds.getName();
								break;
							}
						}
						
						if ( icDS != null ) {
							System.out.println("VM:"+vm.getName()+" already in "+icDS);
						} else {
							HostSystem h = getHostSystem(vm);
							if ( h != null ) {
								Datastore ds = null;
								System.out.println("VM:"+vm.getName()+" is on " + h.getName());
								// pick the "ic-" datastore with the most free space
								for ( Datastore pDs : h.getDatastores() ) {
									if ( pDs != null && pDs.getName().toLowerCase().startsWith("ic-")) {
										System.out.println("\tHOST:" + h.getName() + ": "+ pDs.getName() + " size: "+ pDs.getInfo().getFreeSpace());
										if ( ds != null ) {
											// A strictly larger free space replaces the current
											// choice, so ties keep the first one seen. For
											// example, ic-a with 500 and ic-b with 800 gives ic-b.
											if ( pDs.getInfo().getFreeSpace() > ds.getInfo().getFreeSpace() ) {
												ds = pDs;
											}
										} else {
											ds = pDs;
										}
									}	
								}
								if ( ds != null ) {
									System.out.println("\tHOST:" + h.getName() + " MAX: "+ ds.getName() + " size: "+ ds.getInfo().getFreeSpace());
									Calendar date = GregorianCalendar.getInstance();
									// The month is 1-based, so in month 3 on day 5, "web01.DR"
									// becomes "3-5-web01.DR".
									String vmNewName = "" + (date.get(Calendar.MONTH)+1) + "-" + date.get(Calendar.DAY_OF_MONTH) + "-" + vm.getName();
									// The move is done before the rename, and both act on the same
									// VM object.
									moveVirtualMachine(vm, ds.getMOR());
									renameVirtualMachine(vm, vmNewName);
								}
							}
						}
						
					}
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resolves the folder to its cluster and then to the host array, and picks a uniformly random
	 * index. An unmapped folder or an empty host array throws, which ends the whole executeTool
	 * run through its catch.
	 */
	protected HostSystem getRandomClusterHost( String folderName ) {
		HostSystem hostTarget = null;
		
		if ( mapClusterToHosts != null && mapFoldersToCluster != null ) {
			HostSystem[] hosts = mapClusterToHosts.get(mapFoldersToCluster.get(folderName));
			int randIdx = rand.nextInt(hosts.length);
			hostTarget = hosts[randIdx];
		}
		return hostTarget;
	}
	
	@Override
	protected EsxEnvironment getEnvironment() {
		return null;
	}

}
