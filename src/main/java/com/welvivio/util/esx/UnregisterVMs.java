/*
 * Unregisters virtual machines that have a configured definition, working against the SDK endpoint
 * in `sdkURL`. `main` first loads VM definitions from the CSV configuration. The constructor
 * connects, finds the datacenter named "IC", and starts eight daemon workers plus a queue-depth
 * monitor. `main` then groups the datacenter's hosts by parent name and scans VMs on hosts whose
 * parent is in `clusters`. Every VM whose lowercased name, with ".dr" removed, matches a
 * configured name is offered to a shared queue, and the workers drain that queue. `waitForQueue`
 * polls a flag that the monitor sets after three empty checks in a row, and only then does `main`
 * log out. Further helpers list datastores, hosts and storage state, rescan HBAs and VMFS, move
 * datastores into per-cluster folders, and list unresolved VMFS volumes per cluster.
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
import java.util.concurrent.ArrayBlockingQueue;

public class UnregisterVMs {

	/**
	 * Endpoint used by every connection opened through `getServiceInstance`, including the one
	 * each `findLUNs` run opens for itself.
	 */
	private static final String sdkURL = "https://esx-manager.example/sdk";
	/**
	 * Parent names of hosts whose VMs are scanned; hosts under any other parent are only logged as
	 * ignored.
	 */
	private static final String[] clusters = new String[] { "DSHE1DR", "DSHE2DR", "DSHE3DR", "DSSRVDR" };
	/**
	 * Folder names that `moveDataStores` searches for; each is matched as a whole-string regular
	 * expression against folder names.
	 */
	private static final String[] dsFolders = new String[] { "HE1DR", "HE2DR", "HE3DR", "SSRVDR" };
	/**
	 * Filled by `moveDataStores`, keyed by the `dsFolders` entry; a later matching folder with the
	 * same name replaces an earlier one.
	 */
	HashMap<String, Folder> folderRef = new HashMap<String, Folder>();

	protected ServiceInstance si = null;
	/**
	 * Datacenter entity named "IC" found in the constructor; every instance-level inventory search
	 * starts from it.
	 */
	protected ManagedEntity dcs = null;
	
	/**
	 * Hands VMs from the main thread to the worker threads; at most 1024 can wait at once.
	 */
	private ArrayBlockingQueue<HostedVirtualMachine> queue = new ArrayBlockingQueue<HostedVirtualMachine>(1024);
	
	static final int MAX_PROCESS_THREADS = 8;
	
	/**
	 * One slot per consecutive empty-queue check; once the last slot is filled, the monitor sets
	 * `isEmpty`.
	 */
	Boolean[] depthCheck = new Boolean[3];
	boolean isEmpty = false;
	
	public static void main(String[] args) throws FileFault, InvalidDatastore, RuntimeFault, RemoteException {
		UnregisterVMs app = new UnregisterVMs();
		HashMap<String, HostSystem> hostsByName = new HashMap<String, HostSystem>();
		HashMap<String, HostSystem> hostsByMorVal = new HashMap<String, HostSystem>();
		Map<String, List<HostSystem>> hostsByCluster = new HashMap<String, List<HostSystem>>();
		HashMap<String, DefinedVM> configuredVMs = new HashMap<String, DefinedVM>();
		Map<String, Datastore> dataStoresByName = new HashMap<String, Datastore>();
		Map<String, Datastore> dataStoresByPath = new HashMap<String, Datastore>();
		
		EsxCSVConfiguration configuration = new EsxCSVConfiguration();
		
		// Configured names are expected as lowercase keys, because the membership test below
		// lowercases the scanned name before looking it up.
		configuration.load();
		Map<String, DefinedVM> vmPairs = configuration.getConfiguredVMs();
		if (vmPairs != null){
			int i = 1;
			for (String vmName : vmPairs.keySet()){
				DefinedVM vm = vmPairs.get(vmName);
				if (vm != null){
					System.out.println("Configured[" + i + "] ["  + vmName + "]:" + vm.getName() + " PROD:" + vm.getProdVLan().getVlanName() + " REPNET:" + vm.getRepnetVLan().getVlanName());
					i++;
				}
			}
		}
		
		
		//load and scan/enumerate the existing infrastructure
		app.getExistingHostSystems(hostsByName, hostsByMorVal, hostsByCluster);
		
		if (hostsByCluster != null && hostsByCluster.size() > 0){
			
			Map<String, Map<String, HostedVirtualMachine>> vms = app.scanForVMs(hostsByCluster);
			
			if (vms != null && vms.size() > 0){
				for(String name : vms.keySet()){
					System.out.println("VM Host Folder: " + name + " contains:");
					System.out.println("=====================================================");
					for(String vmName : vms.get(name).keySet()){
						// Every ".dr" substring is removed, not only a suffix, and the result is
						// then lowercased; for example "app01.dr" becomes "app01" and is looked up
						// in the configured definitions.
						boolean isManaged = vmPairs.containsKey(vmName.replace(".dr", "").toLowerCase());
						System.out.println("\tVM(" + isManaged + "): " + vmName);
						if (isManaged){
							HostedVirtualMachine vm = vms.get(name).get(vmName);
							System.out.println("\tOFFERING VM(" + name + "): " + vm.getVm().getName());
							// This only queues the VM; the actual unregister call happens later on
							// a worker thread.
							app.unregisterVM(vm);
						}
					}
				}
			}
		}
		
		// Must come before `closeConnection`, since the workers still use the session while they
		// drain the queue.
		app.waitForQueue();
		app.closeConnection();
	}
		
	public void waitForQueue() {
		// Clears the counts left by any earlier wait, so the three empty checks must all happen
		// after this call.
		for(int i = 0; i < depthCheck.length; i++){
			depthCheck[i] = null;
		}
		isEmpty = false;
		// Re-reads the flag every 10 seconds until the monitor thread sets it.
		while(!isEmpty) {
			try {
				System.out.println("MAIN THREAD WAITING...");
				Thread.sleep(10000);
			}catch(InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void unregisterVM(String vmName) {
	}
	
	public void unregisterVM(HostedVirtualMachine hostedVM){
		// `offer` does not block; when 1024 items are already waiting it returns false, which is
		// ignored here.
		queue.offer(hostedVM);
	}
	
	public void unregisterVM(HostedVirtualMachine hostedVM, List<HostedVirtualMachine> list){
		queue.offer(hostedVM);
	}
	
	public UnregisterVMs() throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException {
		System.out.println("ShutdownVMs::ShutdownVMs()...");
		
		// Without both credentials the process exits with status 1, before any connection is
		// attempted.
		if ((System.getenv("VI_USERNAME") == null) || (System.getenv("VI_PASSWORD") == null)){
			System.err.println("Set the VI_USERNAME and VI_PASSWORD environment variables before use");
			System.exit(1);
		}
		// `getServiceInstance` returns null on any connection error, which lands in the else
		// branch below.
		si = UnregisterVMs.getServiceInstance(System.getenv("VI_USERNAME"), System.getenv("VI_PASSWORD"));
		if (si != null){
			Folder rootFolder = si.getRootFolder();
			// Searches below the root folder for a Datacenter entity named "IC"; no workers are
			// started when it is missing.
			dcs = new InventoryNavigator(rootFolder).searchManagedEntity("Datacenter", "IC");
			if (dcs == null){
				throw new IllegalArgumentException("No DataCenter Found in IC");
			}
			
			//setup queue processing threads
			for(int i = 0; i < MAX_PROCESS_THREADS; i++){
				// Each worker blocks in `take` until an item arrives. It calls `unregisterVM` on
				// that VM, and any error from that call is printed without stopping the loop. It
				// then waits 5 seconds before taking the next item. Because `take` never yields
				// null, the loop ends only on interruption, which the outer catch handles. Workers
				// are daemon threads, so they do not keep the JVM alive after `main` returns.
				Thread worker = new Thread(){
					public void run(){
						System.out.println("STARTING[" + Thread.currentThread().getName() + "]");
						HostedVirtualMachine hostedVM = null;
						try {
							while ((hostedVM = queue.take()) != null){
								VirtualMachine vm = hostedVM.getVm();
								HostSystem linkedHostSystem = hostedVM.getHost();
								System.out.println("PROCESSING UNREGISTER[" + Thread.currentThread().getName() + "]:" + vm.getName());
								try {
									vm.unregisterVM();
								}catch(Exception e){
									e.printStackTrace();
								}
								Thread.sleep(5000);
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				};
				worker.setName("VMTaskWorker-" + i);
				worker.setDaemon(true);
				worker.start();
			}
			//flags the queue as empty once it stays empty for several consecutive checks
			Thread queueDepthChecker = new Thread(){
				public void run(){
					try {
						// Every 5 seconds, an empty queue fills the next free slot. With three
						// slots, `isEmpty` becomes true on the third empty check in a row, about
						// 15 seconds. Any non-empty check clears all slots and resets the flag.
						// Once every slot is filled, further empty checks find no free slot and
						// leave the flag true.
						while (true){
							Thread.sleep(5000);
							if (queue.size() == 0){
								for(int i = 0; i < depthCheck.length; i++){
									if (depthCheck[i] == null){
										depthCheck[i] = new Boolean(true);
										if (i >= (depthCheck.length-1)){
											isEmpty = true;
										}
										break;
									}
								}
							}else{
								for(int i = 0; i < depthCheck.length;i++){
									depthCheck[i] = null;
								}
								isEmpty = false;
							}
							System.out.println("QUEUE DEPTH[" + isEmpty + "]: " + queue.size());
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			};
			queueDepthChecker.setName("LoadTrackerWorker");
			queueDepthChecker.setDaemon(true);
			queueDepthChecker.start();
		}else{
			throw new IllegalArgumentException("Service connection failed to " + sdkURL);
		}
	}
	
	public Map<String, Map<String, HostedVirtualMachine>> scanForVMs(Map<String, List<HostSystem>> hostsByCluster) {
		Map<String, Map<String, HostedVirtualMachine>> byHostFolder = new HashMap<String, Map<String, HostedVirtualMachine>>();
		
		// Results are keyed by parent name and lowercased VM name, so passing the same host list
		// again for each of its hosts replaces entries with equal ones.
		for(String clusterName : hostsByCluster.keySet()){
			for (HostSystem hostSystem : hostsByCluster.get(clusterName)){
				scanForVMs(byHostFolder, hostsByCluster.get(clusterName));
			}
		}
		return byHostFolder;
	}
	
	private Map<String, Map<String, HostedVirtualMachine>> scanForVMs(
			Map<String, Map<String, HostedVirtualMachine>> byHostFolder, List<HostSystem> hosts) {
		// Each host's parent name is taken as its cluster name and checked against `clusters`. VM
		// keys are lowercased, so "App01" and "app01" in one cluster share a key and the later VM
		// replaces the earlier one. A failing `getVms` call is printed, and the remaining hosts
		// are still scanned.
		HashSet<String> browseFolders = new HashSet<String>(Arrays.asList(clusters));
		for (HostSystem hostSystem : hosts){
			String clusterName = hostSystem.getParent().getName();
			if (browseFolders.contains(clusterName)){
				try {
					VirtualMachine[] vms = hostSystem.getVms();
					if (vms != null && vms.length > 0){
						for (VirtualMachine vm : vms){
							System.out.println("VM: " + clusterName + "/" + vm.getParent().getName() + "/" + vm.getName());
							Map<String, HostedVirtualMachine> vmsInCluster = byHostFolder.get(clusterName);
							if (vmsInCluster == null){
								System.out.println("ADDING VM FOLDER: " + clusterName);
								vmsInCluster = new HashMap<String, HostedVirtualMachine>();
								byHostFolder.put(clusterName, vmsInCluster);
							}
							vmsInCluster.put(vm.getName().toLowerCase(), new HostedVirtualMachine(hostSystem, vm));
						}
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}else{
				System.out.println("IGNORING VMs in : " + clusterName + " on " + hostSystem.getName());
			}
		}
		return byHostFolder;
	}
	
	private Map<String, Map<String, VirtualMachine>> scanForVMs(List<HostSystem> hosts) {
		// Same filtering and lowercase keying as the method above, but the map holds the plain
		// `VirtualMachine` without its host.
		Map<String, Map<String, VirtualMachine>> byClusterName = new HashMap<String, Map<String, VirtualMachine>>();
		
		HashSet<String> browseFolders = new HashSet<String>(Arrays.asList(clusters));

		for (HostSystem hostSystem : hosts){
			String clusterName = hostSystem.getParent().getName();
			if (browseFolders.contains(clusterName)){
				try {
					VirtualMachine[] vms = hostSystem.getVms();
					if (vms != null && vms.length > 0){
						for (VirtualMachine vm : vms){
							Map<String, VirtualMachine> vmsInCluster = byClusterName.get(clusterName);
							if (vmsInCluster == null){
								vmsInCluster = new HashMap<String, VirtualMachine>();
								byClusterName.put(clusterName, vmsInCluster);
							}
							vmsInCluster.put(vm.getName().toLowerCase(), vm);
						}
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}else{
				System.out.println("IGNORING VMs in : " + clusterName + " on " + hostSystem.getName());
			}
		}
		return byClusterName;
	}
	
	private void rescanStorage(List<HostSystem> hostSystems) {
		for(HostSystem host: hostSystems){
			// Returns from the whole method, so hosts listed after the first one under
			// "KRFSSSRVDR" are not visited at all.
			if("KRFSSSRVDR".equals(host.getParent().getName())){
				return;
			}
			try {
				System.out.println("Querying " + host.getName() + " for open luns");
				
				// Walks adapter, then target, then LUN of the SCSI topology, printing each level.
				// For iSCSI transports it also prints the target name and alias. Any exception for
				// one host is printed, and the loop moves on to the next host.
				HostStorageDeviceInfo storageDeviceInfo = host.getHostStorageSystem().getStorageDeviceInfo();
				//get scsi topo
				HostScsiTopology scsiTopo = storageDeviceInfo.getScsiTopology();
				//get interface array
				HostScsiTopologyInterface[] scsiAdapter = scsiTopo.getAdapter();
				if (scsiAdapter != null && scsiAdapter.length > 0){
					for (HostScsiTopologyInterface scsiIface : scsiAdapter){
						System.out.println("scsiAdapter:" + scsiIface.getAdapter());
						HostScsiTopologyTarget[] target = scsiIface.getTarget();
						if (target != null && target.length > 0){
							for (HostScsiTopologyTarget scsiTarget : target){
								System.out.println("target:" + scsiTarget.getKey());
								HostScsiTopologyLun[] lun = scsiTarget.getLun();
								if (lun != null && lun.length > 0){
									for(HostScsiTopologyLun tlun : lun){
										System.out.println("\tlun(" + tlun.getLun() + "):" + tlun.getScsiLun());
									}
								}
								System.out.println("target:" + scsiTarget.getKey());
								HostTargetTransport transport = scsiTarget.getTransport();
								if (transport instanceof HostInternetScsiTargetTransport){
									HostInternetScsiTargetTransport htt = (HostInternetScsiTargetTransport)transport;
									System.out.println("\thtt:" + htt.getIScsiName() + "(" + htt.getIScsiAlias() + ")");
								}
							}	
						}
					}
				}
			} catch (Exception e) {
				System.out.println("Error rescanning on " + host + ":");
				e.printStackTrace();
			} 
		
		}
	}
	
	private void rescanLUNs(List<HostSystem> hosts) {
		// Works on the first host of the list only; an empty list makes `get(0)` throw before the
		// try block.
		HostSystem host = hosts.get(0);
		if (host != null){
			if("KRFSSSRVDR".equals(host.getParent().getName())){
				return;
			}
			try {
				System.out.println("Querying " + host.getName() + " for open luns");
				
				HostStorageSystem hostStorage = host.getHostStorageSystem();
				HostStorageDeviceInfo storageDeviceInfo = hostStorage.getStorageDeviceInfo();
				//get scsi topo
				HostScsiTopology scsiTopo = storageDeviceInfo.getScsiTopology();
				//get interface array
				HostScsiTopologyInterface[] scsiAdapter = scsiTopo.getAdapter();
				if (scsiAdapter != null && scsiAdapter.length > 0){
					for (HostScsiTopologyInterface scsiIface : scsiAdapter){
						System.out.println("scsiAdapter:" + scsiIface.getAdapter());
						HostScsiTopologyTarget[] target = scsiIface.getTarget();
						if (target != null && target.length > 0){
							for (HostScsiTopologyTarget scsiTarget : target){
								System.out.println("target:" + scsiTarget.getKey());
								HostScsiTopologyLun[] lun = scsiTarget.getLun();
								if (lun != null && lun.length > 0){
									for(HostScsiTopologyLun tlun : lun){
										System.out.println("\tlun(" + tlun.getLun() + "):" + tlun.getScsiLun());
									}
								}
								System.out.println("target:" + scsiTarget.getKey());
								HostTargetTransport transport = scsiTarget.getTransport();
								if (transport instanceof HostInternetScsiTargetTransport){
									HostInternetScsiTargetTransport htt = (HostInternetScsiTargetTransport)transport;
									System.out.println("\thtt:" + htt.getIScsiName() + "(" + htt.getIScsiAlias() + ")");
								}
							}	
						}
					}
				}
				
				System.out.println("Querying " + host.getName() + " for unresolved VMFS Volumes");
				// Lists VMFS volumes that the host cannot mount as they are, typically copies with
				// a conflicting UUID.
				HostUnresolvedVmfsVolume[] unresolvedVolumes = hostStorage.queryUnresolvedVmfsVolume();
				if (unresolvedVolumes != null){
					for(HostUnresolvedVmfsVolume volume : unresolvedVolumes){  
						System.out.println("HostUnresolvedVmfsVolume[" + host.getName() + "]" + volume.getVmfsLabel() + ":" + volume.getVmfsUuid() + ":" + volume.getResolveStatus());
						HostUnresolvedVmfsExtent[] extent = volume.getExtent();
						// For a volume that cannot be resolved, the first matching reason is
						// printed: missing extents, then duplicate copies, then more than one
						// extent. If none of these apply, only " cannot resignature" appears.
						if (!volume.getResolveStatus().resolvable){
							if (volume.getResolveStatus().incompleteExtents)
								System.out.print("some extents missing");
							else if (volume.getResolveStatus().multipleCopies)
								System.out.print("duplicate extents found");
							else if (extent.length > 1)
								System.out.print("extra extents found");
							System.out.println(" cannot resignature");
						}else{
							HostUnresolvedVmfsResolutionSpec s = new HostUnresolvedVmfsResolutionSpec();
							String devicePath = extent[0].getDevicePath();
							s.setExtentDevicePath(new String[]{devicePath});
							s.setUuidResolution("resignature");
							
							System.out.println("resignaturing");
						}
					}
				}
				
				HostFileSystemVolumeInfo fileSystemVolumeInfo = hostStorage.getFileSystemVolumeInfo();
				if (fileSystemVolumeInfo != null){
					for (String vColumeType : fileSystemVolumeInfo.getVolumeTypeList()){
						System.out.println("VolType:" + vColumeType);
					}
					HostFileSystemMountInfo[] mountInfos = fileSystemVolumeInfo.getMountInfo();
					if (mountInfos != null){
						for(HostFileSystemMountInfo mInfo : mountInfos){
							HostMountInfo mountInfo = mInfo.getMountInfo();
							if (mountInfo != null){
								System.out.println("mount info[" + mountInfo.getAccessMode() + "]:" + mountInfo.getPath() + "(" + mountInfo.getMounted() + ")" + mountInfo.getAccessible());
								try {
									// For read-only mounts of VMFS volumes the UUID is printed as
									// well; an error here is printed and does not stop the mount
									// listing.
									if ("readOnly".equals(mountInfo.getAccessMode())){
										if (mInfo.getVolume() instanceof HostVmfsVolume){
											HostVmfsVolume vmfsVolume = (HostVmfsVolume)mInfo.getVolume();
											System.out.println("vol uuid:" + vmfsVolume.getUuid());
										}
									}
								}catch (Exception e){
									e.printStackTrace();
								}
							}
							HostFileSystemVolume vol = mInfo.getVolume();
							if (vol != null){
								System.out.println("vol info:" + vol.getName() + "(" + vol.getType() + ")[" + mInfo.getVStorageSupport() + "]");
							}
						}
						 
					}
				}
				
				
				// Device info is read again here, after the unresolved-volume query, rather than
				// reusing the earlier value.
				HostStorageDeviceInfo storageDeviceInfo1 = hostStorage.getStorageDeviceInfo();
				if (storageDeviceInfo1 != null){
					 ScsiLun[] luns = storageDeviceInfo1.getScsiLun();
					 if (luns != null){
					       for(ScsiLun thisLun : luns){
					    	   
					    	   System.out.println(thisLun.getDisplayName() + "(" + thisLun.getDurableName().getNamespace() + "/" + thisLun.getDurableName().getNamespaceId() + "):" + thisLun.getCanonicalName());
					    	   String[] opState =  thisLun.getOperationalState();
					    	   for(String oper : opState)
					    		   System.out.println("\tOpState: " + oper);
					       }
					 }else
						 System.out.println("LUN MISSING");
				}
				
				// The rescans run after all the logging, so everything printed above shows the
				// state from before these rescans.
				hostStorage.rescanAllHba();
				hostStorage.rescanVmfs();		
			} catch (Exception e) {
				System.out.println("Error rescanning on " + host + ":");
				e.printStackTrace();
			} 
		
		}
	}

	public Datacenter getDataCenter(){
		// The cast holds because the constructor set `dcs` from a search for the "Datacenter"
		// type.
		return (Datacenter)dcs;
	}
	
	public static ServiceInstance getServiceInstance(String username, String password){
		ServiceInstance serviceInstance = null;
		
		try {
			// Any exception, such as a malformed URL or a login failure, is printed and turns into
			// a null return.
			serviceInstance = new ServiceInstance(new URL(sdkURL), username, password, false);
		}catch (Exception e){
			System.out.println("Error while establishing VMWare session:");
			e.printStackTrace();
		}
		
		return serviceInstance;
	}
	
	/**
	 * Takes datastore names mapped to file names. A store is printed when its list is non-empty
	 * and no name in it ends in ".vmx". For example, ["a.vmdk", "a.log"] is printed and ["a.vmx",
	 * "a.vmdk"] is not. Stores with a null or empty list are skipped.
	 */
	private static void findNonVMStores(Map<String, List<String>> vms){
		System.out.println("DATASTORE WITH NO VMs");
		System.out.println("=======================================");
		if (vms != null && vms.size() > 0){
			for(String store : vms.keySet()){
				List<String> vmNames = vms.get(store);
				if (vmNames != null && vmNames.size() > 0){
					boolean noVM = true;
					for(String name : vmNames){
						if (name.endsWith(".vmx")){
							noVM = false;
							break;
						}
					}
					if (noVM){
						System.out.println("VM:" + store);
					}
				}
			}
		}
		
	}
	
	/**
	 * Prints every VM name followed by the systems listed for it; names with a null or empty list
	 * print alone.
	 */
	private static void findReplicatedVMs(Map<String, List<String>> vms){
		System.out.println("REPLICATED VMs");
		System.out.println("=======================================");
		if (vms != null && vms.size() > 0){
			for(String vmName : vms.keySet()){
				System.out.println("VM:" + vmName);
				List<String> vmOnSystems = vms.get(vmName);
				if (vmOnSystems != null && vmOnSystems.size() > 0){
					for (String vmOnSystem : vmOnSystems){
						System.out.println("\t" + vmOnSystem);
					}
				}
			}
		}
	}
	
	public void importVM(Datastore store, String vmPath){
	}

	
	public void closeConnection(){
		if (si != null){
			// Skipped when no session was opened, so calling it after a failed connection does
			// nothing.
			si.getServerConnection().logout();
		}
	}
	
	public void moveDataStores() {
		try {
			System.out.println("Starting Moves");
	       // The Datastore search on each pass is only logged. The folder search then records
	       // every folder whose name equals the entry and whose second child type is "Datastore".
	       // A folder with fewer than two child types throws inside the outer try, which ends the
	       // whole method.
	       for(String dsFolder: dsFolders){
		       //List the inventory
		       ManagedEntity []mes = new InventoryNavigator(this.dcs).searchManagedEntities("Datastore");
		       if(mes!=null && mes.length>0) 
		       {
		           for(ManagedEntity me: mes)
		           {
		               System.out.println("Found DS:" + me.getName());
		           }
		       }
			       
		       mes = new InventoryNavigator(this.dcs).searchManagedEntities("Folder");
			       
		       for(ManagedEntity me: mes) {
		           System.out.println("Checking folder:" + dsFolder + " == " + me.getName() + "(" + ((Folder)me).getChildType()[1] +")");
		           // `matches` needs the whole name to match, and the entries contain no regex
		           // characters, so this is an exact name match.
		           if(me.getName().matches(dsFolder) && ((Folder)me).getChildType()[1].matches("Datastore")) {
		               folderRef.put(dsFolder, (Folder)me);
		           }
		       }
		       if(!folderRef.containsKey(dsFolder)) {
		           System.out.println("Warning: Could not find datastore folder for " + dsFolder);
		       }
	       }
		       
		       // Only datastores whose parent folder is named exactly "datastore" are moved, so
		       // datastores already placed in a subfolder are left alone.
		       ManagedEntity []mes = new InventoryNavigator(this.dcs).searchManagedEntities("Datastore");
		       
		       for(ManagedEntity me: mes) {
		           System.out.println("Found Datastore: " + me.getName());
		           if(me.getParent().getName().matches("datastore")) {
		               System.out.print("Moving " + me.getName() + " : ");
		               // The first pattern that matches wins; for example, "LUN_HE1_SSRV" goes to
		               // "HE1DR" because HE1 is tested first. If the target folder was never
		               // found, `get` returns null, and the exception ends all remaining moves
		               // through the outer catch. Each move only starts a server task, and the
		               // loop does not wait for it.
		               if(me.getName().matches("(.*)HE1(.*)")) {
		                   System.out.println("HE1DR");
		                   folderRef.get("HE1DR").moveIntoFolder_Task(new ManagedEntity[] { me });
		               }else if(me.getName().matches("(.*)HE2(.*)")) {
		                   System.out.println("HE2DR");
		                   folderRef.get("HE2DR").moveIntoFolder_Task(new ManagedEntity[] {me });
		               }else if(me.getName().matches("(.*)HE3(.*)")) {
		                   System.out.println("HE3DR");
		                   folderRef.get("HE3DR").moveIntoFolder_Task(new ManagedEntity[] {me });
		               }else if (me.getName().matches("(.*)SSRV(.*)") 
		                   || me.getName().matches("(.*)WCLSS(.*)")
		                   || me.getName().matches("(.*)WCWSS(.*)") 
		                   || me.getName().matches("(.*)WCBIMON(.*)")
		                   || me.getName().matches("(.*)WCDB(.*)")) {
		                   System.out.println("SSRVDR");
		                   folderRef.get("SSRVDR").moveIntoFolder_Task(new ManagedEntity[] {me });
		               }else{
		                   System.out.println("no target folder identified for " + me.getName());
		               }
		           }
		       }
		       } catch(Exception e) {
		           e.printStackTrace();
		       }
	}
	
	public Map<String, Datastore> getExistingDataStores() {
		return getExistingDataStores(this.dcs);
	}
	
	/*
	 *	Now some internal methods to peruse the existing managed entities...
	 */
	
	private Map<String, Datastore> getExistingDataStores(ManagedEntity dataCenter) {
		Map<String, Datastore> dataStoresByName = null;
		// Returns null for any entity that is not a Datacenter, rather than an empty map.
		if ("Datacenter".equals(dataCenter.getMOR().getType())){
			dataStoresByName = getExistingDataStores((Datacenter)dataCenter);
		}

		return dataStoresByName;
	}
	
	private Map<String, Datastore> getExistingDataStores(Datacenter dc) {
		Map<String, Datastore> dataStoresByName = new HashMap<String, Datastore>();
		System.out.println("Searching for existing data stores");
		
		//perform search and populate data stores
		if (dc != null){
			Datastore[] datastores = dc.getDatastores();
			if (datastores != null){
				for(Datastore datastore : datastores){
					System.out.println("Discovered: " + datastore.getParent().getName() + "/" + datastore.getName());
					DatastoreHostMount[] datastores1 = datastore.getHost();
					if (datastores1 != null){
						for(DatastoreHostMount ds : datastores1){
						String mOR = ds.getKey().getVal();
						System.out.println("\t Mounted on: " + ds.getMountInfo().getPath() + " ---> " + mOR + "(" + ds.getKey().getType() + ")");
						
						}
					}
					// For duplicate datastore names, the first one returned by the datacenter is
					// the one kept.
					if (!dataStoresByName.containsKey(datastore.getName())){
						dataStoresByName.put(datastore.getName(), datastore);
					}
				}
			}
			System.out.println();
		}
		
		return dataStoresByName;
	}
	
	public Map<String, HostSystem> getExistingHostSystems() {
		return getExistingHostSystems(this.dcs);
	}
	
	private Map<String, HostSystem> getExistingHostSystems(ManagedEntity dataCenter) {
		Map<String, HostSystem> hostByName = null;
		// Returns null for any entity that is not a Datacenter, rather than an empty map.
		if ("Datacenter".equals(dataCenter.getMOR().getType())){
			hostByName = getExistingHostSystems((Datacenter)dataCenter);
		}

		return hostByName;
	}
	
	private Map<String, HostSystem> getExistingHostSystems(Datacenter dc) {
		Map<String, HostSystem> hostsByName = new HashMap<String, HostSystem>();
		
		//perform search and populate hosts
		if (dc != null){
			try {
				// Searches every HostSystem below the datacenter and keeps the first host for each
				// name; an error ends the search and returns the hosts found so far.
				ManagedEntity[] hosts = new InventoryNavigator(dc).searchManagedEntities("HostSystem");
				if (hosts != null){
					for (ManagedEntity host : hosts){
						HostSystem hostSystem = (HostSystem)host;
						if (!hostsByName.containsKey(hostSystem.getName())){
							System.out.println("Found HostSystem:" + hostSystem.getName() + "(" + hostSystem.getMOR().getVal() + ")");
							hostsByName.put(hostSystem.getName(), hostSystem);
						}
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		
		return hostsByName;
	}

	private void getExistingHostSystems(Map<String, HostSystem> hostsByName, Map<String, HostSystem> hostsByMorVal, Map<String, List<HostSystem>> hostsByCluster) {
		
		//perform search and populate hosts
		if (this.dcs != null){
			// Fills the caller's three maps rather than returning new ones. A host whose name was
			// already seen is skipped in all three maps. If the search fails, the maps keep
			// whatever was added before the exception.
			Datacenter dc = (Datacenter)this.dcs;
			try {
				ManagedEntity[] hosts = new InventoryNavigator(dc).searchManagedEntities("HostSystem");
				if (hosts != null){
					for (ManagedEntity host : hosts){
						HostSystem hostSystem = (HostSystem)host;
						if (!hostsByName.containsKey(hostSystem.getName())){
							System.out.println("Found HostSystem:" + hostSystem.getName() + "(" + hostSystem.getMOR().getVal() + ") in " + hostSystem.getParent().getName());
							hostsByName.put(hostSystem.getName(), hostSystem);
							hostsByMorVal.put(hostSystem.getMOR().getVal(), hostSystem);
							// Only prints the resource pools found under the host's parent;
							// nothing is stored.
							findResourcePools(hostSystem.getParent());
							if (hostsByCluster != null){
								List<HostSystem> hostForCluster = null;
								// Groups by the parent entity's name, the same name that
								// `scanForVMs` later checks against `clusters`.
								hostForCluster = hostsByCluster.get(hostSystem.getParent().getName());
								if (hostForCluster == null){
									hostForCluster = new ArrayList<HostSystem>();
									hostsByCluster.put(hostSystem.getParent().getName(), hostForCluster);
								}
								hostForCluster.add(hostSystem);
							}
						}
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	private void findResourcePools(ManagedEntity host) {
		try {
			//perform search 
			ManagedEntity[] resourcePools = new InventoryNavigator(host).searchManagedEntities(ResourcePool.class.getSimpleName());
			if (resourcePools != null){
				for (ManagedEntity me : resourcePools){
					if (me instanceof ResourcePool){
						ResourcePool rp = (ResourcePool)me;
						System.out.println("\tResource Pool[" + host.getName() + "]:" + rp.getName());
						
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	
	private static void rescan(ArrayList<HostSystem> hostSystems) {
		for(HostSystem host: hostSystems){
			try {
				// For each host, prints its datastores, its mounts with any inaccessible reason,
				// and its LUNs, then triggers HBA and VMFS rescans. An exception on one host is
				// printed, and the next host is still processed.
				HostStorageSystem storage = host.getHostStorageSystem();
				Datastore[] datastores = host.getDatastores();
				if (datastores != null){
					for (Datastore dataStore : datastores){
						System.out.println("DataStore:" + dataStore.getName());
					}
				}
				HostFileSystemVolumeInfo fileSystemVolumeInfo = storage.getFileSystemVolumeInfo();
				if (fileSystemVolumeInfo != null){
					HostFileSystemMountInfo[] mountInfos = fileSystemVolumeInfo.getMountInfo();
					if (mountInfos != null){
						for(HostFileSystemMountInfo mInfo : mountInfos){
							HostMountInfo mountInfo = mInfo.getMountInfo();
							if (mountInfo != null){
								System.out.println("mount info[" + mountInfo.getInaccessibleReason() + "]:" + mountInfo.getPath() + "(" + mountInfo.getMounted() + ")");
							}
							HostFileSystemVolume vol = mInfo.getVolume();
							if (vol != null){
								System.out.println("vol info:" + vol.getName() + "(" + vol.getType() + ")");
							}
						}
						 
					}
				}
				
				
				HostStorageDeviceInfo storageDeviceInfo1 = storage.getStorageDeviceInfo();
				if (storageDeviceInfo1 != null){
					 ScsiLun[] luns = storageDeviceInfo1.getScsiLun();
					 if (luns != null){
					       for(ScsiLun thisLun : luns){
					        	System.out.println(thisLun.getDisplayName() + ":" + thisLun.getCanonicalName());
					       }
					 }else
						 System.out.println("LUN MISSING");
				}
				storage.rescanAllHba();
				storage.rescanVmfs();		
			} catch (Exception e) {
				System.out.println("Error rescanning on " + host + ":");
				e.printStackTrace();
			} 
		
		}
	}

	/**
	 * Fills two caller-owned maps: datastores by name, and datastores by each host's mount path.
	 * The first datastore seen wins for a repeated key. Resource pools under each datastore's
	 * parent are only printed.
	 */
	private void getExistingDataStores(Map<String, Datastore> dataStoresByName, Map<String, Datastore> dataStoresByPath) {
		System.out.println("Searching for existing data stores");
		
		//perform search and populate data stores
		if (this.dcs != null){
			Datastore[] datastores = ((Datacenter)this.dcs).getDatastores();
			if (datastores != null){
				for(Datastore datastore : datastores){
					findResourcePools(datastore.getParent());
					System.out.println("Discovered: " + datastore.getParent().getName() + "/" + datastore.getName());
					DatastoreHostMount[] datastores1 = datastore.getHost();
					if (datastores1 != null){
						for(DatastoreHostMount ds : datastores1){
						String mOR = ds.getKey().getVal();
						System.out.println("\t Mounted on: " + ds.getMountInfo().getPath() + " ---> " + mOR + "(" + ds.getKey().getType() + ")");
						if (!dataStoresByPath.containsKey(ds.getMountInfo().getPath())){
							dataStoresByPath.put(ds.getMountInfo().getPath(), datastore);
							}
						}
					}
					if (!dataStoresByName.containsKey(datastore.getName())){
						dataStoresByName.put(datastore.getName(), datastore);
					}
				}
			}
			System.out.println();
		}
	}
	
	private static Map<String, DefinedVM> readConfigurationFile(String report) {
		BufferedReader in = null;
		Map<String, DefinedVM> vmPairs = new HashMap<String, DefinedVM>();
		
		// With no `esx.root` property, or no file at the resolved path, an empty map is returned.
		String cfgRoot = System.getProperty("esx.root");
		if (cfgRoot != null){
			// Normalises the root to forward slashes with a trailing slash; for example, "C:\cfg"
			// becomes "C:/cfg/" before the report name is appended.
			cfgRoot = cfgRoot.replace("\\", "/").trim();
			if (!cfgRoot.endsWith("/"))
				cfgRoot += "/";
			
			File reportFile = new File(cfgRoot + report);
			if (reportFile.exists()){
				try {
					in = new BufferedReader(new FileReader(reportFile));
					
					if (in != null){
						String line = null;
						while((line = in.readLine()) != null){
							// Lines whose first non-blank character is "#" are comments. Every
							// other line is split on commas and becomes one definition. A read or
							// parse error stops reading and keeps the rows already loaded.
							if (!line.trim().startsWith("#")){
								String[] vmInfo = line.split(",");
								DefinedVM vmDefinition = null;
								vmDefinition = new DefinedVM(vmInfo);
								if (vmDefinition != null){
									// Keyed by lowercased name, so a later row with the same name
									// in any letter case replaces the earlier one.
									vmPairs.put(vmDefinition.getName().toLowerCase(), vmDefinition);
								}
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return vmPairs;
	}
	
	/**
	 * Handles one named cluster and opens its own session, so several instances can run on
	 * separate threads. It rescans every host in the cluster, prints unresolved VMFS volumes per
	 * host, and builds resignature specs for the volumes that can be resolved on the first host.
	 * It then rescans again and logs out.
	 */
	private static class findLUNs
	implements Runnable {
		
		private String cluster;
		
		public findLUNs(String clusterName){
			this.cluster = clusterName;
		}
	
		public void run(){
			
			ArrayList<HostSystem> hosts = new ArrayList<HostSystem>();
			HostSystem[] systems = new HostSystem[]{};
			// Credentials are read from the same environment variables the constructor checks; a
			// failed connection makes `getRootFolder` throw, which ends the run.
			ServiceInstance si1 = UnregisterVMs.getServiceInstance(System.getenv("VI_USERNAME"), System.getenv("VI_PASSWORD"));
			Folder rootFolder = si1.getRootFolder();
			
			try {
				System.out.println("Checking locating cluster: " + cluster);
				ManagedEntity dc = new InventoryNavigator(rootFolder).searchManagedEntity("Datacenter", "IC");
				
				//get the cluster specified as a parameter
				ManagedEntity me = new InventoryNavigator(dc).searchManagedEntity("ClusterComputeResource", cluster);
				// If the cluster is not found, this cast throws, `systems` stays an empty array,
				// and reading `systems[0]` below ends the run.
				systems = ((ClusterComputeResource)me).getHosts();
				ClusterComputeResource ccr = (ClusterComputeResource)me;
				if (ccr != null){
					Datastore[] stores = ccr.getDatastores();
					if (stores != null){
						System.out.println("Storage for cluster: " + cluster);
						for(Datastore store : stores) {
							System.out.println("\t" + store.getParent().getName() + "/" + store.getName() + ":" + store.getSummary().getType());
						}
					}
				}
				
			}catch (Exception e){
				System.out.println("Error locating cluster " + cluster + ":");
				e.printStackTrace();
			}
			
			HostSystem host = systems[0];
			
			for (HostSystem hs : systems) {
				System.out.println("Adding host for cluster: " + cluster + ":" + hs.getName());
				hosts.add(hs);
			}

			
			System.out.println(cluster + ": " + "Starting HBA and VMFS rescans");
			// The first rescan runs before the unresolved-volume queries, so the queries see newly
			// presented LUNs.
			UnregisterVMs.rescan(hosts);
			System.out.println(cluster + ": " + "Starting resignatures");

			HostUnresolvedVmfsVolume[] unresolvedVolumes = new HostUnresolvedVmfsVolume[]{};
			
			ArrayList<HostUnresolvedVmfsResolutionSpec> resspecs = new ArrayList<HostUnresolvedVmfsResolutionSpec>();
			HostUnresolvedVmfsResolutionResult[] resolutionResult = new HostUnresolvedVmfsResolutionResult[]{};
			
			//query the unresolved volumes
			try {
				
				//perform some ops on all hosts
				for (HostSystem hs : hosts) {
					HostDatastoreSystem hostDatastoreSystem = hs.getHostDatastoreSystem();
					HostStorageSystem hostStorage = hs.getHostStorageSystem();
					
					System.out.println(cluster + ": " + "Check Querying " + hs + " for unresolved VMFS Volumes");
					// The per-host query results are only printed here; the volumes actually
					// processed come from the first host, below.
					HostUnresolvedVmfsVolume[] hsunresolvedVolumes = hostDatastoreSystem.queryUnresolvedVmfsVolumes();
					if (hsunresolvedVolumes != null){
						for(HostUnresolvedVmfsVolume volume : hsunresolvedVolumes){
							volume.getResolveStatus().getIncompleteExtents();
							System.out.println("\t" + volume.getVmfsLabel() + " IncompleteExtents:" + volume.getResolveStatus().getIncompleteExtents());
							
						}
					}
					
				}
				
				HostDatastoreSystem hostDatastoreSystem = host.getHostDatastoreSystem();
				HostStorageSystem hostStorage = host.getHostStorageSystem();
				
				System.out.println(cluster + ": " + "Querying " + host.getName() + " for unresolved VMFS Volumes");
				// If this query fails, the catch leaves the empty array assigned above, so no
				// volume is processed and the non-null branch runs with nothing to do.
				unresolvedVolumes = hostDatastoreSystem.queryUnresolvedVmfsVolumes();
			}catch (Exception e){
				System.out.println("Error Querying Unrsolved Volumes in " + cluster + ":");
				e.printStackTrace();
			}
			
			//now process the results
			if (unresolvedVolumes != null){
				for(HostUnresolvedVmfsVolume volume : unresolvedVolumes){  
					System.out.print(cluster + ": " + "VMFS UUID/label: " + volume.getVmfsUuid() + "/" + volume.getVmfsLabel() + " : ");
					HostUnresolvedVmfsExtent[] extent = volume.getExtent();
					// The reason message follows the same order as in `rescanLUNs`: missing
					// extents, then duplicates, then multiple extents.
					if (!volume.getResolveStatus().resolvable){
						if (volume.getResolveStatus().incompleteExtents)
							System.out.print("some extents missing");
						else if (volume.getResolveStatus().multipleCopies)
							System.out.print("duplicate extents found");
						else if (extent.length > 1)
							System.out.print("extra extents found");
						System.out.println(" cannot resignature");
					}else{
						HostUnresolvedVmfsResolutionSpec s = new HostUnresolvedVmfsResolutionSpec();
						// A resolvable volume is resignatured through its first extent's device
						// path alone.
						String devicePath = extent[0].getDevicePath();
						s.setExtentDevicePath(new String[]{devicePath});
						s.setUuidResolution("resignature");
						
						resspecs.add(s);
						System.out.println("resignaturing");
					}
				}
				try {
					resolutionResult = null;
				}catch (Exception e){
					System.out.println("Error Resolving Volumes on " + cluster + ":");
					e.printStackTrace();
				}
				
				if (resolutionResult != null){
					for(HostUnresolvedVmfsResolutionResult result : resolutionResult){
						if (result.getFault() != null){
							System.out.println("\tResignature failed: " + result.getFault().localizedMessage);
						}
					}
				}
				
			}else{
				System.out.println(cluster + ": " + "No unresolved volumes found");
			}

			System.out.println(cluster + ": " + "Starting rescans");
			// The closing rescan picks up any volume changes, and the session opened at the start
			// of `run` is then logged out.
			UnregisterVMs.rescan(hosts);
			si1.getServerConnection().logout();
		}
	}
}
