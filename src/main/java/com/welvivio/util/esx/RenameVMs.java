/*
 * Renames selected virtual machines through the vSphere API by putting a prefix in front of their
 * current names. The prefix comes from the first command-line argument. main connects with
 * credentials from environment variables and finds the "IC" datacenter. It then groups that
 * datacenter's hosts by parent name and collects the VMs on hosts whose parent is listed in
 * clusters. VMs whose names match the CSV-configured set are offered to a bounded queue that five
 * daemon workers drain, running one rename task each at a time. A tracker thread marks the queue
 * empty after three consecutive empty polls, and main waits for that flag and the inFlight count
 * before logging out. The remaining methods print storage, datastore and resource-pool details,
 * trigger HBA and VMFS rescans, or move datastores into folders; main calls none of them.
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
import com.vmware.vim25.HostScsiTopology;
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
import java.util.concurrent.atomic.AtomicInteger;

public class RenameVMs {
    /**
     * Endpoint used by getServiceInstance, both for the instance connection and for each findLUNs
     * session, and quoted in the constructor's failure message.
     */
    private static final String sdkURL = "https://vsphere-mgmt.example/sdk";

	/**
	 * Parent names whose hosts are scanned for VMs; hosts under any other parent are logged and
	 * skipped by both scanForVMs overloads.
	 */
	private static final String[] clusters = {"DSHE1DR", "DSHE2DR", "DSHE3DR", "DSSRVDR"};
	/**
	 * Folder names that moveDataStores resolves into folderRef; the move step looks up "HE1DR",
	 * "HE2DR", "HE3DR" and "SSRVDR" directly, so each of those must resolve here or its move
	 * fails.
	 */
	private static final String[] dsFolders = {"HE1DR", "HE2DR", "HE3DR", "SSRVDR"};

	/**
	 * Filled only by moveDataStores, keyed by the dsFolders entry whose folder was found.
	 */
	HashMap<String, Folder> folderRef = new HashMap<String, Folder>();
		
    /**
     * Session opened in the constructor and shared by main, the workers and closeConnection;
     * closing it while workers still rename would break their calls.
     */
    protected ServiceInstance si = null;
    /**
     * Datacenter entity named "IC"; every host and datastore lookup on the instance starts from it
     * and casts it to Datacenter.
     */
    protected ManagedEntity dcs = null;
    /**
     * Capacity 1024; renameVMs uses offer, so when the queue is full the VM is dropped rather than
     * making main block.
     */
    private ArrayBlockingQueue<HostedVirtualMachine> queue = new ArrayBlockingQueue<HostedVirtualMachine>(1024);
    /**
     * Count of VMs accepted for renaming but not yet finished. waitForQueue uses it so it does not
     * return while a worker is mid-task, even though the queue itself is already empty.
     */
    private final AtomicInteger inFlight = new AtomicInteger();
    /**
     * Read only while the constructor starts the workers, so changing it afterwards changes
     * nothing.
     */
    int maxThreads = 5;
	/**
	 * Three slots, one filled per consecutive empty poll by the tracker thread; any non-empty poll
	 * clears them all.
	 */
	Boolean[] depthCheck = new Boolean[3];
	/**
	 * Written by the tracker thread and read by waitForQueue on the main thread; true only after
	 * all depthCheck slots have filled.
	 */
	boolean isEmpty = false;
	/**
	 * Stays "" unless the constructor receives a non-null prefix; workers prepend it to each VM
	 * name.
	 */
	protected String prefix = "";

	/**
	 * Order matters: the constructor connects and starts the threads, then configuration is
	 * loaded, hosts and VMs are collected, and matches are enqueued. Only then does waitForQueue
	 * block before the session is closed.
	 */
	public static void main(String[] args) throws FileFault, InvalidDatastore, RuntimeFault, RemoteException {
		Map<String, DefinedVM>  configuredVMs = null;
        Map<String, HostSystem> hosts = new HashMap<String, HostSystem>();
        Map<String, HostSystem> hostsByMor = new HashMap<String, HostSystem>();
        Map<String, List<HostSystem>> hostsByCluster = new HashMap<String, List<HostSystem>>();
        Map<String, Datastore> stores = new HashMap<String, Datastore>();
        Map<String, Datastore> storesByPath = new HashMap<String, Datastore>();
        
        // The prefix is optional; with no arguments it stays null and the instance keeps its ""
        // default.
        String prefix = null;
        if (args.length > 0) {
        	prefix = args[0];
        }
        
        // Exits the process with status 1 if either credential variable is missing, and throws if
        // the connection or datacenter lookup fails.
        RenameVMs cli = new RenameVMs(prefix);
        
        //read the configuration files
        EsxCSVConfiguration configuration = new EsxCSVConfiguration("domain_controllers");
        configuration.load();
        configuredVMs = configuration.getConfiguredVMs();
        // Only prints what was configured; i counts only the non-null entries, so numbering has no
        // gaps when a key maps to null.
        if (configuredVMs != null) {
        	DefinedVM definedVM = null;
        	int i = 1;
        	for (String name : configuredVMs.keySet()) {
        		definedVM = configuredVMs.get(name);
        		if (definedVM != null) {
        			System.out.println("Configured["+i+"] ["+name+"]:"+definedVM.getName()+" PROD:"+definedVM.getProdVLan().getVlanName()+" REPNET:"+definedVM.getRepnetVLan().getVlanName());
        			i++;
        		}
        	}
        }
        
       // All three maps are filled in place; hostsByCluster is keyed by the name of each host's
       // parent, which the scan then filters against clusters.
       cli.getExistingHostSystems( hosts, hostsByMor, hostsByCluster );
       
       if (hostsByCluster != null && hostsByCluster.size() > 0) {
    	   Map<String, Map<String, VirtualMachine>>  vmsByCluster = null;
    	   Map<String, Map<String, HostedVirtualMachine>>  vmsByFolder = null;
         // Result maps parent name to (lowercase VM name -> host/VM pair); parents without VMs or
         // outside clusters have no entry.
         vmsByFolder = cli.scanForVMs(hostsByCluster);
         if (vmsByFolder != null && vmsByFolder.size() > 0) {
        	 for (String cName : vmsByFolder.keySet()) {
        		 System.out.println("VM Host Folder: "+cName+" contains:");
        		 System.out.println("=====================================================");
        		 Map<String, HostedVirtualMachine>  vms = vmsByFolder.get(cName);
        		 for (String vmName : vms.keySet()) {
        			 // The key is already lowercase, and every ".dr" occurrence is removed before
        			 // the lookup. For example, "dc01.dr" becomes "dc01", which matches a
        			 // configured "dc01". A VM with no ".dr" is looked up unchanged.
        			 boolean byProd = configuredVMs.containsKey(vmName.replace(".dr", "").toLowerCase());
        			 System.out.println("\tVM("+byProd+"): "+vmName);
        			 if (byProd) {
        				 HostedVirtualMachine vmHost = vms.get(vmName);
           				 // Prints the current, unprefixed name; the rename itself happens later on
           				 // a worker thread.
           				 System.out.println("\tOFFERING VM(" +cName+"): "+ vmHost.getVm().getName());
           				 // Only enqueues; returns immediately whether or not the queue accepted
           				 // the VM.
           				 cli.renameVMs(vmHost);
        			 }
        		 }
        	 }
         }
       }
        
        // Must run before closeConnection, because the workers are daemon threads using the same
        // session and would otherwise be cut off when main returns.
        cli.waitForQueue();
        cli.closeConnection();
	}

	/**
	 * Polls every 10 s and returns only when the tracker has set isEmpty and no accepted VM is
	 * still being renamed. Since isEmpty needs three empty polls 5 s apart, the earliest return is
	 * about 15 s after the tracker starts. An interrupt is printed and the wait continues.
	 */
	public void waitForQueue() {
		while (!this.isEmpty || this.inFlight.get() > 0) {
			try {
				System.out.println("MAIN THREAD WAITING...");
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * A null argument is logged and ignored. For a real VM the counter is raised before the offer,
	 * so a worker can never finish and decrement first; a rejected offer undoes the increment so
	 * waitForQueue is not left waiting for it.
	 */
	public void renameVMs(HostedVirtualMachine vmHost) {
		if (vmHost != null) {
			this.inFlight.incrementAndGet();
			if (!this.queue.offer(vmHost)) {
				this.inFlight.decrementAndGet();
			}
		}
		else {
			System.out.println("OFFERING:NULL");
		}
	}
	
	/**
	 * Steps run in a fixed order: store the prefix, check credentials, open the session, find the
	 * datacenter, then start the workers and the tracker. The threads are started last so they
	 * never see a missing session or datacenter.
	 */
	public RenameVMs(String prefix) throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException {
		System.out.println("RenameVMs::RenameVMs("+prefix+")...");
		
		if (prefix != null) {
			this.prefix = prefix;
		}
		
        // If either variable is unset the process exits immediately, before any connection is
        // attempted.
        if (System.getenv("VI_USERNAME") == null ||
        		System.getenv("VI_PASSWORD") == null ) {
            System.err.println("Set the VI_USERNAME and VI_PASSWORD environment variables before use");
            System.exit(1);
        }

        // A null result means the connection failed; the else branch turns that into an
        // IllegalArgumentException.
        si = getServiceInstance(System.getenv("VI_USERNAME"), System.getenv("VI_PASSWORD"));
        
        if (si != null) {
            Folder folder = si.getRootFolder();
            // Searches the whole inventory under the root folder for a Datacenter named "IC"; null
            // when there is none.
            dcs = new InventoryNavigator(folder).searchManagedEntity("Datacenter", "IC");
            if (dcs == null) {
                throw new IllegalArgumentException("No DataCenter Found in IC");
            }

            // With maxThreads at 5, five workers run, so at most five rename tasks are active at
            // once.
            for (int i = 0; i < maxThreads; i++) {
	            Thread vmTaskWorker = new Thread() {
	            	@Override
	            	public void run() {
	            		System.out.println("STARTING["+Thread.currentThread().getName()+"]");
	            		HostedVirtualMachine vmHost = null;
	            		while (true) {
	            			try {
	            				vmHost = queue.take();
	            				VirtualMachine vm = vmHost.getVm();
	            				HostSystem host = vmHost.getHost();
	            				// Example: with prefix "old-" and a VM named "dc01", the rename
	            				// task asks for "old-dc01".
	            				System.out.println("PROCESSING["+Thread.currentThread().getName()+"]:"+vm.getName());
	            				// the new name is the configured prefix followed by the current name
	            				Task task = vm.rename_Task(RenameVMs.this.prefix+vm.getName());
	            				if (task != null) {
	            					// Blocks this worker until the server task completes, so each
	            					// worker handles one rename at a time.
	            					task.waitForTask();
	            					// Read after waiting so the state is the task's final outcome
	            					// rather than a running state.
	            					TaskInfo info = task.getTaskInfo();
	            					if (info != null) {
	            						String msg = "";
	            						if (info.getDescription() != null) {
	            							msg = info.getDescription().getMessage();
	            						}
	            						System.out.println("PROCESSING["+Thread.currentThread().getName()+"]:"+vm.getName()+":TASK:"+info.getState().toString()+":"+msg);
	            						// On error, the error's message replaces the description
	            						// in the second log line.
	            						if (info.getState() == TaskInfoState.error) {
	            							if (info.getError() != null) {
	            								msg = info.getError().getLocalizedMessage();
	            							}
		            						System.out.print("PROCESSING ERROR["+Thread.currentThread().getName()+"]:"+vm.getName()+":TASK:"+info.getState().toString()+":"+msg);	            							
	            						}
	            						// Stores the outcome on the queued pair, so anything
	            						// holding that pair can inspect how its rename ended.
	            						vmHost.setLastTaskInfo(info);
	            					}
	            				}
	            			} catch (InterruptedException e) {
	            				// Interruption is the only way a worker stops; the queue item, if
	            				// any, is still counted down in finally.
	            				return;
	            			} catch (Exception e) {
	            				// Any other failure on one VM is logged and the worker moves on to
	            				// the next item.
	            				e.printStackTrace();
	            			} finally {
	            				// vmHost is non-null only after take returned, so the counter
	            				// drops exactly once per taken item, including failed ones.
	            				// Resetting it stops a later interrupted take from decrementing
	            				// again.
	            				if (vmHost != null) {
	            					inFlight.decrementAndGet();
	            					vmHost = null;
	            				}
	            			}
	            		}
	            	}
	            };
	            
	            vmTaskWorker.setName("VMTaskWorker-"+i);
	            // Daemon workers do not keep the JVM alive, which is why main must wait for the
	            // queue before returning.
	            vmTaskWorker.setDaemon(true);
	            vmTaskWorker.start();
            }
            
            // flags the queue as empty once it has been seen empty on every consecutive check
            Thread loadTracker = new Thread() {
            	@Override
            	public void run() {
            		try {
            			while (true) {
            				// Polls every 5 s; a single empty reading is not enough, because main
            				// may still be offering VMs.
            				Thread.sleep(5000);
            				if (queue.size() == 0) {
            					// Fills the first null slot. Example: three empty polls fill slots
            					// 0, 1 and 2, and on slot 2 (length minus one) isEmpty becomes
            					// true. Later empty polls find no null slot and leave the flag as
            					// it is.
            					for (int i = 0; i < depthCheck.length; i++) {
            						if (depthCheck[i] == null) {
            							depthCheck[i] = new Boolean(true);
            							if (i >= depthCheck.length-1) {
            								isEmpty = true;
            							}
            							break;
            						}
            					}
            				}
            				else {
            					// Any queued item resets the streak, so the three empty polls must
            					// be consecutive.
            					for (int i = 0; i < depthCheck.length; i++) {
            						depthCheck[i] = null;
            					}
            					isEmpty = false;
            				}
            				System.out.println("QUEUE DEPTH["+isEmpty+"]: "+queue.size());
            			}
            		} catch (Exception e) {
            			// An exception ends the loop, after which isEmpty keeps its last value.
            			e.printStackTrace();
            		}
            	}
            };
            
            loadTracker.setName("LoadTrackerWorker");
            loadTracker.setDaemon(true);
            loadTracker.start();

        } else {
            // Reached when getServiceInstance returned null.
            throw new IllegalArgumentException("Service connection failed to "+sdkURL);
        }		
	}

	/**
	 * Accumulates every parent group into one map by passing the group's host list to the private
	 * overload. The overload returns the same map it was given, with entries added.
	 */
	public Map<String, Map<String, HostedVirtualMachine>> scanForVMs(Map<String, List<HostSystem>>  hostsByCluster) {
		Map<String, Map<String, HostedVirtualMachine>> vmsByFolder = new HashMap<String, Map<String, HostedVirtualMachine>>();

		for (String cluster : hostsByCluster.keySet()) {
			List<HostSystem> hostList = hostsByCluster.get(cluster);
			for (HostSystem h : hostList) {
				vmsByFolder = scanForVMs(vmsByFolder, hostsByCluster.get(cluster));
			}
		} 
		return vmsByFolder;
	}
	
	/**
	 * Keeps only hosts whose parent name is in clusters and keys each VM by its lowercase name, so
	 * two VMs in one folder whose names differ only in case collapse to the last one seen. A
	 * failure on a host is logged and skips only that host's remaining VMs.
	 */
	private Map<String, Map<String, HostedVirtualMachine>> scanForVMs(Map<String, Map<String, HostedVirtualMachine>> vmsByFolder, List<HostSystem> hostList) {
		Set<String> folders = new HashSet<String>(Arrays.asList(clusters));
		for (HostSystem host : hostList) {
			Map<String, HostedVirtualMachine> vmFolder = null;
			// The folder key is the host's direct parent name, which is also how main labels each
			// group.
			String folderName = host.getParent().getName();
			if (folders.contains(folderName)) {
				try {
					VirtualMachine[] vms = host.getVms();
					if (vms != null && vms.length > 0) {
						for (VirtualMachine vm : vms) {
							System.out.println("VM: "+folderName+"/"+vm.getParent().getName()+"/"+vm.getName());
							vmFolder = vmsByFolder.get(folderName);
							// The per-folder map is created only when the first VM for that folder
							// is seen, so folders with no VMs get no entry.
							if (vmFolder == null) {
								System.out.println("ADDING VM FOLDER: "+folderName);
								vmFolder = new HashMap<String, HostedVirtualMachine>();
								vmsByFolder.put(folderName, vmFolder);
							}
							vmFolder.put(vm.getName().toLowerCase(), new HostedVirtualMachine(host, vm));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				System.out.println("IGNORING VMs in : "+folderName+" on "+host.getName());
			}
		}
		return vmsByFolder;	
	}

	/**
	 * Same filtering and lowercase keying as the map-accumulating overload, but it builds a fresh
	 * map from one host list and stores the VirtualMachine alone, without its host.
	 */
	private Map<String, Map<String, VirtualMachine>> scanForVMs(List<HostSystem> hostList) {
		Map<String, Map<String, VirtualMachine>> vmsByCluster = new HashMap<String, Map<String, VirtualMachine>>();
		
		Set<String> folders = new HashSet<String>(Arrays.asList(clusters));
		for (HostSystem host : hostList) {
			Map<String, VirtualMachine> vmFolder = null;
			String folderName = host.getParent().getName();
			if (folders.contains(folderName)) {
				try {
					VirtualMachine[] vms = host.getVms();
					if (vms != null && vms.length > 0) {
						for (VirtualMachine vm : vms) {
							vmFolder = vmsByCluster.get(folderName);
							if (vmFolder == null) {
								vmFolder = new HashMap<String, VirtualMachine>();
								vmsByCluster.put(folderName, vmFolder);
							}
							vmFolder.put(vm.getName().toLowerCase(), vm);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				System.out.println("IGNORING VMs in : "+folderName+" on "+host.getName());
			}
		}
		
		return vmsByCluster;
	}
	
	/**
	 * Prints each host's SCSI topology: adapters, their targets, each target's LUNs and, for iSCSI
	 * targets, the target name and alias. It only reads and prints; it issues no rescan.
	 */
	private void rescanStorage(List<HostSystem> hostList) {
		for (HostSystem host : hostList) {
			// Returns from the whole method, not just this host, so hosts listed after a host with
			// this parent name are not printed.
			if ("KRFSSSRVDR".equals(host.getParent().getName())) {
				return;
			}
			
			try {
				System.out.println("Querying " + host.getName() + " for open luns");
				HostStorageSystem hostStorageSystem = host.getHostStorageSystem();
				HostStorageDeviceInfo hostStorageDeviceInfo = hostStorageSystem.getStorageDeviceInfo();
				HostScsiTopology hostScsiTopology = hostStorageDeviceInfo.getScsiTopology(); 

				HostScsiTopologyInterface scsiAdapter[] = hostScsiTopology.getAdapter();
				if (scsiAdapter != null && scsiAdapter.length > 0) {
					for (HostScsiTopologyInterface ha : scsiAdapter) {
						System.out.println("scsiAdapter:"+ha.getAdapter());
						HostScsiTopologyTarget targets[] = ha.getTarget();
						if (targets != null && targets.length > 0) {
							for (HostScsiTopologyTarget target : targets) {
								System.out.println("target:"+target.getKey());
								HostScsiTopologyLun luns[] = target.getLun();
								if (luns != null && luns.length > 0) {
									for (HostScsiTopologyLun lun : luns) {
										System.out.println("\tlun("+lun.getLun()+"):"+lun.getScsiLun());
									}
								}
								System.out.println("target:"+target.getKey());
								HostTargetTransport hht = target.getTransport();
								// Only iSCSI transports carry a name and alias; other transport
								// types print nothing here.
								if (hht instanceof HostInternetScsiTargetTransport) {
									HostInternetScsiTargetTransport iscsi = (HostInternetScsiTargetTransport) hht; 
									System.out.println("\thtt:"+iscsi.getIScsiName()+"("+iscsi.getIScsiAlias()+")");
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// A failure is caught per host, so the remaining hosts are still reported.
				System.out.println("Error rescanning on " + host + ":");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Works on the first host of the list only; an empty list makes get(0) throw before the try
	 * block.
	 */
	private void rescanLUNs(List<HostSystem> hostList) {
		HostSystem host = hostList.get(0);
		if (host != null) {
			if ("KRFSSSRVDR".equals(host.getParent().getName())) {
				return;
			}
			
			try {
				System.out.println("Querying " + host.getName() + " for open luns");
				HostStorageSystem hostStorageSystem = host.getHostStorageSystem();
				HostStorageDeviceInfo hostStorageDeviceInfo = hostStorageSystem.getStorageDeviceInfo();
				HostScsiTopology hostScsiTopology = hostStorageDeviceInfo.getScsiTopology(); 

				HostScsiTopologyInterface scsiAdapter[] = hostScsiTopology.getAdapter();
				if (scsiAdapter != null && scsiAdapter.length > 0) {
					for (HostScsiTopologyInterface ha : scsiAdapter) {
						System.out.println("scsiAdapter:"+ha.getAdapter());
						HostScsiTopologyTarget targets[] = ha.getTarget();
						if (targets != null && targets.length > 0) {
							for (HostScsiTopologyTarget target : targets) {
								System.out.println("target:"+target.getKey());
								HostScsiTopologyLun luns[] = target.getLun();
								if (luns != null && luns.length > 0) {
									for (HostScsiTopologyLun lun : luns) {
										System.out.println("\tlun("+lun.getLun()+"):"+lun.getScsiLun());
									}
								}
								System.out.println("target:"+target.getKey());
								HostTargetTransport hht = target.getTransport();
								if (hht instanceof HostInternetScsiTargetTransport) {
									HostInternetScsiTargetTransport iscsi = (HostInternetScsiTargetTransport) hht; 
									System.out.println("\thtt:"+iscsi.getIScsiName()+"("+iscsi.getIScsiAlias()+")");
								}
							}
						}
					}
				}
				
				// Lists VMFS volumes the host reports as unresolved, each with its label, UUID and
				// resolve status.
				System.out.println("Querying " + host.getName() + " for unresolved VMFS Volumes");
				HostUnresolvedVmfsVolume unresolvedVmfsVolResArray[] = 
					hostStorageSystem.queryUnresolvedVmfsVolume();

				if (unresolvedVmfsVolResArray != null) {
					for (HostUnresolvedVmfsVolume unresolvedVol : unresolvedVmfsVolResArray) {
						System.out.println("HostUnresolvedVmfsVolume[" + host.getName() + "]" + unresolvedVol.getVmfsLabel() + ":" + unresolvedVol.getVmfsUuid()+":"+unresolvedVol.getResolveStatus());
						HostUnresolvedVmfsExtent extents[] = unresolvedVol.getExtent();
						// When a volume is not resolvable, the reasons are checked in priority
						// order, and the extent count is consulted only when neither flag is set.
						if (!unresolvedVol.getResolveStatus().resolvable) {
							if (unresolvedVol.getResolveStatus().incompleteExtents) {
								System.out.print("some extents missing");
							} else if (unresolvedVol.getResolveStatus().multipleCopies) {
								System.out.print("duplicate extents found");
							} else if (extents.length > 1) {
								System.out.print("extra extents found");
							}
							System.out.println(" cannot resignature");
						} else {
							/* Resignature.
								All extents are available
							*/
							HostUnresolvedVmfsResolutionSpec spec =
								new HostUnresolvedVmfsResolutionSpec();

							// The spec names only the first extent's device path and asks for
							// "resignature"; the resolvable status is what permits using a single
							// extent.
							String devPath = extents[0].getDevicePath();
							String[] devicePathArray = new String[1];
							devicePathArray[0] = devPath;
							spec.setExtentDevicePath(devicePathArray);

							// Mark UUID to be resignatured
							String uuidResolution = "resignature";
							spec.setUuidResolution(uuidResolution);
							System.out.println("resignaturing");
						}
					}
				}
				
				// Prints the supported volume types and every mount, and also prints the UUID for
				// read-only VMFS mounts.
				HostFileSystemVolumeInfo fileSystemVolumeInfo = hostStorageSystem.getFileSystemVolumeInfo();
				if (fileSystemVolumeInfo != null) {
					String[] volumeTypeList = fileSystemVolumeInfo.getVolumeTypeList();
					for (String s : volumeTypeList) {
						System.out.println("VolType:"+s);
					}
					HostFileSystemMountInfo[] mountInfo = fileSystemVolumeInfo.getMountInfo();
					if (mountInfo != null) {
						for (HostFileSystemMountInfo i : mountInfo) {
							HostMountInfo hostMountInfo = i.getMountInfo();
							if (hostMountInfo != null) {
								System.out.println("mount info["+hostMountInfo.getAccessMode()+"]:"+hostMountInfo.getPath()+"("+hostMountInfo.getMounted()+")"+hostMountInfo.getAccessible());								
								try {
									if ("readOnly".equals(hostMountInfo.getAccessMode())) {
										// The UUID is only available on the VMFS volume type,
										// hence the type check before the cast.
										if (i.getVolume() instanceof HostVmfsVolume) {
											HostVmfsVolume volume =  (HostVmfsVolume)i.getVolume();
											System.out.println("vol uuid:"+volume.getUuid());
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							HostFileSystemVolume vol = i.getVolume();
							if (vol != null) {
								System.out.println("vol info:"+vol.getName()+"("+vol.getType()+")["+i.getVStorageSupport()+"]");
							}
						}
					}
					
					
				}
				
				// Fetches device info again and prints each LUN with its durable name and
				// operational states.
				HostStorageDeviceInfo storeInfo = hostStorageSystem.getStorageDeviceInfo();
				if (storeInfo != null) {
					ScsiLun[] scsiLun = storeInfo.getScsiLun();
					if (scsiLun != null) {
						for (ScsiLun lun : scsiLun) {
							System.out.println(lun.getDisplayName()+"("+lun.getDurableName().getNamespace()+"/"+lun.getDurableName().getNamespaceId()+"):"+lun.getCanonicalName());
							String[] operationalStates = lun.getOperationalState();
							for (String s : operationalStates) {
								System.out.println("\tOpState: "+s);								
							}
						}
					}
					else {
						System.out.println("LUN MISSING");
					}
				}
				
				// HBAs are rescanned before VMFS so that newly presented devices are known when
				// the VMFS rescan looks for volumes on them.
				hostStorageSystem.rescanAllHba();
				hostStorageSystem.rescanVmfs();
			} catch (Exception e) {
				// A failure anywhere in the report or rescan is logged, and the method returns.
				System.out.println("Error rescanning on " + host + ":");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The cast holds because the constructor only assigns the result of a search restricted to
	 * type Datacenter.
	 */
	public Datacenter getDataCenter() {
		return (Datacenter) dcs;
	}

	/**
	 * @param username
	 * @param password
	 * @return the connected service instance, or null if the connection failed
	 */
	public static ServiceInstance getServiceInstance(String username, String password) {
		ServiceInstance serviceInstance = null;
		try {
			// the last argument keeps server certificate verification on
			serviceInstance = new ServiceInstance(new URL(sdkURL), username, password, false);
		} catch (Exception e) {
			System.out.println("Error while establishing VMWare session:");
			e.printStackTrace();
		}
		return serviceInstance;
	}

	/**
	 * For each host, prints datastores, mounts with any inaccessible reason, volumes and LUNs,
	 * then rescans HBAs and VMFS. Each host's failure is caught separately, so one bad host does
	 * not stop the others.
	 */
	private static void rescan(ArrayList<HostSystem> hostList) {
		for (HostSystem host : hostList) {
			try {
				HostStorageSystem hostStorageSystem = host.getHostStorageSystem();
				
				Datastore[] stores = host.getDatastores();
				if (stores != null) {
					for (Datastore store : stores) {
						System.out.println("DataStore:"+store.getName());
					}
				}
				HostFileSystemVolumeInfo fileSystemVolumeInfo = hostStorageSystem.getFileSystemVolumeInfo();
				if (fileSystemVolumeInfo != null) {
					HostFileSystemMountInfo[] mountInfo = fileSystemVolumeInfo.getMountInfo();
					if (mountInfo != null) {
						for (HostFileSystemMountInfo i : mountInfo) {
							HostMountInfo hostMountInfo = i.getMountInfo();
							if (hostMountInfo != null) {
								System.out.println("mount info["+hostMountInfo.getInaccessibleReason()+"]:"+hostMountInfo.getPath()+"("+hostMountInfo.getMounted()+")");
							}
							HostFileSystemVolume vol = i.getVolume();
							if (vol != null) {
								System.out.println("vol info:"+vol.getName()+"("+vol.getType()+")");
							}
						}
					}
				}
				
				HostStorageDeviceInfo storeInfo = hostStorageSystem.getStorageDeviceInfo();
				if (storeInfo != null) {
					ScsiLun[] scsiLun = storeInfo.getScsiLun();
					if (scsiLun != null) {
						for (ScsiLun lun : scsiLun) {
							System.out.println(lun.getDisplayName()+":"+lun.getCanonicalName());
						}
					}
					else {
						System.out.println("LUN MISSING");
					}
				}
							
				// Rescanning HBAs first lets the following VMFS rescan see newly presented
				// devices.
				hostStorageSystem.rescanAllHba();
				hostStorageSystem.rescanVmfs();
			} catch (Exception e) {
				System.out.println("Error rescanning on " + host + ":");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runnable for a single cluster name that opens its own session, so several instances can run
	 * on separate threads without sharing the instance session. It rescans all of the cluster's
	 * hosts, reports unresolved VMFS volumes, builds resignature specs from the first host's view,
	 * rescans again and logs out.
	 */
	private static class findLUNs implements Runnable {
		private String cluster;
		
		public findLUNs(String cluster) {
			this.cluster = cluster;
		}
		
		@Override
		public void run() {
			  ArrayList<HostSystem> hostList = new ArrayList<HostSystem>();
			  HostSystem[] hosts = new HostSystem[0];

			  // A separate session per run; it is closed by the logout at the end of run.
			  ServiceInstance si = getServiceInstance(System.getenv("VI_USERNAME"), System.getenv("VI_PASSWORD"));
	          Folder folder = si.getRootFolder();
				try {
				  System.out.println("Checking locating cluster: " + cluster);
		          ManagedEntity dcs = new InventoryNavigator(folder).searchManagedEntity("Datacenter", "IC");
		          
				  ManagedEntity entity = new InventoryNavigator(dcs).searchManagedEntity("ClusterComputeResource", cluster);
				  // The cluster is looked up by name inside the "IC" datacenter; the hosts found
				  // here drive all later steps.
				  hosts = ((ClusterComputeResource) entity).getHosts();

				  ClusterComputeResource clusterResource = (ClusterComputeResource) entity;
				  if (clusterResource != null) {
					  Datastore[] stores = clusterResource.getDatastores();
					  if (stores != null) {
						  System.out.println("Storage for cluster: "+cluster);
						  for (Datastore s : stores) {
							  System.out.println("\t"+s.getParent().getName()+"/"+s.getName()+":"+s.getSummary().getType());
						  }
					  }
				  }
				} catch (Exception e) {
					System.out.println("Error locating cluster " + cluster + ":");
					e.printStackTrace();
				}

			  // The first host serves as the master for the resolution query. If locating the
			  // cluster failed, hosts is still the empty array and this index throws, ending run.
			  HostSystem master = hosts[0];
			  for (HostSystem host : hosts){
			    System.out.println("Adding host for cluster: " + cluster + ":"+host.getName());
			    hostList.add(host);
			  }
			  
			  System.out.println(cluster + ": Starting HBA and VMFS rescans");
			  // The first rescan lets each host discover the devices and volumes the following
			  // queries report.
			  rescan(hostList);
			  System.out.println(cluster + ": Starting resignatures");
			  HostUnresolvedVmfsVolume[] unresolvedVmfsVolResArray = new HostUnresolvedVmfsVolume[0];

			  ArrayList<HostUnresolvedVmfsResolutionSpec> spec = new ArrayList<HostUnresolvedVmfsResolutionSpec>();
			  HostUnresolvedVmfsResolutionResult[] results = new HostUnresolvedVmfsResolutionResult[0];
				try {
					// This per-host pass only prints each host's unresolved volumes; the decision
					// below uses the master's list alone.
					for (HostSystem host : hostList) {
						  HostDatastoreSystem hostDatastoreSystem = host.getHostDatastoreSystem();
						  HostStorageSystem hostStorageSystem = host.getHostStorageSystem();
						  System.out.println(cluster + ": Check Querying " + host + " for unresolved VMFS Volumes");
					       HostUnresolvedVmfsVolume[] volumes = hostDatastoreSystem.queryUnresolvedVmfsVolumes();
					       if (volumes != null) {
					    	   for (HostUnresolvedVmfsVolume vol : volumes) {
					    		   vol.getResolveStatus().getIncompleteExtents();
					    		   System.out.println("\t"+vol.getVmfsLabel()+" IncompleteExtents:"+vol.getResolveStatus().getIncompleteExtents());
					    	   }
					       }			 
					}
				
				    HostDatastoreSystem hostDatastoreSystem = master.getHostDatastoreSystem();
				    HostStorageSystem hostStorageSystem = master.getHostStorageSystem();
				    System.out.println(cluster + ": Querying " + master.getName() + " for unresolved VMFS Volumes");
				    // Only the master's unresolved volumes feed the resignature specs below.
				    unresolvedVmfsVolResArray = hostDatastoreSystem.queryUnresolvedVmfsVolumes();
				} catch (Exception e1) {
					System.out.println("Error Querying Unrsolved Volumes in "+cluster+":");
					e1.printStackTrace();
				}

			  // After a failed query the array is still empty and the loop does nothing; a null
			  // from the query takes the else branch.
			  if (unresolvedVmfsVolResArray != null) {
			    for (HostUnresolvedVmfsVolume unresolvedVol : unresolvedVmfsVolResArray) {
			      System.out.print(cluster + ": VMFS UUID/label: " + unresolvedVol.getVmfsUuid() + "/" + unresolvedVol.getVmfsLabel() + " : ");
					HostUnresolvedVmfsExtent extents[] = unresolvedVol.getExtent();
					// Same priority order as in rescanLUNs: incomplete extents first, then
					// multiple copies, then an extra-extent count.
					if (!unresolvedVol.getResolveStatus().resolvable) {
						if (unresolvedVol.getResolveStatus().incompleteExtents) {
							System.out.print("some extents missing");
						} else if (unresolvedVol.getResolveStatus().multipleCopies) {
							System.out.print("duplicate extents found");
						} else if (extents.length > 1) {
							System.out.print("extra extents found");
						}
						System.out.println(" cannot resignature");
					} else {
						/* Resignature.
							All extents are available
						*/
						HostUnresolvedVmfsResolutionSpec s = new HostUnresolvedVmfsResolutionSpec();
			
						// Only the first extent's device path goes into the spec; each resolvable
						// volume adds one spec to the list.
						String devPath = extents[0].getDevicePath();
						String[] devicePathArray = new String[1];
						devicePathArray[0] = devPath;
						s.setExtentDevicePath(devicePathArray);
			
						// Mark UUID to be resignatured
						String uuidResolution = "resignature";
						s.setUuidResolution(uuidResolution);
						spec.add(s);
						System.out.println("resignaturing");
					}
			    }
			    try {
					results = null;
				} catch (Exception e1) {
					System.out.println("Error Resolving Volumes on "+cluster+":");
					e1.printStackTrace();
				}
				// Only results that carry a fault are printed; successful results print nothing.
				if (results != null) {
					for (HostUnresolvedVmfsResolutionResult r : results) {
						if (r.getFault() != null) {
							System.out.println("\tResignature failed: "+r.getFault().localizedMessage);
						}
					}
				}
			  }
			  else {
				  System.out.println(cluster+": No unresolved volumes found");
			  }

			  System.out.println(cluster + ": Starting rescans");
			  // A second rescan after the resolution step, using the same host list.
			  rescan(hostList);
			  
			  // Closes this runnable's own session, not the instance session.
			  si.getServerConnection().logout();
		}
	}
	
    /**
     * Reads the file from the directory in the esx.root system property. Backslashes become
     * slashes and a trailing slash is added, so "C:\esx" plus "vms.csv" opens "C:/esx/vms.csv".
     * Lines whose trimmed text starts with "#" are skipped, and the rest are split on commas into
     * DefinedVM objects keyed by lowercase name, with later duplicates overwriting earlier ones. A
     * missing property or file gives an empty map, and an exception keeps whatever was read before
     * it.
     */
    private static Map<String, DefinedVM> readConfigurationFile(String fileName) {
    	Map<String, DefinedVM> configuredVMs = new HashMap<String, DefinedVM>();
		String path = System.getProperty("esx.root");
		if (path != null) {
			String cleaned = path.replace("\\", "/").trim();
			if (!cleaned.endsWith("/")) {
				cleaned = cleaned + "/";
			}
			File f = new File(cleaned + fileName);
			if (f.exists()) {
				BufferedReader in = null;
				try {
					in = new BufferedReader(new FileReader(f));
					if (in != null) {
						String line = null;
						while ((line = in.readLine()) != null) {
							if (!line.trim().startsWith("#")) {
								String[] values = line.split(",");
								DefinedVM vm = new DefinedVM(values);
								if (vm != null) {
									configuredVMs.put(vm.getName().toLowerCase(), vm);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		return configuredVMs;
	}

	/**
	 * Prints every resource pool found anywhere under the given entity, labelled with that
	 * entity's name; a search failure is logged and nothing is printed.
	 */
	private void findResourcePools(ManagedEntity rootEntity) {

	    ManagedEntity[] entities;
		try {
			entities = new InventoryNavigator(rootEntity).searchManagedEntities(ResourcePool.class.getSimpleName());
	        if (entities != null) {
	            for (ManagedEntity entity : entities) {
	            	if (entity instanceof ResourcePool) {
	            		ResourcePool pool = (ResourcePool) entity;
	            		System.out.println("\tResource Pool["+rootEntity.getName()+"]:"+pool.getName());
	            		
	            	}
	            }
	          }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Prints each key whose file list is non-empty and has no name ending in ".vmx". For example,
	 * ["a.vmdk", "a.nvram"] is printed while ["a.vmdk", "a.vmx"] is not. Null or empty lists are
	 * never printed.
	 */
	private static void findNonVMStores(Map<String, List<String>> files) {
		System.out.println("DATASTORE WITH NO VMs");
		System.out.println("=======================================");
		if (files != null && files.size() > 0) {
			Set<String> keys = files.keySet();
			for (String vm : keys) {
				List<String> vmFiles = files.get(vm);
				if (vmFiles != null && vmFiles.size() > 0) {
					boolean noVmx = true;
					for (String file : vmFiles) {
						if (file.endsWith(".vmx")) {
							noVmx = false;
							break;
						}
					}
					if (noVmx) {
						System.out.println("VM:"+vm);
					}
				}
			}
		}	
	}

	/**
	 * Prints every key, followed by each of its files indented; keys with null or empty lists
	 * print only the key.
	 */
	private static void findReplicatedVMs(Map<String, List<String>> files) {
		System.out.println("REPLICATED VMs");
		System.out.println("=======================================");
		if (files != null && files.size() > 0) {
			Set<String> keys = files.keySet();
			for (String vm : keys) {
				System.out.println("VM:"+vm);
				List<String> vmFiles = files.get(vm);
				if (vmFiles != null && vmFiles.size() > 0) {
					for (String file : vmFiles) {
						System.out.println("\t"+file);
					}
				}
			}
		}
	}

	public void importVM(Datastore datastore, String vmxPath) {
		
	}

	
	/**
	 * Logs out only if a session was opened; the workers share this session, so call it after
	 * waitForQueue.
	 */
	public void closeConnection() {
		if (si != null) {
			si.getServerConnection().logout();
		}
	}

	/**
	 * First pass: for each dsFolders name, records a Folder whose name matches it as a
	 * whole-string regex and whose second child type is "Datastore". Second pass: moves datastores
	 * still sitting directly under a parent named "datastore" into a folder by name pattern. Any
	 * exception, including a folder with fewer than two child types or a target folder not found,
	 * ends the remaining moves.
	 */
	public void moveDataStores() {
		try {
			System.out.println("Starting Moves");

			for(String s : dsFolders) {
				// Lists every datastore again for each dsFolders name; it only prints.
				ManagedEntity[] stores = new InventoryNavigator(dcs).searchManagedEntities("Datastore");
				if (stores != null && stores.length > 0) {
					for (ManagedEntity e : stores) {
						System.out.println("Found DS:"+e.getName());
					}
				}
				ManagedEntity[] entity = new InventoryNavigator(dcs).searchManagedEntities("Folder");
				for(ManagedEntity e : entity){
					System.out.println("Checking folder:"+s+" == "+e.getName()+"("+((Folder)e).getChildType()[1]+")");
					if(e.getName().matches(s) && 
							((Folder)e).getChildType()[1].matches("Datastore")) {
						folderRef.put(s,(Folder)e);
					}
				}
				// A missing folder only triggers a warning here; a later move to it fails when
				// folderRef returns null.
				if(!folderRef.containsKey(s)) {
					System.out.println("Warning: Could not find datastore folder for "+s);
				}
            }

			ManagedEntity[] entity = new InventoryNavigator(dcs).searchManagedEntities("Datastore");
			for(ManagedEntity e : entity) {
				System.out.println("Found Datastore: "+e.getName());
				// Only datastores whose parent is named exactly "datastore" are moved; ones
				// already in another folder are left alone.
				if(e.getParent().getName().matches("datastore")) {
					System.out.print("Moving "+e.getName()+" : ");
					// Patterns are tried in order and the first match wins. For example, a name
					// containing both "HE1" and "SSRV" goes to HE1DR.
					if(e.getName().matches("(.*)HE1(.*)")) {
						System.out.println("HE1DR");
						// Move tasks are started but not awaited, so they run on the server while
						// the loop continues.
						folderRef.get("HE1DR").moveIntoFolder_Task(new ManagedEntity[] {e});
					}
					else if(e.getName().matches("(.*)HE2(.*)")) {
						System.out.println("HE2DR");
						folderRef.get("HE2DR").moveIntoFolder_Task(new ManagedEntity[] {e});
					}
					else if(e.getName().matches("(.*)HE3(.*)")) {
						System.out.println("HE3DR");
						folderRef.get("HE3DR").moveIntoFolder_Task(new ManagedEntity[] {e});												
					}
					else if(e.getName().matches("(.*)SSRV(.*)") || 
							e.getName().matches("(.*)WCLSS(.*)") || 
							e.getName().matches("(.*)WCWSS(.*)") || 
							e.getName().matches("(.*)WCBIMON(.*)") || 
							e.getName().matches("(.*)WCDB(.*)")) {
						System.out.println("SSRVDR");
						folderRef.get("SSRVDR").moveIntoFolder_Task(new ManagedEntity[] {e});						
					}
					else {
						System.out.println("no target folder identified for "+e.getName());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
    /**
     * Returns null unless dcs is a Datacenter.
     */
    public Map<String, Datastore> getExistingDataStores() {
    	return getExistingDataStores(dcs);
    }
    
	/**
	 * Checks the managed object type before casting and returns null for anything other than a
	 * Datacenter.
	 */
	private Map<String, Datastore> getExistingDataStores(ManagedEntity dcs2) {
		Map<String, Datastore>  stores = null;
		String type = dcs2.getMOR().getType();
		if ("Datacenter".equals(type)) {
			stores = getExistingDataStores((Datacenter) dcs2);
		}
		return stores;
	}

    /**
     * Keyed by datastore name, keeping the first datastore when names repeat; mount paths and host
     * ids are printed but not stored.
     */
    private Map<String, Datastore> getExistingDataStores(Datacenter dc) {
    	Map<String, Datastore> stores = new HashMap<String, Datastore>();
        System.out.println("Searching for existing data stores");
        if (dc != null) {
            Datastore[] datastores = dc.getDatastores();
            if (datastores != null) {
                for (Datastore ds : datastores) {
                	System.out.println("Discovered: "+ds.getParent().getName()+"/"+ds.getName());

                    DatastoreHostMount[] mounts = ds.getHost();
                    if (mounts != null) {
                        for (DatastoreHostMount mount : mounts) {
                        	String hostId = mount.getKey().getVal();
                            System.out.println("\t Mounted on: "+mount.getMountInfo().getPath()+" ---> "+hostId+"("+mount.getKey().getType()+")");
                        }
                    }
                    if (!stores.containsKey(ds.getName())) {
                    	stores.put(ds.getName(), ds);
                    }
                }
            }
            System.out.println();
          }
		return stores;
	}

    /**
     * Returns null unless dcs is a Datacenter.
     */
    public Map<String, HostSystem> getExistingHostSystems() {
    	return getExistingHostSystems(dcs);
    }
    
	/**
	 * Type check before the cast, as in getExistingDataStores; other entity types give null.
	 */
	private Map<String, HostSystem> getExistingHostSystems(ManagedEntity dcs2) {
		Map<String, HostSystem>  hosts = null;
		String type = dcs2.getMOR().getType();
		if ("Datacenter".equals(type)) {
			hosts = getExistingHostSystems((Datacenter) dcs2);
		}
		return hosts;
	}
    
    /**
     * Keyed by host name, keeping the first of any duplicate names; a search failure is logged and
     * returns whatever was added before it.
     */
    private Map<String, HostSystem> getExistingHostSystems(Datacenter dc) {
    	Map<String, HostSystem> hosts = new HashMap<String, HostSystem>();
        if (dc != null) {
		    try {
				ManagedEntity[] hes = new InventoryNavigator(dc).searchManagedEntities("HostSystem");

				if (hes != null) {
				    for (ManagedEntity he : hes) {
				    	HostSystem host = ((HostSystem) he);
				    	if (!hosts.containsKey(host.getName())) {
				    		System.out.println("Found HostSystem:" + host.getName() + "(" + host.getMOR().getVal() + ")");
					    	hosts.put(host.getName(), host);
				    	}
				    }
				}
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
        }
		return hosts;
	}

    /**
     * Fills the maps with the hosts of the datacenter, keyed by name, by managed object id
     * and grouped by the name of their parent.
     */
	private void getExistingHostSystems(Map<String, HostSystem> hostsByName, Map<String, HostSystem> hostsByMor, Map<String, List<HostSystem>> hostsByCluster) {
		if (dcs != null) {
			Datacenter dc = (Datacenter) dcs;
			try {

				//get Hosts
				ManagedEntity hes[] = new InventoryNavigator(dc)
						.searchManagedEntities("HostSystem");

				if (hes != null) {
					for (ManagedEntity he : hes) {
						HostSystem host = ((HostSystem) he);
						if (!hostsByName.containsKey(host.getName())) {
							System.out.println("Found HostSystem:"
									+ host.getName() + "(" + host.getMOR().getVal() + ") in "+host.getParent().getName());
							hostsByName.put(host.getName(), host);
							hostsByMor.put(host.getMOR().getVal(), host);
							this.findResourcePools(host.getParent());
							if (hostsByCluster != null) {
				    			List<HostSystem> hoss = null;
				    			// Lists are created on first use per parent name and appended in
				    			// search order.
				    			hoss = hostsByCluster.get(host.getParent().getName());
				    			if (hoss == null) {
				    				hoss = new ArrayList<HostSystem>();
				    				hostsByCluster.put(host.getParent().getName(), hoss);
				    			}
				    			hoss.add(host);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Fills stores by datastore name and storesByPath by mount path, keeping the first entry for
	 * any repeated key. It also prints the resource pools under each datastore's parent; a null
	 * dcs leaves both maps untouched.
	 */
	private void getExistingDataStores(Map<String, Datastore> stores, Map<String, Datastore> storesByPath) {
        System.out.println("Searching for existing data stores");
        if (dcs != null) {
            Datacenter dc = (Datacenter) dcs;
            Datastore[] datastores = dc.getDatastores();
            if (datastores != null) {
                for (Datastore ds : datastores) {
                	this.findResourcePools(ds.getParent());
                	System.out.println("Discovered: "+ds.getParent().getName()+"/"+ds.getName());

                    DatastoreHostMount[] mounts = ds.getHost();
                    if (mounts != null) {
                        for (DatastoreHostMount mount : mounts) {
                        	String hostId = mount.getKey().getVal();
                            System.out.println("\t Mounted on: "+mount.getMountInfo().getPath()+" ---> "+hostId+"("+mount.getKey().getType()+")");
                            // A path mounted by several datastores maps to the first one
                            // encountered.
                            if (!storesByPath.containsKey(mount.getMountInfo().getPath())) {
                            	storesByPath.put(mount.getMountInfo().getPath(), ds);                    	
                            }
                        }
                    }
                    if (!stores.containsKey(ds.getName())) {
                    	stores.put(ds.getName(), ds);
                    }
                }
            }
            System.out.println();
          }
	}
	
}
