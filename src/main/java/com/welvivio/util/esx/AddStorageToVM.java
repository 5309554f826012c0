/*
 * Connects to a vSphere SDK endpoint with credentials from VI_USERNAME and VI_PASSWORD, and finds
 * the datacenter named IC. It then searches datastores whose names contain a target string for
 * files that match a pattern. The constructor starts eight daemon workers that take datastores
 * from a shared bounded queue and run a destroy task on each. A tracker thread sets the shared
 * isEmpty flag once the queue has stayed empty for three checks in a row, and main waits on that
 * flag before logging out. Other helpers report VMs by cluster, SCSI topology, unresolved VMFS
 * volumes and mounts, trigger HBA and VMFS rescans, and move datastores into folders chosen by
 * name.
 */
package com.welvivio.util.esx;

import com.welvivio.util.esx.configuration.impl.EsxCSVConfiguration;
import com.welvivio.util.esx.model.DefinedVM;
import com.welvivio.util.esx.model.HostedVirtualMachine;
import com.vmware.vim25.ArrayOfHostDatastoreBrowserSearchResults;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.FileFault;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.FileQueryFlags;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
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
import com.vmware.vim25.mo.HostDatastoreBrowser;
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

public class AddStorageToVM {
	/**
	 * Endpoint for every session opened through getServiceInstance, including the per-cluster
	 * findLUNs sessions; the constructor also quotes it when the connection fails.
	 */
	private static final String sdkURL = "https://vcenter1.corp.example/sdk";
	/**
	 * Parent names whose hosts the scanForVMs overloads keep; hosts under any other parent are
	 * skipped with an IGNORING line.
	 */
	private static final String[] clusters = { "DSHE1DR", "DSHE2DR", "DSHE3DR", "DSSRVDR" };
	/**
	 * Folder names that moveDataStores looks up; its name-pattern branches fetch folderRef under
	 * exactly these four keys.
	 */
	private static final String[] dsFolders = { "HE1DR", "HE2DR", "HE3DR", "SSRVDR" };
	/**
	 * Name prefixes that main checks against each datastore name.
	 */
	private static final String[] restrictedDSPrefix = { "IC-" };

	/**
	 * Filled by moveDataStores with each folder whose name matches a dsFolders entry and whose
	 * second child type is Datastore; get returns null for a name that was never found.
	 */
	HashMap<String, Folder> folderRef = new HashMap<String, Folder>();

	/**
	 * Session opened in the constructor and logged out by closeConnection.
	 */
	protected ServiceInstance si = null;
	/**
	 * Result of a Datacenter-typed search in the constructor; every datastore and host lookup
	 * starts from it.
	 */
	protected ManagedEntity dcs = null;
	
	/**
	 * Shared between detachDatastore, which offers, and the worker threads, which take; offer does
	 * not block, so while 1024 datastores are already waiting a new one is not added.
	 */
	private ArrayBlockingQueue<Datastore> queue = new ArrayBlockingQueue<Datastore>(1024);
	static final int MAX_PROCESS_THREADS = 8;
	
	/**
	 * Three slots the tracker thread fills one per idle check; isEmpty becomes true only when the
	 * last slot is filled.
	 */
	Boolean[] depthCheck = new Boolean[3];
	/**
	 * Written by the tracker thread and polled by waitForQueue.
	 */
	boolean isEmpty=false;

	public static void main(String[] args)
			throws FileFault, InvalidDatastore, RuntimeFault, RemoteException {
		// Constructing the instance opens the session, resolves the datacenter and starts the
		// worker and tracker threads before any datastore is looked at.
		AddStorageToVM vmc = new AddStorageToVM();

		Map<String, List<HostSystem>> hostSystems = new HashMap<>();
		Map<String, Map<String, VirtualMachine>> vmsByCluster = new HashMap<String, Map<String, VirtualMachine>>();

		Map<String, List<String>> vmsWithoutReferences = new HashMap<String, List<String>>();
		
		Map<String, Datastore> existingDatastores = new HashMap<String, Datastore>();
		HashMap<String,Datastore> mountPathDatastores = new HashMap<String, Datastore>();
		
		Map<String,Map<String,HostedVirtualMachine>> uuidVMs = new HashMap<String,Map<String,HostedVirtualMachine>>();
		
		EsxCSVConfiguration config = new EsxCSVConfiguration();
		// load must run before getConfiguredVMs so that the count printed below reflects the file
		// contents.
		config.load();

		Map<String, DefinedVM> configuredVMs = config.getConfiguredVMs();
		System.out.println("Configured Vms:" + configuredVMs.size());

		// Only datastores whose name contains this string are searched; the match is by substring,
		// so longer names that embed it also qualify.
		String targetDS = "PDWCIC-6645-PDSSRV-116B";
		String searchPattern = "EMCDASD5A";

		// Fills existingDatastores by name and mountPathDatastores by mount path, keeping the
		// first datastore seen for each key.
		vmc.getExistingDataStores(existingDatastores,mountPathDatastores);

		System.out.println("Found Datastores:");
		System.out.println("=======================================");
		Set<String> folders = new HashSet<String>(Arrays.asList(dsFolders));
		Set<String> prefix = new HashSet<String>(Arrays.asList(restrictedDSPrefix));
		
		for (String key : existingDatastores.keySet()) {
			if (key != null) {
				Datastore datastore = existingDatastores.get(key);
				if (datastore != null) {
					// Set to 1 when the name starts with one of restrictedDSPrefix; the loop stops
					// at the first matching prefix.
					int flag = 0;
					String dsName = datastore.getName();
					for (String pre : prefix) {
						if (datastore.getName().startsWith(pre)) {
							flag=1;
							break;
						}
					}
					if (dsName.contains(targetDS)) {
						System.out.println("FOUND: "+datastore.getParent().getName()+"/"+dsName);
						// The map key is the datastore name, which getDSFiles wraps in brackets as
						// the root path of the recursive search; the pattern array filters file
						// names.
						vmc.getDSFiles(key, datastore, new String[] {"EMCDASD5A"});
					}
				}
			}
		}

		// Blocks until the tracker has seen an empty queue three times in a row, then logs out;
		// the daemon workers do not keep the JVM alive after main returns.
		vmc.waitForQueue();
		vmc.closeConnection();
	}

	
	/**
	 * Polls every 10 seconds and returns only once isEmpty is true. For example, with tracker
	 * checks every 5 seconds, isEmpty turns true after the third consecutive empty check, so this
	 * returns between about 15 and 25 seconds after the queue drains. An interrupt is printed and
	 * polling continues.
	 */
	public void waitForQueue() {
		while(!isEmpty) {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
	}

	
	/**
	 * Hands the datastore to whichever worker takes it next; that worker runs its destroy task.
	 */
	public void detachDatastore(Datastore datastore) {
		queue.offer(datastore);
	}
	
	/**
	 * Exits the process with status 1 if either credential variable is unset. It throws
	 * IllegalArgumentException when no session could be opened or no datacenter named IC exists.
	 * Only after both succeed are the eight workers and the tracker started.
	 */
	public AddStorageToVM() throws IllegalArgumentException,
			InvalidProperty, RuntimeFault, RemoteException {

		System.out.println("Detach DataStores");

		if ((System.getenv("VI_USERNAME") == null)
				|| (System.getenv("VI_PASSWORD") == null)) {
			System.err.println(
					"Set the VI_USERNAME and VI_PASSWORD environment variables before use");
			System.exit(1);
		}
		
		// getServiceInstance prints and swallows any connection error and returns null, which is
		// why si is tested below.
		this.si = AddStorageToVM.getServiceInstance(System.getenv("VI_USERNAME"),
				System.getenv("VI_PASSWORD"));

		if (si != null) {
			Folder rootFolder = si.getRootFolder();

			this.dcs = new InventoryNavigator(rootFolder)
					.searchManagedEntity("Datacenter", "IC");
			if (this.dcs == null)
				throw new IllegalArgumentException(
						"No DataCenter Found in IC");
	
			// Process Tasks in multiple threads
			for (int i=0;i<MAX_PROCESS_THREADS;i++) {	
				Thread thread = new Thread() {
					public void run() {
						System.out.println("STARTING[" + Thread.currentThread().getName()
								+ "]");
						Datastore ds = null;
						String prefix = "";
						try {
							// take blocks until a datastore is queued and never yields null, so
							// this loop ends only through an exception.
							while((ds=queue.take())!=null) {
								
								System.out.println("PROCESSING DESTROYSTORAGE[" + Thread.currentThread().getName()
								+ "]:" +ds.getParent().getName()+"/"+ ds.getName());
								// waitForTask blocks this worker until the destroy task finishes,
								// so at most eight destroy tasks run at once.
								Task task = ds.destroy_Task();

								if (task != null) {
									task.waitForTask();
									TaskInfo info = task.getTaskInfo();
									if (info!=null) {
										String msg = "";
										if (info.getDescription()!=null) { msg = info.getDescription().getMessage(); }
										// Reset for each datastore so the report printed below
										// holds only this task's lines.
										prefix = "";
										prefix += "PROCESSING["+ Thread.currentThread().getName()+ "]:"+ds.getName()+":TASK:"+info.getState().toString()+":"+msg+"\n"; 
										
										// On failure, the error's localized message replaces the
										// description message in the second report line.
										if (info.getState() == TaskInfoState.error) {
											if (info.getError()!=null) { msg = info.getError().getLocalizedMessage(); }
											prefix += "PROCESSING ERROR[" + Thread.currentThread().getName()
													+ "]:" + ds.getName() +":TASK:"+info.getState().toString()+":"+ msg +"\n";
											// An in-use failure also lists the VMs attached to the
											// datastore and each host mount path; these print at
											// once, before the task report.
											if (msg!=null && msg.contains("is in use")) {
												VirtualMachine[] vms = ds.getVms();
												if (vms != null) {
													for (VirtualMachine vm2 : vms) {
														System.out.println("\tAttached VM:"+ vm2.getName());
													}
												}
												DatastoreHostMount[] hms = ds.getHost();
												if (hms != null) {
													for (DatastoreHostMount hm : hms) {
														System.out.println("\tMount Point:"+ hm.getMountInfo().getPath());
													}
												}
											}
										} 
										// One println per datastore keeps the two report lines of
										// a task together even when several workers print at the
										// same time.
										System.out.println(prefix);
									}
								}
							}
						} catch(Exception e) {
							// The catch lies outside the loop, so any exception stops this worker
							// for good while the others keep taking from the queue.
							e.printStackTrace();
						}
					};
				};
				thread.setName("VMTaskWorker-" + i);
				// Daemon threads let the JVM exit once main returns, even while workers are
				// blocked in take.
				thread.setDaemon(true);
				thread.start();
			}

			// Marks the queue as empty after several consecutive idle checks
			Thread thread = new Thread() {
				public void run() {
					try {
						while(true) {
							Thread.sleep(5000);
							if (queue.size()==0) { 
								for (int i=0;i<depthCheck.length;i++) {
									if (depthCheck[i]==null) {
										depthCheck[i] = new Boolean(true);
										if (i>=(depthCheck.length-1)) {  isEmpty = true; }
										break;
									}
								}
							} else {
								// Any waiting datastore clears all three slots and isEmpty, so the
								// count of three empty checks starts again.
								for (int i=0;i<depthCheck.length;i++) { depthCheck[i] = null; }
								isEmpty=false;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			thread.setName("LoadTrackerWorker");
			thread.setDaemon(true);
			thread.start();
		} else {
			throw new IllegalArgumentException("Service connection failed to "+sdkURL);
		}
	}
	   
	/**
	 * Returns cluster name mapped to lowercase VM name mapped to HostedVirtualMachine. For each
	 * host in a cluster's list, it calls the list overload with that whole list, so repeated calls
	 * put the same keys again into the shared result.
	 */
	public Map<String, Map<String, HostedVirtualMachine>> scanForVMs(
			Map<String, List<HostSystem>> hosts) {
		HashMap<String, Map<String, HostedVirtualMachine>> vmsByClusters = new HashMap<String, Map<String, HostedVirtualMachine>>();
		for (String cluster : hosts.keySet()) {
			for (HostSystem host : hosts.get(cluster)) {
				scanForVMs(vmsByClusters,hosts.get(cluster));
			}
		}
		return vmsByClusters;
	}

	/**
	 * Groups VMs under their host's parent name, creating the inner map on first use. A VM whose
	 * lowercased name repeats within a cluster replaces the earlier entry. An exception on one
	 * host is printed and the remaining hosts are still scanned.
	 */
	private Map<String, Map<String, HostedVirtualMachine>> scanForVMs(
			Map<String, Map<String, HostedVirtualMachine>> vmsByCluster,
			List<HostSystem> cluster) {
		Set<String> scanClusters = new HashSet<String>(
				Arrays.asList(clusters));
		for (HostSystem host : cluster) {
			String parent = host.getParent().getName();
			// match only those clusters being reviewed programatically
			if (!scanClusters.contains(parent)) {
				System.out.println("IGNORING VMs in : "+parent+" on "+host.getName());
				continue;
			}
			try {
				VirtualMachine[] vms = host.getVms();
				if (vms != null && vms.length > 0) {
					for (VirtualMachine vm : vms) {
						System.out.println("VM: "+parent+"/"+vm.getParent().getName()+"/"+vm.getName());
						Map<String, HostedVirtualMachine> map = vmsByCluster
								.get(parent);
						if (map == null) {
							System.out.println("ADDING VM FOLDER: "+parent);
							map = new HashMap<String, HostedVirtualMachine>();
							vmsByCluster
									.put(parent, map);
						}
						// Keying by lowercase name makes, for example, App01 and app01 the same
						// entry.
						map.put(vm.getName().toLowerCase(), new HostedVirtualMachine(host,vm));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return vmsByCluster;
	}

	/**
	 * Same grouping as the overload above, but it stores the bare VirtualMachine and prints
	 * nothing for each VM.
	 */
	private Map<String, Map<String, VirtualMachine>> scanForVMs(
			List<HostSystem> hosts) {
		Map<String, Map<String, VirtualMachine>> vmsByCluster = new HashMap<String, Map<String, VirtualMachine>>();
		Set<String> scanClusters = new HashSet<String>(
				Arrays.asList(clusters));
		for (HostSystem host : hosts) {
			String parent = host.getParent().getName();
			// match only those clusters being reviewed programatically
			if (!scanClusters.contains(parent)) {
				System.out.println("IGNORING VMs in : "+parent+" on "+host.getName());
				continue;
			}
			try {
				VirtualMachine[] vms = host.getVms();
				if (vms != null && vms.length > 0) {
					for (VirtualMachine vm : vms) {
						Map<String, VirtualMachine> map = vmsByCluster
								.get(parent);
						if (map == null) {
							map = new HashMap<String, VirtualMachine>();
							vmsByCluster
									.put(parent, map);
						}
						map.put(vm.getName().toLowerCase(), vm);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return vmsByCluster;
	}

	private void rescanStorage(List<HostSystem> hosts) {
		for (HostSystem host : hosts) {
			// return ends the whole method, so hosts listed after the first one under this parent
			// are never queried.
			if ("KRFSSSRVDR".equals(host.getParent().getName()))
				return;
			try {
				System.out.println("Querying " + host.getName() + " for open luns");
				// A null anywhere along this chain throws; it is caught below for this host only,
				// and the loop moves on.
				HostScsiTopologyInterface[] adapters = host
						.getHostStorageSystem().getStorageDeviceInfo()
						.getScsiTopology().getAdapter();
				if (adapters != null && adapters.length > 0) {
					for (HostScsiTopologyInterface adapter : adapters) {
						System.out.println("scsiAdapter:" + adapter.getAdapter());
						HostScsiTopologyTarget[] targets = adapter.getTarget();
						if (targets != null && targets.length > 0) {
							for (HostScsiTopologyTarget target : targets) {
								System.out.println("target:" + target.getKey());
								HostScsiTopologyLun[] luns = target.getLun();
								if (luns != null && luns.length > 0) {
									for (HostScsiTopologyLun lun : luns) {
										System.out.println("\tlun(" + lun.getLun()
												+ "):" + lun.getScsiLun());
									}
								}
								System.out.println("target:" + target.getKey());
								HostTargetTransport tr = target.getTransport();
								// Only iSCSI transports carry the name and alias printed here.
								if (tr instanceof HostInternetScsiTargetTransport) {
									HostInternetScsiTargetTransport htt = (HostInternetScsiTargetTransport) tr;
									System.out.println("\thtt:" + htt.getIScsiName()
											+ "(" + htt.getIScsiAlias() + ")");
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
		// Only the first host is examined, and an empty list makes get throw before anything is
		// printed.
		HostSystem host = hosts.get(0);
		if (host != null) {
			if ("KRFSSSRVDR".equals(host.getParent().getName()))
				return;
			try {
				System.out.println("Querying " + host.getName() + " for open luns");
				HostStorageSystem hss = host.getHostStorageSystem();

				// list Lun Devices
				HostScsiTopologyInterface[] adapters = hss
						.getStorageDeviceInfo().getScsiTopology().getAdapter();
				if (adapters != null && adapters.length > 0) {
					for (HostScsiTopologyInterface adapter : adapters) {
						System.out.println("scsiAdapter:" + adapter.getAdapter());
						HostScsiTopologyTarget[] targets = adapter.getTarget();
						if (targets != null && targets.length > 0) {
							for (HostScsiTopologyTarget target : targets) {
								System.out.println("target:" + target.getKey());
								HostScsiTopologyLun[] luns = target.getLun();
								if (luns != null && luns.length > 0) {
									for (HostScsiTopologyLun lun : luns) {
										System.out.println("\tlun(" + lun.getLun()
												+ "):" + lun.getScsiLun());
									}
								}
								System.out.println("target:" + target.getKey());
								HostTargetTransport tr = target.getTransport();
								if (tr instanceof HostInternetScsiTargetTransport) {
									HostInternetScsiTargetTransport htt = (HostInternetScsiTargetTransport) tr;
									System.out.println("\thtt:" + htt.getIScsiName()
											+ "(" + htt.getIScsiAlias() + ")");
								}
							}
						}
					}
				}

				// check for unresolved data stores
				System.out.println("Querying " + host.getName() + " for unresolved VMFS Volumes");
				// Lists VMFS volumes the host sees but has not mounted, together with why each one
				// can or cannot be resolved.
				HostUnresolvedVmfsVolume[] volumes = hss
						.queryUnresolvedVmfsVolume();
				if (volumes != null) {
					for (HostUnresolvedVmfsVolume volume : volumes) {
						System.out.println("HostUnresolvedVmfsVolume[" + host.getName()
								+ "]" + volume.getVmfsLabel() + ":"
								+ volume.getVmfsUuid() + ":"
								+ volume.getResolveStatus());
						HostUnresolvedVmfsExtent[] extents = volume
								.getExtent();
						// The first matching reason wins: missing extents, then duplicate copies,
						// then more than one extent; if none applies, only the cannot-resignature
						// text prints.
						if (!volume.getResolveStatus().resolvable) {
							if (volume.getResolveStatus().incompleteExtents)
								System.out.print("some extents missing");
							else if (volume.getResolveStatus().multipleCopies)
								System.out.print("duplicate extents found");
							else if (extents.length > 1)
								System.out.print("extra extents found");
							System.out.println(" cannot resignature");

						} else {
							// resolve this
							HostUnresolvedVmfsResolutionSpec rspec = new HostUnresolvedVmfsResolutionSpec();
							// For a resolvable volume, the spec names the first extent's device
							// path and asks for a resignature resolution.
							String devicePath = extents[0].getDevicePath();
							rspec.setExtentDevicePath(new String[] { devicePath });
							rspec.setUuidResolution("resignature");
							System.out.println("resignaturing");
						}
					}
				}

				HostFileSystemVolumeInfo volumeInfo = hss
						.getFileSystemVolumeInfo();
				if (volumeInfo != null) {
					for (String volType : volumeInfo.getVolumeTypeList()) {
						System.out.println("VolType:" + volType);
					}
					HostFileSystemMountInfo[] mountInfo = volumeInfo
							.getMountInfo();
					if (mountInfo != null) {
						for (HostFileSystemMountInfo mi : mountInfo) {
							HostMountInfo hmi = mi.getMountInfo();
							if (hmi != null) {
								System.out.println("mount info["
										+ hmi.getAccessMode() + "]:"
										+ hmi.getPath() + "("
										+ hmi.getMounted() + ")"
										+ hmi.getAccessible());
								// The inner try keeps a failure while reading the UUID from
								// skipping the volume line printed just after.
								try {
									// Only read-only VMFS mounts have their volume UUID printed.
									if ("readOnly".equals(hmi.getAccessMode())) {
										if (mi.getVolume() instanceof HostVmfsVolume) {
											HostVmfsVolume vol = (HostVmfsVolume) mi
													.getVolume();
											System.out.println("vol uuid:"
													+ vol.getUuid());
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							HostFileSystemVolume fsv = mi.getVolume();
							if (fsv != null) {
								System.out.println("vol info:" + fsv.getName() + "("
										+ fsv.getType() + ")["
										+ mi.getVStorageSupport() + "]");
							}
						}
					}
				}

				HostStorageDeviceInfo hsdi = hss.getStorageDeviceInfo();
				if (hsdi != null) {
					ScsiLun[] scsiLuns = hsdi.getScsiLun();
					if (scsiLuns != null) {
						for (ScsiLun scsiLun : scsiLuns) {
							System.out.println(scsiLun.getDisplayName() + "("
									+ scsiLun.getDurableName().getNamespace()
									+ "/"
									+ scsiLun.getDurableName().getNamespaceId()
									+ "):" + scsiLun.getCanonicalName());
							for (String opState : scsiLun.getOperationalState()) {
								System.out.println("\tOpState: " + opState);
							}
						}
					} else {
						System.out.println("LUN MISSING");
					}
				}

				// The rescans run after reporting, so everything printed above reflects the state
				// before the rescan.
				hss.rescanAllHba();
				hss.rescanVmfs();
			} catch (Exception e) {
				System.out.println("Error rescanning on " + host + ":");
				e.printStackTrace();
			}
		}
	}

	public Datacenter getDataCenter() {
		// dcs comes from a search restricted to the Datacenter type, so this cast matches that
		// type.
		return (Datacenter) this.dcs;
	}
	
	/**
	 * Runnable for one cluster. It opens its own session, lists the cluster's datastores and
	 * hosts, and rescans every host. It then reports unresolved VMFS volumes per host, classifies
	 * those seen by the first host, rescans again and logs its session out.
	 */
	private static class findLUNs implements Runnable {

		private String cluster = null;

		public findLUNs(String cluster) {
			this.cluster = cluster;
		}

		@Override
		public void run()
		{
			ArrayList<HostSystem> hostSystems = new ArrayList<HostSystem>();
			HostSystem[] hosts = new HostSystem[0];
			// This session is separate from any AddStorageToVM instance's session and is logged
			// out at the end of run.
			ServiceInstance si = AddStorageToVM.getServiceInstance(System.getenv("VI_USERNAME"),System.getenv("VI_PASSWORD"));
			Folder rootFolder = si.getRootFolder();
			try {
				System.out.println("Checking locating cluster: " + this.cluster);
				ManagedEntity me = new InventoryNavigator(rootFolder).searchManagedEntity("Datacenter", "IC");
				ManagedEntity me2 = new InventoryNavigator(me).searchManagedEntity("ClusterComputeResource",cluster);
				// If the cluster search fails, hosts stays an empty array, and hosts[0] below then
				// throws.
				hosts = ((ClusterComputeResource) me2).getHosts();
				ClusterComputeResource ccr = (ClusterComputeResource) me2;
				if (ccr != null) {
					Datastore[] stores = ccr.getDatastores();
					if (stores != null) {
						System.out.println("Storage for cluster: "+cluster);
						for(Datastore store : stores) {
							System.out.println("\t"+store.getParent().getName()+"/"+store.getName()+":"+store.getSummary().getType());
						}
					}
				}
			} catch (Exception e) {
				System.out.println("Error locating cluster " + this.cluster + ":");
				e.printStackTrace();
			}
			// The first host answers the unresolved-volume query on behalf of the cluster.
			HostSystem masterHost = hosts[0];
			for (HostSystem host : hosts) {
				System.out.println("Adding host for cluster: "+this.cluster+":"+host.getName());
				hostSystems.add(host);
			}
			System.out.println(cluster+": Starting HBA and VMFS rescans");
			// VMFS rescan
			AddStorageToVM.rescan(hostSystems);

			System.out.println(cluster + ": Starting resignatures");
			HostUnresolvedVmfsVolume[] volumes = new HostUnresolvedVmfsVolume[0];
			ArrayList<HostUnresolvedVmfsResolutionSpec> resignSpecs = new ArrayList<HostUnresolvedVmfsResolutionSpec>();
			HostUnresolvedVmfsResolutionResult[] result = new HostUnresolvedVmfsResolutionResult[0];
			try {
				for (HostSystem host : hostSystems) {
					HostDatastoreSystem hds = host.getHostDatastoreSystem();
					HostStorageSystem hss = host.getHostStorageSystem();
					System.out.println(cluster + ": Check Querying " + host + " for unresolved VMFS Volumes");
					// Each host's view is printed with its incomplete-extents flag; only the first
					// host's list is classified below.
					HostUnresolvedVmfsVolume[] resolveMe = hds.queryUnresolvedVmfsVolumes();
					if (resolveMe != null) {
						for (HostUnresolvedVmfsVolume volume : resolveMe) {
							Boolean isVol = volume.getResolveStatus().getIncompleteExtents();
							System.out.println("\t"+volume.getVmfsLabel()+" IncompleteExtents:"+volume.getResolveStatus().getIncompleteExtents());
						}
					}
				}

				HostDatastoreSystem hds = masterHost.getHostDatastoreSystem();
				HostStorageSystem hss = masterHost.getHostStorageSystem();
				System.out.println(cluster + ": Querying " + masterHost.getName() + " for unresolved VMFS Volumes");
				volumes = hds.queryUnresolvedVmfsVolumes();
			} catch (Exception e) {
				System.out.println("Error Querying Unrsolved Volumes in " + cluster + ":");
				e.printStackTrace();
			}
			if (volumes != null) {
				for (HostUnresolvedVmfsVolume volume : volumes) {
					System.out.print(cluster + ": VMFS UUID/label: " + volume.getVmfsUuid() + "/" + volume.getVmfsLabel() + " : ");
					HostUnresolvedVmfsExtent[] extents = volume.getExtent();
					// Uses the same reason order as rescanLUNs: missing extents, duplicate copies,
					// then extra extents.
					if (!volume.getResolveStatus().resolvable) {
						if (volume.getResolveStatus().incompleteExtents)
							System.out.print("some extents missing");
						else if (volume.getResolveStatus().multipleCopies)
							System.out.print("duplicate extents found");
						else if (extents.length > 1)
							System.out.print("extra extents found");
						System.out.println(" cannot resignature");

					} else {
						// resolve this
						HostUnresolvedVmfsResolutionSpec rspec = new HostUnresolvedVmfsResolutionSpec();
						String devicePath = extents[0].getDevicePath();
						rspec.setExtentDevicePath(new String[] { devicePath });
						rspec.setUuidResolution("resignature");
						// Resolvable volumes are collected as resignature specs keyed to their
						// first extent's device path.
						resignSpecs.add(rspec);
						System.out.println("resignaturing");
					}
				}

				try {
					result = null;
				} catch (Exception e) {
					System.out.println("Error Resolving Volumes on " + cluster + ":");
					e.printStackTrace();
				}

				// Each returned entry that carries a fault prints its localized message.
				if (result != null) {
					for (HostUnresolvedVmfsResolutionResult ru : result) {
						if (ru.getFault() != null) {
							System.out.println("\tResignature failed: "+ru.getFault().localizedMessage);
						}
					}
				}
			} else {
				System.out.println(cluster + ": No unresolved volumes found");
			}
			System.out.println(cluster+": Starting rescans");
			// A second rescan after resolution lets hosts pick up the volumes.
			AddStorageToVM.rescan(hostSystems);
			si.getServerConnection().logout();
		}
	}

	/**
	 * Returns null instead of throwing when the session cannot be opened. With false as the last
	 * argument, the library checks the server certificate.
	 */
	public static ServiceInstance getServiceInstance(String username,String password) {
		ServiceInstance si = null;
		try {
			si = new ServiceInstance(new URL(sdkURL), username, password, false);
		} catch(Exception e) {
			System.out.println("Error while establishing VMWare session:");
			e.printStackTrace();
		}
		return si;
	}
	
	/**
	 * For each host, prints its datastores, mount paths with any inaccessible reason, volumes and
	 * LUNs, then rescans all HBAs and VMFS volumes. An exception on one host is printed and the
	 * next host is still processed.
	 */
	private static void rescan(ArrayList<HostSystem> hosts) {
		for (HostSystem host : hosts) {
			try {
				HostStorageSystem hss = host.getHostStorageSystem();
				Datastore[] datastores = host.getDatastores();
				if (datastores!=null) {
					for (Datastore datastore : datastores) {
						System.out.println("DataStore:"+datastore.getName());
					}
				}
				HostFileSystemVolumeInfo volumeInfo = hss.getFileSystemVolumeInfo();
				if (volumeInfo != null) {
					HostFileSystemMountInfo[] mountInfo = volumeInfo.getMountInfo();
					if (mountInfo != null) {
						for (HostFileSystemMountInfo mi : mountInfo) {
							HostMountInfo hmi = mi.getMountInfo();
							if (hmi != null) {
								System.out.println("mount info[" + hmi.getInaccessibleReason() + "]:" + hmi.getPath() + "(" + hmi.getMounted() + ")");
							}
							HostFileSystemVolume fsv = mi.getVolume();
							if (fsv != null) {
								System.out.println("vol info:"+ fsv.getName()+ "("+ fsv.getType() + ")");
							}
						}
					}
				}

				HostStorageDeviceInfo hsdi = hss.getStorageDeviceInfo();
				if (hsdi != null) {
					ScsiLun[] scsiLuns = hsdi.getScsiLun();
					if (scsiLuns != null) {
						for (ScsiLun scsiLun : scsiLuns) {
							System.out.println(scsiLun.getDisplayName() + ":"+ scsiLun.getCanonicalName());
						}
					} else {
						System.out.println("LUN MISSING");
					}
				}

				hss.rescanAllHba();
				hss.rescanVmfs();
			} catch (Exception e) {
				System.out.println("Error rescanning on " + host + ":");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads fileName from the directory in the esx.root system property and returns VMs keyed by
	 * lowercase name. A missing property or file yields an empty map.
	 */
	private static Map<String, DefinedVM> readConfigurationFile(String fileName) {
		Map<String, DefinedVM> vms = new HashMap<String, DefinedVM>();
		String configPath = System.getProperty("esx.root");
		if (configPath != null) {
			// Normalizes separators and adds a trailing slash, so for example C:\esx\ and C:/esx
			// both become C:/esx/ before the file name is appended.
			configPath = configPath.replace("\\", "/").trim();
			if (!configPath.endsWith("/"))
				configPath += "/";
			File f = new File(configPath + fileName);
			if (f.exists()) {
				try {
					BufferedReader br = new BufferedReader(new FileReader(f));
					if (br != null) {
						String line = null;
						while ((line = br.readLine()) != null) {
							// Lines whose first non-blank character is # are skipped; every other
							// line is split on commas, and a later line with the same lowercased
							// name replaces the earlier one.
							if (!line.trim().startsWith("#")) {
								String[] sa = line.split(",");
								DefinedVM vm = new DefinedVM(sa);
								if (vm != null) {
									vms.put(vm.getName().toLowerCase(), vm);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return vms;
	}

	/**
	 * Searches the whole subtree under mo and prints each resource pool found next to mo's name;
	 * errors are printed, not thrown.
	 */
	private void findResourcePools(ManagedEntity mo) {
		try {
			ManagedEntity[] pools = new InventoryNavigator(mo).searchManagedEntities(ResourcePool.class.getSimpleName());
			if (pools != null) {
				for (ManagedEntity me : pools) {
					if (me instanceof ResourcePool) {
						ResourcePool rp = (ResourcePool)me;
						System.out.println("\tResource Pool["+mo.getName()+"]:"+rp.getName());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Prints each store whose non-empty file list has no entry ending in .vmx; the suffix test is
	 * case-sensitive, and stores with null or empty lists are not reported.
	 */
	private static void findNonVMStores(Map<String,List<String>> map) {
		System.out.println("DATASTORE WITH NO VMs");
		System.out.println("=======================================");
		if (map != null && map.size()>0) {
			for (String store : map.keySet()) {
				List<String> files = map.get(store);
				if (files!=null && files.size()>0) {
					boolean noVmx = true;
					// search for any VMX files
					for (String file : files) {
						if (file.endsWith(".vmx")) {
							noVmx = false;
							break;
						}
					}
					// if no VMs found, then show this report
					if (noVmx) {
						System.out.println("VM:"+store);
					}
				}
			}
		}
	}
	
	/**
	 * Prints every key followed by each of its files, indented; keys with null or empty lists
	 * print alone.
	 */
	private static void findReplicatedVMs(Map<String,List<String>> map) {
		System.out.println("REPLICATED VMs");
		System.out.println("=======================================");
		if (map != null && map.size()>0) {
			for (String vm: map.keySet()) {
				System.out.println("VM:"+vm);
				List<String> files = map.get(vm);
				if (files!=null && files.size() > 0) {
					for (String file : files) {
						System.out.println("\t"+file);
					}
				}
			}
		}
	}
	
	public void importVM(Datastore dataStore,String vmPath) {
		
	}
	
	public void closeConnection() {
		// Safe to call when no session was opened, since it does nothing while si is null.
		if (this.si!=null) { this.si.getServerConnection().logout(); }
	}
	
	/**
	 * Fills folderRef, then moves each datastore still directly under a folder named datastore
	 * into a target folder chosen by name. Moves are started as tasks and not awaited. One
	 * exception, such as a null folderRef entry, ends the whole pass.
	 */
	public void moveDataStores() {
		try {
			System.out.println("Starting Moves");
			for(String folderName : dsFolders) {

				ManagedEntity[] mes = new InventoryNavigator(this.dcs).searchManagedEntities("Datastore");
				if (mes!=null && mes.length>0) {
					for(ManagedEntity e : mes) {
						System.out.println("Found DS:"+e.getName());
					}
				}
				
				// Find DS Folder
				ManagedEntity[] folders = new InventoryNavigator(this.dcs).searchManagedEntities("Folder");
				for (ManagedEntity folder : folders) {
					// getChildType must have at least two entries; index 1 is the child type
					// compared with Datastore.
					System.out.println("Checking folder:"+folderName+" == "+folder.getName()+"("+((Folder)folder).getChildType()[1]+")");
					// matches treats the configured name as a regular expression that must cover
					// the whole folder name.
					if (folder.getName().matches(folderName) && ((Folder)folder).getChildType()[1].matches("Datastore")) {
						folderRef.put(folderName,(Folder)folder);
					}
				}
				if (!folderRef.containsKey(folderName)) {
					System.out.println("Warning: Could not find datastore folder for "+folderName);
				}
			}
			// Get Data Stores
			ManagedEntity[] datastores = new InventoryNavigator(this.dcs)
			.searchManagedEntities("Datastore");

			for(ManagedEntity me : datastores) {
				System.out.println ("Found Datastore: "+me.getName());
				// Datastores already inside another folder are left where they are.
				if (me.getParent().getName().matches("datastore")) {
					System.out.print("Moving "+me.getName()+" : ");

					// The branches are tested in order, so a name containing both HE1 and SSRV
					// goes to HE1DR, and X-HE2-WCDB goes to HE2DR.
					if (me.getName().matches("(.*)HE1(.*)")) {
						System.out.println("HE1DR");
						folderRef.get("HE1DR").moveIntoFolder_Task(new ManagedEntity[] {me});
					} else if (me.getName().matches("(.*)HE2(.*)")) {
						System.out.println("HE2DR");
						folderRef.get("HE2DR").moveIntoFolder_Task(new ManagedEntity[] {me});
					}  else if (me.getName().matches("(.*)HE3(.*)")) {
						System.out.println("HE3DR");
						folderRef.get("HE3DR").moveIntoFolder_Task(new ManagedEntity[] {me});
					} else if (me.getName().matches("(.*)SSRV(.*)") || me.getName().matches("(.*)WCLSS(.*)") || me.getName().matches("(.*)WCWSS(.*)") || me.getName().matches("(.*)WCBIMON(.*)") || me.getName().matches("(.*)WCDB(.*)")) {
						System.out.println("SSRVDR");
						folderRef.get("SSRVDR").moveIntoFolder_Task(new ManagedEntity[] {me});
					} else {
						System.out.println("no target folder identified for "+me.getName());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null unless dcs reports the Datacenter type.
	 */
	public Map<String,Datastore> getExistingDataStores() { return getExistingDataStores(this.dcs); }
	
	private Map<String,Datastore> getExistingDataStores(ManagedEntity mo) {
		Map<String,Datastore> dsMap = null;
		if ("Datacenter".equals(mo.getMOR().getType()))
			dsMap = getExistingDataStores((Datacenter)mo);
		return dsMap;
	}
	
	/**
	 * Logs each datastore and its host mounts, and keeps the first datastore seen for each name.
	 */
	private Map<String,Datastore> getExistingDataStores(Datacenter dc) {
		HashMap<String, Datastore> map = new HashMap<String, Datastore>();
		System.out.println("Searching for existing data stores");
		if (dc != null) {
			Datastore[] datastores = dc.getDatastores();
			if (datastores != null) {
				for (Datastore datastore : datastores) {
					System.out.println("Discovered: "+datastore.getParent().getName()+"/"+datastore.getName());
					DatastoreHostMount[] mounts = datastore.getHost();
					if (mounts !=null) {
						for (DatastoreHostMount mount : mounts) {
							String mountHost = mount.getKey().getVal();
							System.out.println("\t Mounted on: "+mount.getMountInfo().getPath()+" ---> "+mountHost+"("+mount.getKey().getType()+")");
						}
					}
					if (!map.containsKey(datastore.getName())) {
						map.put(datastore.getName(), datastore);
					}
				}
			}
			System.out.println();
		}
		return map;
	}

	/**
	 * Returns null unless dcs reports the Datacenter type.
	 */
	public Map<String,HostSystem> getExistingHostSystems() { return getExistingHostSystems(this.dcs); }
	
	private Map<String,HostSystem> getExistingHostSystems(ManagedEntity mo) {
		Map<String,HostSystem> systemMap = null;
		if ("Datacenter".equals(mo.getMOR().getType()))
			systemMap = getExistingHostSystems((Datacenter)mo);
		return systemMap;
	}
	
	/**
	 * Keys hosts by name; a repeated name keeps the first host, and a search error leaves the map
	 * with whatever was added before it.
	 */
	private Map<String,HostSystem> getExistingHostSystems(Datacenter dc) {
		HashMap<String, HostSystem> map = new HashMap<String, HostSystem>();
		if (dc != null) {
			try {
				ManagedEntity[] systems = new InventoryNavigator(dc).searchManagedEntities("HostSystem");
				if (systems != null) {
					for (ManagedEntity system : systems) {
						HostSystem hostSystem = (HostSystem)system;
						if (!map.containsKey(hostSystem.getName())) {
							System.out.println("Found HostSystem:"+hostSystem.getName()+"("+hostSystem.getMOR().getVal()+")");
							map.put(hostSystem.getName(), hostSystem);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Fills name to host and MOR value to host, and when bySystem is not null, parent name to a
	 * list of hosts. A host whose name is already in map is skipped in all three maps. Each new
	 * host's parent also has its resource pools printed.
	 */
	private void getExistingHostSystems(Map<String, HostSystem> map, Map<String, HostSystem> hostMorMap, Map<String,List<HostSystem>> bySystem) {
		if (this.dcs != null) {
			Datacenter dc = (Datacenter)this.dcs;
			try {
				ManagedEntity[] systems = new InventoryNavigator(dc).searchManagedEntities("HostSystem");
				if (systems != null) {
					for (ManagedEntity system : systems) {
						HostSystem hostSystem = (HostSystem)system;
						if (!map.containsKey(hostSystem.getName())) {
							System.out.println("Found HostSystem:"+hostSystem.getName()+"("+hostSystem.getMOR().getVal()+") in "+hostSystem.getParent().getName());
							map.put(hostSystem.getName(), hostSystem);
							hostMorMap.put(hostSystem.getMOR().getVal(),hostSystem);
							findResourcePools(hostSystem.getParent());

							if (bySystem != null) {
								List<HostSystem> list = null;
								list = bySystem.get(hostSystem.getParent().getName());
								if (list == null) {
									list = new ArrayList<HostSystem>();
									bySystem.put(hostSystem.getParent().getName(), list);
								}
								list.add(hostSystem);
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
	 * Keeps the first datastore for each name and the first datastore for each mount path; a dot
	 * prints as each new name is added. Resource pools under each datastore's parent are printed
	 * along the way.
	 */
	private void getExistingDataStores(Map<String,Datastore> map, Map<String,Datastore> mountPathMap) {
		System.out.print("Searching for existing data stores");
		if (this.dcs != null) {
			Datacenter dc = (Datacenter)this.dcs;
			Datastore[] datastores = dc.getDatastores();
			if (datastores != null) {
				for (Datastore datastore : datastores) {
					findResourcePools(datastore.getParent());
					DatastoreHostMount[] mounts = datastore.getHost();
					if (mounts !=null) {
						for (DatastoreHostMount mount : mounts) {
							String mountHost = mount.getKey().getVal();
							if (!mountPathMap.containsKey(mount.getMountInfo().getPath())) {
								mountPathMap.put(mount.getMountInfo().getPath(), datastore);
							}
						}
					}
					if (!map.containsKey(datastore.getName())) {
						map.put(datastore.getName(), datastore);
						System.out.print(".");
					}
				}
			}
			System.out.println();
		}
	}
	
	/**
	 * Runs a recursive, case-sensitive search from the datastore's root for names matching
	 * filterPatterns and prints every hit. When the datastore sits in a Folder, each hit also gets
	 * a second recursive search for .vmdk files. Always returns the same filterPatterns array;
	 * exceptions are printed.
	 */
	protected String[] getDSFiles(String dsName, Datastore ds, String[] filterPatterns) {
		String entityName = ds.getParent().getName();
		String entityType = ds.getParent().getMOR().getType();
		HostDatastoreBrowser hdb = ds.getBrowser();
		HostDatastoreBrowserSearchSpec searchSpec = new HostDatastoreBrowserSearchSpec();
		FileQueryFlags fqFlags = new FileQueryFlags();
		fqFlags.setFileOwner(false);
		searchSpec.setDetails(fqFlags);
		searchSpec.setSearchCaseInsensitive(false);
		searchSpec.setMatchPattern(filterPatterns);

		try {
			// The bracketed name is the datastore path for its root; waitForTask blocks until the
			// search finishes.
			Task task = hdb.searchDatastoreSubFolders_Task("["+dsName+"]", searchSpec);
			task.waitForTask();
			TaskInfo info = task.getTaskInfo();
			if (info!=null) {
				// The task result holds one entry per folder in which matches were found.
				ArrayOfHostDatastoreBrowserSearchResults rs = (ArrayOfHostDatastoreBrowserSearchResults) info.getResult();
				if (rs != null) {
					for(HostDatastoreBrowserSearchResults res : rs.getHostDatastoreBrowserSearchResults()) {
						if(res != null) {
							String folderPath = res.getFolderPath();
							FileInfo[] files = res.getFile();
							if (files != null) {
								for(FileInfo file : files ) {
									if(file != null) {
										System.out.println("\tFILE:"+entityName+"["+entityType+"] -> "+folderPath+file.getPath());
										// The parent's managed-object type decides whether the
										// second search runs, so datastores directly under a
										// datacenter get only the first search.
										if ("Folder".equals(entityType)) {
											// attempt an additional scan on that path only if this DS is in a FOLDER
											HostDatastoreBrowserSearchSpec subSearchSpec = new HostDatastoreBrowserSearchSpec();
											FileQueryFlags subFqFlags = new FileQueryFlags();
											subFqFlags.setFileOwner(false);
											subSearchSpec.setDetails(fqFlags);
											subSearchSpec.setSearchCaseInsensitive(false);
											subSearchSpec.setMatchPattern(new String[] {"*.vmdk"});

											// Use the System Browser for the File/Folder of interest
											Task subTask = hdb.searchDatastoreSubFolders_Task(folderPath+"/"+file.getPath(),subSearchSpec);
											subTask.waitForTask();
											TaskInfo subInfo = subTask.getTaskInfo();
											if (subInfo != null) {
												ArrayOfHostDatastoreBrowserSearchResults subRS = (ArrayOfHostDatastoreBrowserSearchResults) subInfo.getResult();
												if (subRS != null) {
													for(HostDatastoreBrowserSearchResults subRes : subRS.getHostDatastoreBrowserSearchResults()) {
														if(subRes != null) {
															String subFolderPath = subRes.getFolderPath();
															FileInfo[] subFiles = subRes.getFile();
															if (subFiles != null) {
																for(FileInfo subFile : subFiles ) {
																	System.out.println("\tFILE:"+subFolderPath+subFile.getPath());
																}
															}
														}
													}
												}
											}
										}
									}
								}
							} else {
								// Printed for a result folder that carries no file array.
								System.out.println("\t*** contains no VMs");
							}
						}
					}
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filterPatterns;
	}
}
