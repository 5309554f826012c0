/*
 * Relocates virtual machines named with a ".dr" suffix onto datastores whose names start with
 * "ic-", and registers VM files as inventory entries under a ".DR" name. executeTool loads a CSV
 * configuration from args[0] and fills the instance maps through buildReferenceMappings. For each
 * configured name it looks up name + ".dr". If none of that VM's datastores starts with "ic-", it
 * picks the "ic-" datastore with the most free space on the VM's current host and passes it to
 * moveVirtualMachine. processVM registers one RegisterHostedVirtualMachine in its folder, pool and
 * host, waits for the task and records the TaskInfo on the item.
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
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * This tools is simply moving VMs from one location to another.
 */

public class DRJustMoveDCVMs extends EsxQueueConnection<RegisterHostedVirtualMachine> implements EsxTool {

	HashMap<String,Folder> folderRef = new HashMap<String,Folder>();
	
	/**
	 * Keyed by the cluster names that getEligibleClusters returns; buildReferenceMappings fills
	 * this map and the host map below.
	 */
	Map<String,ResourcePool> mapClusterToResources = new HashMap<String,ResourcePool>();
	Map<String,HostSystem[]> mapClusterToHosts = new HashMap<String,HostSystem[]>();
	/**
	 * Maps a folder key such as "HE1DR" to the cluster key "DSHE1DR", so getRandomClusterHost can
	 * go from a folder key to that cluster's host array.
	 */
	Map<String,String> mapFoldersToCluster = new HashMap<String,String>();
	
	Random rand = new Random();
	

	public DRJustMoveDCVMs() throws IllegalArgumentException, 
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
	protected EsxEnvironment getEnvironment() {
		return null;
	}

	
	
	
	/**
	 * Registers the item's VM file and waits for the result. Nothing is done when the item is null
	 * or has no host.
	 */
	@Override
	protected void processVM(RegisterHostedVirtualMachine vm) {

		if (vm != null) {
			
			String name = vm.getVmName().trim();

			HostSystem pickedHost = vm.getHost();
			ResourcePool pickedPool = vm.getResource();
			
			String fullPath = vm.getFileName();
			
			if (pickedHost != null) {
			
			try {
				
				// Keeps only the text between the first and second '!', trimmed, so "x ! [ds1]
				// vm/vm.vmx" becomes "[ds1] vm/vm.vmx".
				if (fullPath.contains("!"))
					fullPath = fullPath.split("!")[1].trim();
				
				// The suffix is added once and the check is case-sensitive: "web01" becomes
				// "web01.DR", "web01.DR" is unchanged, and "web01.dr" becomes "web01.dr.DR".
				if (!name.endsWith(".DR"))
					name = name + ".DR";


				
				System.out.println("Registering:" + name + " @ " + fullPath);				
				// The false argument registers the file as an ordinary VM rather than a template,
				// placed in the item's folder, pool and host.
				Task t = vm.getFolder().registerVM_Task(fullPath, name, 
																false, pickedPool, pickedHost );
				if (t != null) {
					// Blocks until the task ends, so the TaskInfo read next holds the final state
					// rather than a running one.
					t.waitForTask();
					TaskInfo info = t.getTaskInfo();
					if (info != null) {
						String taskStatus = "";
						// Every state other than error, success included, logs the task
						// description's message; the error branch logs the fault's localized
						// message instead.
						if (info.getState()!=TaskInfoState.error) {
						
							if (info.getDescription()!=null)
								taskStatus = info.getDescription().getMessage();

							System.out.println("Registering[" + 
												Thread.currentThread().getName() +"]:" +
												name + ":" +
												info.getState().toString() + ":" +
												taskStatus);			
						}
						else {
							
							if (info.getError()!=null)
								taskStatus = info.getError().getLocalizedMessage();
							
							System.out.println("FAILED Registering [" + 
									Thread.currentThread().getName() +"]:" +
									name + ":" +
									"TASK:" + info.getState().toString() + ":" +
									taskStatus);	
							
						}
						// Stored on the item so the outcome stays readable after this method
						// returns.
						vm.setLastTaskInfo(info);
					}
					
				}
			} catch (Exception e) {
				// Any failure, including a null file name, is printed and swallowed, so processVM
				// itself never throws.
				e.printStackTrace();
			}
			}
		}
	}

	public static void main(String[] args) {
		DRJustMoveDCVMs moveDCs;
		try {
			moveDCs = new DRJustMoveDCVMs();
			moveDCs.executeTool(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Loads the fixed folder-to-cluster pairs, then records the root resource pool and host array
	 * of each eligible cluster and prints them. A second call overwrites entries that have the
	 * same keys.
	 */
	protected void buildReferenceMappings() {
		
		mapFoldersToCluster.put("HE1DR", "DSHE1DR");
		mapFoldersToCluster.put("HE2DR", "DSHE2DR");		
		mapFoldersToCluster.put("HE3DR", "DSHE3DR");
		mapFoldersToCluster.put("SSRVDR", "DSSRVDR");		

		for (String cluster : getEligibleClusters()) {
			
			ResourcePool pool = getClusterResources(cluster);
			
			System.out.println("\tResourcePool:" + pool.getName());
			
			mapClusterToResources.put(cluster, pool);
			HostSystem[] hosts = getClusterHosts(cluster); 
			mapClusterToHosts.put(cluster, hosts);
			
			for (HostSystem host:hosts)
				System.out.println("\t[" + cluster +  "]:" + host.getName());
		}		
	}

	
	@Override
	public void executeTool(String[] args) {

		try {
		
		// args[0] must be the CSV path; an empty array throws here, and the outer catch prints the
		// exception.
		EsxCSVConfiguration configuration = new EsxCSVConfiguration(args[0]);
		configuration.load();

		@SuppressWarnings("unchecked")
		Map<String,DefinedVM> definedVMs = configuration.getConfiguredVMs();
		
		if (definedVMs != null  ) {

			this.buildReferenceMappings();
			getDRDatastoreFolderMap();
			
			HashMap<String,VirtualMachine> existingVMs = new HashMap<String,VirtualMachine>();
			// Maps each configured name in lower case to its original spelling, e.g. "Web01" is
			// stored under "web01".
			Map<String,String> knownVMs = new HashMap<String,String>();
			
			if (knownVMs!=null) {
				for (String vmName:definedVMs.keySet())
					knownVMs.put(vmName.toLowerCase(), vmName);
			}
			
			System.out.println("definedVMs:" + definedVMs.size());
			
			//for all WBN VMs
			Datastore pickedDatastore;
			for (String wbnName:definedVMs.keySet()) {
				VirtualMachine vm = this.getVirtualMachine(wbnName + ".dr");
				if (vm != null) {

					
					boolean alreadyKnown = false;
					
					Datastore dsForHost = null;
					
					// A VM counts as already placed when any of its datastores has a name starting
					// with "ic-" in any letter case; the first such datastore is reported.
					for (Datastore ds:vm.getDatastores()) {
						
						if (ds != null) {
							String dsName = ds.getName();
							if (dsName.toLowerCase().startsWith("ic-")) {
								alreadyKnown = true;
								dsForHost = ds;
								break;
								
							}
								
						}
					}
					if (alreadyKnown)
						System.out.println("VM:" + vm.getName() + " already in " + dsForHost.getName());
					else {
					
						// Only the datastores of the host the VM currently runs on are considered
						// as targets.
						HostSystem hostSystem = getHostSystem(vm);
						
						if (hostSystem != null) {
					
							pickedDatastore = null;
							System.out.println("VM:" + vm.getName() + " is on " + hostSystem.getName());
							
							// pick the "ic-" datastore with the most free space
							for (Datastore ds:hostSystem.getDatastores()) {
								if (ds!=null) 
									if (ds.getName().toLowerCase().startsWith("ic-")) {
										
										System.out.println("\tHOST:" + hostSystem.getName() + ": " +
															ds.getName() +
															" size: " + ds.getInfo().getFreeSpace());
										
										// A strictly larger free space replaces the pick, so ties
										// keep the earlier datastore: free spaces 100, 300, 300
										// select the second one.
										if (pickedDatastore!=null) {
											if (ds.getInfo().getFreeSpace() > pickedDatastore.getInfo().getFreeSpace())
												pickedDatastore = ds;
										}
										else
											pickedDatastore = ds;
									}
							}
							
							// A VM whose host has no "ic-" datastore is skipped without a message.
							if (pickedDatastore == null)
								continue;
							System.out.println("\tHOST:" + hostSystem.getName() + " MAX: " +
												pickedDatastore.getName() + 
												" size: " + pickedDatastore.getInfo().getFreeSpace());
							
							this.moveVirtualMachine(vm, pickedDatastore.getMOR());
							
						}
					}
			
				}			
			}
			
			
			
		}
		} catch(Exception e) {
			// Any exception ends the loop, so VMs after the failing one are not handled.
			e.printStackTrace();
		}
		
	}

	/**
	 * Takes a folder key such as "HE1DR", translates it to its cluster key and returns a uniformly
	 * random host of that cluster. It expects buildReferenceMappings to have run and the cluster
	 * to have at least one host, since nextInt rejects a bound of zero.
	 */
	protected HostSystem getRandomClusterHost(String cluster) {
		HostSystem x = null;
		if (this.mapClusterToHosts!= null && this.mapFoldersToCluster!=null) {
			
			HostSystem[] hosts = this.mapClusterToHosts.get(this.mapFoldersToCluster.get(cluster));
			
			x = hosts[rand.nextInt(hosts.length)];
			
		}

		
		return x;
	}
}
