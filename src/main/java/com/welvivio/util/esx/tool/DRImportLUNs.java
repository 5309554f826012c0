/*
 * Imports storage for a disaster-recovery setup and sorts datastores into folders over a vSphere
 * connection. main runs three tools in turn, and this class's executeTool is the middle one. For
 * each cluster name it gets, executeTool rescans the host chosen by findMasterHost, queries that
 * host for unresolved VMFS volumes and passes any it finds to attachUnresolvedStorage. It then
 * rescans all hosts of the cluster and finally hands the folder map to organizeDataStores.
 * processVM powers off one machine and stores the finished task's info on it. The older
 * resignature and move routines share folderRef, which maps a name filter to the Folder matched
 * for it.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxQueueConnection;
import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.configuration.impl.EsxCSVConfiguration;
import com.welvivio.util.esx.environment.EsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.welvivio.util.esx.model.HostedVirtualMachine;
import com.vmware.vim25.HostUnresolvedVmfsExtent;
import com.vmware.vim25.HostUnresolvedVmfsResolutionResult;
import com.vmware.vim25.HostUnresolvedVmfsResolutionSpec;
import com.vmware.vim25.HostUnresolvedVmfsVolume;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreSystem;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DRImportLUNs extends
		EsxQueueConnection<HostedVirtualMachine> implements
		EsxTool {

	/**
	 * Holds four cluster names, in the same order as the four folder names in dsFolders.
	 */
	String clusters[] = { //
			"DSHE1DR", "DSHE2DR", "DSHE3DR", "DSSRVDR" //
	};
	String dsFolders[] = { //
			"HE1DR", "HE2DR", "HE3DR", "SSRVDR" //
	};
	/**
	 * Filled by moveDSOLD and moveDSOLD2 under each filter string they are given, then read under
	 * the literal keys HE1DR, HE2DR, HE3DR and SSRVDR, so a move finds its folder only when a
	 * filter equal to that key was registered.
	 */
	HashMap<String, Folder> folderRef = new HashMap<String, Folder>();

	/**
	 * The constructor must declare the vSphere faults that the superclass constructor can throw.
	 */
	public DRImportLUNs() throws IllegalArgumentException, InvalidProperty,
			RuntimeFault, RemoteException {
		super();
	}
	

	@Override
	protected EsxSdkUser getSDKUser() {
		return null;
	}

	@Override
	protected void connected(Folder folder) {

	}

	/**
	 * Blocks on the power-off task until it ends, so a call returns only after the machine has
	 * stopped or the task has failed. Every exception is printed and swallowed, so a failure on
	 * one machine never reaches the caller.
	 */
	@Override
	protected void processVM(HostedVirtualMachine machine) {
		try {
			if (machine != null) {
				VirtualMachine vm = machine.getVm();
				if (vm != null) {
					// powerOffVM_Task only starts the operation; the waitForTask call below is
					// what makes the TaskInfo read afterwards hold the final state.
					Task hostTask = vm.powerOffVM_Task();
					if (hostTask != null) {
						hostTask.waitForTask();
						TaskInfo info = hostTask.getTaskInfo();
						if (info != null) {
							// Starts empty so the log line still prints when the task carries no
							// description or error.
							String txt = "";
							 
							// Any state other than error is logged as a normal stop with the
							// description message; the error state logs the fault's localized
							// message instead.
							if (info.getState() != TaskInfoState.error) {
								if (info.getDescription() != null) {
									txt = info.getDescription().getMessage();
								}
								System.out.println("Stopping["
										+ Thread.currentThread().getName()
										+ "]:" + vm.getName() + ":"
										+ info.getState().toString() + ":"
										+ txt);
							} else {
								if (info.getError() != null) {
									txt = info.getError()
											.getLocalizedMessage();
								}
								System.out.println("FAILED Stopping ["
										+ Thread.currentThread().getName()
										+ "]:" + vm.getName() + ":TASK:"
										+ info.getState().toString() + ":"
										+ txt);
							}
							// The task info is stored on the machine for both outcomes, failure
							// included.
							machine.setLastTaskInfo(info);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs three tools in a fixed order with the same arguments. They share one try block, so an
	 * exception thrown while building or running one tool skips the tools after it.
	 */
	public static void main(String[] args) {
		try {
			System.out.println("*** Attaching MASTER LUNs: "
					+ new Date().toLocaleString() + "***");
			EsxTool toggle = new DRMasterHostLUNToggle();
			if (toggle != null) {
				toggle.executeTool(args);
			}
			System.out.println("*** Import Datastores: "
					+ new Date().toLocaleString() + " ***");
			toggle = new DRImportLUNs();
			if (toggle != null) {
				toggle.executeTool(args);
			}
			System.out.println("*** Attaching LUNs: "
					+ new Date().toLocaleString() + "***");
			toggle = new DRClusterLUNToggle();
			if (toggle != null) {
				toggle.executeTool(args);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing unless the CSV configuration loads with a non-null list of configured VMs. The
	 * folder map must also be non-null before any cluster is touched. The args parameter is not
	 * read.
	 */
	@Override
	public void executeTool(String[] args) {
		try {
			EsxCSVConfiguration conf = new EsxCSVConfiguration();
			// load must run before getConfiguredVMs, whose null result makes the whole method a
			// no-op.
			conf.load();
			if (conf.getConfiguredVMs() != null) {
				Map<String,Folder> map = getDRDatastoreFolderMap();
				if (map != null) {
					// Prints the folder map's keys only, as a record of which folders were found
					// before any storage work begins.
					for (String name : map.keySet()) {
						System.out.println("\tFOLDER:" + name);
					}
				}
				if (map != null) {
					String[] list = getEnvValidClusterNames();
					for (String cluster : list) {
						HostSystem targetHost = null;
						HostSystem hosts[] = getClusterHosts(cluster);
						// When no host is returned, the attach steps are skipped, but the whole
						// cluster is still rescanned afterwards.
						targetHost = findMasterHost(hosts);
						if (targetHost != null) {
							System.out.println("MASTER:"
									+ targetHost.getName());
							// The rescan runs before the query so that the query can report
							// volumes on devices the host has just discovered.
							rescanHostHBAAndVmfs(targetHost);
							HostUnresolvedVmfsVolume[] vmfsVolumes = searchForUnknownLUNS(targetHost);
							// An empty result is treated the same as null, so
							// attachUnresolvedStorage only ever receives at least one volume.
							if (vmfsVolumes != null && vmfsVolumes.length > 0) {
								attachUnresolvedStorage(targetHost, vmfsVolumes);
							}
						}
						// the cluster hosts are fetched again after the master host was handled
						rescanHostHBAAndVmfs(getClusterHosts(cluster));
					}
					// Runs once, after the loop has handled every cluster name.
					organizeDataStores(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the cluster by name, queries only its first host for unresolved VMFS volumes, and
	 * builds one resignature spec per resolvable volume. All specs are sent in one call, and the
	 * fault of each failed result is printed.
	 */
	public void findLUNsOLD2(String name) {
		try {
			ArrayList<HostSystem> list = new ArrayList<HostSystem>();

			HostSystem[] clusterHosts = new HostSystem[0];
			InventoryNavigator nav = new InventoryNavigator(dcs);
			ClusterComputeResource cluster = (ClusterComputeResource) nav
					.searchManagedEntity("ClusterComputeResource", name);
			clusterHosts = cluster.getHosts();
			// A cluster with no hosts throws ArrayIndexOutOfBoundsException here, which the outer
			// catch prints.
			HostSystem masterHost = clusterHosts[0];
			for (HostSystem host : clusterHosts) {
				list.add(host);
			}
			System.out.println(name + ": Starting HBA and VMFS rescans");
			System.out.println(name + ": Starting resignatures");

			// Query the first host of the cluster for unresolved LUNS
			HostUnresolvedVmfsVolume[] resVolumes = new HostUnresolvedVmfsVolume[0];
			// Specs for the volumes that can be resignatured
			ArrayList<HostUnresolvedVmfsResolutionSpec> resSpecs = new ArrayList<HostUnresolvedVmfsResolutionSpec>();
			HostStorageSystem hss = null;
			// Starts as an empty array so that, if the resolve call throws, the result loop below
			// runs zero times.
			HostUnresolvedVmfsResolutionResult[] results = new HostUnresolvedVmfsResolutionResult[0];
			try {
				// grab the datastore system from the host.
				HostDatastoreSystem hdss = masterHost.getHostDatastoreSystem();
				// grab the storage system from the host.
				hss = masterHost.getHostStorageSystem();
				// now grab the array of UnresolvedVmfsVolumes from the Host
				// datastore systems
				System.out.println(name + ": Querying " + masterHost.getName()
						+ " for unresolved VMFS Volumes");
				// If this call throws, resVolumes stays the empty array. The loop then adds no
				// specs, and an empty spec array is still sent to resolve; only a null return
				// leads to the "No unresolved volumes" branch.
				resVolumes = hdss.queryUnresolvedVmfsVolumes();
			} catch (Exception iee) {
				System.out.println("Error Querying Unrsolved Volumes in " + name
						+ ":");
				iee.printStackTrace();
			}
			// check to see if there are unresolved volumes on the current host
			if (resVolumes != null) {
				// go through the volumes
				for (HostUnresolvedVmfsVolume resVolume : resVolumes) {
					// Print out some info on the unresolved volume
					System.out.print(name + ": VMFS UUID/label: "
							+ resVolume.getVmfsUuid() + "/"
							+ resVolume.getVmfsLabel() + " : ");
					// Get any extents this Unresolved volume thinks it has.
					HostUnresolvedVmfsExtent[] resExtents = resVolume
							.getExtent();

					// For a volume that cannot be resolved, the cause is reported in a fixed
					// order: incomplete extents first, then multiple copies, then more than one
					// extent. If none applies, only "cannot resignature" is printed.
					boolean resolvable = resVolume.getResolveStatus().resolvable;
					if (!resolvable) {
						if (resVolume.getResolveStatus().incompleteExtents) {
							System.out.print("some extents missing");
						} else if (resVolume.getResolveStatus().multipleCopies) {
							System.out.print("duplicate extents found");
						} else {
							if (resExtents.length > 1) {
								System.out.print("extra extents found");
							}
						}
						// the volume cannot be used.
						System.out.println(" cannot resignature");
					} else {
						// the volume is ok, so create the resolveSpec.
						// this object tells the storage system what to do.
						HostUnresolvedVmfsResolutionSpec resSpec = new HostUnresolvedVmfsResolutionSpec();
						// get the devicePath for thsi unresolved volumes extent
						// so we can add it to this resolution object.
						String device = resExtents[0].getDevicePath();
						// Only the first extent's device path goes into the spec, so a one-extent
						// volume yields a one-element array.
						String[] devices = { device };
						// add the devices to the spec
						resSpec.setExtentDevicePath(devices);

						// specify we wish to resignature the volume
						resSpec.setUuidResolution("resignature");

						// add this spec to a list because we are going to do
						// all of them together.
						resSpecs.add(resSpec);
						// The "resignature" resolution asks the host to give the volume a new VMFS
						// signature instead of mounting it under its existing one.
						System.out.println("resignaturing");
					}
				}
				// now we are going to resolve all of the volumes together ...
				try {
					// convert array list to array
					results = hss.resolveMultipleUnresolvedVmfsVolumes(resSpecs
							.toArray(new HostUnresolvedVmfsResolutionSpec[resSpecs
									.size()]));
				} catch (Exception iee) {
					System.out.println("Error Resolving Volumes on " + name
							+ ":");
					iee.printStackTrace();
				}

				if (results != null) {
					// check the results to make sure there were no faults.
					for (HostUnresolvedVmfsResolutionResult result : results) {
						// Only failed results are printed; a successful resolution produces no
						// output.
						if (result.getFault() != null) {
							System.out.println("\tResignature failed: "
									+ result.getFault().localizedMessage);
						}
					}
				}
			} else {
				System.out.println(name + ": No unresolved volumes found");
			}
			System.out.println(name + ": Starting rescans");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each regex it records a Folder whose name matches and whose second child type is
	 * Datastore. It then groups, by name pattern, the datastores that hosts see under a parent
	 * named "datastore". Finally it moves every datastore under such a parent into the folder for
	 * its group.
	 */
	private void moveDSOLD2(String[] datastoreRegex) {
		try {
			HashMap<String, Map<String, Datastore>> dsMap = new HashMap<String, Map<String, Datastore>>();
			ManagedEntity entities[];

			System.out.println("Starting Moves");
			for (String filter : datastoreRegex) {
				// these references are looked up but their values are not used
				String uuid = dcs.getParent().getMOR().getVal();
				uuid = dcs.getMOR().getVal();
				ManagedObjectReference mor = (ManagedObjectReference) dcs
						.getPropertyByPath("datastoreFolder");
				uuid = mor.getVal();
				ManagedEntity mgd = new InventoryNavigator(dcs)
						.searchManagedEntity(Datastore.class.getSimpleName(),
								"group-s41");

				entities = new InventoryNavigator(dcs).searchManagedEntities(Folder.class.getSimpleName());
				for (ManagedEntity ent : entities) {
					if (ent instanceof Folder) {
						System.out.println("FOLDER:" + ent.getName());
						if (ent.getName().matches(filter)) {
							String[] types = ((Folder) ent).getChildType();
							// matches with a plain word works as an exact comparison, so the
							// folder's second child type must be exactly "Datastore".
							if (types[1].matches(Datastore.class.getSimpleName())) {
								folderRef.put(filter, (Folder) ent);
							}
						}
					}
				}
			}
			entities = new InventoryNavigator(dcs)
					.searchManagedEntities(new String[][] { { "HostSystem" } }, true);
			for (ManagedEntity ent : entities) {
				if (ent instanceof HostSystem) {
					HostSystem host = (HostSystem) ent;
					Datastore[] stores = host.getDatastores();
					for (Datastore ds : stores) {
						if (ds != null) {
							String type = ds.getParent().getName();
							String name = ds.getName();
							// Only datastores whose parent is named exactly "datastore" are
							// grouped; those already in another folder are left alone.
							if (type.equals("datastore")) {
								Task task = null;
								System.out.print("Moving " + name + " : ");
																	
								// The patterns are checked in order, so the first hit wins: a name
								// holding both HE1 and SSRV goes to HE1DR. For example, "X_HE2_01"
								// fails the HE1 test, then matches "(.*)HE2(.*)" and is grouped
								// under HE2DR.
								if (name.matches("(.*)HE1(.*)")) {
									System.out.println("HE1DR" + ":" + name);
									addMoveItem(dsMap, "HE1DR", ds);
								} else if (name.matches("(.*)HE2(.*)")) {
									System.out.println("HE2DR" + ":" + name);
									addMoveItem(dsMap, "HE2DR", ds);
								} else if (name.matches("(.*)HE3(.*)")) {
									System.out.println("HE3DR" + ":" + name);
									addMoveItem(dsMap, "HE3DR", ds);
								} else if (name.matches("(.*)SSRV(.*)")
										|| name.matches("(.*)WCLSS(.*)")
										|| name.matches("(.*)WCWSS(.*)")
										|| name.matches("(.*)WCBIMON(.*)")
										|| name.matches("(.*)WCDB(.*)")) {
									System.out.println("SSRVDR" + ":" + name);
									addMoveItem(dsMap, "SSRVDR", ds);
								} else {
									System.out.println("no target folder identified for "
											+ name);
								}
							}
						}
					}
				}
			}

			// Searches every Datastore entity under dcs, which is a separate pass from the
			// per-host grouping above.
			for (ManagedEntity ent : new InventoryNavigator(dcs).searchManagedEntities(Datastore.class.getSimpleName())) {
				ManagedEntity parent = ent.getParent();
				String type = parent.getName();
				// With no regex metacharacters, matches("datastore") is the same as an exact name
				// comparison.
				if (type.matches("datastore")) {
					Task task = null;
					System.out.print("Moving " + ent.getName() + " : ");
					if (ent.getName().matches("(.*)HE1(.*)")) {
						System.out.println("HE1DR");
						task = folderRef.get("HE1DR").moveIntoFolder_Task(
								new ManagedEntity[] { ent });
					} else if (ent.getName().matches("(.*)HE2(.*)")) {
						System.out.println("HE2DR");
						task = folderRef.get("HE2DR").moveIntoFolder_Task(
								new ManagedEntity[] { ent });
					} else if (ent.getName().matches("(.*)HE3(.*)")) {
						System.out.println("HE3DR");
						task = folderRef.get("HE3DR").moveIntoFolder_Task(
								new ManagedEntity[] { ent });
					} else if (ent.getName().matches("(.*)SSRV(.*)")
							|| ent.getName().matches("(.*)WCLSS(.*)")
							|| ent.getName().matches("(.*)WCWSS(.*)")
							|| ent.getName().matches("(.*)WCBIMON(.*)")
							|| ent.getName().matches("(.*)WCDB(.*)")) {
						System.out.println("SSRVDR");
						task = folderRef.get("SSRVDR").moveIntoFolder_Task(
								new ManagedEntity[] { ent });
					} else {
						System.out.println("no target folder identified");
					}
					if (task != null) {
						String error = "";
						String resultTxt = "";
						// The reason is read before the wait and the result after it, so the
						// result is the one from the finished move.
						if (task.getTaskInfo().getReason() != null) {
							error = task.getTaskInfo().getReason()
									.toString();
						}
						System.out.println("Move reason:" + error);
						task.waitForTask();
						if (task.getTaskInfo().getResult() != null) {
							Object result = task.getTaskInfo().getResult();
							// A String result is used as it is, and any other object is logged
							// through toString.
							if (result instanceof String) {
								resultTxt = (String) result;
							} else {
								resultTxt = result.toString();
							}
						}
						System.out.println("Result:" + resultTxt);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a two-level map from group key to datastore name to datastore, creating each inner
	 * map on its first use. The first datastore seen under a name is kept. For example, if two
	 * hosts both report "X_HE1", the second call prints SKIPPED DUP:X_HE1 and changes nothing.
	 */
	private void addMoveItem(
			Map<String, Map<String, Datastore>> local, String key,
			Datastore store) {
		String name = store.getName();
		Map<String,Datastore> dsMap = local.get(key);
		if (dsMap == null) {
			dsMap = new HashMap<String, Datastore>();
			local.put(key, dsMap);
		}
		if (!dsMap.containsKey(name)) {
			dsMap.put(name, store);
		} else {
			System.out.println("SKIPPED DUP:"+name);
		}
	}

	/**
	 * For each filter, every host's datastores are checked, and any parent Folder whose name
	 * matches is stored under that filter. A later match overwrites an earlier one. The move pass
	 * then works the same way as in moveDSOLD2.
	 */
	private void moveDSOLD(String[] args) {
		try {
			ManagedEntity entities[];
			System.out.println("Starting Moves");
			for (String filter : args) {
				entities = new InventoryNavigator(dcs)
						.searchManagedEntities(new String[][] { { "HostSystem" } }, true);
				for (ManagedEntity ent : entities) {
					if (ent instanceof HostSystem) {
						HostSystem host = (HostSystem) ent;
						String types = "";
						String name = host.getName();
						
						Datastore[] stores = host.getDatastores();
						for (Datastore ds : stores) {
							ManagedEntity type = ds.getParent();
							if (type instanceof Folder) {
								System.out.println("FOLDER:" + (type.getName()));
								if (type.getName().matches(filter)) {
									folderRef.put(filter, (Folder) type);
								}
							}
						}
						// The check sits inside the host loop, so the warning can repeat for each
						// host visited before a match is found.
						if (!folderRef.containsKey(filter)) {
							System.out.println("Warning: Could not find datastore folder for " + filter);
						}							
						// types is never assigned, so this prints "Datastore:/" followed by the
						// host name.
						System.out.println("Datastore:"+types+"/"+name);
					}
				}
			}

			for (ManagedEntity ent : new InventoryNavigator(dcs).searchManagedEntities(Datastore.class.getSimpleName())) {
				ManagedEntity parent = ent.getParent();
				String type = parent.getName();
				if (type.matches("datastore")) {
					Task task = null;
					System.out.print("Moving " + ent.getName() + " : ");
					if (ent.getName().matches("(.*)HE1(.*)")) {
						System.out.println("HE1DR");
						task = folderRef.get("HE1DR").moveIntoFolder_Task(
								new ManagedEntity[] { ent });
					} else if (ent.getName().matches("(.*)HE2(.*)")) {
						System.out.println("HE2DR");
						task = folderRef.get("HE2DR").moveIntoFolder_Task(
								new ManagedEntity[] { ent });
					} else if (ent.getName().matches("(.*)HE3(.*)")) {
						System.out.println("HE3DR");
						task = folderRef.get("HE3DR").moveIntoFolder_Task(
								new ManagedEntity[] { ent });
					} else if (ent.getName().matches("(.*)SSRV(.*)")
							|| ent.getName().matches("(.*)WCLSS(.*)")
							|| ent.getName().matches("(.*)WCWSS(.*)")
							|| ent.getName().matches("(.*)WCBIMON(.*)")
							|| ent.getName().matches("(.*)WCDB(.*)")) {
						System.out.println("SSRVDR");
						task = folderRef.get("SSRVDR").moveIntoFolder_Task(
								new ManagedEntity[] { ent });
					} else {
						System.out.println("no target folder identified");
					}
					if (task != null) {
						String error = "";
						String resultTxt = "";
						if (task.getTaskInfo().getReason() != null) {
							error = task.getTaskInfo().getReason().toString();
						}
						System.out.println("Move reason:" + error);
						task.waitForTask();
						if (task.getTaskInfo().getResult() != null) {
							Object result = task.getTaskInfo().getResult();
							if (result instanceof String) {
								resultTxt = (String) result;
							} else {
								resultTxt = result.toString();
							}
						}
						System.out.println("Result:" + resultTxt);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each host gets an HBA rescan and then a VMFS rescan, so new devices are found before volumes
	 * are searched for on them. A failure on one host is printed, and the loop moves on to the
	 * next host.
	 */
	private void rescanOLD(ArrayList<HostSystem> list) {
		Iterator<HostSystem> itr;
		itr = list.iterator();
		while (itr.hasNext()) {
			HostSystem handle = itr.next();
			try {
				HostStorageSystem hss = handle.getHostStorageSystem();
				hss.rescanAllHba();
				hss.rescanVmfs();
			} catch (Exception e) {
				System.out.println("Error rescanning on " + handle + ":");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Always returns the fixed default environment constant.
	 */
	@Override
	protected EsxEnvironment getEnvironment() {
		return EsxEnvironment.ESX_DEFAULT_ENV;
	}
}
