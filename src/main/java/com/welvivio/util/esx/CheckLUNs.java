/*
 * Command-line tool working through the vim25 API: it connects with credentials from the
 * VI_USERNAME and VI_PASSWORD environment variables, finds the datacenter named "IC", and lists
 * its hosts and datastores. For each configured cluster it then runs, one after another on the
 * calling thread, a task with its own session that rescans host storage, lists unresolved VMFS
 * volumes and builds resignature specs for those marked resolvable. moveDataStores files
 * datastores left in the top "datastore" folder into group folders chosen by name pattern. main
 * performs the listings and cluster checks, then logs out.
 */
package com.welvivio.util.esx;

import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.HostFileSystemMountInfo;
import com.vmware.vim25.HostFileSystemVolume;
import com.vmware.vim25.HostFileSystemVolumeInfo;
import com.vmware.vim25.HostMountInfo;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostUnresolvedVmfsExtent;
import com.vmware.vim25.HostUnresolvedVmfsResolutionResult;
import com.vmware.vim25.HostUnresolvedVmfsResolutionSpec;
import com.vmware.vim25.HostUnresolvedVmfsVolumeResolveStatus;
import com.vmware.vim25.HostUnresolvedVmfsVolume;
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
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CheckLUNs {
	/**
	 * Endpoint for both the constructor's session and every per-cluster task's session.
	 */
	private static final String sdkURL = "https://vcenter.example/sdk";
	
	/**
	 * Cluster names processed in array order by findLUNs, one task each.
	 */
	private static final String[] clusters = {"DSHE1DR","DSHE2DR","DSHE3DR","DSSRVDR"};
	/**
	 * Folder names that moveDataStores looks up and keys folderRef by.
	 */
	private static final String[] dsFolders = {"HE1DR","HE2DR","HE3DR","SSRVDR"};
	/**
	 * Filled by moveDataStores, mapping a folder name to its Folder.
	 */
	HashMap<String, Folder> folderRef; 
	protected ServiceInstance si = null;
	/**
	 * The "IC" datacenter found at construction; all instance lookups start from it.
	 */
	protected ManagedEntity dcs = null;
	
	/**
	 * Exits the JVM with status 1 when either credential variable is missing, before connecting; a
	 * failed connection or absent "IC" datacenter raises IllegalArgumentException instead.
	 */
	public CheckLUNs() throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException {
		System.out.println("CheckLUNs::CheckLUNs()...");
		folderRef = new HashMap<String, Folder>();
		
        if(System.getenv("VI_USERNAME") == null || System.getenv("VI_PASSWORD") == null ){
            System.err.println("Set the VI_USERNAME and VI_PASSWORD environment variables before use");
            System.exit(1);
        }
        
		si = getServiceInstance(System.getenv("VI_USERNAME"), System.getenv("VI_PASSWORD"));

		if (si != null) {
			Folder rootFolder = si.getRootFolder();
			
			// Looks below the root folder for a Datacenter named "IC"; null means none was found.
			dcs = new InventoryNavigator(rootFolder).searchManagedEntity("Datacenter", "IC");
			if (dcs == null) {
				throw new IllegalArgumentException("No DataCenter Found in IC");
			}
		} else {
			throw new IllegalArgumentException("Service connection failed to " + sdkURL);
		}
		
		
	}
	
	/**
	 * Returns null instead of throwing when the session cannot be opened; the error is printed.
	 */
	public static ServiceInstance getServiceInstance(String vc_username, String vc_passwd) {
		ServiceInstance si=null;
		try
		{
			si = new ServiceInstance(  
					new URL(sdkURL), vc_username, vc_passwd, false);
			
		} catch (Exception e) {
			System.out.println("Error while establishing VMWare session:");	
			e.printStackTrace();
		}
		return si;
	}

	/**
	 * For each host, prints its datastores, file-system mounts and SCSI LUNs, then rescans; a
	 * failure on one host is printed and the loop moves on to the next host.
	 */
	private static void rescan(ArrayList<HostSystem> systems){
		for(HostSystem host : systems ){
			try{
				HostStorageSystem storage = host.getHostStorageSystem();
				Datastore[] stores = host.getDatastores();
				if(stores != null){
					for(Datastore ds : stores){
						System.out.println("DataStore:"+ds.getName());
					}
				}
				HostFileSystemVolumeInfo fs = storage.getFileSystemVolumeInfo();
				if(fs != null){
					HostFileSystemMountInfo[] infos =  fs.getMountInfo();
					if(infos != null){
						for(HostFileSystemMountInfo info : infos){
							HostMountInfo mountinfo = info.getMountInfo();
							if(mountinfo != null)
								System.out.println("mount info["+mountinfo.getInaccessibleReason()+"]:"+mountinfo.getPath()+"("+mountinfo.getMounted()+")");
							
							HostFileSystemVolume vol = info.getVolume();
							if(vol != null)
								System.out.println("vol info:"+vol.getName()+"("+vol.getType()+")");
						}
					}
				}
				HostStorageDeviceInfo sinfo = storage.getStorageDeviceInfo();
				if(sinfo != null){
					// A host with no LUN list prints "LUN MISSING" but is still rescanned below.
					ScsiLun[] luns = sinfo.getScsiLun();	
					if(luns != null){
						for(ScsiLun lun : luns){
							System.out.println(lun.getDisplayName()+":"+lun.getCanonicalName());
						}					
					}else {
						System.out.println("LUN MISSING");
					}

				}


				// HBAs are rescanned before VMFS so the volume rescan covers devices the HBA
				// rescan just found.
				storage.rescanAllHba();
				storage.rescanVmfs();
			} catch (Exception e) {
				System.out.println("Error rescanning on " + host + ":");	
				e.printStackTrace();
			}	
		}// for
		
	} // rescans HBAs, VMFS

	/**
	 * Each cluster task opens and closes its own session, so the constructor's session serves only
	 * the two listings and is closed last.
	 */
	public static void main(String[] args) throws Exception{
		CheckLUNs tester = new CheckLUNs();
		tester.getExistingHostSystems();
		tester.getExistingDataStores();
		tester.findLUNs();
		tester.closeConnection();
	}
	/**
	 * Logs out only the constructor's session; per-cluster sessions are closed by their tasks.
	 */
	public void closeConnection(){
		if(si != null)si.getServerConnection().logout();
	}
	/**
	 * Runs in two phases: map each dsFolders name to a datacenter folder, then move each datastore
	 * whose parent is named "datastore" into the folder picked by its name. Any exception ends the
	 * whole method and is printed.
	 */
	public void moveDataStores(){
        try {
        	System.out.println("Starting Moves");
            for (String folderToken : dsFolders) {
                // Lists every datastore once per token for the log only; the mapping does not use
                // it.
                ManagedEntity[] folders = new InventoryNavigator(dcs).searchManagedEntities("Datastore");
        		if (folders != null && folders.length > 0) {
        			for (ManagedEntity folder : folders) {
        				System.out.println("Found DS:" + folder.getName());
        			}
        		}
	       		ManagedEntity[] foldersx = new InventoryNavigator(dcs).searchManagedEntities("Folder");
        		for (ManagedEntity folder : foldersx) {
       				// Index 1 of the child types decides a datastore folder; a folder with fewer
       				// than two child types throws, which is caught below and ends the method.
       				System.out.println("Checking folder:" + folderToken + " == " + folder.getName()+"("+((Folder)folder).getChildType()[1]+")");
        			
        			// matches treats the token as a full regular expression, so "HE1DR" matches
        			// only that exact name; if several folders match, the last one found is kept.
        			if (folder.getName().matches(folderToken) && ((Folder)folder).getChildType()[1].matches("Datastore")) {
        				folderRef.put(folderToken, (Folder)folder);
        			}
        		}
                
        		// An unmapped token only warns; a datastore later routed to it gets null from
        		// folderRef, the move throws and the method ends.
        		if (!folderRef.containsKey(folderToken)) {
        			System.out.println("Warning: Could not find datastore folder for " + folderToken);
        		}
            }

            ManagedEntity[] folders = new InventoryNavigator(dcs).searchManagedEntities("Datastore");
		
    		for (ManagedEntity folder : folders) {
   				System.out.println("Found Datastore: " + folder.getName());
    			// Only datastores still directly inside a folder named exactly "datastore" are
    			// moved.
    			if(folder.getParent().getName().matches("datastore")){
    				System.out.print("Moving "+folder.getName()+" : ");
    				// Patterns are tried in order, so a name containing both HE1 and SSRV goes to
    				// HE1DR; "DS_HE2_01" matches "(.*)HE2(.*)" and goes to HE2DR.
    				if(folder.getName().matches("(.*)HE1(.*)")){
    					System.out.println("HE1DR");
    					// The returned task is not awaited; the move finishes on the server side.
    					folderRef.get("HE1DR").moveIntoFolder_Task(new ManagedEntity[]{folder});
    				}else if(folder.getName().matches("(.*)HE2(.*)")){
    					System.out.println("HE2DR");
    					folderRef.get("HE2DR").moveIntoFolder_Task(new ManagedEntity[]{folder});
    				}else if(folder.getName().matches("(.*)HE3(.*)")){
    					System.out.println("HE3DR");
    					folderRef.get("HE3DR").moveIntoFolder_Task(new ManagedEntity[]{folder});
    				}else if(folder.getName().matches("(.*)SSRV(.*)") ||
    						folder.getName().matches("(.*)WCLSS(.*)")||
    						folder.getName().matches("(.*)WCWSS(.*)")||
    						folder.getName().matches("(.*)WCBIMON(.*)")||
    						folder.getName().matches("(.*)WCDB(.*)")){
    					System.out.println("SSRVDR");
    					folderRef.get("SSRVDR").moveIntoFolder_Task(new ManagedEntity[]{folder});
    				}else{
    					System.out.println("no target folder identified for "+folder.getName());
    				}
    			}
    		}
        }
        catch (Exception e) {
            e.printStackTrace();
        }
	}
	/**
	 * Calls run() directly rather than starting a thread, so clusters are handled one at a time.
	 */
	public void findLUNs() {
		for (String clusterName : clusters) {
			new findLUNs(clusterName).run();
		}
	}
	
	public Map<String, Datastore> getExistingDataStores(){
		return getExistingDataStores(dcs);
	}
	
	/**
	 * Null unless root's managed object type is "Datacenter".
	 */
	private Map<String, Datastore> getExistingDataStores(ManagedEntity root) {
		Map<String, Datastore> vals = null;
		
		if ("Datacenter".equals(root.getMOR().getType())) {
			vals = getExistingDataStores((Datacenter)root);
		}
		
		return vals;
	}


	/**
	 * Keyed by datastore name, keeping the first store seen when names repeat; prints each store's
	 * parent folder and the hosts that mount it.
	 */
	private Map<String, Datastore> getExistingDataStores(Datacenter mec) {
		Map<String, Datastore> vals = new HashMap<String, Datastore>();

		System.out.println("Searching for existing data stores");
		
		if (mec != null) {
		
			Datastore[] stores = mec.getDatastores();
			
			if (stores != null) {
				for (Datastore store : stores) {
					System.out.println("Discovered: " + store.getParent().getName() + "/" + store.getName());
					DatastoreHostMount[] hosts = store.getHost();
					if (hosts != null) {
						for (DatastoreHostMount host : hosts) {
							System.out.println("\t Mounted on: " + host.getMountInfo().getPath() + " ---> " +host.getKey().getVal() + "("+host.getKey().getType()+")");
						}
					}					
					
					if (!vals.containsKey(store.getName())) {
						vals.put(store.getName(), store);
					}
				}
			}
			
			System.out.println();
		}
		
		return vals;
	}
	
	public Map<String, HostSystem> getExistingHostSystems(){
		return getExistingHostSystems(dcs);
	}
	
	
	/**
	 * Null for a root that is not a datacenter, as with the datastore lookup.
	 */
	private Map<String, HostSystem> getExistingHostSystems(ManagedEntity root) {
		Map<String, HostSystem> vals = null;
		
		if ("Datacenter".equals(root.getMOR().getType())) {
			vals = getExistingHostSystems((Datacenter)root);
		}
		
		return vals;
	}
	

	/**
	 * Searches the whole datacenter subtree, keyed by host name with the first occurrence kept; a
	 * search error is printed and the hosts gathered so far are returned.
	 */
	private Map<String, HostSystem> getExistingHostSystems(Datacenter mec) {
		Map<String, HostSystem> vals = new HashMap<String, HostSystem>();

		if (mec != null) {

			try {
				ManagedEntity[] stores = new InventoryNavigator(mec).searchManagedEntities("HostSystem");
				if (stores != null) {
					for (ManagedEntity store : stores) {
						HostSystem host = (HostSystem)store;
						
						if (!vals.containsKey(host.getName())) {
							System.out.println("Found HostSystem:" + host.getName());
							vals.put(host.getName(), host);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return vals;
	}

	/**
	 * Rescans the hosts of one cluster and reports its unresolved VMFS volumes,
	 * using a session of its own.
	 */
	private static class findLUNs implements Runnable {

		/**
		 * Inside run a local variable with the same name shadows this field, hence this.cluster
		 * there.
		 */
		private String cluster = null;
		
		public findLUNs(String clusterName) {
			this.cluster = clusterName;
		}
		
		@Override
		public void run() {
			
			ArrayList<HostSystem> systems = new ArrayList<HostSystem>();
			HostSystem[] hostsystems = new HostSystem[0];
			// A separate session per task with the same credentials; it is logged out both on the
			// no-hosts return and at the end of run.
			ServiceInstance si = getServiceInstance(System.getenv("VI_USERNAME"), System.getenv("VI_PASSWORD"));
			Folder rootFolder = si.getRootFolder();
			// First we must locate the cluster
			try {
				System.out.println("Checking locating cluster: " + cluster);
				ManagedEntity dcs = new InventoryNavigator(rootFolder).searchManagedEntity("Datacenter", "IC");
				// If the cluster is absent the lookup gives null, getHosts throws, the error is
				// printed and hostsystems stays empty, leading to the no-hosts return.
				ManagedEntity cluster = new InventoryNavigator(dcs).searchManagedEntity("ClusterComputeResource", this.cluster);

				hostsystems = ((ClusterComputeResource)cluster).getHosts();
				ClusterComputeResource resource = (ClusterComputeResource)cluster;
				if (resource != null) {
					// The cluster's datastores and their types are printed for the log only.
					Datastore[] ds = resource.getDatastores();
					if(ds != null){
						System.out.println("Storage for cluster: " +  this.cluster);
						for(Datastore store : ds){
							System.out.println("\t" + store.getParent().getName() +"/" + store.getName() + ":" + store.getSummary().getType());
						}
					}
				}
			} catch (Exception e) {
				System.out.println("Error locating cluster " + cluster + ":");	
				e.printStackTrace();
			}
			// the unresolved volumes are queried through the first host of the cluster
			if (hostsystems.length == 0) {
				System.out.println( this.cluster + ": No hosts found");
				si.getServerConnection().logout();
				return;
			}
			HostSystem hs = hostsystems[0];
			// Every host goes into systems for rescanning and per-host reporting.
			for(HostSystem _hs : hostsystems ){
			 	System.out.println("Adding host for cluster: " +  this.cluster + ":" + _hs.getName());
			 	systems.add(_hs);
			}
			System.out.println( this.cluster + ": Starting HBA and VMFS rescans");	
			rescan(systems);

			System.out.println( this.cluster + ": Starting resignatures");	

			HostUnresolvedVmfsVolume[] volumes = new HostUnresolvedVmfsVolume[0];	
			ArrayList<HostUnresolvedVmfsResolutionSpec> resolvable = new ArrayList<HostUnresolvedVmfsResolutionSpec>();
			HostUnresolvedVmfsResolutionResult[] results = new HostUnresolvedVmfsResolutionResult[0];	
			try {
				// This pass only prints each host's unresolved volumes and incomplete-extent flag;
				// its results are not kept.
				for(HostSystem host : systems){
					HostDatastoreSystem hostDatastoreSystem = host.getHostDatastoreSystem();
					host.getHostStorageSystem();
					System.out.println( this.cluster + ": Check Querying " + host + " for unresolved VMFS Volumes");	

					HostUnresolvedVmfsVolume[] hostVolumes = hostDatastoreSystem.queryUnresolvedVmfsVolumes();
					if(hostVolumes != null){
						for(HostUnresolvedVmfsVolume vol : hostVolumes){
							System.out.println("\t"+vol.getVmfsLabel()+" IncompleteExtents:" + vol.getResolveStatus().getIncompleteExtents());
						}
					}
					
				}
				
				HostDatastoreSystem hostDatastoreSystem = hs.getHostDatastoreSystem();
				hs.getHostStorageSystem();
				System.out.println( this.cluster + ": Querying " + hs.getName() + " for unresolved VMFS Volumes");	

				// Only the first host's answer drives the decisions below; on error volumes stays
				// an empty array, so the loop does nothing and "No unresolved volumes found" is
				// not printed.
				volumes = hostDatastoreSystem.queryUnresolvedVmfsVolumes();
			} catch (Exception e) {
				System.out.println("Error Querying Unrsolved Volumes in " + cluster + ":");	
				e.printStackTrace();
			}

			if (volumes != null) {
				for (HostUnresolvedVmfsVolume vmfsVolume : volumes) {
					System.out.print( this.cluster + ": VMFS UUID/label: " + vmfsVolume.getVmfsUuid() + "/" + vmfsVolume.getVmfsLabel() + " : ");
					HostUnresolvedVmfsExtent[] extents = vmfsVolume.getExtent();	// get corresponding datasets
					
					HostUnresolvedVmfsVolumeResolveStatus status = vmfsVolume.getResolveStatus();
					// Reasons are checked in order: incomplete extents, multiple copies, then more
					// than one extent; if none applies the reason stays empty before " cannot
					// resignature".
					String skip = "";
					if (!status.resolvable) {
						if (status.incompleteExtents) {
							skip = "some extents missing";
						} else if (status.multipleCopies) {
							skip = "duplicate extents found";
						} else if (extents.length > 1) {
							skip = "extra extents found";
						}
						
						System.out.println(skip + " cannot resignature");
					} else {
						// A resolvable volume gets a spec naming only its first extent's device
						// path with "resignature" as the UUID resolution; specs collect in
						// resolvable.
						HostUnresolvedVmfsResolutionSpec spec = new HostUnresolvedVmfsResolutionSpec();
						spec.setExtentDevicePath(new String[] { extents[0].getDevicePath() });
						
						spec.setUuidResolution("resignature");
						
						resolvable.add(spec);
						System.out.println("resignaturing");
					}
				}
				
				// the volumes are not actually resolved, so there are no results to report
				try{
					results = null;
				}catch(Exception e){
					System.out.println("Error Resolving Volumes on " + cluster + ":");	
					e.printStackTrace();
				}

				

				// Prints the fault message of each failed result; skipped while results is null.
				if (results != null) {
					for (HostUnresolvedVmfsResolutionResult res : results) {
						if (res.getFault() != null) {
							System.out.println(
								"\tResignature failed: " +
								res.getFault().localizedMessage);
						}
					}
				}
			}else{
				System.out.println( this.cluster + ": No unresolved volumes found");
			}
			System.out.println( this.cluster + ": Starting rescans");	
			// A second rescan of all hosts follows the resignature step.
			rescan(systems);
			si.getServerConnection().logout();
		}// run
	}// task class
	
}
