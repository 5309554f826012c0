/*
 * Powers off selected virtual machines through a vCenter SDK session, plus a set of inventory and
 * storage reporting helpers that run against the same session. The constructor reads credentials
 * from environment variables, connects, and finds the datacenter named "IC". It then starts eight
 * daemon workers that take VMs from a shared bounded queue and power them off, and one tracker
 * thread that watches the queue depth. main loads the configured VMs from CSV and gathers host
 * systems grouped by parent name. It scans hosts in the listed clusters and queues every hosted VM
 * whose name matches a configured entry. It then blocks in waitForQueue until the tracker reports
 * the queue empty, and finally logs out.
 */
package com.welvivio.util.esx;

import com.welvivio.util.esx.configuration.impl.EsxCSVConfiguration;
import com.welvivio.util.esx.model.DefinedVM;
import com.welvivio.util.esx.model.HostedVirtualMachine;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.FileFault;
import com.vmware.vim25.HostFileSystemMountInfo;
import com.vmware.vim25.HostFileSystemVolume;
import com.vmware.vim25.HostFileSystemVolumeInfo;
import com.vmware.vim25.HostInternetScsiTargetTransport;
import com.vmware.vim25.HostMountInfo;
import com.vmware.vim25.HostScsiTopologyInterface;
import com.vmware.vim25.HostScsiTopologyLun;
import com.vmware.vim25.HostScsiTopologyTarget;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostTargetTransport;
import com.vmware.vim25.HostUnresolvedVmfsExtent;
import com.vmware.vim25.HostUnresolvedVmfsResolutionResult;
import com.vmware.vim25.HostUnresolvedVmfsResolutionSpec;
import com.vmware.vim25.HostUnresolvedVmfsVolume;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.InvalidDatastore;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreSystem;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

public class ShutdownVMs {

	/**
	 * Endpoint used by getServiceInstance for every session, including the separate ones opened by
	 * findLUNs.
	 */
	private final static String sdkURL = "https://vcenter.example/sdk";
	/**
	 * Parent-entity names whose hosts are scanned for VMs; both scanForVMs variants turn this into
	 * a set and skip hosts whose parent name is not in it.
	 */
	private final static String[] clusters = { "DSHE1DR", "DSHE2DR", "DSHE3DR", "DSSRVDR" };
	/**
	 * Folder names moveDataStores searches for and uses as folderRef keys; its move branches look
	 * up "HE1DR", "HE2DR", "HE3DR" and "SSRVDR" by literal, so these entries must stay in step
	 * with those lookups.
	 */
	private final static String[] dsFolders = { "HE1DR", "HE2DR", "HE3DR", "SSRVDR" };
	/**
	 * Filled by moveDataStores with datastore folders found under dcs, keyed by the dsFolders name
	 * they matched.
	 */
	HashMap<String, Folder> folderRef = new HashMap<String, Folder>();
	/**
	 * Session opened in the constructor; closeConnection logs it out.
	 */
	protected ServiceInstance si = null;
	/**
	 * Datacenter entity found by name "IC"; methods below cast it to Datacenter.
	 */
	protected ManagedEntity dcs = null;
	/**
	 * Shared between the shutdownVMs callers and the worker threads, capacity 1024; offer does not
	 * block, so once 1024 entries are pending it returns false and the VM is not queued.
	 */
	private ArrayBlockingQueue<HostedVirtualMachine> queue = new ArrayBlockingQueue<HostedVirtualMachine>(1024);
	/**
	 * Number of worker threads the constructor starts, and so the most power-off tasks waited on
	 * at once.
	 */
	final static int MAX_PROCESS_THREADS = 8;
	/**
	 * Three slots the tracker fills one per 5-second tick while the queue is empty; filling the
	 * last one sets isEmpty, so emptiness needs three consecutive empty samples (about 15
	 * seconds).
	 */
	Boolean[] depthCheck = new Boolean[3];
	/**
	 * Written by the tracker thread and polled by waitForQueue; any non-empty sample resets it to
	 * false.
	 */
	boolean isEmpty = false;	
	
	/**
	 * Order matters: the constructor connects and starts the worker and tracker threads, so VMs
	 * queued below begin powering off at once, and waitForQueue must come after the last enqueue
	 * and before closeConnection.
	 */
	public static void main(String[] args) throws FileFault, InvalidDatastore, RuntimeFault, RemoteException {

		ShutdownVMs svms = new ShutdownVMs();
		
		Map<String, HostSystem> existingHostSystemsByName = new HashMap<String, HostSystem>();
		Map<String, HostSystem> existingHostSystemsByMor = new HashMap<String, HostSystem>();
		Map<String, List<HostSystem>> existingHostSystemsByCluster = new HashMap<String, List<HostSystem>>();
		
		Map<String, Datastore> existingDataStores = new HashMap<String, Datastore>();
		Map<String, Datastore> existingDataStoresByName = new HashMap<String, Datastore>();
		Map<String, Datastore> existingDataStoresByPath = new HashMap<String, Datastore>();

		// Create the configuration handler;
		EsxCSVConfiguration vmConfig = new EsxCSVConfiguration();
		// Have it load it's configuration;
		vmConfig.load();
		// Retrieve the configured VM's list;
		Map<String, DefinedVM> configuredVMs = vmConfig.getConfiguredVMs();
		// If we have one - print it;
		if(configuredVMs != null) {
			// Counts only non-null entries, so the printed numbering stays contiguous even if a
			// key maps to null.
			int line = 1;
			for(String eaVM : configuredVMs.keySet()) {
				DefinedVM dVM = configuredVMs.get(eaVM);
				if(dVM != null) {
					// getVlanName is called directly on both VLAN getters, so each printed
					// DefinedVM needs both a production and a replication VLAN set.
					System.out.println("Configured[" + line + "] [" + eaVM + "]:" + dVM.getName() + " PROD:" + dVM.getProdVLan().getVlanName() + " REPNET:" + dVM.getRepnetVLan().getVlanName());
					line++;
				}
			}
		}

		// Retrieve all known HostSystems;
		svms.getExistingHostSystems(existingHostSystemsByName, existingHostSystemsByMor, existingHostSystemsByCluster);

		// If we have hosts;
		if(existingHostSystemsByCluster != null && existingHostSystemsByCluster.size() > 0) {
			// Scan them for VMs;
			Map<String, Map<String, HostedVirtualMachine>> hostedVMsByFolder = svms.scanForVMs(existingHostSystemsByCluster);
			// If we have some;
			if(hostedVMsByFolder != null && hostedVMsByFolder.size() > 0) {
				// For Each Folder;
				for(String hostedVMFolder : hostedVMsByFolder.keySet()) {
					// Report the folder;
					System.out.println("VM Host Folder: " + hostedVMFolder + " contains:");
					// Header;
					System.out.println("=====================================================");
					// Get all the VMs in the folder;
					Map<String, HostedVirtualMachine> hostedVMs = hostedVMsByFolder.get(hostedVMFolder);
					// For each VM;
					for(String hostedVM : hostedVMs.keySet()) {
						// Determine if it's a configured VM;
						boolean configuredVM = (configuredVMs.containsKey(hostedVM.replace(".dr", "").toLowerCase()));
						// Report it;
						System.out.println("\tVM(" + configuredVM + "): " + hostedVM);
						// The test above strips ".dr" and lowercases before looking up the
						// configured keys; scanned keys are already lowercase, so a VM named
						// "App01.DR" is stored as "app01.dr" and checked as "app01".
						if(configuredVM) {
							HostedVirtualMachine hvm = hostedVMs.get(hostedVM);
							System.out.println("\tOFFERING VM(" + hostedVMFolder + "): " + hvm.getVm().getName());
							// Only enqueues; the power-off runs on a worker thread while main
							// moves on to the next VM.
							svms.shutdownVMs(hvm);
						}
						
					}
				}
			}
		}
		// Block till all tasks done;
		svms.waitForQueue();
		
		// Shutdown the ESX Session;
		svms.closeConnection();

	}

	/**
	 * Clears the depth slots and the flag first, so empty samples taken before this call do not
	 * count; after that it polls every 10 seconds until the tracker has seen three empty samples
	 * in a row. An interrupt is printed and the wait continues.
	 */
	public void waitForQueue() {
		for(int loc=0;loc<depthCheck.length;loc++) {
			depthCheck[loc]=null;
		}
		isEmpty=false;
		// Wait for the queue;
		while(isEmpty != true) {
			try {
				System.out.println("MAIN THREAD WAITING...");
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void shutdownVMs(String vmFQDN) {

	}

	/**
	 * Non-blocking enqueue for a worker thread; the boolean result of offer is not checked here.
	 */
	public void shutdownVMs(HostedVirtualMachine vm) {
		// Queue the VM to be powered off;
		queue.offer(vm);
	}

	public void shutdownVMs(HostedVirtualMachine vm, List<HostedVirtualMachine> peers) {
		// Queue the VM to be powered off;
		queue.offer(vm);
	}
	
	/**
	 * Exits the process with status 1 if either credential variable is unset, and throws
	 * IllegalArgumentException if no session is made or no "IC" datacenter exists. The threads are
	 * started only after both succeed.
	 */
	public ShutdownVMs() throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException {
		System.out.println("ShutdownVMs::ShutdownVMs()...");
		if (System.getenv("VI_USERNAME") == null || System.getenv("VI_PASSWORD") == null) {
			System.err.println("Set the VI_USERNAME and VI_PASSWORD environment variables before use");
			System.exit(1);
		}
		si = ShutdownVMs.getServiceInstance(System.getenv("VI_USERNAME"), System.getenv("VI_PASSWORD"));

		if (si != null) {
			// Locate the root folder;
			Folder rootFolder = si.getRootFolder();
			// Find our datacenter;
			dcs = new InventoryNavigator(rootFolder).searchManagedEntity(
					"Datacenter", "IC");
			// If we don't have one - bail;
			if(dcs == null) {
				throw new IllegalArgumentException("No DataCenter Found in IC");
			}
			
			// Create worker threads;
			for(int loop = 0;loop < MAX_PROCESS_THREADS;loop++) {
				// Worker body: takes a VM, starts its power-off task, waits for it, and records
				// the outcome on the HostedVirtualMachine.
				Thread t = new Thread() {
					public void run() {
						System.out.println("STARTING[" + Thread.currentThread().getName() + "]");
						HostedVirtualMachine hvm = null;
						try {
							// ArrayBlockingQueue.take blocks until an element arrives and never
							// yields null, so this loop ends only when take throws, for example on
							// interrupt; the outer catch then prints it and the thread ends.
							while((hvm = queue.take()) != null) {
								// This inner try confines a failure to one VM, so the worker keeps
								// taking further entries.
								try {
								VirtualMachine vm = hvm.getVm();
								HostSystem hs = hvm.getHost();
								System.out.print("PROCESSING POWER OFF[" + Thread.currentThread().getName() + "]:" + vm.getName());
								// waitForTask blocks this worker until vCenter finishes the task,
								// so each worker handles one power-off at a time.
								Task task = vm.powerOffVM_Task();
								if (task != null) {
									task.waitForTask();
									TaskInfo ti = task.getTaskInfo();
									if(ti != null) {
										// Stays empty when the task info has no description, so
										// the log line still prints.
										String report = "";
										if(ti.getDescription() != null) {
											report = ti.getDescription().getMessage();
										}
										System.out.print("PROCESSING[" + Thread.currentThread().getName() + "]:" + vm.getName() + ":TASK:" + ti.getState().toString() + ":" + report);
										// On an error state the report is replaced by the fault's
										// localized message when one is present; otherwise the
										// description text is reused.
										if(ti.getState() == TaskInfoState.error) {
											if(ti.getError() !=  null) {
												report = ti.getError().getLocalizedMessage();
											}
											System.out.print("PROCESSING ERROR[" + Thread.currentThread().getName() + "]:" + vm.getName() + ":TASK:" + ti.getState().toString() + ":" + report);
										}
										// Stores the final task info on the entry, whatever its
										// state.
										hvm.setLastTaskInfo(ti);
									}
								}
								// The lines above use print without a newline; this ends the log
								// line for the VM whether or not a task was returned.
								System.out.println();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				// Thread names appear in every worker log line, telling the eight workers apart.
				t.setName("VMTaskWorker-" + loop);
				// Daemon threads do not hold the JVM open; workers blocked in take do not stop
				// main from returning.
				t.setDaemon(true);
				t.start();
			}
			// Spawn a task to track the load;
			Thread tt = new Thread() {
				public void run() {
					try {
						while(true) {
							Thread.sleep(5000);
							// Example: empty at three ticks fills slots 0, 1 and 2, and the third
							// fill sets isEmpty; after that, further empty ticks find no null slot
							// and leave the flag true.
							if(queue.size() == 0) {
								// Fill the depth check array;
								for(int loop = 0;loop < depthCheck.length;loop++) {
									if(depthCheck[loop] == null) {
										depthCheck[loop] = new Boolean(true);
										// True only for the last slot (index 2 with three slots),
										// so the flag flips on the third consecutive empty sample.
										if(loop >= depthCheck.length - 1) {
											isEmpty = true;
										}
										// Fills exactly one slot per tick; without the break a
										// single empty sample would fill all three.
										break;
									}
								}
							}
							else {
								// Clear the Empty Queue Checker and Flag;
								for(int loop = 0;loop < depthCheck.length;loop++) {
									// Any backlog resets the count, so emptiness must again be
									// seen three times in a row.
									depthCheck[loop] = null;
								}
								isEmpty = false;
							}
							System.out.println("QUEUE DEPTH[" + isEmpty + "]: " + queue.size());
						}
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			};
			tt.setName("LoadTrackerWorker");
			tt.setDaemon(true);
			tt.start();
		}
		else {
			// Didn't locate a session - bail;
			throw new IllegalArgumentException("Service connection failed to " + sdkURL);
		}
	}

	/**
	 * Calls the private scan once per host in each cluster, and each call walks the whole cluster
	 * list. With 4 hosts the cluster is walked 4 times; repeat passes replace existing keys with
	 * fresh HostedVirtualMachine objects, so the map's key set matches a single pass.
	 */
	public Map<String, Map<String, HostedVirtualMachine>> scanForVMs(Map<String, List<HostSystem>> existingHostSystemsByCluster) {
		// Create a map to hold the VMs by folder;
		Map<String, Map<String, HostedVirtualMachine>> vmsByFolder = new HashMap<String, Map<String, HostedVirtualMachine>>();
		// For each cluster;
		for (String cluster : existingHostSystemsByCluster.keySet()) {
			// For each host we have in the cluster - scan the whole cluster;
			for (HostSystem host : existingHostSystemsByCluster.get(cluster)) {
				// Scan for VMs;
				scanForVMs(vmsByFolder, existingHostSystemsByCluster.get(cluster));
			}
		}
		return(vmsByFolder);
	}

	/**
	 * Adds into the caller's map, grouped by the host's parent name and keyed by lowercase VM
	 * name. Hosts outside the clusters set are logged and skipped, and an exception on one host is
	 * printed before the next host is tried.
	 */
	private Map<String, Map<String, HostedVirtualMachine>> scanForVMs(Map<String, Map<String, HostedVirtualMachine>> vmsByFolder, List<HostSystem> clusterHosts) {
		Set<String> supportedClusters = new HashSet<String>(Arrays.asList(clusters));

		for (HostSystem hs : clusterHosts) {
			// The parent name serves both as the cluster filter and as the grouping key that main
			// prints as the "folder".
			String hsParent = hs.getParent().getName();
			if (false == supportedClusters.contains(hsParent)) {
				// Host is outside the supported clusters;
				// Log it and move on;
				System.out.println("IGNORING VMs in : " + hsParent + " on " + hs.getName());
				continue;
			}
			try {
				// Retrieve the VMs on the host;
				VirtualMachine[] hostedVMs = hs.getVms();
				// If we have returned VMs;
				if (hostedVMs != null && hostedVMs.length > 0) {
					// Iterate through the VMs;
					for (VirtualMachine vm : hostedVMs) {
						System.out.println("VM: " + hsParent + "/" + vm.getParent().getName() + "/" + vm.getName());
						Map<String, HostedVirtualMachine> vmsInFolder = vmsByFolder.get(hsParent);
						if(vmsInFolder == null) {
							System.out.println("ADDING VM FOLDER: " + hsParent);
							vmsInFolder = new HashMap<String, HostedVirtualMachine>();
							vmsByFolder.put(hsParent, vmsInFolder);
						}
						// Lowercase key; two VMs with the same name in one cluster collapse to the
						// last one seen.
						vmsInFolder.put(vm.getName().toLowerCase(), new HostedVirtualMachine(hs, vm));
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return(vmsByFolder);
	}

	/**
	 * Same filter and grouping as the overload above, but stores bare VirtualMachine objects and
	 * logs nothing per VM.
	 */
	private Map<String, Map<String, VirtualMachine>> scanForVMs(List<HostSystem> hostCollection) {
		Map<String, Map<String, VirtualMachine>> vmsByFolder = new HashMap<String, Map<String, VirtualMachine>>();
		Set<String> supportedClusters = new HashSet<String>(Arrays.asList(clusters));

		for (HostSystem hs : hostCollection) {
			String hsParent = hs.getParent().getName();
			if (false == supportedClusters.contains(hsParent)) {
				// Host is outside the supported clusters;
				// Log it and move on;
				System.out.println("IGNORING VMs in : " + hsParent + " on " + hs.getName());
				continue;
			}
			try {
				// Retrieve the VMs on the host;
				VirtualMachine[] hostedVMs = hs.getVms();
				// If we have returned VMs;
				if (hostedVMs != null && hostedVMs.length > 0) {
					// Iterate through the VMs;
					for (VirtualMachine vm : hostedVMs) {
						Map<String, VirtualMachine> vmsInFolder = vmsByFolder.get(hsParent);
						if(vmsInFolder == null) {
							vmsInFolder = new HashMap<String, VirtualMachine>();
							vmsByFolder.put(hsParent, vmsInFolder);
						}
						vmsInFolder.put(vm.getName().toLowerCase(), vm);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return(vmsByFolder);
	}

	
	/**
	 * Prints each host's SCSI adapters, targets, LUNs and iSCSI names. The break stops the whole
	 * loop at the first host whose parent is "KRFSSSRVDR", so hosts after it are not reported
	 * either.
	 */
	private void rescanStorage(List<HostSystem> hostSystemCollection) {
		for (HostSystem hs2 : hostSystemCollection) {
			if("KRFSSSRVDR".equals(hs2.getParent().getName())) {
				break;
			}
			try {
				// Report the host's SCSI topology;
				System.out.println("Querying " + hs2.getName() + " for open luns");
				// A null anywhere in this getter chain throws, and the catch below reports it for
				// this host only.
				HostScsiTopologyInterface[] adapters = hs2.getHostStorageSystem().getStorageDeviceInfo().getScsiTopology().getAdapter();
				if(adapters != null && adapters.length > 0) {
					for(HostScsiTopologyInterface adapter : adapters) {
						System.out.println("scsiAdapter:" + adapter.getAdapter());
						HostScsiTopologyTarget[] targets = adapter.getTarget();
						if(targets != null && targets.length > 0) {
							for(HostScsiTopologyTarget target : targets) {
								System.out.println("target:" + target.getKey());
								HostScsiTopologyLun[] luns = target.getLun();
								if(luns != null && luns.length > 0) {
									for(HostScsiTopologyLun lun : luns) {
										System.out.println("\tlun(" + lun.getLun() + "):" + lun.getScsiLun());
									}
								}
								System.out.println("target:" + target.getKey());
								HostTargetTransport htt = target.getTransport();
								// Only iSCSI transports carry a name and alias, so other transport
								// types print just the target key.
								if(htt instanceof HostInternetScsiTargetTransport) {
									HostInternetScsiTargetTransport hitt = (HostInternetScsiTargetTransport)htt;
									System.out.println("\thtt:" + hitt.getIScsiName() + "(" + hitt.getIScsiAlias() + ")");
								}
							}
						}
					}
				}				
			} 
			catch (Exception ex) {
				System.out.println("Error rescanning on " + hs2 + ":");
				ex.printStackTrace();
			}
		}		
	}

	/**
	 * Works on the first host in the list only; get(0) throws on an empty list. It reports
	 * topology, unresolved VMFS volumes, mounts and SCSI LUNs, then triggers HBA and VMFS rescans.
	 */
	private void rescanLUNs(List<HostSystem> hostSystemCollection) {
		HostSystem hsMaster = hostSystemCollection.get(0);
		if(hsMaster != null) {
			if("KRFSSSRVDR".equals(hsMaster.getParent().getName())) {
				return;
			}
			try {
				// Report the host's SCSI topology;
				System.out.println("Querying " + hsMaster.getName() + " for open luns");
				HostStorageSystem hss = hsMaster.getHostStorageSystem();
				HostScsiTopologyInterface[] adapters = hss.getStorageDeviceInfo().getScsiTopology().getAdapter();
				if(adapters != null && adapters.length > 0) {
					for(HostScsiTopologyInterface adapter : adapters) {
						System.out.println("scsiAdapter:" + adapter.getAdapter());
						HostScsiTopologyTarget[] targets = adapter.getTarget();
						if(targets != null && targets.length > 0) {
							for(HostScsiTopologyTarget target : targets) {
								System.out.println("target:" + target.getKey());
								HostScsiTopologyLun[] luns = target.getLun();
								if(luns != null && luns.length > 0) {
									for(HostScsiTopologyLun lun : luns) {
										System.out.println("\tlun(" + lun.getLun() + "):" + lun.getScsiLun());
									}
								}
								System.out.println("target:" + target.getKey());
								HostTargetTransport htt = target.getTransport();
								if(htt instanceof HostInternetScsiTargetTransport) {
									HostInternetScsiTargetTransport hitt = (HostInternetScsiTargetTransport)htt;
									System.out.println("\thtt:" + hitt.getIScsiName() + "(" + hitt.getIScsiAlias() + ")");
								}
							}
						}
					}
				}				
				
				System.out.println("Querying " + hsMaster.getName() + " for unresolved VMFS Volumes");
				HostUnresolvedVmfsVolume[] volumes = hss.queryUnresolvedVmfsVolume();
				if(volumes != null) {
					for(HostUnresolvedVmfsVolume volume : volumes) {
						System.out.println("HostUnresolvedVmfsVolume[" + hsMaster.getName() + "]" + volume.getVmfsLabel() + ":" + volume.getVmfsUuid() + ":" + volume.getResolveStatus());
						HostUnresolvedVmfsExtent[] extents = volume.getExtent();
						// Unresolvable volumes print one reason, checked in this order: missing
						// extents, then duplicate copies, then more than one extent.
						if(!volume.getResolveStatus().resolvable) {
							if (volume.getResolveStatus().incompleteExtents){
								System.out.print("some extents missing");
							} else if (volume.getResolveStatus().multipleCopies){
								System.out.print("duplicate extents found");
							} else if (extents.length > 1) {
								System.out.print("extra extents found");
							}
							System.out.println(" cannot resignature");
						}
						else {
							// Resolvable volumes get a resignature spec built from the first
							// extent's device path, so such a volume is expected to have at least
							// one extent.
							HostUnresolvedVmfsResolutionSpec volResSpec = new HostUnresolvedVmfsResolutionSpec();
							String devicePath = extents[0].getDevicePath();
							volResSpec.setExtentDevicePath(new String[]{devicePath});
							volResSpec.setUuidResolution("resignature");
							System.out.println("resignaturing");
						}
					}
				}
				
				// Walk the mount info - for display;
				HostFileSystemVolumeInfo hfssvi = hss.getFileSystemVolumeInfo();
				if(hfssvi != null) {
					for(String hfssvo : hfssvi.getVolumeTypeList()) {
						System.out.println("VolType:" + hfssvo);
					}					
					HostFileSystemMountInfo[] hfsmia = hfssvi.getMountInfo();
					if(hfsmia != null) {
						for(HostFileSystemMountInfo hfsmi : hfsmia) {
							HostMountInfo hmi = hfsmi.getMountInfo();
							if(hmi != null) {
								System.out.println("mount info[" + hmi.getAccessMode() + "]:" + hmi.getPath() + "(" + hmi.getMounted() + ")" + hmi.getAccessible());
								try {
									// Prints the UUID only for read-only VMFS volumes; the inner
									// try keeps one bad mount from ending the walk.
									if("readOnly".equals(hmi.getAccessMode()) && hfsmi.getVolume() instanceof HostVmfsVolume) {
										HostVmfsVolume hvv = (HostVmfsVolume)hfsmi.getVolume();
										System.out.println("vol uuid:" + hvv.getUuid());
									}									
								}									
								catch(Exception ex) {
									ex.printStackTrace();
								}
							}
							HostFileSystemVolume hfsv = hfsmi.getVolume();
							if(hfsv != null) {
								System.out.println("vol info:" + hfsv.getName() + "(" + hfsv.getType() + ")[" + hfsmi.getVStorageSupport() + "]");
							}
						}
					}
				}
				
				HostStorageDeviceInfo hdsdi = hss.getStorageDeviceInfo();
				if(hdsdi != null) {
					ScsiLun[] scsiLuns = hdsdi.getScsiLun();
					if(scsiLuns != null) {
						for(ScsiLun sl : scsiLuns) {
							System.out.println(sl.getDisplayName() + "(" + sl.getDurableName().getNamespace() + "/" + sl.getDurableName().getNamespaceId() + "):" + sl.getCanonicalName());
							for(String s : sl.getOperationalState()) {
								System.out.println("\tOpState: " + s);
							}
						}
					}
					else {
						System.out.println("LUN MISSING");						
					}
				}
				// Rescans run after all the reporting, so the printout shows the state before the
				// rescan.
				hss.rescanAllHba();
				hss.rescanVmfs();
				
			} 
			catch (Exception ex) {
				System.out.println("Error rescanning on " + hsMaster + ":");
				ex.printStackTrace();
			}
		}		
	}

	/**
	 * Returns null when the constructor found no datacenter, since the cast of a null reference
	 * succeeds.
	 */
	public Datacenter getDataCenter() {
		return((Datacenter)dcs);
	}
	
	/**
	 * Returns null if the session cannot be made; the error is printed rather than thrown, so
	 * callers must check the result.
	 */
	public static ServiceInstance getServiceInstance(String esxLogin, String esxPassword) {
		ServiceInstance si = null;
		try {
			si = new ServiceInstance(new URL(sdkURL), esxLogin, esxPassword,
					false);
		} catch (Exception ex) {
			System.out.println("Error while establishing VMWare session:");
			ex.printStackTrace();
		}
		return (si);
	} 

	/**
	 * Per host: prints datastores, mount paths with any inaccessibility reason, and SCSI LUN
	 * names, then requests HBA and VMFS rescans. An exception is printed and the loop moves to the
	 * next host.
	 */
	private static void rescan(ArrayList<HostSystem> hostSystemCollection) {
		for (HostSystem hs2 : hostSystemCollection) {
			try {
				// Ask ESX to refresh it's local volume information;
				HostStorageSystem hss = hs2.getHostStorageSystem();
				Datastore[] dataStores = hs2.getDatastores();
				if(dataStores != null) {
					for(Datastore ds : dataStores) {
						System.out.println("DataStore:" + ds.getName());
					}
				}
				// Walk the mount info - for display;
				HostFileSystemVolumeInfo hfssvi = hss.getFileSystemVolumeInfo();
				if(hfssvi != null) {
					HostFileSystemMountInfo[] hfsmia = hfssvi.getMountInfo();
					if(hfsmia != null) {
						for(HostFileSystemMountInfo hfsmi : hfsmia) {
							HostMountInfo hmi = hfsmi.getMountInfo();
							if(hmi != null) {
								System.out.println("mount info[" + hmi.getInaccessibleReason() + "]:" + hmi.getPath() + "(" + hmi.getMounted() + ")");
							}
							HostFileSystemVolume hfsv = hfsmi.getVolume();
							if(hfsv != null) {
								System.out.println("vol info:" + hfsv.getName() + "(" + hfsv.getType() + ")");
							}
						}
					}
				}
				
				HostStorageDeviceInfo hdsdi = hss.getStorageDeviceInfo();
				if(hdsdi != null) {
					ScsiLun[] scsiLuns = hdsdi.getScsiLun();
					if(scsiLuns != null) {
						for(ScsiLun sl : scsiLuns) {
							System.out.println(sl.getDisplayName() + ":" + sl.getCanonicalName());
						}
					}
					else {
						System.out.println("LUN MISSING");						
					}
				}
				hss.rescanAllHba();
				hss.rescanVmfs();
				
			} 
			catch (Exception ex) {
				System.out.println("Error rescanning on " + hs2 + ":");
				ex.printStackTrace();
			}
		}
	} 
	
	/**
	 * Resolves configFile under the esx.root system property with backslashes turned into slashes
	 * and a slash appended. For example "C:\esx" and "vms.csv" give "C:/esx/vms.csv". Lines whose
	 * trimmed text starts with "#" are skipped, others are split on commas into a DefinedVM, and a
	 * later line with the same lowercase name replaces an earlier one. A missing property or file
	 * yields an empty map.
	 */
	private static Map<String, DefinedVM> readConfigurationFile(String configFile) {
		Map<String, DefinedVM> vms = new HashMap<String, DefinedVM>();
		String esxRoot = System.getProperty("esx.root");
		if(esxRoot != null) {
			esxRoot = esxRoot.replace("\\", "/").trim();
			if(!esxRoot.endsWith("/")) {
				esxRoot += "/";
			}
			File file = new File(esxRoot + configFile);
			if(file.exists()) {
				try {
					BufferedReader br = new BufferedReader(new FileReader(file));
					if(br != null) {
						String line = null;
						while((line = br.readLine()) != null) {
							if(!line.trim().startsWith("#")) {
								String[] records = line.split(",");
								DefinedVM vm = new DefinedVM(records);
								if(vm != null) {
									vms.put(vm.getName().toLowerCase(), vm);
								}
							}
						}
					}
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}				
		}
		return(vms);
	} 
	
	
	/**
	 * Per-cluster storage job run on its own session: it lists the cluster's datastores, rescans
	 * every host, and reports unresolved VMFS volumes on each. Resolution specs are built from the
	 * first host's view only. It then rescans again and logs out.
	 */
	private static class findLUNs implements Runnable {
		private String theCluster = null;
		public findLUNs(String cluster) {
			theCluster = cluster;
		}
		
		public void run() {
			ArrayList<HostSystem> hostSystemList = new ArrayList<HostSystem>();
			ClusterComputeResource clusterCompRes = null;
			HostSystem[] hostSystems = {};
			HostSystem hostSystem = null;
			// Opens its own session, independent of the outer si, so several instances can run in
			// parallel; a null session would throw at getRootFolder.
			ServiceInstance si = ShutdownVMs.getServiceInstance(System.getenv("VI_USERNAME"), System.getenv("VI_PASSWORD"));
			Folder rootFolder = si.getRootFolder();
			try {
				System.out.println("Checking locating cluster: " + theCluster);
				
				ManagedEntity dc = new InventoryNavigator(rootFolder).searchManagedEntity("Datacenter", "IC");
				clusterCompRes = (ClusterComputeResource)new InventoryNavigator(dc).searchManagedEntity("ClusterComputeResource", theCluster);
				hostSystems = clusterCompRes.getHosts();
				// Find the LUNs;
				if(clusterCompRes != null) {
					Datastore[] stores = clusterCompRes.getDatastores();
					if(stores != null) {
						System.out.println("Storage for cluster: " + theCluster);
						for(Datastore store : stores) {
							System.out.println("\t" + store.getParent().getName() + "/" + store.getName() + ":" + store.getSummary().getType());
						}
					}					
				}
			}
			catch(Exception ex) {
				System.out.println("Error locating cluster " + theCluster + ":");
				ex.printStackTrace();
			}

			// Prime the pump;
			hostSystem = hostSystems[0];
			
			for(HostSystem hs : hostSystems) {
				System.out.println("Adding host for cluster: " + theCluster + ":" + hs.getName());
				hostSystemList.add(hs);
			}
			// Ask all the hosts to rescan themselves;
			System.out.println(theCluster + ": Starting HBA and VMFS rescans");
			// Runs before the unresolved-volume queries below, so they are made after the hosts
			// have rescanned their HBAs and VMFS.
			rescan(hostSystemList);

			// Perform any needed resignatures;
			System.out.println(theCluster + ": Starting resignatures");
			HostUnresolvedVmfsVolume[] volumes = {};
			ArrayList<HostUnresolvedVmfsResolutionSpec> rsList = new ArrayList<HostUnresolvedVmfsResolutionSpec>();
			HostUnresolvedVmfsResolutionSpec[] rs = null;
			HostUnresolvedVmfsResolutionResult[] resolutionResults = {};
			try {
				// For every host we are managing;
				for(HostSystem hs2 : hostSystemList) {
					HostDatastoreSystem hdsys = hs2.getHostDatastoreSystem();
					HostStorageSystem hss = hs2.getHostStorageSystem();
					// Query the unresolved VMFS volumes;
					System.out.println(theCluster + ": Check Querying " + hs2 + " for unresolved VMFS Volumes");
					HostUnresolvedVmfsVolume[] unresVol = hdsys.queryUnresolvedVmfsVolumes();
					if(unresVol != null) {
						for(HostUnresolvedVmfsVolume uvv : unresVol) {
							uvv.getResolveStatus().getIncompleteExtents();
							System.out.println("\t" + uvv.getVmfsLabel() + " IncompleteExtents:" + uvv.getResolveStatus().getIncompleteExtents());
						}
					}
				}
				
				HostDatastoreSystem hdsys = hostSystem.getHostDatastoreSystem();
				HostStorageSystem hstSys = hostSystem.getHostStorageSystem();
				// Query the unresolved VMFS volumes;
				System.out.println(theCluster + ": Querying " + hostSystem.getName() + " for unresolved VMFS Volumes");
				// Only the first host's answer drives the resolution decisions. If an exception
				// occurs first, volumes keeps its empty-array default, so the loop below runs zero
				// times and the "No unresolved volumes" branch does not print.
				volumes = hdsys.queryUnresolvedVmfsVolumes();
			}
			catch(Exception ex) {
				System.out.println("Error Querying Unrsolved Volumes in " + theCluster + ":");
				ex.printStackTrace();
			}
			if(volumes != null) {
				for(HostUnresolvedVmfsVolume element : volumes) {
					System.out.print(theCluster + ": VMFS UUID/label: " + element.getVmfsUuid() + "/" +	element.getVmfsLabel() + " : ");
					HostUnresolvedVmfsExtent[] extents = element.getExtent();
					// Same reason order as in rescanLUNs; a resolvable volume yields a resignature
					// spec on its first extent's path, added to rsList.
					if(!element.getResolveStatus().resolvable) {
						if (element.getResolveStatus().incompleteExtents){
							System.out.print("some extents missing");
						} else if (element.getResolveStatus().multipleCopies){
							System.out.print("duplicate extents found");
						} else if (extents.length > 1) {
							System.out.print("extra extents found");
						}
						System.out.println(" cannot resignature");
					}
					else {
						HostUnresolvedVmfsResolutionSpec volResSpec = new HostUnresolvedVmfsResolutionSpec();
						// Get the device path for the LUN;
						String devicePath = extents[0].getDevicePath();
						volResSpec.setExtentDevicePath(new String[]{devicePath});
						volResSpec.setUuidResolution("resignature");
						rsList.add(volResSpec);
						System.out.println("resignaturing");
					}
				}
				// Iterate all known resolutions;
				try {
					resolutionResults = null;
				}
				catch(Exception ex) {
					System.out.println("Error Resolving Volumes on " + theCluster + ":");
					ex.printStackTrace();
				}
				if(resolutionResults != null) {
					for(HostUnresolvedVmfsResolutionResult r : resolutionResults) {
						if(r.getFault() != null) {
							System.out.println("\tResignature failed: " + r.getFault().localizedMessage);
						}
					}
				}
			}
			else {
				System.out.println(theCluster + ": No unresolved volumes found");
			}

			System.out.println(theCluster + ": Starting rescans");			
			// Second rescan after the resolution step, over the same hosts as the first.
			rescan(hostSystemList);
			
			// Logs out this job's own session, not the outer si.
			si.getServerConnection().logout();

		}
	}

	/**
	 * Searches everything under the given entity for resource pools by type name and prints each;
	 * errors are printed, not thrown.
	 */
	private void findResourcePools(ManagedEntity containsRPools) {
		try {
			ManagedEntity[] rPools = new InventoryNavigator(containsRPools).searchManagedEntities(ResourcePool.class.getSimpleName());
			if(rPools != null) {
				for(ManagedEntity poolEntity : rPools) {
					if(poolEntity instanceof ResourcePool) {
						ResourcePool rPool = (ResourcePool)poolEntity;
						System.out.println("\tResource Pool[" + containsRPools.getName() + "]:" + rPool.getName());
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	

	/**
	 * Prints datastores whose file list is non-empty but has no ".vmx" entry: ["a.vmdk","b.log"]
	 * is printed, ["x.vmx","x.vmdk"] is not. Null or empty lists are skipped.
	 */
	private static void findNonVMStores(Map<String, List<String>> dataStoresByFiles) {
		
		System.out.println("DATASTORE WITH NO VMs");
		System.out.println("=======================================");

		if(dataStoresByFiles != null && dataStoresByFiles.size() > 0) {
			boolean vmFound = false;

			for(String dataStoreName : dataStoresByFiles.keySet()) {
				List<String> vFiles = dataStoresByFiles.get(dataStoreName);
				if(vFiles != null && vFiles.size() > 0) {
					vmFound = true;
					for(String vFile : vFiles) {
						// The flag starts true for each datastore and drops to false at the first
						// ".vmx" file.
						if(vFile.endsWith(".vmx")) {
							vmFound = false;
							break;
						}
					}
					if(vmFound) {
						System.out.println("VM:" + dataStoreName);							
					}
				}
			}
		}
	}
	
	/**
	 * Prints each VM name followed by its datastore names, indented; null or empty lists print the
	 * name alone.
	 */
	private static void findReplicatedVMs(Map<String, List<String>> replicatedVMsByName) {

		System.out.println("REPLICATED VMs");
		System.out.println("=======================================");

		if(replicatedVMsByName != null && replicatedVMsByName.size() > 0) {
			for(String vmName : replicatedVMsByName.keySet()) {
				// Report it;
				System.out.println("VM:" + vmName);
				// Retrieve the VMs Datastores;
				List<String> dataStores = replicatedVMsByName.get(vmName);
				if(dataStores != null && dataStores.size() > 0) {
					// Report each datastore;
					for(String dataStore : dataStores) {
						System.out.println("\t" + dataStore);							
					}
				}
			}
		}
	}

	public void importVM(Datastore dataStore, String vmName) {
		

	}
	
	/**
	 * Does nothing if no session was made; otherwise ends the session opened in the constructor.
	 */
	public void closeConnection() {
		if(si != null) {
			si.getServerConnection().logout();
		}
	}
	
	/**
	 * Builds folderRef from datastore folders under dcs, then moves each datastore still in the
	 * folder named "datastore" into a target chosen by name. Any exception, such as a missing
	 * folder lookup, ends all remaining moves through the outer catch. The move tasks are started
	 * but not waited on.
	 */
	public void moveDataStores() {
		
		try
		{		
			System.out.println("Starting Moves");
				  								
						
			for (String folder : dsFolders) {
				// Repeated for every entry in dsFolders, so the full datastore list is printed
				// once per folder name.
				ManagedEntity[] dataStores = new InventoryNavigator(dcs).searchManagedEntities("Datastore");
				if(dataStores != null && dataStores.length > 0) {
					for(ManagedEntity entity : dataStores) {
						System.out.println("Found DS:" + entity.getName());
					}
				}
				
				ManagedEntity[] folders = (new InventoryNavigator(
						dcs).searchManagedEntities("Folder"));
				
			    for(ManagedEntity entity: folders){
			    	// Reads the second child type of each folder, so a folder reporting fewer than
			    	// two child types throws here and ends the method.
			    	System.out.println("Checking folder:" + folder + " == " + entity.getName() + "(" + ((Folder)entity).getChildType()[1] + ")");
				    // matches tests the whole string as a regex; the dsFolders names hold no regex
				    // metacharacters, so this is an exact name comparison.
				    if(entity.getName().matches(folder) && ((Folder)entity).getChildType()[1].matches("Datastore")){					    	
				    	folderRef.put(folder, (Folder)entity);
				    }				    
			    }
					    
			    if(!folderRef.containsKey(folder)) 
			    	System.out.println("Warning: Could not find datastore folder for " + folder);
			    
			}
			
			ManagedEntity[] dataStoresUnder = new InventoryNavigator(dcs).searchManagedEntities("Datastore");
			
			for(ManagedEntity entity : dataStoresUnder) {
				System.out.println("Found Datastore: " + entity.getName());
				// Only datastores whose parent folder is named exactly "datastore" are moved;
				// those already in another folder are skipped.
				if(!entity.getParent().getName().matches("datastore")){
					continue;
				}
				else{
				System.out.print("Moving " + entity.getName() + " : ");				
				
				// Tests run in this order, so a name containing both "HE1" and "SSRV" goes to
				// HE1DR. For example "DS_HE2_07" goes to HE2DR; if that folder was not found, get
				// returns null and the move call throws.
				if(entity.getName().matches("(.*)HE1(.*)")){					
					System.out.println("HE1DR");
					folderRef.get("HE1DR").moveIntoFolder_Task(new ManagedEntity[] {entity});					
				}
				else if(entity.getName().matches("(.*)HE2(.*)")){					
					System.out.println("HE2DR");
					folderRef.get("HE2DR").moveIntoFolder_Task(new ManagedEntity[] {entity});
				}
				else if(entity.getName().matches("(.*)HE3(.*)")){					
					System.out.println("HE3DR");
					folderRef.get("HE3DR").moveIntoFolder_Task(new ManagedEntity[] {entity});					
				}
				else if(entity.getName().matches("(.*)SSRV(.*)") ||
						entity.getName().matches("(.*)WCLSS(.*)") ||
						entity.getName().matches("(.*)WCWSS(.*)") ||
						entity.getName().matches("(.*)WCBIMON(.*)") ||
						entity.getName().matches("(.*)WCDB(.*)")){					
					System.out.println("SSRVDR");
					folderRef.get("SSRVDR").moveIntoFolder_Task(new ManagedEntity[] {entity});					
				}				
				else
					System.out.println("no target folder identified for " + entity.getName());			    
			  } //else			    
		  } //for
		    			 
	  }
	  catch(Exception e){
		  e.printStackTrace();
	  }
	}
	
	/**
	 * Returns null when dcs is not a datacenter; an unset dcs throws inside the overload.
	 */
	public Map<String, Datastore> getExistingDataStores() {
		return(getExistingDataStores(dcs));
	}

	private Map<String, Datastore> getExistingDataStores(ManagedEntity anEntity) {
		Map<String, Datastore> dataStores = null;
		// Only datacenter entities are handled; any other type yields null, not an empty map.
		if("Datacenter".equals(anEntity.getMOR().getType())) {
			dataStores = getExistingDataStores((Datacenter)anEntity);
		}
		
		return dataStores;
	}
	
	/**
	 * Maps datastore name to datastore, keeping the first seen for a name, and prints each host
	 * mount path with its host reference.
	 */
	private Map<String, Datastore> getExistingDataStores(Datacenter targetedDatacenter) {
		
		Map<String, Datastore> foundDataStores = new HashMap<String, Datastore>();
		System.out.println("Searching for existing data stores");
		
		if(targetedDatacenter != null) {
			// Retrieve all known datastores;
			Datastore[] dataStores = targetedDatacenter.getDatastores();
			if (dataStores != null) {
				// For every one returned;
				for (Datastore ds : dataStores) {
					// Report it;
					System.out.println("Discovered: " + ds.getParent().getName() + "/" + ds.getName());
					// Retrieve mounts;
					DatastoreHostMount[] dhmArray = ds.getHost();
					if (dhmArray != null) {
						// For each mount report - no harm, no foul
						for (DatastoreHostMount dhm : dhmArray) {
							String key = dhm.getKey().getVal();
								// Report it;
								System.out.println("\t Mounted on: " + dhm.getMountInfo().getPath() + " ---> " + key + "("  + dhm.getKey().getType() + ")");
						}
					}
					
					// If we don't know about it;
					if(!foundDataStores.containsKey(ds.getName())) {
						// Track it;
						foundDataStores.put(ds.getName(), ds);
					}
				}
			}
			System.out.println();
		}
		return(foundDataStores);
	}

	/**
	 * Name-to-host map for the "IC" datacenter; null if dcs is not a datacenter.
	 */
	public Map<String, HostSystem> getExistingHostSystems() {
		return(getExistingHostSystems(dcs));
	}

	private Map<String, HostSystem> getExistingHostSystems(ManagedEntity anEntity) {
		Map<String, HostSystem> hosts = null;
		if("Datacenter".equals(anEntity.getMOR().getType())) {
			hosts = getExistingHostSystems((Datacenter)anEntity);
		}
		
		return hosts;
	}
	
	/**
	 * Lists every HostSystem under the datacenter, keeping the first host seen for each name; on a
	 * search error the entries found so far are returned.
	 */
	private Map<String, HostSystem> getExistingHostSystems(Datacenter targetedDatacenter) {
		
		Map<String, HostSystem> foundHostSystems = new HashMap<String, HostSystem>();
		
		if(targetedDatacenter != null) {
			try {
				// Retrieve all known host systems;
				ManagedEntity[] hostSystems = new InventoryNavigator(targetedDatacenter).searchManagedEntities("HostSystem");
				if (hostSystems != null) {
					// For every one returned;
					for (ManagedEntity hst : hostSystems) {
						// If we don't know about it;
						HostSystem hs = (HostSystem)hst;
						if(!foundHostSystems.containsKey(hs.getName())) {
							// Report it;
							System.out.println("Found HostSystem:" + hs.getName() + "(" + hs.getMOR().getVal() + ")");
							// Track it;
							foundHostSystems.put(hs.getName(), hs);
						}
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return(foundHostSystems);
	}

	/**
	 * Fills the caller's three maps: by name, by managed-object id, and by parent name. A host
	 * whose name is already present is skipped entirely; the cluster map may be null, in which
	 * case only the first two are filled.
	 */
	private void getExistingHostSystems(Map<String, HostSystem> foundHostSystemsByName,
			Map<String, HostSystem> foundHostSystemsByMor, Map<String, List<HostSystem>> foundHostSystemsByCluster) {
		if(dcs != null) {
			Datacenter dc = (Datacenter)dcs;
			try {
				// Retrieve all known host systems;
				ManagedEntity[] hostSystems = new InventoryNavigator(dc).searchManagedEntities("HostSystem");
				if (hostSystems != null) {
					// For every one returned;
					for (ManagedEntity hst : hostSystems) {
						// If we don't know about it;
						HostSystem hs = (HostSystem)hst;
						if(!foundHostSystemsByName.containsKey(hs.getName())) {
							// Report it;
							System.out.println("Found HostSystem:" + hs.getName() + "(" + hs.getMOR().getVal() + ") in " + hs.getParent().getName());
							// Track it;
							foundHostSystemsByName.put(hs.getName(), hs);
							foundHostSystemsByMor.put(hs.getMOR().getVal(), hs);
							ManagedEntity p = hs.getParent();
							// Runs for every new host, so a parent holding several hosts has its
							// resource pools printed once per host.
							findResourcePools(p);
							// If we have a cluster list;
							if(foundHostSystemsByCluster != null) {
								List<HostSystem> cluster = null;
								// Groups by the parent's name, the same key the scan later filters
								// on, creating the list on first use.
								if((cluster = foundHostSystemsByCluster.get(hs.getParent().getName())) == null) {
									cluster = new ArrayList<HostSystem>();
									foundHostSystemsByCluster.put(hs.getParent().getName(), cluster);
								}
								cluster.add(hs);
							}
						}
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Fills name and mount-path maps over the datacenter's datastores; for both keys the first
	 * datastore seen wins. It also prints the resource pools under each datastore's parent.
	 */
	private void getExistingDataStores(Map<String, Datastore> foundDataStoresByName, Map<String, Datastore> foundDataStoresByPath) {
		
		System.out.println("Searching for existing data stores");
		
		if(dcs != null) {
			// Retrieve all known datastores;
			Datastore[] dataStores = ((Datacenter)dcs).getDatastores();
			if (dataStores != null) {
				// For every one returned;
				for (Datastore ds : dataStores) {
					ManagedEntity p = ds.getParent();
					findResourcePools(p);
					// Report it;
					System.out.println("Discovered: " + ds.getParent().getName() + "/" + ds.getName());
					// Retrieve mounts;
					DatastoreHostMount[] dhmArray = ds.getHost();
					if (dhmArray != null) {
						// For each mount report - no harm, no foul
						for (DatastoreHostMount dhm : dhmArray) {
							String key = dhm.getKey().getVal();
								// Report it;
								System.out.println("\t Mounted on: " + dhm.getMountInfo().getPath() + " ---> " + key + "("  + dhm.getKey().getType() + ")");
							// A path already mapped keeps its earlier datastore, so repeated host
							// mounts of one path do not overwrite it.
							if(!foundDataStoresByPath.containsKey(dhm.getMountInfo().getPath())) {
								foundDataStoresByPath.put(dhm.getMountInfo().getPath(), ds);
							}
						}
					}
					
					// If we don't know about it;
					if(!foundDataStoresByName.containsKey(ds.getName())) {
						// Track it;
						foundDataStoresByName.put(ds.getName(), ds);
					}
				}
			}
			System.out.println();
		}
	}

}
