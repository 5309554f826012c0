/*
 * Connects to a vSphere service using credentials from environment variables and finds the
 * datacenter named "IC". It then lists the host systems and the VMs on hosts whose parent entity
 * is named in clusters, and marks which VMs appear in the CSV configuration. main groups hosts by
 * parent name, scans them for VMs, and prints the file locations of the VM named by the first
 * argument. The constructor also starts five daemon workers that take HostedVirtualMachine items
 * from a bounded queue and rename each VM with prefix, plus a tracker thread that sets isEmpty;
 * waitForQueue polls that flag before the session is logged out. Storage helpers print SCSI
 * topology, mounts and unresolved VMFS volumes and trigger HBA and VMFS rescans, and findLUNs runs
 * that sequence per cluster on a session of its own.
 */
package com.welvivio.util.esx;

import com.welvivio.util.esx.configuration.impl.EsxCSVConfiguration;
import com.welvivio.util.esx.model.DefinedVM;
import com.welvivio.util.esx.model.HostedVirtualMachine;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DynamicProperty;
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
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualMachineFileInfo;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

public class GetInfoOnVMs {
	private static final String sdkURL = "https://vsphere-sdk.example/sdk";
	/**
	 * Host parent names accepted by the private scanForVMs overloads; hosts under any other parent
	 * are reported as ignored and their VMs are not collected.
	 */
	private static final String clusters[] = {"DSHE1DR", "DSHE2DR", "DSHE3DR", "DSSRVDR" };
	/**
	 * Datastore folder names that moveDataStores looks up. The move branches fetch "HE1DR",
	 * "HE2DR", "HE3DR" and "SSRVDR" from folderRef, so each of those must be found through this
	 * array before a move can use it.
	 */
	private static final String dsFolders[] = {"HE1DR", "HE2DR", "HE3DR", "SSRVDR" };

	/**
	 * Filled only by moveDataStores, keyed by a dsFolders entry, with the matching datastore
	 * folder as the value.
	 */
	HashMap<String,Folder> folderRef = new HashMap<String,Folder>();

	protected ServiceInstance si = null;
	/**
	 * Set in the constructor to the entity found by type "Datacenter" and name "IC"; the lookup
	 * helpers cast it to Datacenter.
	 */
	protected ManagedEntity dcs = null;
	
	/**
	 * Work queue for the rename workers, holding at most 1024 items; renameVMs uses offer, which
	 * does not block and adds nothing when the queue is full.
	 */
	private ArrayBlockingQueue<HostedVirtualMachine> queue = new ArrayBlockingQueue<HostedVirtualMachine>(1024);
	/**
	 * Read only in the constructor, where it fixes the number of worker threads started.
	 */
	int maxThreads = 5;
	
	/**
	 * One slot per consecutive empty sample taken by the tracker thread. Example: empty samples at
	 * 5 s, 10 s and 15 s fill slots 0, 1 and 2, and filling slot 2 sets isEmpty.
	 */
	Boolean [] depthCheck = new Boolean[3];
	boolean isEmpty = false;

	/**
	 * Prepended to each VM name by the rename workers; with this empty default the new name equals
	 * the current name.
	 */
	protected String prefix = "";
	private String compareVM;
	/**
	 * Becomes true on the first non-null renameVMs call; until then waitForQueue returns at once.
	 */
	private boolean offered = false;
	
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws FileFault, InvalidDatastore, RuntimeFault, RemoteException {
		HashMap<String,HostSystem> hostSystemDB = new HashMap<String,HostSystem>();
		HashMap<String,HostSystem> hostSystemMoRDB = new HashMap<String,HostSystem>();
		HashMap<String,List<HostSystem>> hostSystemFolderDB = new HashMap<String,List<HostSystem>>();
		
		HashMap<String,Map<String,HostedVirtualMachine>> vms = new HashMap<String,Map<String,HostedVirtualMachine>>();
		HashMap<String,List<String>> vmFiles = new HashMap<String,List<String>>();
		HashMap<String,List<String>> vmDatastore = new HashMap<String,List<String>>();
		String compareVM = null;
		
		// Optional VM name, compared case-insensitively with the VM names found in the scan.
		if( args.length > 0 ) {
			compareVM = args[0];
			
		}
		
		// The constructor opens the session and starts the worker and tracker threads; it ends the
		// process if the credential variables are missing.
		GetInfoOnVMs vmLooper = new GetInfoOnVMs(compareVM);
		
		EsxCSVConfiguration esxConfig = new EsxCSVConfiguration();
		esxConfig.load();
		Map<String,DefinedVM> configuredVMs = esxConfig.getConfiguredVMs();
		
		
		// Numbering starts at 1, and null entries are skipped without advancing it. Each printed
		// entry must return non-null production and replication VLANs, since their names are read
		// directly.
		if( configuredVMs != null ) {
			int vms_w_cfg = 1;
			for( Iterator<String> i = configuredVMs.keySet().iterator(); i.hasNext(); ) {
				String key = i.next();
				DefinedVM aVM = configuredVMs.get(key);
				if( aVM != null ) {
					System.out.println("Configured["+vms_w_cfg+"] ["+key+"]:"+aVM.getName()+" PROD:"+aVM.getProdVLan().getVlanName()+" REPNET:"+aVM.getRepnetVLan().getVlanName());
					vms_w_cfg++;
				}
			}
		}
		
		// Fills the three maps; the grouped map, keyed by each host's parent name, is what drives
		// the VM scan below.
		vmLooper.getExistingHostSystems(hostSystemDB,hostSystemMoRDB,hostSystemFolderDB);

		if( hostSystemFolderDB != null && hostSystemFolderDB.size() > 0 ) {
			Folder vmHost = null;
			// The result maps a cluster name to lowercased VM names, each mapped to its
			// HostedVirtualMachine.
			Map<String,Map<String,HostedVirtualMachine>> foundVMs = vmLooper.scanForVMs(hostSystemFolderDB);
			if( foundVMs != null && foundVMs.size() > 0 ) {
				for( Iterator<String> i = foundVMs.keySet().iterator(); i.hasNext(); ) {
					String folderName = i.next();
					VirtualMachine aVM = null;
					System.out.println("VM Host Folder: "+folderName+" contains:");
					System.out.println("=====================================================");
					for( Iterator<String> vmItr = foundVMs.get(folderName).keySet().iterator(); vmItr.hasNext(); ) {
						String aVMName = vmItr.next();
						// VM names arrive lowercased from the scan, so removing every ".dr" and
						// lowercasing again yields the configuration key; for example, "app01.dr"
						// becomes "app01".
						boolean inCfg = configuredVMs.containsKey(aVMName.replace(".dr", "").toLowerCase());
						System.out.println("\tVM("+inCfg+"): "+aVMName);
						if( inCfg ) {
							aVM = foundVMs.get(folderName).get(aVMName).getVm();
						
							// Both sides are folded with Locale.ENGLISH so the comparison does not
							// change with the platform's default locale.
							if( aVM != null && compareVM != null && compareVM.toLowerCase(Locale.ENGLISH).equals(aVM.getName().toLowerCase(Locale.ENGLISH))) {
								System.out.println("FOUND VM("+folderName+"): "+aVM.getName());
								VirtualMachineFileInfo vmInfo = aVM.getConfig().getFiles();
								if( vmInfo != null ) {
									System.out.println("\tOFFERING VM(vmPathName): "+vmInfo.getVmPathName());
									System.out.println("\tOFFERING VM(logDirectory): "+vmInfo.getLogDirectory());
									System.out.println("\tOFFERING VM(snapshotDirectory): "+vmInfo.getSnapshotDirectory());
									System.out.println("\tOFFERING VM(suspendDirectory): "+vmInfo.getSuspendDirectory());
								}
								// Ends the listing of this cluster's VMs after the match; the
								// remaining clusters are still listed.
								break;
							}
						}
					}
				}
			}
		}
		// Returns immediately unless something was offered to the queue; after it returns the
		// session is logged out.
		vmLooper.waitForQueue();
		vmLooper.closeConnection();
	}
	
	/**
	 * Polls every 10 seconds while an item has been offered and the tracker has not yet reported
	 * three consecutive empty samples. isEmpty depends only on the queue size, so a rename already
	 * taken by a worker may still be running when this returns.
	 */
	public void waitForQueue() {
		while( ! isEmpty && offered ) {
			try {
				System.out.println("MAIN THREAD WAITING...");
				Thread.sleep(10*1000);
			} catch (InterruptedException e) {
				// An interrupt is printed and the loop keeps polling.
				e.printStackTrace();
			}
		}
	}
	
	public void renameVMs(HostedVirtualMachine vmList) {
		if( vmList != null ) {
			// Set before the offer so that waitForQueue waits once work has been handed over.
			offered = true;
			queue.offer(vmList);
		}  else {
			System.out.println("OFFERING:NULL");
		}
		
	}

	public GetInfoOnVMs(String compareVM) throws IllegalArgumentException,InvalidProperty,RuntimeFault,RemoteException {
		// prefix already holds its field initializer value here, because instance initializers run
		// before the constructor body.
		System.out.println("RenameVMs::RenameVMs("+prefix+")...");
		if( compareVM != null ) {
			this.compareVM = compareVM;
		}
		
		// Either variable missing ends the JVM with status 1 before any connection attempt.
		if( System.getenv("VI_USERNAME") == null || System.getenv("VI_PASSWORD") == null ) {
			System.err.println("Set the VI_USERNAME and VI_PASSWORD environment variables before use");
	        System.exit(1);
		}
		// getServiceInstance returns null on any failure, which leads to the
		// IllegalArgumentException in the final else branch.
		si = getServiceInstance(System.getenv("VI_USERNAME"),System.getenv("VI_PASSWORD"));
		
		if( si != null ) {
			Folder rootFolder = si.getRootFolder();
			dcs = new InventoryNavigator(rootFolder).searchManagedEntity("Datacenter", "IC");
	        if( dcs == null ) {
	        	throw new IllegalArgumentException("No DataCenter Found in IC");
	        }

			for( int i = 0; i < maxThreads; i++ ) {
				Thread t = new Thread() {
					public void run() {
						System.out.println("STARTING["+Thread.currentThread().getName()+"]");
						Task task = null;
						TaskInfo tInfo = null;
						try {
							HostedVirtualMachine hvm = null;
							// ArrayBlockingQueue does not accept nulls, so take blocks until an
							// item arrives and the loop ends only through an exception. Because
							// the catch sits outside the loop, one failing VM ends this worker for
							// good.
							while(( hvm = queue.take() ) != null ) {
								VirtualMachine vm = hvm.getVm();
								HostSystem hostSys = hvm.getHost();
								
								System.out.println("PROCESSING["+Thread.currentThread().getName()+"]:"+vm.getName());
								// The new name is prefix followed by the current name; with prefix
								// "old-", for example, "web01" becomes "old-web01".
								task = vm.rename_Task(prefix+vm.getName());
								if( task != null ) {
									// Blocks this worker until the server task finishes, so each
									// worker runs one rename at a time and at most maxThreads run
									// at once.
									task.waitForTask();
									tInfo = task.getTaskInfo();
									if( tInfo != null ) {
										String msg = "";
										if( tInfo.getDescription() != null )
											msg = tInfo.getDescription().getMessage();
										
										System.out.println("PROCESSING["+Thread.currentThread().getName()+"]:"+vm.getName()+":TASK:"+tInfo.getState().toString()+":"+msg);
										
										// For a failed task the printed message is replaced by the
										// fault's localized message when a fault is present.
										if( tInfo.getState() == TaskInfoState.error ) {
											if( tInfo.getError() != null )
												msg = tInfo.getError().getLocalizedMessage();
											
											System.out.print("PROCESSING ERROR["+Thread.currentThread().getName()+"]:"+vm.getName()+":TASK:"+tInfo.getState().toString()+":"+msg);
										}
										
										// Stores the final task state on the queued item so its
										// outcome can be read from that item later.
										hvm.setLastTaskInfo(tInfo);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				t.setName("VMTaskWorker-"+i);
				// Daemon threads do not keep the JVM running after main returns.
				t.setDaemon(true);
				t.start();
			}

			// Tracker thread: samples the queue size every 5 seconds and runs until the JVM exits
			// or an exception escapes.
			Thread t = new Thread() {
				public void run() {
					try {
						while(true) {
							Thread.sleep(5*1000);
							int qD = queue.size();
							
							if( qD == 0 ) {
								// after three consecutive checks that find the queue empty,
								// flag that the queue is empty
								for( int i = 0; i < depthCheck.length; i++ ) {
									// Only the first null slot is filled on each empty sample, so
									// a slot fills once per sample.
									if( depthCheck[i] == null ) {
										depthCheck[i] = new Boolean(true);
										if( i >= depthCheck.length - 1 ) {
											isEmpty = true;
										}
										break;
									} 
								}
								
							}
							else {
								// Any non-empty sample clears every slot and isEmpty, so the three
								// empty samples must be consecutive.
								for( int i = 0; i < depthCheck.length; i++ ) {
									depthCheck[i] = null;
								}
								isEmpty = false;
							}
							
							System.out.println("QUEUE DEPTH["+isEmpty+"]: "+queue.size());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
			};
			t.setName("LoadTrackerWorker");
			t.setDaemon(true);
			t.start();
		} else {
			throw new IllegalArgumentException("Service connection failed to "+sdkURL);
		}
	}
	
	/**
	 * Calls the overload once for each host in a group, each time passing the group's whole list.
	 * Entries are keyed by lowercased VM name, so repeated passes replace entries with new
	 * HostedVirtualMachine objects instead of adding more.
	 */
	public Map<String,Map<String,HostedVirtualMachine>> scanForVMs(Map<String,List<HostSystem>> vmHosts) {
		HashMap<String,Map<String,HostedVirtualMachine>> vms = new HashMap<String,Map<String,HostedVirtualMachine>>();
		for( String aClusterName : vmHosts.keySet() ) {
			for( HostSystem aHost : vmHosts.get(aClusterName) ) {
				scanForVMs(vms,vmHosts.get(aClusterName));
			}
		}
		
		return vms;
	}

	/**
	 * Keeps only hosts whose parent name is in clusters and groups their VMs under that parent
	 * name. A later VM with the same lowercased name in the same group replaces the earlier one,
	 * and an exception on one host is printed while the other hosts are still scanned.
	 */
	private Map<String, Map<String, HostedVirtualMachine>> scanForVMs(Map<String,Map<String,HostedVirtualMachine>> vmList, List<HostSystem> hosts) {
		
		Set<String> clusterNames = new HashSet<String>(Arrays.asList(clusters));
		
		for( HostSystem aHost : hosts ) {
			String rpName = aHost.getParent().getName();
			if( clusterNames.contains(rpName) ) {
				try {
					VirtualMachine vms[] = aHost.getVms();
					if( vms != null && vms.length > 0 ) {
						for( VirtualMachine aVM : vms ) {
							String vmFolderName = rpName;
							System.out.println("VM: "+vmFolderName+"/"+aVM.getParent().getName()+"/"+aVM.getName());
							Map<String,HostedVirtualMachine> vmFolder = vmList.get(vmFolderName);
							if( vmFolder == null ) {
								System.out.println("ADDING VM FOLDER: "+vmFolderName);
								vmFolder = new HashMap<String, HostedVirtualMachine>();
								vmList.put(vmFolderName, vmFolder);
							}
							
							vmFolder.put(aVM.getName().toLowerCase(), new HostedVirtualMachine(aHost,aVM));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				System.out.println("IGNORING VMs in : "+rpName+" on "+aHost.getName());
			}
		}
		
		return vmList;
	}
	
	/**
	 * Uses the same filter and grouping as the overload above, but stores the VirtualMachine
	 * objects directly and prints nothing for accepted VMs.
	 */
	private Map<String,Map<String,VirtualMachine>> scanForVMs(List<HostSystem> hosts) {		
		Map<String,Map<String,VirtualMachine>> vmList = new HashMap<String,Map<String,VirtualMachine>>();
		
		Set<String> clusterNames = new HashSet<String>(Arrays.asList(clusters));
		
		for( HostSystem aHost : hosts ) {
			String rpName = aHost.getParent().getName();
			if( clusterNames.contains(rpName) ) {
				try {
					VirtualMachine vms[] = aHost.getVms();
					if( vms != null && vms.length > 0 ) {
						for( VirtualMachine aVM : vms ) {
							String vmFolderName = rpName;
							Map<String,VirtualMachine> vmFolder = vmList.get(vmFolderName);
							if( vmFolder == null ) {
								vmFolder = new HashMap<String, VirtualMachine>();
								vmList.put(vmFolderName, vmFolder);
							}
							
							vmFolder.put(aVM.getName().toLowerCase(), aVM);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				System.out.println("IGNORING VMs in : "+rpName+" on "+aHost.getName());
			}
		}
		
		return vmList;
	}
	
	/**
	 * Prints each host's SCSI adapters, targets, LUNs and iSCSI names. The first host whose parent
	 * is named "KRFSSSRVDR" ends the whole method, so the hosts after it in the list are not
	 * queried.
	 */
	private void rescanStorage(List<HostSystem> hosts) {
		for( HostSystem aHost : hosts ) {
			if( "KRFSSSRVDR".equals(aHost.getParent().getName()) ) {
				return;
			}
	
			try {
				System.out.println("Querying "+aHost.getName()+" for open luns");
				HostStorageDeviceInfo storageDeviceInfo = aHost.getHostStorageSystem().getStorageDeviceInfo();
				HostScsiTopology scsiTopo = storageDeviceInfo.getScsiTopology();
				HostScsiTopologyInterface adaptors[] = scsiTopo.getAdapter();
				if( adaptors != null && adaptors.length > 0 ) {
					for( HostScsiTopologyInterface aAdaptor : adaptors ) {
						System.out.println("scsiAdapter:"+aAdaptor.getAdapter());
						HostScsiTopologyTarget targets[] = aAdaptor.getTarget();
						if( targets != null && targets.length > 0 ) {
							for( HostScsiTopologyTarget aTarget : targets ) {
								System.out.println("target:"+aTarget.getKey());
								HostScsiTopologyLun luns[] = aTarget.getLun();
								if( luns != null && luns.length > 0 ) {
									for( HostScsiTopologyLun aLun : luns ) {
										System.out.println("\tlun("+aLun.getLun()+"):"+aLun.getScsiLun());
									}
								}
								System.out.println("target:"+aTarget.getKey());
								HostTargetTransport tTrans = aTarget.getTransport();
								// Only iSCSI transports carry the iSCSI name and alias printed
								// here; other transport types print nothing more.
								if( tTrans instanceof HostInternetScsiTargetTransport ) {
									HostInternetScsiTargetTransport htt = (HostInternetScsiTargetTransport) tTrans;
									System.out.println("\thtt:"+htt.getIScsiName()+"("+htt.getIScsiAlias()+")");	
								}
							}
						}
					}
				}
			} catch( Exception e ) {
				System.out.println("Error rescanning on "+aHost+":");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Inspects only the first host in the list, so an empty list throws from get(0) before the try
	 * block is reached.
	 */
	private void rescanLUNs(List<HostSystem> hosts ) {
		HostSystem host = hosts.get(0);
		
		if( host != null ) {
		

		if( "KRFSSSRVDR".equals(host.getParent().getName()) ) {
			return;
		}

		try {
			System.out.println("Querying "+host.getName()+" for open luns");
			HostStorageSystem hss = host.getHostStorageSystem();
			HostStorageDeviceInfo storageDeviceInfo = hss.getStorageDeviceInfo();
			HostScsiTopology scsiTopo = storageDeviceInfo.getScsiTopology();
			HostScsiTopologyInterface adaptors[] = scsiTopo.getAdapter();
			if( adaptors != null && adaptors.length > 0 ) {
				for( HostScsiTopologyInterface aAdaptor : adaptors ) {
					System.out.println("scsiAdapter:"+aAdaptor.getAdapter());
					HostScsiTopologyTarget targets[] = aAdaptor.getTarget();
					if( targets != null && targets.length > 0 ) {
						for( HostScsiTopologyTarget aTarget : targets ) {
							System.out.println("target:"+aTarget.getKey());
							HostScsiTopologyLun luns[] = aTarget.getLun();
							if( luns != null && luns.length > 0 ) {
								for( HostScsiTopologyLun aLun : luns ) {
									System.out.println("\tlun("+aLun.getLun()+"):"+aLun.getScsiLun());
								}
							}
							System.out.println("target:"+aTarget.getKey());
							HostTargetTransport tTrans = aTarget.getTransport();
							if( tTrans instanceof HostInternetScsiTargetTransport ) {
								HostInternetScsiTargetTransport htt = (HostInternetScsiTargetTransport) tTrans;
								System.out.println("\thtt:"+htt.getIScsiName()+"("+htt.getIScsiAlias()+")");	
							}
						}
					}
				}
			}

			System.out.println("Querying "+host.getName()+" for unresolved VMFS Volumes");
			// Unresolved VMFS volumes are those the host sees on disk but has not mounted.
			HostUnresolvedVmfsVolume unResolved[] = hss.queryUnresolvedVmfsVolume();
			if( unResolved != null ) {
				for( HostUnresolvedVmfsVolume aHUVV : unResolved ) {
					System.out.println("HostUnresolvedVmfsVolume["+host.getName()+"]"+aHUVV.getVmfsLabel()+":"+aHUVV.getVmfsUuid()+":"+aHUVV.getResolveStatus());
					HostUnresolvedVmfsExtent extents[] = aHUVV.getExtent();
					// When a volume cannot be resolved, the reason is chosen in this order:
					// missing extents, then duplicate copies, then more than one extent.
					if( ! aHUVV.getResolveStatus().resolvable ) {
						if( aHUVV.getResolveStatus().incompleteExtents ) {
							System.out.print("some extents missing");
						} else if( aHUVV.getResolveStatus().multipleCopies ) {
							System.out.print("duplicate extents found");
						} else if( extents.length > 1 ) {
							System.out.print("extra extents found");
						}
						System.out.println(" cannot resignature");
					} else {
						// The resignature spec names only the first extent's device path.
						HostUnresolvedVmfsResolutionSpec resSpec = new HostUnresolvedVmfsResolutionSpec();
						String lun_path = extents[0].getDevicePath();
						resSpec.setExtentDevicePath(new String[] {lun_path});
						resSpec.setUuidResolution( "resignature" );
						System.out.println("resignaturing");
					}
				}
			}
			HostFileSystemVolumeInfo fileSystemVolumeInfo = hss.getFileSystemVolumeInfo();
			if( fileSystemVolumeInfo != null ) {
				String vt[] = fileSystemVolumeInfo.getVolumeTypeList();
				for( String ass : vt ) {
					System.out.println("VolType:"+ass);
				}
				HostFileSystemMountInfo mountInfo[] = fileSystemVolumeInfo.getMountInfo();
				if( mountInfo != null ) {
					for( HostFileSystemMountInfo aMountInfo : mountInfo ) {
						HostMountInfo mount = aMountInfo.getMountInfo();
						if( mount != null ) {
							System.out.println("mount info["+mount.getAccessMode()+"]:"+mount.getPath()+"("+mount.getMounted()+")"+mount.getAccessible());
							try {
								// Only read-only mounts have their VMFS UUID printed; any
								// exception raised there is printed without stopping the loop over
								// mounts.
								if( "readOnly".equals(mount.getAccessMode()) ) {
									HostFileSystemVolume vol = aMountInfo.getVolume();
									if( vol instanceof HostVmfsVolume ) {
										HostVmfsVolume hVmfsVol = (HostVmfsVolume) vol;
										System.out.println("vol uuid:"+hVmfsVol.getUuid());
									}
								}
							} catch( Exception e ) {
								e.printStackTrace();
							}
						}
						
						HostFileSystemVolume hfsv = aMountInfo.getVolume();
						if( hfsv != null ) {
							System.out.println("vol info:"+hfsv.getName()+"("+hfsv.getType()+")["+aMountInfo.getVStorageSupport()+"]");	
						}
					}
				}
			}
			
			// Device info is fetched again so the LUN listing reflects the host's current state.
			storageDeviceInfo = hss.getStorageDeviceInfo();
			if( storageDeviceInfo != null ) {
				ScsiLun luns[] = storageDeviceInfo.getScsiLun();
				if( luns != null ) {
					for( ScsiLun aLun : luns ) {
						System.out.println(aLun.getDisplayName()+"("+aLun.getDurableName().getNamespace()+"/"+aLun.getDurableName().getNamespaceId()+"):"+aLun.getCanonicalName());
						for( String opstate : aLun.getOperationalState() ) {
							System.out.println("\tOpState: "+opstate);
						}
					}
				} else {
					System.out.println("LUN MISSING");
				}
			}
			
			// The HBA rescan discovers storage devices first, so the VMFS rescan that follows can
			// find volumes on newly visible LUNs.
			hss.rescanAllHba();
			hss.rescanVmfs();
		

		} catch( Exception e ) {
			System.out.println("Error rescanning on "+host+":");
			e.printStackTrace();
		}
		}
	}
	
	public Datacenter getDataCenter() {
		return (Datacenter) dcs;
	}
	
	/**
	 * Opens a session against sdkURL and returns null on any failure. The final argument false
	 * leaves server certificate checking on.
	 */
	public static ServiceInstance getServiceInstance(String userName, String pword) {
		ServiceInstance tmp = null;
		
		try {
	        URL url = new URL(sdkURL);
	        tmp = new ServiceInstance(url, userName, pword, false);
		} catch (Exception e) {
			System.out.println("Error while establishing VMWare session:");
			e.printStackTrace();
		}
		
		return tmp;
	}
	
	/**
	 * For each host it lists datastores, mounts and LUNs, then rescans the HBAs before VMFS. A
	 * failure on one host is printed and the next host is still processed.
	 */
	private static void rescan(ArrayList<HostSystem> hosts) {
		for( HostSystem host : hosts ) {
			try {
				HostStorageSystem hss = host.getHostStorageSystem();
				Datastore[] ds = host.getDatastores();
				if( ds != null ) {
					for( Datastore aDatastore : ds ) {
						System.out.println("DataStore:"+aDatastore.getName());
					}
				}
				HostFileSystemVolumeInfo fileSystemVolumeInfo = hss.getFileSystemVolumeInfo();
				if( fileSystemVolumeInfo != null ) {
					HostFileSystemMountInfo mountInfo[] = fileSystemVolumeInfo.getMountInfo();
					if( mountInfo != null ) {
						for( HostFileSystemMountInfo aMountInfo : mountInfo ) {
							HostMountInfo mount = aMountInfo.getMountInfo();
							if( mount != null ) {
								System.out.println("mount info["+mount.getInaccessibleReason()+"]:"+mount.getPath()+"("+mount.getMounted()+")");
							}
							
							HostFileSystemVolume hfsv = aMountInfo.getVolume();
							if( hfsv != null ) {
								System.out.println("vol info:"+hfsv.getName()+"("+hfsv.getType()+")");	
							}
						}
					}
				}
				
				HostStorageDeviceInfo storageDeviceInfo = hss.getStorageDeviceInfo();
				if( storageDeviceInfo != null ) {
					ScsiLun luns[] = storageDeviceInfo.getScsiLun();
					if( luns != null ) {
						for( ScsiLun aLun : luns ) {
							System.out.println(aLun.getDisplayName()+":"+aLun.getCanonicalName());
						}
					} else {
						System.out.println("LUN MISSING");
					}
				}
				
				hss.rescanAllHba();
				hss.rescanVmfs();
			} catch( Exception e ) {
				System.out.println("Error rescanning on "+host+":");
				e.printStackTrace();
			}
		}
	}
	
	@SuppressWarnings("unused")
	private static Map<String,DefinedVM> readConfigurationFile(String cfgFile) {
		Map<String,DefinedVM> cfgItems = new HashMap<String,DefinedVM>();
		
		String sysRoot = System.getProperty("esx.root");
		
		if( sysRoot != null ) {
			sysRoot = sysRoot.replace("\\", "/");
			sysRoot = sysRoot.trim();
			if( ! sysRoot.endsWith("/") )
				sysRoot += "/";
			sysRoot += cfgFile;
			
			File aFile = new File(sysRoot);
			if( aFile.exists() ) {
				try {
					BufferedReader reader = new BufferedReader(new FileReader(aFile));
					if( reader != null ) {
						String line = null;
						while(( line = reader.readLine()) != null ) {
							if( ! line.trim().startsWith("#") ) {
								String items[] = line.split(",");
								DefinedVM vm = new DefinedVM(items);
								if( vm != null ) {
									cfgItems.put(vm.getName().toLowerCase(),vm);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}
		
		return cfgItems;
	}
	
	/**
	 * Prints every resource pool found beneath the given entity; search errors are printed and
	 * swallowed.
	 */
	private void findResourcePools(ManagedEntity folder) {
		try {
			ManagedEntity[] me = new InventoryNavigator(folder).searchManagedEntities(ResourcePool.class.getSimpleName());
			if ( me != null ) { 
				for( ManagedEntity entity : me ) {
					if( entity instanceof ResourcePool ) {
						ResourcePool aRP = (ResourcePool) entity;
						System.out.println("\tResource Pool["+folder.getName()+"]:"+aRP.getName());
					}
				}
			} 
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Prints a key only when its file list is non-empty and no entry ends with ".vmx"; null or
	 * empty lists are skipped.
	 */
	private static void findNonVMStores(Map<String,List<String>> dsList) {
		System.out.println("DATASTORE WITH NO VMs");
		System.out.println("=======================================");
		
		if( dsList != null && dsList.size() > 0 ) {
			for( String ds : dsList.keySet() ) {
				List<String> files = dsList.get(ds);
				if( files != null && files.size() > 0 ) {
					boolean noVmx = true;
					for( String file : files ) {
						if( file.endsWith(".vmx") ) {
							noVmx = false;
							break;
						}
					}
					if( noVmx ) {
						System.out.println("VM:"+ds);
					}
				}
			}
		}
	}
	
	/**
	 * Prints each key followed by its folder list, one folder per line.
	 */
	private static void findReplicatedVMs(Map<String,List<String>> vms) {
		System.out.println("REPLICATED VMs");
		System.out.println("=======================================");
		
		if( vms != null && vms.size() > 0 ) {
			for( String vm : vms.keySet() ) {
				System.out.println("VM:"+vm);
				List<String> folders = vms.get(vm);
				if( folders != null && folders.size() > 0 ) {
					for( String folder : folders ) {
						System.out.println("\t"+folder);
					}
				}
			}
		}
	}
	
	public void importVM(Datastore ds, String vmFile ) {
		
	}

	/**
	 * Logs out only when a session was established.
	 */
	public void closeConnection() {
		if( this.si != null ) {
			this.si.getServerConnection().logout();
		}
	}

	/**
	 * Resolves one datastore folder per dsFolders name, then moves datastores that sit directly in
	 * the folder named "datastore" into one of those folders by name. Any exception, including a
	 * folder with fewer than two child types or a target folder that was never found, ends the
	 * whole method.
	 */
	public void moveDataStores() {
		try {
			System.out.println("Starting Moves");
			
			for( String dsFolderName : dsFolders ) {
				ManagedEntity[] dss = new InventoryNavigator(this.dcs).searchManagedEntities("Datastore");
				if( dss != null && dss.length > 0 ) {
					for( ManagedEntity entity : dss ) {
						System.out.println("Found DS:"+entity.getName());
					}
				}
	
				ManagedEntity datastoreFolders[] = new InventoryNavigator(this.dcs).searchManagedEntities("Folder");
				for( ManagedEntity entity : datastoreFolders ) {
					Folder folder = (Folder) entity;
					System.out.println("Checking folder:"+dsFolderName+" == "+folder.getName()+"("+folder.getChildType()[1]+")");
					// String.matches tests the whole name as a regex, so a folder qualifies only
					// if its name equals the dsFolders entry and its second child type is
					// "Datastore"; when several folders qualify, the last one found is kept.
					if( entity.getName().matches(dsFolderName) && folder.getChildType()[1].matches("Datastore") ) {
						this.folderRef.put(dsFolderName, (Folder) entity);
					}
				}
				if( ! this.folderRef.containsKey(dsFolderName) ) {
					System.out.println("Warning: Could not find datastore folder for "+dsFolderName);
				}
			}
			ManagedEntity[] datastores = new InventoryNavigator(this.dcs).searchManagedEntities("Datastore");
			for( ManagedEntity entity : datastores ) {
				System.out.println("Found Datastore: "+entity.getName());
				// Only datastores still in the folder named "datastore" are moved; those already
				// in another folder are left where they are.
				if(entity.getParent().getName().matches("datastore")) {
					System.out.print("Moving "+entity.getName()+" : ");
					// Tests run in this order and are case-sensitive substring checks; for
					// example, "LUN_HE2_01" goes to HE2DR, while a name containing both HE1 and
					// SSRV goes to HE1DR.
					if( entity.getName().matches("(.*)HE1(.*)") ) {
						System.out.println("HE1DR");
						// The move task is submitted without waiting, so the loop continues while
						// the server performs the move.
						this.folderRef.get("HE1DR").moveIntoFolder_Task(new ManagedEntity[] { entity });
					} else if( entity.getName().matches("(.*)HE2(.*)") ) {
						System.out.println("HE2DR");
						this.folderRef.get("HE2DR").moveIntoFolder_Task(new ManagedEntity[] { entity });
					} else if( entity.getName().matches("(.*)HE3(.*)") ) {
						System.out.println("HE3DR");
						this.folderRef.get("HE3DR").moveIntoFolder_Task(new ManagedEntity[] { entity });
					} else if( entity.getName().matches("(.*)SSRV(.*)") || entity.getName().matches("(.*)WCLSS(.*)") || entity.getName().matches("(.*)WCWSS(.*)") || entity.getName().matches("(.*)WCBIMON(.*)") || entity.getName().matches("(.*)WCDB(.*)") ) {
						System.out.println("SSRVDR");
						this.folderRef.get("SSRVDR").moveIntoFolder_Task(new ManagedEntity[] { entity });
					} else {
						System.out.println("no target folder identified for "+entity.getName());
					}
				}
			} 
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
	
	public Map<String,Datastore> getExistingDataStores() {
		return getExistingDataStores(this.dcs);
	}
	
	/**
	 * Returns null unless the entity's managed object type is "Datacenter".
	 */
	private Map<String,Datastore> getExistingDataStores(ManagedEntity me) {
		Map<String,Datastore> tmp = null;

		if( Datacenter.class.getSimpleName().equals(me.getMOR().getType()) ) {
			tmp = getExistingDataStores((Datacenter) me);
		}
		
		return tmp;
	}

	private Map<String,Datastore> getExistingDataStores(Datacenter aDc) {
		Map<String,Datastore> tmp = new HashMap<String, Datastore>();
		
		System.out.println("Searching for existing data stores");

		if( aDc != null ) {
			Datastore dss[] = aDc.getDatastores();
			if( dss != null ) {
				for( Datastore ds: dss ) {
					System.out.println("Discovered: "+ds.getParent().getName()+"/"+ds.getName());
					DatastoreHostMount hms[] = ds.getHost();
					if( hms != null ) {
						for( DatastoreHostMount aHost : hms ) {
							String hostName = aHost.getKey().getVal();
							System.out.println("\t Mounted on: "+aHost.getMountInfo().getPath()+" ---> "+hostName+"("+aHost.getKey().getType()+")");
						}
					}
					
					// Keeps the first datastore seen for each name.
					if( ! tmp.containsKey(ds.getName()) ) {
						tmp.put(ds.getName(), ds);
					}
				}
			} 
			
			System.out.println();
		}
		
		return tmp;
	}
	
	public Map<String,HostSystem> getExistingHostSystems() {
		return this.getExistingHostSystems(this.dcs);
	}
	
	/**
	 * Returns null unless the entity's managed object type is "Datacenter".
	 */
	private Map<String,HostSystem> getExistingHostSystems(ManagedEntity me) {
		Map<String,HostSystem> tmp = null;

		if( Datacenter.class.getSimpleName().equals(me.getMOR().getType()) ) {
			tmp = getExistingHostSystems((Datacenter) me);
		}
		
		return tmp;
	}
	
	private Map<String,HostSystem> getExistingHostSystems(Datacenter aDc) {
		Map<String,HostSystem> tmp = new HashMap<String, HostSystem>();
		
		if( aDc != null ) {
			try {
				
				ManagedEntity mes[] = new InventoryNavigator(aDc).searchManagedEntities(HostSystem.class.getSimpleName());
				if( mes != null ) {
					for( ManagedEntity me : mes ) {
						HostSystem host = (HostSystem) me;
						// Keeps the first host seen for each name.
						if( ! tmp.containsKey(host.getName()) ) {
							System.out.println("Found HostSystem:"+host.getName()+"("+host.getMOR().getVal()+")");
							tmp.put(host.getName(), host);
						}
					}
				}
				
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
		
		return tmp;
	}
	
	/**
	 * Fills the caller's maps by host name, by managed object ID and, when hsFolder is not null,
	 * grouped by the parent entity's name. Hosts already in hostsByName are skipped, so calling
	 * again with the same maps adds only new hosts.
	 */
	private void getExistingHostSystems(Map<String,HostSystem> hostsByName, Map<String,HostSystem> hostsByMor, Map<String,List<HostSystem>> hsFolder) {
		if( this.dcs != null ) {
			Datacenter aDc = (Datacenter) this.dcs;
			
			try {
				
				ManagedEntity mes[] = new InventoryNavigator(aDc).searchManagedEntities(HostSystem.class.getSimpleName());
				if( mes != null ) {
					for( ManagedEntity me : mes ) {
						HostSystem host = (HostSystem) me;
						if( ! hostsByName.containsKey(host.getName()) ) {
							System.out.println("Found HostSystem:"+host.getName()+"("+host.getMOR().getVal()+") in "+host.getParent().getName());
							hostsByName.put(host.getName(), host);
							hostsByMor.put(host.getMOR().getVal(), host);
							// Prints the resource pools under each new host's parent, once for
							// every host, so a parent shared by several hosts is listed once per
							// host.
							findResourcePools(host.getParent());
							if( hsFolder != null ) {
								String hFName = null;
								List<HostSystem> hList = hsFolder.get((hFName = host.getParent().getName()));
								if( hList == null ) {
									hList = new ArrayList<HostSystem>();
									hsFolder.put(hFName, hList);
								}
								
								hList.add(host);
							}
						}
					}
				}
				
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fills the caller's maps by datastore name and by mount path; for both keys the first
	 * datastore seen is kept.
	 */
	private void getExistingDataStores(Map<String,Datastore> dsListByName, Map<String,Datastore> dsByMountPath) {
		
		System.out.println("Searching for existing data stores");

		if( dcs != null ) {
			Datacenter aDc = (Datacenter) dcs;
			Datastore dss[] = aDc.getDatastores();
			if( dss != null ) {
				for( Datastore ds: dss ) {
					findResourcePools(ds.getParent());
					System.out.println("Discovered: "+ds.getParent().getName()+"/"+ds.getName());
					DatastoreHostMount hms[] = ds.getHost();
					if( hms != null ) {
						for( DatastoreHostMount aHost : hms ) {
							String hostName = aHost.getKey().getVal();
							System.out.println("\t Mounted on: "+aHost.getMountInfo().getPath()+" ---> "+hostName+"("+aHost.getKey().getType()+")");
							if( ! dsByMountPath.containsKey(aHost.getMountInfo().getPath()) ) {
								dsByMountPath.put(aHost.getMountInfo().getPath(), ds);
							}
						}
					}
					
					if( ! dsListByName.containsKey(ds.getName()) ) {
						dsListByName.put(ds.getName(), ds);
					}
				}
			} 
			
			System.out.println();
		}
	}

	/**
	 * Per-cluster job with its own session: it locates the cluster, prints its datastores, rescans
	 * every host, reports unresolved VMFS volumes, decides from the first host which volumes could
	 * be resignatured, rescans again and logs out.
	 */
	private static class findLUNs implements Runnable {
		private String cluster;
		public findLUNs(String cluster) {
			this.cluster = cluster;
		}
		
		public void run() {
			HostSystem host = null;
			ArrayList<HostSystem> hosts = new ArrayList<HostSystem>();
			
			HostSystem physHosts[] = new HostSystem[0];
			
			ServiceInstance si = getServiceInstance(System.getenv("VI_USERNAME"),System.getenv("VI_PASSWORD"));
			Folder rootFolder = si.getRootFolder();
			try {
				System.out.println("Checking locating cluster: "+this.cluster);
				ManagedEntity targetDC = new InventoryNavigator(rootFolder).searchManagedEntity("Datacenter", "IC");
				ManagedEntity target = new InventoryNavigator(targetDC).searchManagedEntity("ClusterComputeResource", this.cluster);
				physHosts = ((ClusterComputeResource) target).getHosts();
				
				ClusterComputeResource clust = (ClusterComputeResource) target;
				if( clust != null ) {
					Datastore dss[] = clust.getDatastores();
					if( dss != null ) {
						System.out.println("Storage for cluster: "+this.cluster);
						for( Datastore ds : dss ) {
							System.out.println("\t"+ds.getParent().getName()+"/"+ds.getName()+":"+ds.getSummary().getType());
						}
					}
				}
			} catch( Exception e ) {
				System.out.println("Error locating cluster "+this.cluster+":");
				e.printStackTrace();
				si.getServerConnection().logout();
				return;
			}	
			// The cluster must have at least one host; this access sits outside the try block, so
			// an empty cluster throws here.
			host = physHosts[0];
			for( HostSystem aHost : physHosts ) {
				System.out.println("Adding host for cluster: "+this.cluster+":"+aHost.getName());
				hosts.add(aHost);
			}
			System.out.println(this.cluster+": Starting HBA and VMFS rescans");
			// The rescan comes first so that newly presented LUNs and their volumes are visible to
			// the unresolved-volume query.
			rescan(hosts);
			System.out.println(this.cluster+": Starting resignatures");
			HostUnresolvedVmfsVolume unResolved[] = new HostUnresolvedVmfsVolume[0];
			
			ArrayList<HostUnresolvedVmfsResolutionSpec> resSpec = new ArrayList<HostUnresolvedVmfsResolutionSpec>();;
			HostUnresolvedVmfsResolutionResult resResult[] = new HostUnresolvedVmfsResolutionResult[0];
			
			try {
				
				for( HostSystem aHost : hosts ) {
					HostDatastoreSystem hds = aHost.getHostDatastoreSystem();
					HostStorageSystem hss = aHost.getHostStorageSystem();
					
					System.out.println(this.cluster+": Check Querying "+aHost+" for unresolved VMFS Volumes");
					
					HostUnresolvedVmfsVolume hostUnResolved[] = hds.queryUnresolvedVmfsVolumes();
					if( hostUnResolved != null ) {
						for( HostUnresolvedVmfsVolume aUR : hostUnResolved ) {
							boolean incompleteExtents = aUR.getResolveStatus().getIncompleteExtents();
							System.out.println("\t"+aUR.getVmfsLabel()+" IncompleteExtents:"+aUR.getResolveStatus().getIncompleteExtents());
						}
					}
				}
				
				// Whether a volume is resignatured is decided from the first host's view only; the
				// loop above only prints the other hosts' views.
				HostDatastoreSystem hds = host.getHostDatastoreSystem();
				HostStorageSystem hss = host.getHostStorageSystem();
				
				System.out.println(this.cluster+": Querying "+host.getName()+" for unresolved VMFS Volumes");
				
				unResolved = hds.queryUnresolvedVmfsVolumes();
			} catch( Exception e ) {
				System.out.println("Error Querying Unrsolved Volumes in "+this.cluster+":");
				e.printStackTrace();
			}
			
			// If the query throws, unResolved keeps its initial empty array, so the loop below
			// runs zero times and the "No unresolved volumes" message is not printed.
			if( unResolved != null ) {
				for( HostUnresolvedVmfsVolume aHUVV : unResolved ) {
					System.out.print(this.cluster+": VMFS UUID/label: "+aHUVV.getVmfsUuid()+"/"+aHUVV.getVmfsLabel()+" : ");
					HostUnresolvedVmfsExtent extents[] = aHUVV.getExtent();
					if( ! aHUVV.getResolveStatus().resolvable ) {
						if( aHUVV.getResolveStatus().incompleteExtents ) {
							System.out.print("some extents missing");
						} else if( aHUVV.getResolveStatus().multipleCopies ) {
							System.out.print("duplicate extents found");
						} else if( extents.length > 1 ) {
							System.out.print("extra extents found");
						}
						System.out.println(" cannot resignature");
					} else {
						// Only resolvable volumes get a spec, which targets the first extent's
						// device path.
						HostUnresolvedVmfsResolutionSpec aResSpec = new HostUnresolvedVmfsResolutionSpec();
						String lun_path = extents[0].getDevicePath();
						
						aResSpec.setExtentDevicePath(new String[] {lun_path});
						aResSpec.setUuidResolution( "resignature" );
						resSpec.add(aResSpec);
						System.out.println("resignaturing");
					}
				}
				
				try {
					resResult = null;
				} catch( Exception e ) {
					System.out.println("Error Resolving Volumes on "+this.cluster+":");
					e.printStackTrace();
				}
				if( resResult != null ) {
					// Prints the fault of each failed result; results without a fault print
					// nothing.
					for( HostUnresolvedVmfsResolutionResult aUVPass : resResult ) {
						LocalizedMethodFault fault = aUVPass.getFault();
						if( fault != null ) {
							System.out.println("\tResignature failed: "+fault.localizedMessage);
						}
					}
				}
			} else {
				System.out.println(this.cluster+": No unresolved volumes found");
			}
			System.out.println(this.cluster+": Starting rescans");
			// The second rescan makes the hosts pick up any volume changes made since the first
			// rescan.
			rescan(hosts);
			
			si.getServerConnection().logout();
		}
		
	}
}
