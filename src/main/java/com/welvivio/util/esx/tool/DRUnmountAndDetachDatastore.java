/*
 * Unmounts and removes "snap" datastores in selected DR folders, then rescans the hosts of the
 * environment's valid clusters. The constructor fills three host maps once; processVM looks hosts
 * up by the reference value found in each datastore mount. executeTool queues every datastore
 * whose parent folder is listed and whose name has no restricted prefix, waits on the queue, then
 * rescans HBAs and VMFS on each cluster's hosts. processVM does nothing beyond printing unless the
 * name starts with "snap" in any case; it unmounts the volume on each known mounted host, then
 * removes the datastore through the first known host that succeeds.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxQueueConnection;
import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.environment.EsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.Task;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/***
 * This tool unmounts and removes the "snap" datastores found in the DR datastore folders,
 * then rescans the hosts of the valid clusters.
 *  
 */
public class DRUnmountAndDetachDatastore extends EsxQueueConnection<Datastore> implements EsxTool {

	private static final String[] clusters = new String[] {
		"DSHE1DR",
		"DSHE2DR",
		"DSHE3DR",
		"DSSRVDR"		
	};
	
	/**
	 * Parent folder names whose datastores executeTool queues; compared exactly and
	 * case-sensitively.
	 */
	private static final String[] dsFolders = new String[] {
		"HE1DR",
		"HE2DR",
		"HE3DR",
		"SSRVDR",
	};
	
	/**
	 * A datastore whose name starts with any of these is skipped even inside a listed folder; this
	 * match is case-sensitive, unlike the "snap" test in processVM.
	 */
	private static final String[] restrictedDSPrefix = new String[] {
		"IC-"
	};
	
	HashMap<String,Folder> folderRef = new HashMap<String,Folder>();
	
	Map<String,HostSystem> existingHosts = new HashMap<String,HostSystem>();		
	/**
	 * processVM looks hosts up here by the host reference value of each datastore mount, so a
	 * mount whose host is absent from this map is skipped.
	 */
	Map<String,HostSystem> existingHostsAsVMVal = new HashMap<String,HostSystem>();
	Map<String,List<HostSystem>> existingFolderedHosts = new HashMap<String,List<HostSystem>>();
	
	public DRUnmountAndDetachDatastore() throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException {
		super(10);
		// The host maps are filled once at construction, so hosts that appear later are not known
		// to processVM.
		getExistingHostSystems(existingHosts,existingHostsAsVMVal,existingFolderedHosts);
	}
	
	@Override
	protected EsxSdkUser getSDKUser() {
		return null;
	}	

	@Override
	protected void connected(Folder dataCenterFolder) {
	}

	@Override
	protected void processVM(Datastore datastore) {
		if (datastore != null) {
			String name = datastore.getName();
			
			try {
				// Printed for every queued datastore, including ones the "snap" check below then
				// leaves untouched.
				System.out.println("DATASTORE DELETE["+Thread.currentThread().getName()+"]:"+datastore.getName());
				DatastoreHostMount[] dsMounts = datastore.getHost();
				// Lower-casing makes the prefix test case-insensitive, so "SNAP-x" and "snap-x"
				// both qualify; a datastore with no mount list is left alone.
				if (name.toLowerCase().startsWith("snap") && dsMounts!=null) {
					String dsUUId = getDatastoreUUID(datastore);
					// The LUN id is only printed.
					String dsLUN = getDatastoreLUNId(datastore);
					System.out.println("\tUUID:"+dsUUId+" LUN:"+dsLUN);
					for (DatastoreHostMount dsMount: dsMounts) {
						System.out.println("\tMount Point["+dsMount.getMountInfo().getMounted()+"]:"+dsMount.getMountInfo().getPath()+" "+dsMount.getMountInfo().getInaccessibleReason());
						// Without a UUID no unmount is tried, but the removal step below still
						// runs.
						if (dsUUId!=null) {
							HostSystem host = existingHostsAsVMVal.get(dsMount.getKey().getVal());
							if (host != null) {
								try {
									System.out.println("\tHOST["+datastore.getName()+"]:"+host.getName());
									// Only mounts reported as mounted are unmounted; the per-host
									// catch lets the loop go on to the remaining hosts when one
									// fails.
									if (dsMount.getMountInfo().getMounted()) {
										host.getHostStorageSystem().unmountVmfsVolume(dsUUId);
									}									
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
					}
					try {
						// the datastore only needs removing through one known host
						datastoreHostCheck:
							for (DatastoreHostMount dsMount: dsMounts) {
							if (dsMount!=null) {
								if (existingHostsAsVMVal.get(dsMount.getKey().getVal())!=null) {
									try {
										HostSystem host = existingHostsAsVMVal.get(dsMount.getKey().getVal());
										if (host!=null) {
											HostDatastoreSystem hostDS = host.getHostDatastoreSystem();
											hostDS.removeDatastore(datastore);
											// Leaves the loop after the first successful removal;
											// if removeDatastore throws, the inner catch prints
											// and the next known host is tried.
											break datastoreHostCheck;
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Destroys the datastore with destroy_Task, waits for it, builds all report lines in emsg and
	 * prints them together at the end.
	 */
	protected void processVM_backup(Datastore datastore) {
		if (datastore != null) {
			String name = datastore.getName();
			
			try {
				
				System.out.println("DATASTORE DELETE["+Thread.currentThread().getName()+"]:"+datastore.getName());
				Task task = datastore.destroy_Task();
				
				if (task != null) {
					task.waitForTask();					
					String emsg ="";							
					TaskInfo tinfo = task.getTaskInfo();
					if (tinfo != null) {
						String msg = "";
						if (tinfo.getDescription()!=null) {
							msg = tinfo.getDescription().getMessage();
						}							
						// A line with the task state and description message is always added,
						// whatever the outcome.
						emsg = emsg+"PROCESSING["+Thread.currentThread().getName()+"]:"+name+":TASK:"+tinfo.getState().toString()+":"+msg+"\n";
						if (tinfo.getState() == TaskInfoState.error) {
							if (tinfo.getError()!=null) {
								// On error, msg switches from the description to the error's text,
								// and that text is used for the second line and the "is in use"
								// check.
								msg = tinfo.getError().getLocalizedMessage();
							} 
							emsg = emsg+"PROCESSING ERROR["+Thread.currentThread().getName()+"]:"+name+":TASK:"+tinfo.getState().toString()+":"+msg+"\n";
							// For an "is in use" failure the mount points are printed to show
							// where the datastore is still mounted.
							if (msg!=null && msg.contains("is in use")) {
								DatastoreHostMount[] dsMounts = datastore.getHost();
								if (dsMounts!=null) {
									for (DatastoreHostMount dsMount: dsMounts) {
										System.out.println("\tMount Point["+dsMount.getMountInfo().getMounted()+"]:"+dsMount.getMountInfo().getPath()+" "+dsMount.getMountInfo().getInaccessibleReason());
									}
								}
							}
						}
						System.out.println(emsg);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {
		try {
			DRUnmountAndDetachDatastore tool = new DRUnmountAndDetachDatastore();
			tool.executeTool(args);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
	
	@Override
	public void executeTool(String[] args) {
		Map<String,Datastore> dsMap = new HashMap<String,Datastore>();
		// Only the first map is used; the second argument is a throwaway map.
		getExistingDataStores(dsMap,new HashMap<String,Datastore>());
		
		Set<String> validFolders = new HashSet(Arrays.asList(dsFolders));
		Set<String> restrictedFolders = new HashSet(Arrays.asList(restrictedDSPrefix));
		
		for (String ds: dsMap.keySet()) {
			if (ds!=null) {
				Datastore datastore = dsMap.get(ds);
				if (datastore!=null) { 					
					try {
						boolean bRestricted = false;
						for (String restrict: restrictedFolders) {
							if (datastore.getName().startsWith(restrict)) {
								bRestricted = true;
								break;
							} 
						}
						
						// The parent name must match one of dsFolders exactly; a failure reading
						// the name or parent is caught per datastore, so the loop goes on.
						if (validFolders.contains(datastore.getParent().getName()) &&
							!bRestricted) {
							System.out.println("DETACHING: "+datastore.getParent().getName()+"/"+datastore.getName());
							addVMToQueue(datastore);
						} else {
							System.out.println("IGNORING:"+datastore.getName()+"/"+datastore);
						}	
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		
		// The cluster rescan starts only after waitForQueue returns.
		waitForQueue();

		System.out.println("RESCAN CLUSTERS");
		// Cluster names come from the environment; this local hides the static clusters array
		// within this method.
		String[] clusters = getEnvValidClusterNames();
		
		for (String cluster: clusters) {
			// Each cluster's hosts are rescanned as one group.
			rescanHostHBAAndVmfs(getClusterHosts(cluster));
		}
	}

	@Override
	protected EsxEnvironment getEnvironment() {
		return null;
	}
}
