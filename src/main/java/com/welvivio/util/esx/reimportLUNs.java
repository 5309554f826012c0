/*
 * Resignatures unresolved VMFS volumes for four named clusters, then files datastores into
 * per-cluster folders through the vim25 API. For each cluster, findLUNs logs in with VI_USERNAME
 * and VI_PASSWORD, rescans every host, asks the first host for unresolved volumes, resolves the
 * resolvable ones in one batch, rescans again and logs out. main runs these one cluster after
 * another on its own thread, then uses its own session to find the target folders and move
 * datastores out of the default "datastore" folder by name pattern.
 */
package com.welvivio.util.esx;

import com.vmware.vim25.HostUnresolvedVmfsExtent;
import com.vmware.vim25.HostUnresolvedVmfsResolutionResult;
import com.vmware.vim25.HostUnresolvedVmfsResolutionSpec;
import com.vmware.vim25.HostUnresolvedVmfsVolume;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreSystem;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class reimportLUNs {

	/**
	 * Handles one cluster per run, with its own login and logout.
	 */
	private static class findLUNs implements Runnable {
		private String cluster;

		public findLUNs(String cluster) {
			this.cluster = cluster;
		}

		public void run() {
			ArrayList<HostSystem> systems = new ArrayList<HostSystem>();
			ArrayList<HostUnresolvedVmfsResolutionSpec> rSpecs = new ArrayList<HostUnresolvedVmfsResolutionSpec>();
			HostUnresolvedVmfsVolume[] volumes = {};
			HostUnresolvedVmfsResolutionResult[] results = {};
			HostStorageSystem hostStorage = null;
			HostDatastoreSystem store = null;
			ClusterComputeResource comp = null;
			HostSystem[] hosts = {};
			HostSystem host = null;

			ServiceInstance serviceInstance = getServiceInstance(System.getenv("VI_USERNAME"), System.getenv("VI_PASSWORD"));
			Folder rootFolder = serviceInstance.getRootFolder();
			try {
				ManagedEntity dataCenter = new InventoryNavigator(rootFolder).searchManagedEntity("Datacenter", "IC");
				// If the cluster is not found, comp is null and getHosts throws inside this try,
				// leaving hosts empty so the early return below fires.
				comp = (ClusterComputeResource) new InventoryNavigator(dataCenter).searchManagedEntity("ClusterComputeResource", this.cluster);
				hosts = comp.getHosts();
			} catch (Exception err) {
				System.out.println("Error locating cluster " + this.cluster + ":");
				err.printStackTrace();
			}

			if (hosts.length == 0) {
				System.out.println(this.cluster + ": No hosts found");
				serviceInstance.getServerConnection().logout();
				return;
			}
			// Only the first host queries and resolves volumes; every host is rescanned before and
			// after.
			host = hosts[0];

			for (HostSystem h : hosts) {
				systems.add(h);
			}

			System.out.println(this.cluster + ": Starting HBA and VMFS rescans");
			// Rescanning first lets the query below see devices presented since the last scan.
			rescan(systems);

			System.out.println(this.cluster + ": Starting resignatures");
			try {
				store = host.getHostDatastoreSystem();
				hostStorage = host.getHostStorageSystem();
				System.out.println(this.cluster + ": Querying " + host.getName() + " for unresolved VMFS Volumes");
				volumes = store.queryUnresolvedVmfsVolumes();
			} catch (Exception err) {
				System.out.println("Error Querying Unrsolved Volumes in " + this.cluster + ":");
				err.printStackTrace();
			}

			// An empty array still reaches the batch call below with zero specs; only a null
			// result takes the else branch.
			if (volumes != null) {
				for (HostUnresolvedVmfsVolume v : volumes) {
					System.out.print(this.cluster + ": VMFS UUID/label: " + v.getVmfsUuid() + "/" + v.getVmfsLabel() + " : ");
					HostUnresolvedVmfsExtent[] extents = v.getExtent();
					// For an unresolvable volume the first matching reason is printed; if none of
					// the three checks holds, only "cannot resignature" appears.
					if (!v.getResolveStatus().resolvable) {
						if (v.getResolveStatus().incompleteExtents)
							System.out.print("some extents missing");
						else if (v.getResolveStatus().multipleCopies)
							System.out.print("duplicate extents found");
						else if (extents.length > 1)
							System.out.print("extra extents found");
						System.out.println(" cannot resignature");
					} else {
						HostUnresolvedVmfsResolutionSpec rSpec = new HostUnresolvedVmfsResolutionSpec();
						// Only the first extent's device path goes into the spec.
						String devicePath = extents[0].getDevicePath();
						rSpec.setExtentDevicePath(new String[] { devicePath });
						// Resignaturing gives the volume a new VMFS signature instead of mounting
						// it with its existing one.
						rSpec.setUuidResolution("resignature");
						rSpecs.add(rSpec);
						System.out.println("resignaturing");
					}
				}
				try {
					// All specs go to the host in one call; if it throws, results keeps its empty
					// initial value.
					results = hostStorage.resolveMultipleUnresolvedVmfsVolumes(rSpecs.toArray(new HostUnresolvedVmfsResolutionSpec[rSpecs.size()]));
				} catch (Exception err) {
					System.out.println("Error Resolving Volumes on " + this.cluster + ":");
					err.printStackTrace();
				}

				if (results != null) {
					for (HostUnresolvedVmfsResolutionResult r : results) {
						// Only per-volume faults are printed; successful resolutions produce no
						// output.
						if (r.getFault() != null) {
							System.out.println("	Resignature failed: " + r.getFault().getLocalizedMessage());
						}
					}
				}
			} else {
				System.out.println(this.cluster + ": No unresolved volumes found");
			}
			System.out.println(this.cluster + ": Starting rescans");
			// Second rescan so every host in the cluster sees the resignatured volumes.
			rescan(systems);

			serviceInstance.getServerConnection().logout();
		}

	}
	
	
	

/**
* logs in to the vCenter and returns the serviceInstance object
* 
* @param username
* @param password
* @return
*/
private static ServiceInstance getServiceInstance(String username, String password) {
    // Returns null when login or URL creation fails, after printing the stack trace.
    ServiceInstance si = null;
    try {
        si = new ServiceInstance(new URL("https://vsphere-host.example/sdk"), username, password, false);
    } catch (Exception ex) {
        // exception is thrown when login fails
        System.out.println("Error while establishing VMWare session:");
        ex.printStackTrace();
    }
    return si;
}

	/**
	 * Errors are caught per host, so one failing host does not stop the rest; the HBA rescan runs
	 * before the VMFS rescan.
	 */
	private static void rescan(ArrayList<HostSystem> hosts) {
		HostStorageSystem hostStorage;

		for (HostSystem h : hosts) {
			try {
				hostStorage = h.getHostStorageSystem();
				hostStorage.rescanAllHba();
				hostStorage.rescanVmfs();
			} catch (Exception err) {
				System.out.println("Error rescanning on " + h + ":");
				err.printStackTrace();
			}
		}
	}

	public static void main(String[] args) throws Exception {

		String[] clusters = { "DSHE1DR", "DSHE2DR", "DSHE3DR", "DSSRVDR" };
		HashMap<String, Folder> folders = new HashMap<String, Folder>();

		ArrayList<Thread> threads = new ArrayList<Thread>();
		ServiceInstance serviceInstance = null;
		// Exits with status 1 if either credential variable is missing.
		if (System.getenv("VI_USERNAME")==null || System.getenv("VI_PASSWORD")==null){
			System.err.println("Set the VI_USERNAME and VI_PASSWORD environment variables before use");
			System.exit(1);;
		}
		serviceInstance = getServiceInstance(System.getenv("VI_USERNAME"), System.getenv("VI_PASSWORD"));
		Folder rootFolder = serviceInstance.getRootFolder();
		ManagedEntity dataCenter = new InventoryNavigator(rootFolder).searchManagedEntity("Datacenter", "IC");
		ManagedEntity[] datastores;
		ManagedEntity[] folderlist;
		if (dataCenter==null) return;


		// Re-register all the LUNs
		for (String cluster : clusters) {
			// Calling run directly keeps the clusters sequential on the main thread.
			new findLUNs(cluster).run();
		}

		
		// Move the LUNs into the appropriate folders
		System.out.println("Starting Moves");

		String[] findfolders = { "HE1DR", "HE2DR", "HE3DR", "SSRVDR" };
		for (String name : findfolders) {
			// String.matches needs a whole-string match, so the folder name must equal the entry
			// exactly; it qualifies only if its second child type is "Datastore", and if several
			// qualify the last one found is kept.
			folderlist = new InventoryNavigator(dataCenter).searchManagedEntities("Folder");
			for (ManagedEntity f : folderlist) {
				if (f.getName().matches(name)) {
					if (((Folder) f).getChildType()[1].matches("Datastore")) {
						folders.put(name, (Folder) f);
					}
				}
			}
			// Datastores for a name without a folder are still printed below but not moved.
			if (!folders.containsKey(name)) {
				System.out.println("Warning: Could not find datastore folder for " + name);
			}
		}

		datastores = new InventoryNavigator(dataCenter).searchManagedEntities("Datastore");
		for (ManagedEntity ds : datastores) {

			// Only datastores whose parent is named exactly "datastore" are moved; ones already in
			// another folder are left alone.
			if (ds.getParent().getName().matches("datastore")) {
				System.out.print("Moving " + ds.getName() + " : ");
				// Patterns are tried in order and the first match wins, so a name containing both
				// HE1 and SSRV goes to HE1DR.
				if (ds.getName().matches("(.*)HE1(.*)")) {
					System.out.println("HE1DR");
					// moveIntoFolder_Task returns a task that is not waited on.
					if (folders.get("HE1DR") != null) folders.get("HE1DR").moveIntoFolder_Task(new ManagedEntity[] { ds });
				} else if (ds.getName().matches("(.*)HE2(.*)")) {
					System.out.println("HE2DR");
					if (folders.get("HE2DR") != null) folders.get("HE2DR").moveIntoFolder_Task(new ManagedEntity[] { ds });
				} else if (ds.getName().matches("(.*)HE3(.*)")) {
					System.out.println("HE3DR");
					if (folders.get("HE3DR") != null) folders.get("HE3DR").moveIntoFolder_Task(new ManagedEntity[] { ds });
				} else if (ds.getName().matches("(.*)SSRV(.*)") || ds.getName().matches("(.*)WCLSS(.*)") || ds.getName().matches("(.*)WCWSS(.*)") || ds.getName().matches("(.*)WCBIMON(.*)") || ds.getName().matches("(.*)WCDB(.*)")) {
					System.out.println("SSRVDR");
					if (folders.get("SSRVDR") != null) folders.get("SSRVDR").moveIntoFolder_Task(new ManagedEntity[] { ds });
				} else {
					System.out.println("no target folder identified");
				}
			}
		}
		// Ends main's session.
		serviceInstance.getServerConnection().logout();
	}
}
