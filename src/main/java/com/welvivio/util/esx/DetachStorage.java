/*
 * Connects to a vSphere server, collects every datastore of one datacenter, and runs a destroy
 * task on each datastore whose folder is listed in dsFolders and whose name has no restricted
 * prefix. The constructor connects and starts eight daemon worker threads plus a tracker thread,
 * all sharing the queue, the pending counter, depthCheck and isEmpty. main must then call
 * getExistingDataStores, detachDatastore for each chosen datastore, waitForQueue and
 * closeConnection, in that order. The remaining methods list hosts, VMs, LUNs and unresolved VMFS
 * volumes, or move datastores into folders by name; main calls none of them.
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

public class DetachStorage {
	private static final String sdkURL="https://mgmt-server.example/sdk";
	/**
	 * Cluster names whose hosts the scanForVMs overloads accept; hosts under any other parent are
	 * only logged as ignored.
	 */
	private static final String[] clusters={"DSHE1DR","DSHE2DR","DSHE3DR","DSSRVDR"};
	/**
	 * Folder names used twice: main only queues datastores whose parent folder has one of these
	 * names, and moveDataStores looks up a datastore folder for each of them.
	 */
	private static final String[] dsFolders={"HE1DR","HE2DR","HE3DR","SSRVDR"};
	
	/**
	 * A datastore whose name starts with any of these prefixes is skipped by main even when its
	 * folder is listed in dsFolders.
	 */
	private static final String[] restrictedDSPrefix={"IC-"};
	
	
	
	
	/**
	 * Filled by moveDataStores, keyed by dsFolders name, with the matching datastore folder; a
	 * name with no match has no entry.
	 */
	HashMap<String,Folder> folderRef=new HashMap<String,Folder>();
	
	/**
	 * Session opened by the constructor and logged out by closeConnection; the worker threads
	 * reach the server through the Datastore objects obtained with it.
	 */
	protected ServiceInstance si=null;
	/**
	 * Datacenter found by the constructor; every instance-level inventory search starts from it.
	 */
	protected ManagedEntity dcs=null;
	
	/**
	 * Hand-off between detachDatastore and the worker threads; offer does not block, so once 1024
	 * datastores are waiting, further ones are dropped.
	 */
	private ArrayBlockingQueue<Datastore> queue = new ArrayBlockingQueue<Datastore>(1024);
	/**
	 * Counts datastores accepted but not yet finished; raised before offer and lowered in the
	 * worker's finally block, so a queued item is always counted before a worker can take it.
	 */
	private final AtomicInteger pending = new AtomicInteger(0);
	
	
	/**
	 * Number of worker threads the constructor starts, and so the most destroy tasks that can run
	 * at once.
	 */
	static final int MAX_PROCESS_THREADS=8;
	/**
	 * Three idle markers set by the tracker thread, one per idle check in a row; any busy check
	 * clears them all.
	 */
	Boolean[] depthCheck=new Boolean[3];
	/**
	 * Set by the tracker thread once all three depthCheck slots are filled, and read by
	 * waitForQueue.
	 */
	boolean isEmpty=false;
	/**
	 * Entry point; constructing the importer connects and starts the threads before any datastore
	 * is listed, so items queued below are picked up right away.
	 */
	public static void main(String[] args) throws FileFault, InvalidDatastore, RuntimeFault, RemoteException {
		
		DetachStorage importer=new DetachStorage();
		
		Map<String, Datastore> datastoreMap=new HashMap<String,Datastore>();
		
		
				
		Map<String,Datastore> datastoreMapHostPath=new HashMap<String,Datastore>();

		// The configuration is loaded and its VM count printed; nothing else in main reads it.
		EsxCSVConfiguration conf=new EsxCSVConfiguration();
		conf.load();
		Map<String,DefinedVM> configuredVms=conf.getConfiguredVMs();
		System.out.println("Configured Vms:"+configuredVms.size());
		
		
		
		// Fills both maps in one pass: datastoreMap by datastore name and datastoreMapHostPath by
		// host mount path, keeping the first datastore seen for each key.
		importer.getExistingDataStores(datastoreMap, datastoreMapHostPath);
		
		
		
		System.out.println("Found Datastores:");
		System.out.println("=======================================");
		
		int restricted;
		// Sets give membership tests for the folder whitelist and prefix list; the prefix set is
		// still scanned in full with startsWith for each datastore.
		Set<String> dsSet=new HashSet<String>(Arrays.asList(dsFolders));
		Set<String> prefixSet=new HashSet<String>(Arrays.asList(restrictedDSPrefix));
		
		for (String key : datastoreMap.keySet()) {
			if (key != null) {
				Datastore ds=datastoreMap.get(key);
				if (ds != null) {
					try {
						restricted=0;
						
						for (String prefix : prefixSet) {
							// A match on any prefix marks the datastore restricted. For example, a
							// datastore named IC-A is ignored even if its folder is HE1DR, while
							// one named A in HE1DR is queued.
							if (ds.getName().startsWith(prefix)) {
								restricted=1;
								break;
							}				
						}
						// Both conditions must hold: the parent folder name is in dsFolders and no
						// restricted prefix matched.
						if (dsSet.contains(ds.getParent().getName()) && restricted==0) {
							System.out.println("DETACHING: "+ds.getParent().getName()+"/"+ds.getName());
							importer.detachDatastore(ds);
						}
						else {
							System.out.println("IGNORING:"+ds.getName()+"/"+ds);
							
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		
		
		// The workers are daemon threads, so the process would not wait for running destroy tasks;
		// waitForQueue holds main until the tracker reports an empty queue and no pending work.
		importer.waitForQueue();
		importer.closeConnection();
		

		

	}
	
	/**
	 * Polls every 10 seconds until isEmpty is true and pending is zero, then sleeps 10 more
	 * seconds before returning. Since the tracker needs three idle checks 5 seconds apart, the
	 * shortest wait after the last task finishes is about 15 seconds plus polling delay.
	 */
	public void waitForQueue()
	{
		while (!isEmpty || pending.get() > 0)
		{
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts the datastore as pending and queues it; if the queue is full, the count is reverted
	 * so waitForQueue does not wait for an item no worker will take.
	 */
	public void detachDatastore(Datastore file)
	{
		pending.incrementAndGet();
		if (!this.queue.offer(file)) {
			pending.decrementAndGet();
		}
	}

	/**
	 * Reads credentials from VI_USERNAME and VI_PASSWORD and exits the JVM with status 1 if either
	 * is unset. getServiceInstance keeps retrying until it connects, so this constructor can block
	 * for a long time on a server that cannot be reached.
	 */
	public DetachStorage() throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException {

		System.out.println("Detach DataStores");
					
		if ((System.getenv("VI_USERNAME") == null) || (System.getenv("VI_PASSWORD") == null)) {
			System.err.println("Set the VI_USERNAME and VI_PASSWORD environment variables before use");
			System.exit(1);
		}
		si=getServiceInstance(System.getenv("VI_USERNAME"),System.getenv("VI_PASSWORD"));
		if (si != null) {
			Folder rootFolder = si.getRootFolder();
			InventoryNavigator in=new InventoryNavigator(rootFolder);
			
			// The datacenter is found by name from the root folder; without it there is nothing to
			// search, so construction fails.
			dcs=in.searchManagedEntity("Datacenter", "IC");
			if (dcs == null) {
				throw new IllegalArgumentException("No DataCenter Found in IC");
			}
			
			
			
			
			// Each worker blocks on take until a datastore arrives and handles one at a time; with
			// eight workers, up to eight destroy tasks run at once.
			for (int x=0; x<MAX_PROCESS_THREADS; x++) {
				Thread worker = new Thread() {
		            public void run() {
		            	System.out.println("STARTING["+Thread.currentThread().getName()+"]");

		            		try {
		            			Datastore ds=null;
		            			// take blocks while the queue is empty, so an idle worker waits
		            			// here until detachDatastore offers another datastore.
		            			while ((ds = queue.take()) != null) {
		            				
			            			try {
			            				System.out.println("PROCESSING DESTROYSTORAGE["+Thread.currentThread().getName()+"]:"+ds.getParent().getName()+"/"+ds.getName());
			            				// Starts a server-side destroy task on the datastore and
			            				// waits for it, so each worker runs one task at a time and
			            				// pending drops only after the task ends.
			            				Task tasks = ds.destroy_Task();
			            				if (tasks != null) {
			            					tasks.waitForTask();
				            				String results="";
				            				TaskInfo tinfo = tasks.getTaskInfo();
				            				if (tinfo != null) {
				            					String msg="";
				            					// The description can be null, in which case the
				            					// message stays empty in the printed line.
				            					if (tinfo.getDescription() != null) {
				            						msg=tinfo.getDescription().getMessage();
				            						}
				            					results=results+"PROCESSING["+Thread.currentThread().getName()+"]:"+ds.getName()+":TASK:"+tinfo.getState().toString()+":"+ msg+"\n";
				            					// On an error state the error's localized message
				            					// replaces the description, and a message containing
				            					// is in use prints each host mount of the datastore
				            					// with its mounted flag, path and inaccessible
				            					// reason.
				            					if (tinfo.getState() == TaskInfoState.error) {
				            						if (tinfo.getError() != null) {
				            							msg=tinfo.getError().getLocalizedMessage();
				            						}
				            						results=results+"PROCESSING ERROR["+Thread.currentThread().getName()+"]:"+ds.getName()+":TASK:"+tinfo.getState().toString()+":"+ msg+"\n";
				            						if (msg != null && msg.contains("is in use")) {
				            							DatastoreHostMount[] inuse = ds.getHost();
				            							if (inuse != null){
				            								for (DatastoreHostMount m : inuse) {
				            									System.out.println("\tMount Point["+m.getMountInfo().getMounted()+"]:"+m.getMountInfo().getPath()+" "+m.getMountInfo().getInaccessibleReason());
				            								}
				            							}
				            						}
				            					}
				            					System.out.println(results);
				            				}
			            				}
			            			} catch (Exception e) {
										e.printStackTrace();
									} finally {
										pending.decrementAndGet();
									}
		            			}
	            			
		            		} catch (Exception e) {
								e.printStackTrace();
							}
		            	
		            } 
		        }; 
		        worker.setName("VMTaskWorker-"+x);
		        // Daemon threads do not keep the JVM alive; main must wait explicitly before it
		        // logs out.
		        worker.setDaemon(true);
		        worker.start();
			}	
			
			// The queue counts as drained once no datastore was seen pending on every slot of depthCheck in a row
			Thread outOfWork = new Thread() {
	            public void run() {
	            	try {
						while (true) {
							Thread.sleep(5000);
							if (pending.get() == 0) {
								for (int x=0; x<depthCheck.length; x++) {
									if (depthCheck[x] == null) {
										depthCheck[x]=new Boolean(true);
										if (x >= depthCheck.length-1) {
											isEmpty=true;
										}
										break;
									}
								}
							}	
							else {
								for (int x=0; x<depthCheck.length; x++) {
									depthCheck[x]=null;
								}
								isEmpty=false;
							}
						}
						
					} 
	            	catch (Exception e) {
						e.printStackTrace();
					}
	            } 
	        }; 
	        outOfWork.setName("LoadTrackerWorker");
	        outOfWork.setDaemon(true);
	        outOfWork.start();
	        
		}
		else {
			throw new IllegalArgumentException("Service connection failed to "+sdkURL);
		}
	}

	/**
	 * For each cluster key, runs the private scan over that cluster's host list once per host in
	 * it; results go into one shared map keyed by cluster name and then by lowercased VM name.
	 */
	public Map<String,Map<String,HostedVirtualMachine>> scanForVMs(Map<String,List<HostSystem>> hosts)
	{
		Map<String,Map<String,HostedVirtualMachine>> rval=new HashMap<String,Map<String,HostedVirtualMachine>>();
		
		for (String cluster : hosts.keySet()) {
			
				for (HostSystem host : hosts.get(cluster)) {
					scanForVMs(rval,hosts.get(cluster));
			}
		}
		return rval;
	}

	
	/**
	 * Adds every VM of each accepted host to vms under the host's parent name. VM names are
	 * lowercased, so a later VM whose name differs only in case replaces an earlier one. An
	 * exception on one host is printed and scanning goes on with the next.
	 */
	private Map<String,Map<String,HostedVirtualMachine>> scanForVMs(Map<String,Map<String,HostedVirtualMachine>> vms,List<HostSystem> currentHosts)
	{
		Set<String> clusterSet=new HashSet<String>(Arrays.asList(clusters));

		Map<String,HostedVirtualMachine> vmsForHost=null; 
		
		for (HostSystem host : currentHosts) {

			// Holds the parent entity's name, which is what gets tested against the clusters list
			// and used as the map key.
			String hostName=host.getParent().getName();
			
			if (clusterSet.contains(hostName)) {
				try {
					
					VirtualMachine[] vm_list = host.getVms();
	                if (vm_list != null) {
	                        if (vm_list.length > 0) {

	                    	for (VirtualMachine vm : vm_list) {
	                    		
	                    		System.out.println("VM: "+hostName+"/"+vm.getParent().getName()+"/"+vm.getName());
	                            	
	                            
	                            // The inner map is created on the first VM for a parent, so
	                            // parents with no VMs get no entry.
	                            vmsForHost=vms.get(hostName);
	                            if (vmsForHost == null) {
	                            	System.out.println("ADDING VM FOLDER: "+hostName);
	                            	vmsForHost=new HashMap<String,HostedVirtualMachine>();
	                            	vms.put(hostName, vmsForHost);
	                            }
	                            vmsForHost.put(vm.getName().toLowerCase(),new HostedVirtualMachine(host, vm));
	                    	}
	                        	
	                    } 
	                }
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				System.out.println("IGNORING VMs in : "+hostName+" on "+host.getName());
			}
		}
		return vms;
	}
	
	
	/**
	 * Same filtering and keying as the overload above, but returns a new map of the VirtualMachine
	 * objects themselves instead of HostedVirtualMachine wrappers.
	 */
	private Map<String,Map<String,VirtualMachine>> scanForVMs(List<HostSystem> currentHosts)
	{
		Map<String,Map<String,VirtualMachine>> rval=new HashMap<String,Map<String,VirtualMachine>>();
		Set<String> clusterSet=new HashSet<String>(Arrays.asList(clusters));

		Map<String,VirtualMachine> vmsForHost=null; 
		
		for (HostSystem host : currentHosts) {

			String hostName=host.getParent().getName();
			
			if (clusterSet.contains(hostName)) {
				try {
					
					VirtualMachine[] vm_list = host.getVms();
	                if (vm_list != null) {
	                        if (vm_list.length > 0) {

	                    	for (VirtualMachine vm : vm_list) {
	                    		
	                    		vmsForHost=rval.get(hostName);
	                            if (vmsForHost != null) {
	                            	vmsForHost.put(vm.getName().toLowerCase(), vm);
	                            	
	                            }
	                            else {
	                            	vmsForHost=new HashMap<String,VirtualMachine>();
	                            	vmsForHost.put(vm.getName().toLowerCase(), vm);
	                            	rval.put(hostName,vmsForHost);
	                            }
	                            
	                    	}
	                        	
	                    } 
	                }
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				System.out.println("IGNORING VMs in : "+hostName+" on "+host.getName());
			}
		}
		return rval;
	}
	

	
	/**
	 * Prints the SCSI adapter, target and LUN tree of each host. Meeting a host whose parent is
	 * named KRFSSSRVDR returns from the whole method, so any hosts after it in the list are not
	 * printed.
	 */
	private void rescanStorage(List<HostSystem> hhosts)
	{
			
			for (HostSystem host : hhosts) {
				if ("KRFSSSRVDR".equals(host.getParent().getName())) {
					return;
				}
				try {
					
					System.out.println("Querying "+host.getName()+" for open luns");
					HostStorageSystem hss=host.getHostStorageSystem();
					HostStorageDeviceInfo hssdi = hss.getStorageDeviceInfo();
					HostScsiTopology hst=hssdi.getScsiTopology();
					HostScsiTopologyInterface[] scsiAdapter = hst.getAdapter();
					
					if (scsiAdapter != null) {
						if (scsiAdapter.length > 0) {
							for (HostScsiTopologyInterface hsti : scsiAdapter) {
								System.out.println("scsiAdapter:"+hsti.getAdapter());
								
								HostScsiTopologyTarget[] hp=hsti.getTarget();
								if (hp != null) {
									if (hp.length > 0) {
										for (HostScsiTopologyTarget target : hp) {
											System.out.println("target:"+target.getKey());
											HostScsiTopologyLun[] luns = target.getLun();
											if (luns != null) {
												if (luns.length > 0) {
													for (HostScsiTopologyLun lun : luns) {
														System.out.println("\tlun("+lun.getLun()+"):"+lun.getScsiLun());
														
													}
												}
											}
											
											System.out.println("target:"+target.getKey());
											HostTargetTransport ht=target.getTransport();
											// Only iSCSI target transports carry a name and alias
											// to print; other transport types print only the
											// target key.
											if (ht instanceof HostInternetScsiTargetTransport) {
												HostInternetScsiTargetTransport htt=(HostInternetScsiTargetTransport)ht;
												System.out.println("\thtt:"+htt.getIScsiName()+"("+htt.getIScsiAlias()+")");
											}
											
										}	
									}
								}
									
							}
						}
					
					}
				} catch (Exception e) {
					System.out.println("Error rescanning on "+host+":");
					e.printStackTrace();
				}
			}
	}
			

	/**
	 * Works on the first host of the list only, so an empty list throws from get(0) before the try
	 * block. It prints the SCSI tree, unresolved VMFS volumes, mounts and LUNs, then asks the host
	 * to rescan its HBAs and VMFS volumes.
	 */
	private void rescanLUNs(List<HostSystem> hhosts)
	{
		HostSystem host=null;
			
			host=hhosts.get(0);
			if (host != null) {
				if ("KRFSSSRVDR".equals(host.getParent().getName())) {
					return;
				}
				try {
					
					System.out.println("Querying "+host.getName()+" for open luns");
					HostStorageSystem hss=host.getHostStorageSystem();
					HostStorageDeviceInfo hssdi = hss.getStorageDeviceInfo();
					HostScsiTopology hst=hssdi.getScsiTopology();
					HostScsiTopologyInterface[] scsiAdapter = hst.getAdapter();
					
					if (scsiAdapter != null) {
						if (scsiAdapter.length > 0) {
							for (HostScsiTopologyInterface hsti : scsiAdapter) {
								System.out.println("scsiAdapter:"+hsti.getAdapter());
								
								HostScsiTopologyTarget[] hp=hsti.getTarget();
								if (hp != null) {
									if (hp.length > 0) {
										for (HostScsiTopologyTarget target : hp) {
											System.out.println("target:"+target.getKey());
											HostScsiTopologyLun[] luns = target.getLun();
											if (luns != null) {
												if (luns.length > 0) {
													for (HostScsiTopologyLun lun : luns) {
														System.out.println("\tlun("+lun.getLun()+"):"+lun.getScsiLun());
														
													}
												}
											}
											
											System.out.println("target:"+target.getKey());
											HostTargetTransport ht=target.getTransport();
											if (ht instanceof HostInternetScsiTargetTransport) {
												HostInternetScsiTargetTransport htt=(HostInternetScsiTargetTransport)ht;
												System.out.println("\thtt:"+htt.getIScsiName()+"("+htt.getIScsiAlias()+")");
											}
											
										}	
									}
								}
									
							}
						}
					
					}
					
					
					System.out.println("Querying "+host.getName()+" for unresolved VMFS Volumes");
					HostUnresolvedVmfsVolume[] volumes = hss.queryUnresolvedVmfsVolume();
					if (volumes != null) {
						for (HostUnresolvedVmfsVolume volume : volumes) {
							System.out.println("HostUnresolvedVmfsVolume["+host.getName()+"]"+volume.getVmfsLabel()+":"+volume.getVmfsUuid()+":"+volume.getResolveStatus());
							HostUnresolvedVmfsExtent[] extents = volume.getExtent();
							// Reasons are checked in order: missing extents first, then multiple
							// copies, then more than one extent, so a volume with several problems
							// prints only the first.
							if (volume.getResolveStatus().resolvable == false) {
								if (volume.getResolveStatus().incompleteExtents) {
									System.out.print("some extents missing");
								}
								else if (volume.getResolveStatus().multipleCopies) {
									System.out.print("duplicate extents found");
								}
								else if (extents.length > 1) {
									System.out.print("extra extents found");
								}
								System.out.println(" cannot resignature");
							}
							else {
								// For a resolvable volume the spec names only the first extent's
								// device path and asks for a resignature.
								HostUnresolvedVmfsResolutionSpec spec = new HostUnresolvedVmfsResolutionSpec();
								String extentDevPath = extents[0].getDevicePath();
								spec.setExtentDevicePath(new String[] { extentDevPath });
								spec.setUuidResolution("resignature");
								System.out.println("resignaturing");
							}
						}
					}
					
					HostFileSystemVolumeInfo info=hss.getFileSystemVolumeInfo();
					if (info != null) {
						for (String volType : info.getVolumeTypeList()) {
							System.out.println("VolType:"+volType);
						}
						HostFileSystemMountInfo[] mounts=info.getMountInfo();
						if (mounts != null) {
							for (HostFileSystemMountInfo hbs : mounts) {
								HostMountInfo hmi=hbs.getMountInfo();
								if (hmi != null) {
									System.out.println("mount info["+hmi.getAccessMode()+"]:"+hmi.getPath()+"("+hmi.getMounted()+")"+hmi.getAccessible());
									try {
										// For read-only mounts whose volume is VMFS, the volume
										// UUID is printed as well; an exception here is caught so
										// the rest of the mount list still prints.
										if ("readOnly".equals(hmi.getAccessMode())) {
											if (hbs.getVolume() instanceof HostVmfsVolume) {
												HostVmfsVolume hvv=(HostVmfsVolume) hbs.getVolume();
												System.out.println("vol uuid:"+hvv.getUuid());
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								HostFileSystemVolume vol=hbs.getVolume();
								if (vol != null) {
									System.out.println("vol info:"+vol.getName()+"("+vol.getType()+")["+hbs.getVStorageSupport()+"]");
								}
							}
						}
					}
					
					HostStorageDeviceInfo hsdi=hss.getStorageDeviceInfo();
					if (hsdi != null) {
						ScsiLun[] luns=hsdi.getScsiLun();
						if (luns != null) {
							for (ScsiLun lun : luns) {
								System.out.println(lun.getDisplayName()+"("+lun.getDurableName().getNamespace()+"/"+lun.getDurableName().getNamespaceId()+")"+":"+lun.getCanonicalName());
								// Each LUN can report several operational states, one per line.
								for (String opstate : lun.getOperationalState()) {
									System.out.println("\tOpState: "+opstate);
								}
							}
						}
						else {
							System.out.println("LUN MISSING");
						}
					}
					
					// HBAs are rescanned before VMFS, so the VMFS scan can see devices found by
					// the HBA rescan.
					hss.rescanAllHba();
					hss.rescanVmfs();
				} catch (Exception e) {
					System.out.println("Error rescanning on "+host+":");
					e.printStackTrace();
				}
			}
	}
			
	public Datacenter getDataCenter() { return (Datacenter)dcs; }

	
	/**
	 * Loops until a session is created, sleeping 10 seconds after each failure, so it never
	 * returns null but can block without end if the server or credentials keep failing. An
	 * interrupt during the sleep is printed and the loop goes on.
	 */
	public static ServiceInstance getServiceInstance(String username, String password) {
		ServiceInstance rval=null;
			do {
				try {
					rval = new ServiceInstance(new URL(sdkURL), username, password, false);
				} catch (Exception e) {
					System.out.println("Error while establishing VMWare session:"+e.getMessage());
					System.out.println("Retrying...");
					try {
						Thread.sleep(10000);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}	
			} while (rval == null);
		return rval;
	}


	/**
	 * For each host, prints its datastores, mount paths with inaccessible reasons and LUNs, then
	 * rescans HBAs and VMFS. A failure on one host is printed and the next host is still handled.
	 */
	private static void rescan(ArrayList<HostSystem> currentHosts)
	{
		for (HostSystem host : currentHosts) {
			try {

				HostStorageSystem hss=host.getHostStorageSystem();
				Datastore[] ds=host.getDatastores();
				if (ds != null) {
					for (Datastore dstats : ds) {
						System.out.println("DataStore:"+dstats.getName());
					}
				}
				
				HostFileSystemVolumeInfo info=hss.getFileSystemVolumeInfo();
				if (info != null) {
					HostFileSystemMountInfo[] mounts=info.getMountInfo();
					if (mounts != null) {
						for (HostFileSystemMountInfo hbs : mounts) {
							HostMountInfo hmi=hbs.getMountInfo();
							if (hmi != null) {
								System.out.println("mount info["+hmi.getInaccessibleReason()+"]:"+hmi.getPath()+"("+hmi.getMounted()+")");
							}
							HostFileSystemVolume vol=hbs.getVolume();
							if (vol != null) {
								System.out.println("vol info:"+vol.getName()+"("+vol.getType()+")");
									
							}
						}
					}
				}
				
				HostStorageDeviceInfo hsdi=hss.getStorageDeviceInfo();
				if (hsdi != null) {
					ScsiLun[] luns=hsdi.getScsiLun();
					if (luns != null) {
						for (ScsiLun lun : luns) {
							System.out.println(lun.getDisplayName()+":"+lun.getCanonicalName());
						
						}
					}
					else {
						System.out.println("LUN MISSING");
					}
				}
				
				hss.rescanAllHba();
				hss.rescanVmfs();
			} catch (Exception e) {
				System.out.println("Error rescanning on "+host+":");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads VM definitions from a file under the directory named by the esx.root system property.
	 * If the property is unset or the file is missing, an empty map is returned.
	 */
	private static Map<String,DefinedVM> readConfigurationFile(String configurationFile)
	{
		Map<String, DefinedVM> rval=new HashMap<String, DefinedVM>();

		String path=System.getProperty("esx.root");
					
		if (path != null) {
			// Backslashes become forward slashes and a trailing slash is added, so C:\esx becomes
			// C:/esx/ before the file name is appended.
			path=path.replace("\\", "/").trim();
			if (! path.endsWith("/")) {
				path=path+"/";
			}
			
			String []values;
			File file=new File(path+configurationFile);
			if (file.exists()) {
				BufferedReader br=null;
				DefinedVM vm=null;
				try {
					br = new BufferedReader(new FileReader(file));
					if (br != null) {
						String line=null;
						
						while ((line=br.readLine()) != null) {
							// Lines whose trimmed text starts with # are comments. Every other
							// line is split on commas and keyed by the lowercased VM name, so a
							// later line with the same name replaces an earlier one.
							if (! line.trim().startsWith("#")) {
							
								values=line.split(",");
								
								vm=new DefinedVM(values);
								if (vm != null) {
									rval.put(vm.getName().toLowerCase(), vm);
								}
								
							}
						}
					}
					
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return rval;
	}
	
	/**
	 * Prints every resource pool found under the given entity; errors are printed and ignored so
	 * callers' loops go on.
	 */
	private void findResourcePools(ManagedEntity parent)
	{
		try {
			InventoryNavigator in=new InventoryNavigator(parent);
			ManagedEntity[] pools = in.searchManagedEntities(ResourcePool.class.getSimpleName());
			if (pools != null) {
				for (ManagedEntity me : pools) {
					if (me instanceof ResourcePool) {
						ResourcePool rp=(ResourcePool)me;
						System.out.println("\tResource Pool["+parent.getName()+"]:"+rp.getName());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Prints each key whose file list is non-empty and has no entry ending in .vmx. For example,
	 * a.vmdk alone is printed, while a.vmdk with a.vmx is not; keys with null or empty lists are
	 * never printed.
	 */
	private static void findNonVMStores(Map<String, List<String>> vmMap)
	{
		
		System.out.println("DATASTORE WITH NO VMs");
		System.out.println("=======================================");
		if (vmMap != null && vmMap.size() > 0) {
			for (String name : vmMap.keySet()) {
				boolean hasVMs=false;
				List<String> vms=vmMap.get(name);
				if (vms != null && vms.size() > 0) {
					for (String vmfile : vms) {
						if (vmfile.endsWith(".vmx")) {
							hasVMs=true;
							break;
						}
					}
					if (! hasVMs) {
						System.out.println("VM:"+name);
					}
				
				}
			}
		}
	}
	
	/**
	 * Prints every key followed by each of its file names, indented.
	 */
	private static void findReplicatedVMs(Map<String, List<String>> vmMap)
	{
		
		System.out.println("REPLICATED VMs");
		System.out.println("=======================================");
		if (vmMap != null && vmMap.size() > 0) {
			for (String name : vmMap.keySet()) {
				System.out.println("VM:"+name);
				List<String> vms=vmMap.get(name);
				if (vms != null && vms.size() > 0) {
					for (String vmfile : vms) {
						System.out.println("\t"+vmfile);
					
					}
				}
			
			}
		}
	}
	
	public void importVM(Datastore ds, String vmdkname)
	{
		
	}

	/**
	 * Logs out only if a session was set; the worker threads are not stopped here.
	 */
	public void closeConnection()
	{
		if (si != null) {
			si.getServerConnection().logout();
		}
	}
	
	/**
	 * For each dsFolders name, finds a datacenter folder whose name fully matches it and whose
	 * second child type is Datastore. Every folder's child-type array is indexed at 1, so each
	 * needs at least two entries. It then moves datastores still in the folder named datastore
	 * into a target folder chosen by their names.
	 */
	public void moveDataStores()
	{
		try {
			System.out.println("Starting Moves");
			for (String name : dsFolders) {
				InventoryNavigator dcsin=new InventoryNavigator(dcs);
				
				ManagedEntity[] datastores = dcsin.searchManagedEntities("Datastore");
				
				if (datastores != null && datastores.length > 0) {
						for (ManagedEntity m : datastores) {
						System.out.println("Found DS:"+m.getName());
					}
				}
				
				ManagedEntity[] folders = new InventoryNavigator(dcs).searchManagedEntities("Folder");
				for (ManagedEntity folder : folders) {
					System.out.println("Checking folder:"+name+" == "+folder.getName()+"("+((Folder) folder).getChildType()[1]+")");
					
					
					
					
					// String.matches tests the whole name as a regular expression, so HE1DR
					// matches only a folder named exactly HE1DR.
					if (folder.getName().matches(name) && ((Folder) folder).getChildType()[1].matches("Datastore")){
							folderRef.put(name,(Folder) folder);
					}
				
				}					
				if (folderRef.containsKey(name) == false) {
					System.out.println("Warning: Could not find datastore folder for "+name);
				}
			}
			for (ManagedEntity me : new InventoryNavigator(dcs).searchManagedEntities("Datastore")) {
				System.out.println("Found Datastore: "+me.getName());
				// Only datastores whose parent folder is named exactly datastore are moved; those
				// already in another folder are left alone.
				if (me.getParent().getName().matches("datastore")) {
					System.out.print("Moving "+me.getName()+" : ");
					// Patterns are tried in order, so the first match wins. A name containing both
					// HE2 and SSRV goes to HE2DR, for example. The move tasks are started but not
					// awaited.
					if (me.getName().matches("(.*)HE1(.*)")) {
						System.out.println("HE1DR");
						folderRef.get("HE1DR").moveIntoFolder_Task(new ManagedEntity[] {me});
					}
					else if (me.getName().matches("(.*)HE2(.*)")) {
						System.out.println("HE2DR");
						folderRef.get("HE2DR").moveIntoFolder_Task(new ManagedEntity[] {me});
					}
					else if (me.getName().matches("(.*)HE3(.*)")) {
						System.out.println("HE3DR");
						folderRef.get("HE3DR").moveIntoFolder_Task(new ManagedEntity[] {me});
					}
					else if (me.getName().matches("(.*)SSRV(.*)") || 
							me.getName().matches("(.*)WCLSS(.*)") ||
							me.getName().matches("(.*)WCWSS(.*)") ||
							me.getName().matches("(.*)WCBIMON(.*)") ||
							me.getName().matches("(.*)WCDB(.*)")) {
						System.out.println("SSRVDR");
						folderRef.get("SSRVDR").moveIntoFolder_Task(new ManagedEntity[] {me});
					}
					else {
						System.out.println("no target folder identified for "+me.getName());
					}
				}
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}
	
	
	
	/**
	 * Returns null when dcs is not a Datacenter, since the dispatch below only handles that type.
	 */
	public Map<String, Datastore> getExistingDataStores()
	{
		return getExistingDataStores(dcs);
		
	}
	
	private Map<String, Datastore> getExistingDataStores(ManagedEntity me)
	{
		Map<String, Datastore> rval=null;
		// Dispatches on the managed object reference type rather than the Java class.
		String ref=me.getMOR().getType();
		if ("Datacenter".equals(ref)) {
			rval=getExistingDataStores((Datacenter)me);
		}
		return rval;
	}
	
	/**
	 * Returns datastores keyed by name, keeping the first one seen for each name. Each mount is
	 * printed with its path and the key of the host it is mounted on.
	 */
	private Map<String, Datastore> getExistingDataStores(Datacenter dc)
	{
		Map<String, Datastore> rval=new HashMap<String,Datastore>();
		
		System.out.println("Searching for existing data stores");
		
		if (dc != null) {
			Datastore[] dstores = dc.getDatastores();
			
			if (dstores != null) {
				for (Datastore ds : dstores) {
					System.out.println("Discovered: "+ds.getParent().getName()+"/"+ds.getName());
					DatastoreHostMount[] mounts=ds.getHost();
					if (mounts != null) {
						for (DatastoreHostMount mount : mounts) {
							String mhm=mount.getKey().getVal();
							System.out.println("\t Mounted on: "+mount.getMountInfo().getPath()+" ---> "+mhm+"("+mount.getKey().getType()+")");
					
						}
						
					}
					
					
					if (! rval.containsKey(ds.getName())) {
						rval.put(ds.getName(), ds);
					}
				}
			}
			System.out.println();
		}
		
		return rval;
	}
			
	/**
	 * Like getExistingDataStores, returns null unless dcs has the Datacenter reference type.
	 */
	public Map<String, HostSystem> getExistingHostSystems()
	{
		return getExistingHostSystems(dcs);
	}
			
	private Map<String, HostSystem> getExistingHostSystems(ManagedEntity me)
	{
		Map<String, HostSystem> rval=null;
		String ref=me.getMOR().getType();
		if ("Datacenter".equals(ref)) {
			rval=getExistingHostSystems((Datacenter)me);
		}
		return rval;
	}

	/**
	 * Searches every HostSystem below the datacenter and keys it by name, keeping the first seen.
	 * A failed search is printed and whatever was collected is returned.
	 */
	private Map<String, HostSystem> getExistingHostSystems(Datacenter dc)
	{
		Map<String,HostSystem> rval=new HashMap<String,HostSystem>();
		
		if (dc != null) {
			try {
				ManagedEntity[] hs = new InventoryNavigator(dc).searchManagedEntities("HostSystem");
				if (hs != null) {
					for (ManagedEntity h : hs) {
						if (! rval.containsKey(h.getName())) {
							System.out.println("Found HostSystem:"+h.getName()+"("+h.getMOR().getVal()+")");
							rval.put(h.getName(),(HostSystem)h);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rval;
	}
	
	/**
	 * Fills three maps in one pass: by host name, by reference value, and a list per parent name.
	 * A name already in hostMapName is skipped for all three maps, and hostsByCluster may be null
	 * to skip grouping.
	 */
	private void getExistingHostSystems(Map<String,HostSystem> hostMapName,Map<String,HostSystem> hostMapRef,Map<String,List<HostSystem>> hostsByCluster)
	{
		if (dcs != null) {
			Datacenter dc=(Datacenter)dcs;
			try {
				ManagedEntity[] hs = new InventoryNavigator(dc).searchManagedEntities("HostSystem");
				if (hs != null) {
					for (ManagedEntity h : hs) {
						if (! hostMapName.containsKey(h.getName())) {
							
							System.out.println("Found HostSystem:"+h.getName()+"("+h.getMOR().getVal()+") in "+h.getParent().getName());
							hostMapName.put(h.getName(),(HostSystem)h);
							hostMapRef.put(h.getMOR().getVal(),(HostSystem)h);
							findResourcePools(h.getParent());
							
							if (hostsByCluster != null) {
								List<HostSystem> hhosts=null;
								hhosts=hostsByCluster.get(h.getParent().getName());
								if (hhosts == null) {
									hhosts=new ArrayList<HostSystem>();
									hostsByCluster.put(h.getParent().getName(), hhosts);
								}
								hhosts.add((HostSystem)h);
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
	 * Fills dsMap by datastore name and dsMapRef by host mount path; for both, the first datastore
	 * seen for a key wins. One dot is printed per newly added datastore as progress.
	 */
	private void getExistingDataStores(Map<String,Datastore> dsMap,Map<String,Datastore> dsMapRef)
	{
		
		System.out.print("Searching for existing data stores");
		
		if (dcs != null) {
			Datastore[] dstores = ((Datacenter)dcs).getDatastores();
			
			if (dstores != null) {
				for (Datastore ds : dstores) {
					findResourcePools(ds.getParent());
					DatastoreHostMount[] mounts=ds.getHost();
					if (mounts != null) {
						for (DatastoreHostMount mount : mounts) {
							String mhm=mount.getKey().getVal();
							
							if (! dsMapRef.containsKey(mount.getMountInfo().getPath())) {
							
								dsMapRef.put(mount.getMountInfo().getPath(), ds);
							}
						}
					}
					

					if (! dsMap.containsKey(ds.getName())) {
						dsMap.put(ds.getName(), ds);
						System.out.print(".");
					}
				}
			}
			System.out.println();
		}
	}

	/**
	 * Per-cluster task that opens its own session, rescans the cluster's hosts, reports unresolved
	 * VMFS volumes and rescans again before logging out; its own session lets it run on a separate
	 * thread.
	 */
	private static class findLUNs implements Runnable {
		
		private String cluster=null;
		
		public findLUNs(String cluster) { 
			this.cluster=cluster;
		}
		
		public void run() {
			ArrayList<HostSystem> currentHosts=new ArrayList<HostSystem>();
	        // Starts as an empty array so the variable is set even if the cluster lookup below
	        // throws.
	        HostSystem[] cluster_hosts=new HostSystem[0];
	        HostSystem targetHost=null;
	        
			ServiceInstance sii=getServiceInstance(System.getenv("VI_USERNAME"),System.getenv("VI_PASSWORD"));
			Folder rootFolder = sii.getRootFolder();
			HostDatastoreSystem hds=null;
			ClusterComputeResource cs=null;
			HostStorageSystem hss=null;
			try {
				System.out.println("Checking locating cluster: "+cluster);
				ManagedEntity dcs=new InventoryNavigator(rootFolder).searchManagedEntity("Datacenter", "IC");
				ManagedEntity clusters=new InventoryNavigator(dcs).searchManagedEntity("ClusterComputeResource", cluster);
                cluster_hosts=((ClusterComputeResource)clusters).getHosts();
                cs=(ClusterComputeResource)clusters;
                
                if (cs != null) {
                	Datastore[] ds=cs.getDatastores();
                	if (ds != null) {
                		System.out.println("Storage for cluster: "+cluster);
                		for (Datastore ads : ds) {
                			System.out.println("\t"+ads.getParent().getName()+"/"+ads.getName()+":"+ads.getSummary().getType());
                		}
                	}
                }
			} 
			catch (Exception e) {
				System.out.println("Error locating cluster "+cluster+":");
				e.printStackTrace();
			}
			
			// The first host of the cluster is the one whose unresolved volumes are classified
			// below, so the cluster must have at least one host.
			targetHost=cluster_hosts[0];

			for (HostSystem host : cluster_hosts) {
				System.out.println("Adding host for cluster: "+cluster+":"+host.getName());
				currentHosts.add(host);
			}
			

			System.out.println(cluster+": Starting HBA and VMFS rescans");
			
			// A rescan runs before the query so newly presented LUNs and their VMFS copies are
			// visible to queryUnresolvedVmfsVolumes.
			rescan(currentHosts);
			
			System.out.println(cluster+": Starting resignatures");
			HostUnresolvedVmfsVolume[] volumes = new HostUnresolvedVmfsVolume[]{};
			ArrayList<HostUnresolvedVmfsResolutionSpec> resolutions = new ArrayList<HostUnresolvedVmfsResolutionSpec>();
			HostUnresolvedVmfsResolutionResult[] results=new HostUnresolvedVmfsResolutionResult[]{};
			
			try {
					
				// Every host's unresolved volumes are only printed with their incomplete-extent
				// flag; only the target host's list is classified afterwards.
				for (HostSystem host : currentHosts) {
					hds=host.getHostDatastoreSystem();
					hss = host.getHostStorageSystem();
					System.out.println(cluster+": Check Querying "+host+" for unresolved VMFS Volumes");
					HostUnresolvedVmfsVolume[] hostVolumes = hds.queryUnresolvedVmfsVolumes();
					if (hostVolumes != null) {
						for (HostUnresolvedVmfsVolume volume : hostVolumes) {
							boolean incomplete=volume.getResolveStatus().getIncompleteExtents();
								
							System.out.println("\t"+volume.getVmfsLabel()+" IncompleteExtents:"+volume.getResolveStatus().getIncompleteExtents());
							
						}
					}
				}
						
				
				hds=targetHost.getHostDatastoreSystem();
				hss = targetHost.getHostStorageSystem();
				
				System.out.println(cluster+": Querying "+targetHost.getName()+" for unresolved VMFS Volumes");
				volumes = hds.queryUnresolvedVmfsVolumes();
				
			} catch (Exception e) {
				System.out.println("Error Querying Unrsolved Volumes in "+cluster+":");
				e.printStackTrace();
			}
			if (volumes != null) {
				for (HostUnresolvedVmfsVolume volume : volumes) {
					System.out.print(cluster+": VMFS UUID/label: "+volume.getVmfsUuid()+"/"+volume.getVmfsLabel()+" : ");
					HostUnresolvedVmfsExtent[] extents = volume.getExtent();
					// Same order of reasons as in rescanLUNs: missing extents first, then multiple
					// copies, then more than one extent.
					if (volume.getResolveStatus().resolvable == false) {
						if (volume.getResolveStatus().incompleteExtents) {
							System.out.print("some extents missing");
						}
						else if (volume.getResolveStatus().multipleCopies) {
							System.out.print("duplicate extents found");
						}
						else if (extents.length > 1) {
							System.out.print("extra extents found");
						}
						System.out.println(" cannot resignature");
					}
					else {
						// Each resolvable volume adds a spec naming its first extent and a
						// resignature, collected in resolutions.
						HostUnresolvedVmfsResolutionSpec spec = new HostUnresolvedVmfsResolutionSpec();
						String extentDevPath = extents[0].getDevicePath();
						spec.setExtentDevicePath(new String[] { extentDevPath });
						spec.setUuidResolution("resignature");
						resolutions.add(spec);
						System.out.println("resignaturing");
						
						
					}
				}
				try {
					results=null;
				} catch (Exception e) {
					System.out.println("Error Resolving Volumes on "+cluster+":");
					e.printStackTrace();
				}
				if (results != null) {
					for (HostUnresolvedVmfsResolutionResult result : results) {
						if (result.getFault() != null) {
							System.out.println("\tResignature failed: "+result.getFault().getLocalizedMessage());
						}
					}
				}
				
			
				
			}
			else {
				System.out.println(cluster+": No unresolved volumes found");
				
			}

			System.out.println(cluster+": Starting rescans");
	
			// A second rescan runs after the resignature step so the hosts pick up any volumes it
			// changed, and then the task's own session is logged out.
			rescan(currentHosts);
			sii.getServerConnection().logout();
		}
		
	}
	
}
