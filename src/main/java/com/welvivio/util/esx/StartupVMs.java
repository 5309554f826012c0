/*
 * Connects to a vSphere server, finds the datacenter named IC and powers on VMs that appear both
 * in the configuration loaded by EsxCSVConfiguration and on hosts of the clusters named in
 * clusters. main lists hosts grouped by their parent's name, scans those groups for VMs and puts
 * each configured one on a bounded queue. Five daemon worker threads, started by the constructor,
 * take VMs from the queue and run a power-on task against the host each VM was found on. A tracker
 * thread polls the queue size, and waitForQueue holds main until the tracker reports the queue
 * empty, after which the session is logged out. The remaining methods log storage, LUN and
 * datastore details, rescan HBAs and VMFS volumes, and move datastores into named folders.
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

public class StartupVMs{
	private static final String sdkURL = "https://vcenter.example/sdk";
	/**
	 * Parent names of the hosts whose VMs are scanned; scanForVMs compares a host's parent name
	 * against this set exactly.
	 */
	private static final String[] clusters = { "DSHE1DR", "DSHE2DR", "DSHE3DR", "DSSRVDR" };
	/**
	 * Datastore folder names that moveDataStores looks up; the move rules fetch their targets from
	 * folderRef under these same strings.
	 */
	private static final String[] dsFolders = {"HE1DR","HE2DR","HE3DR","SSRVDR"};
	/**
	 * Filled by moveDataStores; a name maps to the last matching folder found for it.
	 */
	HashMap<String,Folder> folderRef = new HashMap<String,Folder>();
	/**
	 * Set once by the constructor and read by closeConnection to log out.
	 */
	protected ServiceInstance si = null;
	/**
	 * The IC datacenter found by the constructor; several lookups cast it to Datacenter.
	 */
	protected ManagedEntity dcs = null;
	
	/**
	 * Hand-off between main and the worker threads, created with room for 1024 VMs.
	 */
	private ArrayBlockingQueue<HostedVirtualMachine> queue;
	int maxThreads=5;
	
	/**
	 * Three slots the tracker thread fills one per empty poll; all three set means three empty
	 * polls in a row.
	 */
	Boolean[] depthCheck = new Boolean[3];
	/**
	 * Written by the tracker thread and polled by waitForQueue.
	 */
	boolean isEmpty = false;
	
	public static void main(String[] args) throws FileFault, InvalidDatastore, RuntimeFault, RemoteException{
		StartupVMs startup = new StartupVMs();
		
		HashMap<String, HostSystem> hostsByName = new HashMap<String, HostSystem>();
		HashMap<String, HostSystem> hostsByMor = new HashMap<String, HostSystem>();
		Map<String, Datastore> dstByName = new HashMap<String, Datastore>();
		HashMap<String,Datastore> dsByMountPath = new HashMap<String,Datastore>();
		Map<String, List<HostSystem>> hostsByCluster = new HashMap<String, List<HostSystem>>();

		// load must run before getConfiguredVMs reads the result.
		EsxCSVConfiguration config = new EsxCSVConfiguration();
		config.load();
		Map<String,DefinedVM> definedVmsByName = config.getConfiguredVMs();
		
		if(definedVmsByName!=null){
			int i=1;
			for(String key:definedVmsByName.keySet()){
				DefinedVM vm = definedVmsByName.get(key);
				if(vm!=null){
					// Each configured VM is assumed to carry both VLANs, since both names are read
					// without a null check.
					System.out.println("Configured["+(i++)+"] ["+key+"]:"+vm.getName()+" PROD:"+vm.getProdVLan().getVlanName()+" REPNET:"+vm.getRepnetVLan().getVlanName());
				}
			}
		}
		
		//get all existing host systems
		startup.getExistingHostSystems(hostsByName, hostsByMor,hostsByCluster);

		if(hostsByCluster!=null && hostsByCluster.size()>0){
			VirtualMachine thisVM = null;
			Map<String,Map<String,HostedVirtualMachine>> VMsToStart = startup.scanForVMs(hostsByCluster);
			if(VMsToStart!=null && VMsToStart.size()>0){
				for(String cluster:VMsToStart.keySet()){
					System.out.println("VM Host Folder: "+cluster+" contains:");
					System.out.println("=====================================================");
					for(String vmname:VMsToStart.get(cluster).keySet()){
						// VM names arrive lowercased from scanForVMs; removing ".dr" matches them
						// to configuration keys, so "web01.dr" is looked up as "web01".
						boolean inConfiguration = definedVmsByName.containsKey(vmname.replace(".dr", "").toLowerCase());
						System.out.println("\tVM("+inConfiguration+"): "+vmname);
						if(inConfiguration){
							HostedVirtualMachine hvm = VMsToStart.get(cluster).get(vmname);
							System.out.println("\tOFFERING VM("+cluster+"): "+hvm.getVm().getName());
							// Only queues the VM; the power-on itself runs later on a worker
							// thread.
							startup.startupVMs(hvm);
						}
					}
				}
			}
		}
		// Must come after every VM is offered, because the tracker can report empty as soon as the
		// queue drains.
		startup.waitForQueue();
		// Runs after the wait so that tasks still in progress keep their session until the queue
		// has drained.
		startup.closeConnection();
	}
	
	public void waitForQueue(){
		// Clears earlier empty polls so that only polls made after this call count toward the
		// three needed.
		for(int loc=0;loc<depthCheck.length;loc++){
			depthCheck[loc]=null;
		}
		isEmpty=false;
		// With a 5 second tracker poll, isEmpty turns true about 15 seconds after the queue
		// empties; this loop rechecks it every 10 seconds.
		while(!isEmpty){
			try {
				System.out.println("MAIN THREAD WAITING...");
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
		}
	}
	
	public void startupVMs(String vmName){
	}
	
	public void startupVMs(HostedVirtualMachine vm){
		if(vm!=null){
			// offer does not block: when all 1024 slots are taken it returns false and this VM is
			// not queued.
			queue.offer(vm);
		}else{
			System.out.println("OFFERING:NULL");
		}
	}
	
	public StartupVMs() throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException{
		System.out.println("ScanDS::ScanDS()...");
		// Created before the worker threads start, since they take from it as soon as they run.
		queue = new ArrayBlockingQueue<HostedVirtualMachine>(1024);
		if(System.getenv("VI_USERNAME") == null || System.getenv("VI_PASSWORD") == null)
		{
			System.err.println("Set the VI_USERNAME and VI_PASSWORD environment variables before use");
			// Ends the JVM at once instead of throwing, so callers never receive a half-built
			// instance.
			System.exit(1);
		}
		si = getServiceInstance(System.getenv("VI_USERNAME"), System.getenv("VI_PASSWORD"));

		if(si!=null){
			Folder rootFolder = si.getRootFolder();
			InventoryNavigator nav = new InventoryNavigator(rootFolder);
			// Any later lookup that walks the inventory starts from this datacenter.
			dcs = nav.searchManagedEntity("Datacenter", "IC");
			if (dcs==null){
				throw new IllegalArgumentException("No DataCenter Found in IC");
			}
			
			for(int i=0;i<maxThreads;i++){
				// Each worker loops forever: take blocks until main offers a VM, so idle workers
				// wait rather than spin.
				Thread t = new Thread(){
					public void run(){
						System.out.println("STARTING["+Thread.currentThread().getName()+"]");
						Task lastQueuedTask = null;
						TaskInfo taskInfo = null;
						while(true){
							try{
								HostedVirtualMachine vm = queue.take();
								if(vm!=null){
									VirtualMachine virtualMachine = vm.getVm();
									HostSystem hostTarget = vm.getHost();
									System.out.println("PROCESSING["+Thread.currentThread().getName()+"]:"+virtualMachine.getName());
									// Powers the VM on against the host it was found on during the
									// scan.
									lastQueuedTask = virtualMachine.powerOnVM_Task(hostTarget);
									if(lastQueuedTask!=null){
										// Waits for the task to finish, so each worker handles one
										// power-on at a time and at most five run at once.
										lastQueuedTask.waitForTask();
										taskInfo = lastQueuedTask.getTaskInfo();
										if(taskInfo!=null){
											String lastMessage = "";
											if(taskInfo.getDescription()!=null){
												lastMessage = taskInfo.getDescription().getMessage(); 
											}
											System.out.println("PROCESSING["+Thread.currentThread().getName()+"]:"+virtualMachine.getName()+":TASK:"+taskInfo.getState().toString()+":"+lastMessage);
											if(taskInfo.getState()==TaskInfoState.error){
												if(taskInfo.getError()!=null){
													// For a failed task the error's message replaces the
													// task description in the log line.
													lastMessage = taskInfo.getError().getLocalizedMessage();
												}
												System.out.print("PROCESSING ERROR["+Thread.currentThread().getName()+"]:"+virtualMachine.getName()+":TASK:"+taskInfo.getState().toString()+":"+lastMessage);
											}
											//callback
											vm.setLastTaskInfo(taskInfo);
										}
									}
								}
							}catch(Exception ex){
								// Catching here keeps the worker alive after a failed VM; it goes
								// on to take the next one.
								ex.printStackTrace();
							}
						}
					}
				};
				t.setName("VMTaskWorker-"+i);
				// Workers never leave their loop, so only the daemon flag lets the JVM exit after
				// main returns.
				t.setDaemon(true); // won't stop JVM from exiting
				t.start();
			}
			// Start the queue depth tracker
			Thread loadedThread = new Thread(){
				public void run(){
					try{
						while(true){
							Thread.sleep(5000);
							// Example: three polls in a row with size 0 fill slots 0, 1 and 2, and
							// filling slot 2 sets isEmpty; any later empty poll finds no null slot
							// and leaves it true.
							if(queue.size()==0){
								for(int loc=0;loc<depthCheck.length;loc++){
									if(depthCheck[loc]==null){
										depthCheck[loc]=new Boolean(true);
										if(loc>=depthCheck.length-1){
											isEmpty=true;
										}
										break;
									}
								}
							}else{
								// A non-empty poll starts the count again, so the three empty
								// polls must come one after another.
								for(int loc=0;loc<depthCheck.length;loc++){
									depthCheck[loc]=null;
								}
								isEmpty=false;
							}
							System.out.println("QUEUE DEPTH["+isEmpty+"]: "+queue.size());
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			};
			loadedThread.setName("LoadTrackerWorker");
			loadedThread.setDaemon(true); // won't stop JVM from exiting
			loadedThread.start();

		}else{
			throw new IllegalArgumentException("Service connection failed to " + sdkURL);
		}
	}

	public Map<String,Map<String,HostedVirtualMachine>> scanForVMs(Map<String,List<HostSystem>> hostsByCluster){
		// Outer key is the host's parent name, inner key the lowercased VM name.
		Map<String,Map<String,HostedVirtualMachine>> vmList = new HashMap<String,Map<String,HostedVirtualMachine>>();
		for(String cluster: hostsByCluster.keySet()){	
			for(HostSystem host:hostsByCluster.get(cluster)){
				//list the VMs in this cluster
				scanForVMs(vmList,hostsByCluster.get(cluster));
			}	
		}
		return vmList;
	}
	
	/**
	 * Adds the VMs of hosts in the handled clusters, grouped by cluster name and keyed by lower case VM name
	 */
	private Map<String,Map<String,HostedVirtualMachine>> scanForVMs(Map<String,Map<String,HostedVirtualMachine>> vmList,List<HostSystem> hosts){
		// The set is rebuilt from clusters on each call, so lookups are exact and case-sensitive.
		Set<String> hostsToHandleVMs = new HashSet<String>(Arrays.asList(clusters));
		for(HostSystem host:hosts){
			String folderPath = host.getParent().getName();
			if(hostsToHandleVMs.contains(folderPath)){
				try{
					VirtualMachine[] vms = host.getVms();
					if(vms!=null && vms.length>0){
						for(VirtualMachine vm:vms){
							System.out.println("VM: "+folderPath+"/"+vm.getParent().getName()+"/"+vm.getName());
							Map<String,HostedVirtualMachine> clusterVMs = vmList.get(folderPath);
							if(clusterVMs==null){
								System.out.println("ADDING VM FOLDER: "+folderPath);
								clusterVMs = new HashMap<String,HostedVirtualMachine>();
								vmList.put(folderPath, clusterVMs);
							}
							// A VM name seen on two hosts keeps the later host, since put replaces
							// the earlier entry.
							clusterVMs.put(vm.getName().toLowerCase(),new HostedVirtualMachine(host,vm));
						}
					}
				}catch(Exception ex){
					// An error on one host is logged and the loop goes on with the next host.
					ex.printStackTrace();
				}
			}else{
				System.out.println("IGNORING VMs in : "+folderPath+" on "+host.getName());
			}
			
		}
		return vmList;
		
	}
	
	
	/**
	 * Collects the VMs of hosts in the handled clusters, grouped by cluster name and keyed by lower case VM name
	 */
	private Map<String,Map<String,VirtualMachine>> scanForVMs(List<HostSystem> hosts){
		// Same filtering and keying as the HostedVirtualMachine version, but stores the bare
		// VirtualMachine without its host.
		Map<String,Map<String,VirtualMachine>> vmList = new HashMap<String,Map<String,VirtualMachine>>();
		Set<String> hostsToHandleVMs = new HashSet<String>(Arrays.asList(clusters));
		for(HostSystem host:hosts){
			String folderPath = host.getParent().getName();
			if(hostsToHandleVMs.contains(folderPath)){
				try{
					VirtualMachine[] vms = host.getVms();
					if(vms!=null && vms.length>0){
						for(VirtualMachine vm:vms){
							Map<String,VirtualMachine> clusterVMs = vmList.get(folderPath);
							if(clusterVMs==null){
								clusterVMs = new HashMap<String,VirtualMachine>();
								vmList.put(folderPath, clusterVMs);
							}
							clusterVMs.put(vm.getName().toLowerCase(),vm);
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}else{
				System.out.println("IGNORING VMs in : "+folderPath+" on "+host.getName());
			}
			
		}
		return vmList;
		
	}
	
	private void rescanStorage(List<HostSystem> hosts){
		String folderPath;
		for(HostSystem host:hosts){
			folderPath = host.getParent().getName();
			// return rather than continue, so hosts listed after the first one under KRFSSSRVDR
			// are not queried at all.
			if("KRFSSSRVDR".equals(folderPath)){
				return;
			}

			//more monitoring
			try{
				System.out.println("Querying "+host.getName()+" for open luns");
				
				// Walks adapter, then target, then LUN in the host's SCSI topology, logging each
				// level.
				HostScsiTopologyInterface[] scsiAdapters = host.getHostStorageSystem().getStorageDeviceInfo().getScsiTopology().getAdapter();
				if(scsiAdapters!=null && scsiAdapters.length>0){
					for(HostScsiTopologyInterface thisAdapter : scsiAdapters){
						System.out.println("scsiAdapter:"+thisAdapter.getAdapter());
						HostScsiTopologyTarget[] target = thisAdapter.getTarget();
						if(target!=null && target.length>0){
							for(HostScsiTopologyTarget t :target){
								System.out.println("target:"+t.getKey());
								HostScsiTopologyLun[] lun = t.getLun();
								if(lun!=null && lun.length>0){
									for(HostScsiTopologyLun l:lun){
										System.out.println("\tlun("+l.getLun()+")"+":"+l.getScsiLun());
									}
								}
								System.out.println("target:"+t.getKey());
								HostTargetTransport targetTransport = t.getTransport();
								// Only iSCSI targets carry a name and alias; other transports
								// print nothing here.
								if(targetTransport instanceof HostInternetScsiTargetTransport){
									HostInternetScsiTargetTransport htt = (HostInternetScsiTargetTransport)targetTransport;
									System.out.println("\thtt:"+htt.getIScsiName()+"("+htt.getIScsiAlias()+")");
								}
							}
						}
					}
			  }
			}catch(Exception ex){
				System.out.println("Error rescanning on "+host+":");
				ex.printStackTrace();
			}
			
		}
	}

	private void rescanLUNs(List<HostSystem> hosts){
		// Only the first host is examined, so the list must hold at least one entry.
		HostSystem thisHost = hosts.get(0);
		String folderPath;
		if(thisHost!=null){
			folderPath = thisHost.getParent().getName();
			if("KRFSSSRVDR".equals(folderPath)){
				return;
			}

			//more monitoring
			try{
				System.out.println("Querying "+thisHost.getName()+" for open luns");
				HostStorageSystem hostStorageSystem = thisHost.getHostStorageSystem();
				// get luns and transport info
				
				HostScsiTopologyInterface[] scsiAdapters = hostStorageSystem.getStorageDeviceInfo().getScsiTopology().getAdapter();
				if(scsiAdapters!=null && scsiAdapters.length>0){
					for(HostScsiTopologyInterface thisAdapter : scsiAdapters){
						System.out.println("scsiAdapter:"+thisAdapter.getAdapter());
						HostScsiTopologyTarget[] target = thisAdapter.getTarget();
						if(target!=null && target.length>0){
							for(HostScsiTopologyTarget t :target){
								System.out.println("target:"+t.getKey());
								HostScsiTopologyLun[] lun = t.getLun();
								if(lun!=null && lun.length>0){
									for(HostScsiTopologyLun l:lun){
										System.out.println("\tlun("+l.getLun()+")"+":"+l.getScsiLun());
									}
								}
								System.out.println("target:"+t.getKey());
								HostTargetTransport targetTransport = t.getTransport();
								if(targetTransport instanceof HostInternetScsiTargetTransport){
									HostInternetScsiTargetTransport htt = (HostInternetScsiTargetTransport)targetTransport;
									System.out.println("\thtt:"+htt.getIScsiName()+"("+htt.getIScsiAlias()+")");
								}
							}
						}
					}
			  }

				System.out.println("Querying "+thisHost.getName()+" for unresolved VMFS Volumes");
				HostUnresolvedVmfsVolume[] vol = hostStorageSystem.queryUnresolvedVmfsVolume();
				// handle HostUnresolvedVmfsVolume objs
				if (vol != null) {
					for (HostUnresolvedVmfsVolume vmfsVol : vol) {
						System.out.println("HostUnresolvedVmfsVolume["+thisHost.getName()+"]"+vmfsVol.getVmfsLabel()+":"+vmfsVol.getVmfsUuid()+":"+vmfsVol.getResolveStatus());
						HostUnresolvedVmfsExtent[] extent = vmfsVol.getExtent();
						// A volume that cannot be resolved is reported by the first cause that
						// holds: missing extents, then duplicate copies, then more than one
						// extent.
						if(!vmfsVol.getResolveStatus().resolvable){
							if(vmfsVol.getResolveStatus().incompleteExtents){
								System.out.print("some extents missing");
							}else if(vmfsVol.getResolveStatus().multipleCopies){
								System.out.print("duplicate extents found");
							}else if(extent.length>1){
								System.out.print("extra extents found");
							}
							System.out.println(" cannot resignature");
						}else{
							HostUnresolvedVmfsResolutionSpec resolveSpec = new HostUnresolvedVmfsResolutionSpec();
							// A resolvable volume is resignatured through the device path of its
							// first extent.
							String devicePath = extent[0].getDevicePath();
							resolveSpec.setExtentDevicePath(new String[] {devicePath});
							resolveSpec.setUuidResolution("resignature");
							System.out.println("resignaturing");
						}
					}
				}
				
				HostFileSystemVolumeInfo volInfo = hostStorageSystem.getFileSystemVolumeInfo();
				if(volInfo!=null){
				    String[] volType = volInfo.getVolumeTypeList();
				    for(String vt:volType){
				    	System.out.println("VolType:"+vt);
				    }
					HostFileSystemMountInfo[] mounts = volInfo.getMountInfo();
					if(mounts!=null){
						for(HostFileSystemMountInfo mount:mounts){
							HostMountInfo mInfo = mount.getMountInfo();
							if(mInfo!=null){
								System.out.println("mount info["+mInfo.getAccessMode()+"]:"+mInfo.getPath()+"("+mInfo.getMounted()+")"+mInfo.getAccessible());
								try{
									// For read-only mounts, the VMFS UUID is logged when the
									// volume is a VMFS volume.
									if("readOnly".equals(mInfo.getAccessMode())){
										HostFileSystemVolume vol3 = mount.getVolume();
										if(vol3 instanceof HostVmfsVolume){
											HostVmfsVolume vmfsVol = (HostVmfsVolume)vol3;
											System.out.println("vol uuid:"+vmfsVol.getUuid());
										}
									}
								}catch(Exception ex){
									ex.printStackTrace();
								}
							}
							HostFileSystemVolume vol2 = mount.getVolume();
							if(vol2!=null){
								System.out.println("vol info:"+vol2.getName()+"("+vol2.getType()+")["+mount.getVStorageSupport()+"]");
							}
						}
					}
				}
				// get devices
				HostStorageDeviceInfo devInfo = hostStorageSystem.getStorageDeviceInfo();
				if(devInfo!=null){
					ScsiLun[] lunz = devInfo.getScsiLun();
					if(lunz!=null){
						for(ScsiLun lun:lunz){
							// Prints display name, durable name namespace and id, and canonical
							// name for each SCSI LUN.
							System.out.println(lun.getDisplayName()+"("+lun.getDurableName().getNamespace()+"/"+lun.getDurableName().getNamespaceId()+"):"+lun.getCanonicalName());
							for(String s:lun.getOperationalState()){
								System.out.println("	OpState: "+s);
							}
						}
					}else{
						System.out.println("LUN MISSING");
					}
				}
				// HBAs are rescanned before VMFS so that newly found devices are there when
				// volumes are looked for.
				hostStorageSystem.rescanAllHba();
				hostStorageSystem.rescanVmfs();
			}catch(Exception ex){
				System.out.println("Error rescanning on "+thisHost+":");
				ex.printStackTrace();
			}
			
		}
	}
	
	public Datacenter getDataCenter(){
		return (Datacenter)dcs;
	}
	
	/**
	 * Returns null when the session cannot be opened; the constructor turns that into an
	 * IllegalArgumentException. The false argument is the library's ignore-certificate flag.
	 */
	public static ServiceInstance getServiceInstance(String username,String password){
		ServiceInstance si = null;
		try
		{
			si = new ServiceInstance(new URL(sdkURL), username, password, false);
		}
		catch (Exception e)
		{
			System.out.println("Error while establishing VMWare session:");
			e.printStackTrace();
		}
		return si;
	}
	
	private static void rescan(ArrayList<HostSystem> hostList){
		// Each host is handled on its own: an error is logged and the loop moves to the next host.
		for(HostSystem host:hostList){
			try{
				HostStorageSystem hostStorageSystem = host.getHostStorageSystem();
				Datastore[] ds = host.getDatastores();
				if(ds!=null){
					for(Datastore datastore:ds){
						System.out.println("DataStore:"+datastore.getName());
					}
				}
				HostFileSystemVolumeInfo volInfo = hostStorageSystem.getFileSystemVolumeInfo();
				if(volInfo!=null){
					HostFileSystemMountInfo[] mounts = volInfo.getMountInfo();
					if(mounts!=null){
						for(HostFileSystemMountInfo mount:mounts){
							HostMountInfo mInfo = mount.getMountInfo();
							if(mInfo!=null){
								System.out.println("mount info["+mInfo.getInaccessibleReason()+"]:"+mInfo.getPath()+"("+mInfo.getMounted()+")");
							}
							HostFileSystemVolume vol = mount.getVolume();
							if(vol!=null){
								System.out.println("vol info:"+vol.getName()+"("+vol.getType()+")");
							}
						}
					}
				}
				
				HostStorageDeviceInfo devInfo = hostStorageSystem.getStorageDeviceInfo();
				if(devInfo!=null){
					ScsiLun[] lunz = devInfo.getScsiLun();
					if(lunz!=null){
						for(ScsiLun lun:lunz){
							System.out.println(lun.getDisplayName()+":"+lun.getCanonicalName());
						}
					}else{
						System.out.println("LUN MISSING");
					}
				}
				// Same order as rescanLUNs: HBA rescan first, then VMFS.
				hostStorageSystem.rescanAllHba();
				hostStorageSystem.rescanVmfs();
			}catch(Exception ex){
				System.out.println("Error rescanning on "+host+":");
				ex.printStackTrace();
			}
			
		}
	}

	
	private static Map<String,DefinedVM> readConfigurationFile(String configFile){
		Map<String,DefinedVM> vmConfig = new HashMap<String,DefinedVM>();
		// With no esx.root property or no file, the result is an empty map, not null.
		String home = System.getProperty("esx.root");
		if(home!=null){
			// Example: esx.root set to "C:\esx " becomes "C:/esx/" before configFile is appended.
			home=home.replace("\\", "/");
			home=home.trim();
			if(!home.endsWith("/")){
				home=home+"/";
			}
			File fl = new File(home+configFile);
			if(fl.exists()){
				try{
					BufferedReader reader = new BufferedReader(new FileReader(fl));
					if(reader!=null){
						String s="";
						while((s=reader.readLine())!=null){
							// Lines whose first non-blank character is # are skipped as comments.
							if(s.trim().startsWith("#")){
								continue;
							}
							// Each line is split on commas and handed whole to DefinedVM.
							String[] tokens = s.split(",");
							DefinedVM dvm = new DefinedVM(tokens);
							if(dvm!=null){
								// Keys are lowercased names; a later line with the same name
								// replaces the earlier one.
								vmConfig.put(dvm.getName().toLowerCase(), dvm);
							}
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
		return vmConfig;
	}

	
	private void findResourcePools(ManagedEntity startingPoint){
		try{
			// Searches every resource pool below the starting entity, not only its direct
			// children.
			ManagedEntity[] entz = new InventoryNavigator(startingPoint).searchManagedEntities(ResourcePool.class.getSimpleName());
			if(entz!=null){
				for(ManagedEntity rp : entz){
					if(rp instanceof ResourcePool){
						ResourcePool resourcePool = (ResourcePool)rp;
						System.out.println("	Resource Pool["+startingPoint.getName()+"]:"+resourcePool.getName());
					}
				}
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private static void findNonVMStores(Map<String,List<String>> filesByStore){
		System.out.println("DATASTORE WITH NO VMs");
		System.out.println("=======================================");
		if(filesByStore!=null && filesByStore.size()>0){
			for(String key:filesByStore.keySet()){
				List<String> files = filesByStore.get(key);
				// Keys with null or empty file lists are skipped, not reported.
				if(files!=null && files.size()>0){
					boolean noVmx = true;
					for(String file:files){
						// Example: files a.vmdk and a.log print the key; a list holding a.vmx does
						// not.
						if(file.endsWith(".vmx")){
							noVmx = false;
							break;
						}
					}
					if(noVmx){
						System.out.println("VM:"+key);
					}
				}
			}
		}
	}
	
	
	private static void findReplicatedVMs(Map<String,List<String>> filesByStore){
		System.out.println("REPLICATED VMs");
		System.out.println("=======================================");
		if(filesByStore!=null && filesByStore.size()>0){
			for(String key:filesByStore.keySet()){
				// Every key is printed with each of its files, with no filtering.
				System.out.println("VM:"+key);
				List<String> files = filesByStore.get(key);
				if(files!=null && files.size()>0){
					for(String file:files){
						System.out.println("	"+file);
					}
				}
			}
		}
	}
	
	public void importVM(Datastore ds,String vmxFile){
	}
	
	public void closeConnection(){
		if(si!=null){
			si.getServerConnection().logout();
		}
	}
	
	public void moveDataStores(){
		try{
			System.out.println("Starting Moves");
			for(String dsFolderName:dsFolders){
				// This datastore search is only logged; the moves below use their own search.
				ManagedEntity[] datastores = new InventoryNavigator(dcs).searchManagedEntities("Datastore");
				if(datastores!=null && datastores.length>0){
					for(ManagedEntity entity:datastores){
						System.out.println("Found DS:"+entity.getName());
					}
				}
				ManagedEntity[] folders = new InventoryNavigator(dcs).searchManagedEntities("Folder");
				for(ManagedEntity entity:folders){
					// Reads the folder's second child type, so a folder with fewer than two child
					// types throws and the outer catch ends the whole run.
					System.out.println("Checking folder:"+dsFolderName+" == "+entity.getName()+"("+((Folder)entity).getChildType()[1]+")");
					// matches needs the whole name to equal the pattern, so HE1DR does not match a
					// folder named HE1DR-old.
					if(entity.getName().matches(dsFolderName) && ((Folder)entity).getChildType()[1].matches("Datastore")){
						folderRef.put(dsFolderName, (Folder)entity);
					}
				}
				if(!folderRef.containsKey(dsFolderName)){
					System.out.println("Warning: Could not find datastore folder for "+dsFolderName);
				}
			}
			
			ManagedEntity[] datastores = new InventoryNavigator(dcs).searchManagedEntities("Datastore");
			for(ManagedEntity entity:datastores){
				System.out.println("Found Datastore: "+entity.getName());
				// Only datastores still directly under a folder named datastore are moved.
				if(entity.getParent().getName().matches("datastore")){
					System.out.print("Moving "+entity.getName()+" : ");
					// Checks go in order HE1, HE2, HE3, then the SSRV group, so a name like
					// X_HE2_SSRV goes to HE2DR.
					if(entity.getName().matches("(.*)HE1(.*)")){
						System.out.println("HE1DR");
						// When the folder lookup failed, get returns null, the call throws and the
						// outer catch stops all remaining moves.
						folderRef.get("HE1DR").moveIntoFolder_Task(new ManagedEntity[]{entity});
					}else if(entity.getName().matches("(.*)HE2(.*)")){
						System.out.println("HE2DR");
						folderRef.get("HE2DR").moveIntoFolder_Task(new ManagedEntity[]{entity});
					}else if(entity.getName().matches("(.*)HE3(.*)")){
						System.out.println("HE3DR");
						folderRef.get("HE3DR").moveIntoFolder_Task(new ManagedEntity[]{entity});
					}else if(entity.getName().matches("(.*)SSRV(.*)") || entity.getName().matches("(.*)WCLSS(.*)") || entity.getName().matches("(.*)WCWSS(.*)") || entity.getName().matches("(.*)WCBIMON(.*)") || entity.getName().matches("(.*)WCDB(.*)")){
						System.out.println("SSRVDR");
						folderRef.get("SSRVDR").moveIntoFolder_Task(new ManagedEntity[]{entity});
					}else{
						System.out.println("no target folder identified for "+entity.getName());
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	
	public Map<String,Datastore> getExistingDataStores(){
		return getExistingDataStores(dcs);
	}
	
	private Map<String,Datastore> getExistingDataStores(ManagedEntity dcs){
		Map<String,Datastore> dataStores = null;
		// Returns null unless the entity's managed object type is Datacenter.
		if("Datacenter".equals(dcs.getMOR().getType())){
			dataStores = getExistingDataStores((Datacenter)dcs);
		}
		return dataStores;
	}
	
	private Map<String,Datastore> getExistingDataStores(Datacenter datacenter){
		Map<String,Datastore> dataStores = new HashMap<String,Datastore>();
		System.out.println("Searching for existing data stores");
		if(datacenter!=null){
			Datastore[] ds = datacenter.getDatastores();
			if(ds!=null){
				for(Datastore d:ds){
					System.out.println("Discovered: "+d.getParent().getName()+"/"+d.getName());
					DatastoreHostMount[] hostMounts = d.getHost();
					if(hostMounts!=null){
						for(DatastoreHostMount mount:hostMounts){
							String mountedHostSystem = mount.getKey().getVal();
							System.out.println("	 Mounted on: "+mount.getMountInfo().getPath()+" ---> "+mountedHostSystem+"("+mount.getKey().getType()+")");
						}
					}
					// For repeated datastore names the first one found is kept.
					if(!dataStores.containsKey(d.getName())){
						dataStores.put(d.getName(),d);
					}
				}
			}
			System.out.println();
		}
		return dataStores;
	}
	
	public Map<String,HostSystem> getExistingHostSystems(){
		return getExistingHostSystems(dcs);
	}
	
	private Map<String,HostSystem> getExistingHostSystems(ManagedEntity dcs){
		Map<String,HostSystem> hostSystems = null;
		// Like getExistingDataStores, returns null unless dcs is a Datacenter.
		if("Datacenter".equals(dcs.getMOR().getType())){
			hostSystems = getExistingHostSystems((Datacenter)dcs);
		}
		return hostSystems;
	}
	
	private Map<String,HostSystem> getExistingHostSystems(Datacenter datacenter){
		Map<String,HostSystem> hosts = new HashMap<String,HostSystem>();
		
		if(datacenter!=null){
			try{
				ManagedEntity[] hz = new InventoryNavigator(datacenter).searchManagedEntities("HostSystem");
				if(hz!=null){
					for(ManagedEntity z:hz){
						HostSystem h = (HostSystem)z;
						// A repeated host name is skipped, keeping the first host found.
						if(!hosts.containsKey(h.getName())){
							System.out.println("Found HostSystem:"+h.getName()+"("+h.getMOR().getVal()+")");
							hosts.put(h.getName(),h);
						}
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return hosts;
	}
	
	private void getExistingHostSystems(Map<String,HostSystem> hostsbyName,Map<String,HostSystem> hostsbyMor,Map<String, List<HostSystem>> hostsByCluster){
		if(dcs!=null){
			Datacenter datacenter = (Datacenter)dcs;
			try{
				ManagedEntity[] hz = new InventoryNavigator(datacenter).searchManagedEntities("HostSystem");
				if(hz!=null){
					for(ManagedEntity z:hz){
						HostSystem h = (HostSystem)z;
						// A repeated name is skipped in all three maps, so its object ID and
						// cluster entry are never recorded.
						if(!hostsbyName.containsKey(h.getName())){
							System.out.println("Found HostSystem:"+h.getName()+"("+h.getMOR().getVal()+") in "+h.getParent().getName());
							hostsbyName.put(h.getName(),h);
							hostsbyMor.put(h.getMOR().getVal(),h);
							// Runs once for each new host, so a cluster's pools are logged once
							// for each of its hosts.
							findResourcePools(h.getParent());
							if(hostsByCluster!=null){
								List<HostSystem> clusterList = null;
								// Groups by the parent's name, the same string scanForVMs checks
								// against clusters.
								clusterList = hostsByCluster.get(h.getParent().getName());
								if(clusterList==null){
									clusterList = new ArrayList<HostSystem>();
									hostsByCluster.put(h.getParent().getName(), clusterList);
								}
								clusterList.add(h);
							}
						}
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	
	private void getExistingDataStores(Map<String,Datastore> dataStoresByName,Map<String,Datastore> dataStoresByMountPoint){
		System.out.println("Searching for existing data stores");
		if(dcs!=null){
			Datacenter datacenter = (Datacenter)dcs;
			Datastore[] ds = datacenter.getDatastores();
			if(ds!=null){
				for(Datastore d:ds){
					// Logs the pools under each datastore's parent folder before the datastore
					// itself.
					findResourcePools(d.getParent());
					System.out.println("Discovered: "+d.getParent().getName()+"/"+d.getName());
					DatastoreHostMount[] hostMounts = d.getHost();
					if(hostMounts!=null){
						for(DatastoreHostMount mount:hostMounts){
							String mountedHostSystem = mount.getKey().getVal();
							System.out.println("	 Mounted on: "+mount.getMountInfo().getPath()+" ---> "+mountedHostSystem+"("+mount.getKey().getType()+")");
							// The first datastore seen at a mount path keeps it.
							if(!dataStoresByMountPoint.containsKey(mount.getMountInfo().getPath())){
								dataStoresByMountPoint.put(mount.getMountInfo().getPath(), d);
							}
						}
					}
					if(!dataStoresByName.containsKey(d.getName())){
						dataStoresByName.put(d.getName(),d);
					}
				}
			}
			System.out.println();
		}
	}
	
	/**
	 * Each instance handles one cluster and opens and closes its own session, so instances can run
	 * on separate threads.
	 */
	private static class findLUNs implements Runnable{
		private String cluster;
		public findLUNs(String clustername){
			this.cluster=clustername;
		}
		public void run(){
			ArrayList<HostSystem> hostSystems = new ArrayList<HostSystem>();
			ClusterComputeResource dshe1 = null;
			HostSystem[] ships = new HostSystem[0];
			// Needs the VI_USERNAME and VI_PASSWORD environment variables, like the constructor.
			ServiceInstance si = getServiceInstance(System.getenv("VI_USERNAME"), System.getenv("VI_PASSWORD"));
			Folder rootFolder = si.getRootFolder();
			try{
				System.out.println("Checking locating cluster: "+cluster);
				ManagedEntity dcs = new InventoryNavigator(rootFolder).searchManagedEntity("Datacenter", "IC");
				ManagedEntity cc = new InventoryNavigator(dcs).searchManagedEntity("ClusterComputeResource", cluster);
				dshe1 = (ClusterComputeResource)cc;
				ships = dshe1.getHosts();
				if(dshe1!=null){
					Datastore[] ds = dshe1.getDatastores();
					if(ds!=null){
						System.out.println("Storage for cluster: "+cluster);
						for(Datastore dst:ds){
							System.out.println("	"+dst.getParent().getName()+"/"+dst.getName()+":"+dst.getSummary().getType());
						}
					}
				}
			}catch(Exception ex){
				System.out.println("Error locating cluster "+cluster+":");
				ex.printStackTrace();
			}
			// When the cluster lookup fails, ships stays the empty array and this line throws.
			HostSystem firstHost = ships[0];
			for(HostSystem host:ships){
				System.out.println("Adding host for cluster: "+cluster+":"+host.getName());
				hostSystems.add(host);
				
			}
			System.out.println(cluster+": Starting HBA and VMFS rescans");
			// Rescans before querying, so unresolved volumes on newly seen devices show up.
			rescan(hostSystems);

			System.out.println(cluster+": Starting resignatures");
			HostUnresolvedVmfsVolume[] unresolvedVolumes = new HostUnresolvedVmfsVolume[0];
			ArrayList<HostUnresolvedVmfsResolutionSpec> resolutionSpecs = new ArrayList<HostUnresolvedVmfsResolutionSpec>();
			HostUnresolvedVmfsResolutionSpec resolutionSpec = null;
			HostUnresolvedVmfsResolutionResult[] resignatureResults = new HostUnresolvedVmfsResolutionResult[0];

			try {
				// Every host is queried for logging only; the list that is acted on comes from the
				// first host below.
				for(HostSystem host:hostSystems){
					HostDatastoreSystem hostDatastoreSystem = host.getHostDatastoreSystem();
					HostStorageSystem hostStorageSystem = host.getHostStorageSystem();
					System.out.println(cluster+": Check Querying "+host+" for unresolved VMFS Volumes");
					HostUnresolvedVmfsVolume[] vol = hostDatastoreSystem.queryUnresolvedVmfsVolumes();
					if(vol!=null){
						for(HostUnresolvedVmfsVolume v:vol){
							v.getResolveStatus().getIncompleteExtents();
							System.out.println("	"+v.getVmfsLabel()+" IncompleteExtents:"+v.getResolveStatus().getIncompleteExtents());
						}
					}
				}
				// The resolution specs are built from the first host's view of unresolved volumes.
				HostDatastoreSystem hostDatastoreSystem = firstHost.getHostDatastoreSystem();
				HostStorageSystem hostStorageSystem = firstHost.getHostStorageSystem();
				System.out.println(cluster+": Querying "+firstHost.getName()+" for unresolved VMFS Volumes");
				unresolvedVolumes = hostDatastoreSystem.queryUnresolvedVmfsVolumes();
			} catch (Exception e) {
				System.out.println("Error Querying Unrsolved Volumes in "+cluster+":");
				e.printStackTrace();
			}
			if(unresolvedVolumes != null){
				for(HostUnresolvedVmfsVolume vol:unresolvedVolumes){
					System.out.print(cluster+": VMFS UUID/label: "+vol.getVmfsUuid()+"/"+vol.getVmfsLabel()+" : ");
					HostUnresolvedVmfsExtent[] extent = vol.getExtent();
					// Same order of causes as rescanLUNs: missing extents, then duplicates, then
					// extra extents.
					if(!vol.getResolveStatus().resolvable){
						if(vol.getResolveStatus().incompleteExtents){
							System.out.print("some extents missing");
						}else if(vol.getResolveStatus().multipleCopies){
							System.out.print("duplicate extents found");
						}else if(extent.length>1){
							System.out.print("extra extents found");
						}
						System.out.println(" cannot resignature");
					}else{
						resolutionSpec = new HostUnresolvedVmfsResolutionSpec();
						// One spec per resolvable volume, pointing at its first extent's device
						// path.
						resolutionSpec.setExtentDevicePath(new String[] {extent[0].getDevicePath()});
						resolutionSpec.setUuidResolution("resignature");
						resolutionSpecs.add(resolutionSpec);
						System.out.println("resignaturing");
					}
				}
				try{
					// the collected specs are not applied, so there are no results
					resignatureResults=null;
				}catch(Exception ex){
					System.out.println("Error Resolving Volumes on "+cluster+":");
					ex.printStackTrace();
				}
				// resignatureResults is null at this point, so this loop is skipped.
				if(resignatureResults!=null){
					for(HostUnresolvedVmfsResolutionResult result : resignatureResults){
					  if(result.getFault() != null) {
					     System.out.println("	Resignature failed: " + result.getFault().localizedMessage);
					  }
					}
				}
			}else{
				System.out.println(cluster+": No unresolved volumes found");
			}
			
			System.out.println(cluster+": Starting rescans");
			// The second rescan runs after the resignature step, just before the session's logout.
			rescan(hostSystems);
			si.getServerConnection().logout();

		}
		
	}
}
