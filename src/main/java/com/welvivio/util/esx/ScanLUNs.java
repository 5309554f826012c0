/*
 * Connects to a VMware vSphere SDK endpoint using the VI_USERNAME and VI_PASSWORD environment
 * variables, finds the datacenter named "IC", and prints reports on its hosts and storage. The
 * main path first prints the VM definitions read from a CSV file under the esx.root system
 * property. It then collects every host into maps keyed by name, managed-object id and
 * parent-entity name, prints the SCSI adapter, target and LUN topology of each parent group, and
 * logs out. Other members rescan host HBAs and VMFS volumes, list unresolved VMFS volumes and
 * build resignature specs, file datastores into named folders by name pattern, and map datastores
 * by name or mount path. An instance holds one session and the datacenter entity, both set in the
 * constructor, so closeConnection belongs after every query that uses them.
 */
package com.welvivio.util.esx;

import com.welvivio.util.esx.model.DefinedVM;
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
import com.vmware.vim25.TaskFilterSpec;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance owns the one SDK session opened by its constructor; the nested findLUNs worker
 * opens and closes a separate session of its own.
 */
public class ScanLUNs {
	
	/// URL of the vCenter SDK endpoint
	private static final String sdkURL = "https://vcenter.example/sdk";
	
	/// Cluster names
	private static final String[] clusters = { "DSHE1DR", "DSHE2DR", "DSHE3DR", "DSSRVDR" };
	 
	/// Datastore folders to be scanned
	private static final String[] dsFolders = { "HE1DR", "HE2DR", "HE3DR", "SSRVDR" };
	
    /**
     * Represents a VirtualCenter environment, the root of the various VI MoRefs
     */
	protected ServiceInstance si = null;
	
	/**
	 * The data center definition that will be used to identify existing data stores
	 */
	protected ManagedEntity dcs = null;

	/// Reference to the specified data store folders
	HashMap<String, Folder> folderRef = new HashMap<String, Folder>();
	
    /**
     * Lists the defined VMs, then reports the SCSI topology of every host grouped by its parent folder.
     */
    public static void main(String[] args) throws FileFault, InvalidDatastore, RuntimeFault, RemoteException {
    	// Construction opens the session and exits the JVM if credentials are missing, so nothing
    	// below runs without a connection.
    	ScanLUNs scanner = new ScanLUNs();

		// All three maps are filled in one pass by getExistingHostSystems; only the map grouped by
		// parent name is read afterwards.
		HashMap<String,HostSystem> systemsByName = new HashMap<String,HostSystem>();
		HashMap<String,HostSystem> systemsByMoref = new HashMap<String,HostSystem>();
		Map<String,List<HostSystem>> systemsByClusterName = new HashMap<String,List<HostSystem>>();
		
		// An empty map comes back when esx.root is unset, the file is absent or reading fails, so
		// the loop then just prints nothing.
		Map<String, DefinedVM> definedVMMap = readConfigurationFile("esx_virtual_machines.csv");
		if (definedVMMap!=null){
			for (String key: definedVMMap.keySet()){
				DefinedVM tmpDef = definedVMMap.get(key);
				if (tmpDef!=null){
					// Keys are the VM names lower-cased by readConfigurationFile, so the key
					// printed may differ in case from getName().
					System.out.println("Defined["+key+"]:"+tmpDef.getName()+" PROD:"+tmpDef.getProdVLan().getVlanName()+" REPNET:"+tmpDef.getRepnetVLan().getVlanName());
				}
			}
		}
		// Hosts are grouped under the name of their parent entity; for example, two hosts inside a
		// cluster named X end up in one list under key X.
		scanner.getExistingHostSystems(systemsByName, systemsByMoref, systemsByClusterName);
		if (systemsByClusterName != null && systemsByClusterName.size() > 0){
			for (String cluster: systemsByClusterName.keySet()){
				System.out.println("HOST FOLDER:"+cluster);
				for (HostSystem hs : systemsByClusterName.get(cluster)){
					System.out.println("\t"+hs.getName()+" in "+hs.getParent().getName());
				}
				// Despite its name, rescanStorage only reads and prints the SCSI topology; no
				// rescan request is sent to the hosts.
				scanner.rescanStorage(systemsByClusterName.get(cluster));
			}
		}
		
		// Ends the session opened by the constructor; it must stay last because every call above
		// goes through it.
		scanner.closeConnection();
    }


	public ScanLUNs() throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException{
		System.out.println("ScanDS::ScanDS()...");
		// Both variables are required; the JVM exits with status 1 instead of throwing, so a
		// caller cannot catch this case.
		if (System.getenv("VI_USERNAME") == null || System.getenv("VI_PASSWORD") == null) {
			System.err.println("Set the VI_USERNAME and VI_PASSWORD environment variables before use");
            System.exit(1);
		}
		// getServiceInstance prints and swallows connection errors and returns null, which the
		// else branch turns into an IllegalArgumentException.
		this.si = getServiceInstance(System.getenv("VI_USERNAME"), System.getenv("VI_PASSWORD"));
		
		if (si != null){
            Folder rootFolder = si.getRootFolder();

            // Grab the datacenter information
            this.dcs = new InventoryNavigator(rootFolder).searchManagedEntity("Datacenter", "IC");
            if (dcs == null) {
            	throw new IllegalArgumentException("No DataCenter Found in IC");
            }
            
            si.getTaskManager();
            TaskFilterSpec tfs = new TaskFilterSpec();
            TaskInfoState [] taskState = {TaskInfoState.error};
            tfs.setState(taskState);
		}else{
			throw new IllegalArgumentException("Service connection failed to "+sdkURL);
		}
	}
	
	/**
	 * Prints the SCSI topology of the passed in list of hosts
	 * @param hosts the hosts to query
	 */
	private void rescanStorage(List<HostSystem> hosts){
		// Hosts are handled one at a time, and a failure on one host is reported without stopping
		// the loop.
		for (HostSystem host: hosts){
			// Hosts of this folder are skipped
			if ("KRFSSSRVDR".equals(host.getParent().getName())){
				// The lists that main passes are grouped by parent name, so every host in a list
				// shares this parent; returning here drops the whole group.
				return;
			}
			
	        // Any failure on a host, including a null from the storage or topology lookups, is
	        // printed and the loop moves to the next host.
	        try {
	            System.out.println("Querying "+host.getName()+" for open luns");
		        HostStorageSystem hss = host.getHostStorageSystem();
		        
		        // The topology is nested adapter, then target, then LUN; each array may be null or
		        // empty and is checked before iterating.
		        HostScsiTopology hst = hss.getStorageDeviceInfo().getScsiTopology();
		        HostScsiTopologyInterface[] htsiA = hst.getAdapter();
		        if (htsiA != null && htsiA.length > 0){
		        	for (HostScsiTopologyInterface htsi : htsiA){
				        System.out.println("scsiAdapter:"+htsi.getAdapter());
				        HostScsiTopologyTarget[] htt = htsi.getTarget();
				        if (htt != null && htt.length > 0){
				        	for (HostScsiTopologyTarget httTarget: htt){
						        System.out.println("target:"+httTarget.getKey());
						        HostScsiTopologyLun[] hstl = httTarget.getLun();
						        if (hstl != null && hstl.length > 0){
						        	for (HostScsiTopologyLun hstlTmp: hstl){
						        		// Prints the LUN number together with the ScsiLun key it
						        		// refers to, which can be matched against the device list
						        		// of the storage info.
						        		System.out.println("\tlun("+hstlTmp.getLun()+"):"+hstlTmp.getScsiLun());
						        	}
						        }
						        
						        // The target key is printed a second time so the transport line
						        // that follows is labelled with its target.
						        System.out.println("target:"+httTarget.getKey());
						        HostTargetTransport httTT = httTarget.getTransport();
						        // Only iSCSI transports print their name and alias; targets with
						        // any other transport type print nothing further.
						        if (httTT instanceof HostInternetScsiTargetTransport){
						        	HostInternetScsiTargetTransport iScsiHostTargetTransport = (HostInternetScsiTargetTransport)httTT;
							        System.out.println("\thtt:"+iScsiHostTargetTransport.getIScsiName()+"("+iScsiHostTargetTransport.getIScsiAlias()+")");
						        }
				        	}
				        }
		        	}
		        }
	        }catch (Exception e){
	        	System.out.println("Error rescanning on "+host+":");
	        	e.printStackTrace();
	        }
		}
	}
	
	/**
	 * Reports the storage details of the first host in the list and rescans its HBAs and VMFS volumes
	 * @param hosts the hosts of one folder
	 */
	private void rescanLUNs(List<HostSystem> hosts){
		// Only the first host of the list is examined; the other hosts are ignored.
		HostSystem host = hosts.get(0);

		// Guards against a null stored at position 0 of the list.
		if (host == null ){
			return;
		}
		
		// Hosts of this folder are skipped
		if ("KRFSSSRVDR".equals(host.getParent().getName())){
			return;
		}
		
        try {
            System.out.println("Querying "+host.getName()+" for open luns");
	        HostStorageSystem hss = host.getHostStorageSystem();
	        
	        // Same adapter, target and LUN walk as rescanStorage, printed before the volume checks
	        // below.
	        HostScsiTopology hst = hss.getStorageDeviceInfo().getScsiTopology();
	        HostScsiTopologyInterface[] htsiA = hst.getAdapter();
	        if (htsiA != null && htsiA.length > 0){
	        	for (HostScsiTopologyInterface htsi : htsiA){
			        System.out.println("scsiAdapter:"+htsi.getAdapter());
			        HostScsiTopologyTarget[] htt = htsi.getTarget();
			        if (htt != null && htt.length > 0){
			        	for (HostScsiTopologyTarget httTarget: htt){
					        System.out.println("target:"+httTarget.getKey());
					        HostScsiTopologyLun[] hstl = httTarget.getLun();
					        if (hstl != null && hstl.length > 0){
					        	for (HostScsiTopologyLun hstlTmp: hstl){
					        		System.out.println("\tlun("+hstlTmp.getLun()+"):"+hstlTmp.getScsiLun());
					        	}
					        }
					        
					        System.out.println("target:"+httTarget.getKey());
					        HostTargetTransport httTT = httTarget.getTransport();
					        if (httTT instanceof HostInternetScsiTargetTransport){
					        	HostInternetScsiTargetTransport iScsiHostTargetTransport = (HostInternetScsiTargetTransport)httTT;
						        System.out.println("\thtt:"+iScsiHostTargetTransport.getIScsiName()+"("+iScsiHostTargetTransport.getIScsiAlias()+")");
					        }
			        	}
			        }
	        	}
	        }
	        
            System.out.println("Querying "+host.getName()+" for unresolved VMFS Volumes");
	        
            // Unresolved volumes are VMFS copies that the host has detected but not mounted, for
            // example on a replicated or snapshot LUN.
            HostUnresolvedVmfsVolume []ufv = hss.queryUnresolvedVmfsVolume();
            if (ufv!=null){
            	for (HostUnresolvedVmfsVolume uv: ufv){
            		System.out.println("HostUnresolvedVmfsVolume["+host.getName()+"]"+uv.getVmfsLabel()+":"+uv.getVmfsUuid()+":"+uv.getResolveStatus());
            	    HostUnresolvedVmfsExtent[] vExts = uv.getExtent();
                    // Reasons are checked in order and only the first true one is printed; a
                    // volume with both incompleteExtents and multipleCopies set prints only "some
                    // extents missing".
                    if (!uv.getResolveStatus().resolvable) {
                        if (uv.getResolveStatus().incompleteExtents) {
                            System.out.print("some extents missing");
                        } else if (uv.getResolveStatus().multipleCopies) {
                            System.out.print("duplicate extents found");
                        } else if (vExts.length > 1) {
                            System.out.print("extra extents found");
                        }
                        System.out.println(" cannot resignature");
                    } else {
                        // Setup a resolution specification where do not keep the existing mount
                        HostUnresolvedVmfsResolutionSpec vmfsSpec = new HostUnresolvedVmfsResolutionSpec();
                        // The spec names only the device path of the volume's first extent.
                        String devicePath = vExts[0].getDevicePath();
                        vmfsSpec.setExtentDevicePath(new String[] {devicePath});
                        // Resignaturing writes a new VMFS signature so the copy can be mounted
                        // beside the original rather than in its place.
                        vmfsSpec.setUuidResolution("resignature"); // keepMonted, forceMount
                        System.out.println("resignaturing");
                    }
            	}
            }
            
            // Lists the host's mounted file-system volumes, each with its own mount details.
            HostFileSystemVolumeInfo hostFSVolInfo = hss.getFileSystemVolumeInfo();
            if (hostFSVolInfo != null){
            	for (String volType: hostFSVolInfo.getVolumeTypeList()){
            		System.out.println("VolType:"+volType);
            	}
            	HostFileSystemMountInfo[] hFSMountInfo = hostFSVolInfo.getMountInfo();
            	if (hFSMountInfo != null){
            		for (HostFileSystemMountInfo hfsmi: hFSMountInfo){
            			HostMountInfo mountInfo = hfsmi.getMountInfo();
            			if (mountInfo != null){
            				System.out.println("mount info["+mountInfo.getAccessMode()+"]:"+mountInfo.getPath()+"("+mountInfo.getMounted()+")"+mountInfo.getAccessible());
            				// The inner try keeps a failure on one read-only volume from aborting
            				// the rest of the mount list.
            				try{
	            				// Only read-only mounts whose volume is VMFS also print a UUID;
	            				// other volume types fail the instanceof test and are skipped.
	            				if ("readOnly".equals(mountInfo.getAccessMode())){
	            					HostFileSystemVolume havfsVol = hfsmi.getVolume();
	            					if (havfsVol instanceof HostVmfsVolume){
	            						HostVmfsVolume hvv = (HostVmfsVolume)havfsVol;
	            						System.out.println("vol uuid:"+hvv.getUuid());
	            					}
            					}
            				}catch (Exception e){
            					e.printStackTrace();
            				}
            			}
            			// The volume is read again outside the access-mode check, so every mount
            			// prints its name, type and vStorage support.
            			HostFileSystemVolume volInfo = hfsmi.getVolume();
            			if (volInfo != null){
            				System.out.println("vol info:"+volInfo.getName()+"("+volInfo.getType()+")["+hfsmi.getVStorageSupport()+"]");
            			}
            		}
            	}
            }
            
            HostStorageDeviceInfo hStorDevInfo = hss.getStorageDeviceInfo();
            if (hStorDevInfo != null){
            	ScsiLun[] scsiLun = hStorDevInfo.getScsiLun();
            	if (scsiLun != null){
            		for (ScsiLun lun: scsiLun){
            			// Each LUN prints its display name, durable-name namespace and id, and
            			// canonical name, followed by one line for each operational state.
            			System.out.println(lun.getDisplayName() + "("+lun.getDurableName().getNamespace()+"/"+lun.getDurableName().getNamespaceId()+ "):" + lun.getCanonicalName());
            			for (String opState: lun.getOperationalState()){
            				System.out.println("\tOpState: "+opState);
            			}
            		}
            	}else{
            		System.out.println("LUN MISSING");
            	}
            }
            
            // Rescans run after all reporting, so the printed details show the state before the
            // rescan; rescanVmfs follows rescanAllHba so that newly found devices are searched for
            // VMFS volumes.
            hss.rescanAllHba();
            hss.rescanVmfs();
        }catch (Exception e){
        	System.out.println("Error rescanning on "+host+":");
        	e.printStackTrace();
        }
	}
	
    public Datacenter getDataCenter() {
        // The cast holds because the constructor looked up dcs by type "Datacenter".
        return (Datacenter)this.dcs;
    }
    
    /**
     * @return a session to the SDK endpoint, or null if the connection failed
     */
    public static ServiceInstance getServiceInstance(String userid, String passwd){
    	ServiceInstance si = null;
    	
		try {
			// The final false leaves certificate checking on, so the endpoint's TLS certificate
			// must be trusted by the JVM.
			si = new ServiceInstance( new URL( sdkURL ), userid, passwd, false );
		}catch (Exception e){
			System.out.println("Error while establishing VMWare session:");
			e.printStackTrace();
		}
		return si;
    }

	/**
	 * For each host, prints its datastores, mounts and LUNs, then rescans HBAs and VMFS; findLUNs
	 * calls it both before and after its unresolved-volume pass.
	 */
	private static void rescan(ArrayList<HostSystem> hsL){
		for (HostSystem hs: hsL){
	        try {
		        // Each host has its own try, so one failing host does not stop the others.
		        HostStorageSystem hss = hs.getHostStorageSystem();
	            Datastore[] dsArray = hs.getDatastores();
	            if (dsArray != null){
	            	for (Datastore ds: dsArray){
	            		System.out.println("DataStore:"+ds.getName());
	            	}
	            }
	            HostFileSystemVolumeInfo hostFSVolInfo = hss.getFileSystemVolumeInfo();
	            if (hostFSVolInfo != null){
	            	HostFileSystemMountInfo[] hFSMountInfo = hostFSVolInfo.getMountInfo();
	            	if (hFSMountInfo != null){
	            		for (HostFileSystemMountInfo hfsmi: hFSMountInfo){
	            			HostMountInfo mountInfo = hfsmi.getMountInfo();
	            			if (mountInfo != null){
	            				// Unlike rescanLUNs, which prints the access mode, this label
	            				// prints the reason a mount is inaccessible.
	            				System.out.println("mount info["+mountInfo.getInaccessibleReason()+"]:"+mountInfo.getPath()+"("+mountInfo.getMounted()+")");
	            			}
	            			HostFileSystemVolume volInfo = hfsmi.getVolume();
	            			if (volInfo != null){
	            				System.out.println("vol info:"+volInfo.getName()+"("+volInfo.getType()+")");
	            			}
	            		}
	            	}
	            }
	            HostStorageDeviceInfo hStorDevInfo = hss.getStorageDeviceInfo();
	            if (hStorDevInfo != null){
	            	ScsiLun[] scsiLun = hStorDevInfo.getScsiLun();
	            	if (scsiLun != null){
	            		for (ScsiLun lun: scsiLun){
	            			System.out.println(lun.getDisplayName() + ":" + lun.getCanonicalName());
	            		}
	            	}else{
	            		System.out.println("LUN MISSING");
	            	}
	            }
	            // HBAs are rescanned before VMFS so that devices found by the first scan are
	            // included in the second.
	            hss.rescanAllHba();
	            hss.rescanVmfs();
	        }catch (Exception e){
	        	System.out.println("Error rescanning on "+hs+":");
	        	e.printStackTrace();
	        }
		}
	}
	
	/**
	 * Reads a file under the -Desx.root directory, splitting each non-comment line on commas into
	 * a DefinedVM keyed by its lower-cased name. The map is never null: it is empty when the
	 * property is unset or the file is missing, and it holds the lines read so far if reading
	 * fails.
	 */
	private static Map<String, DefinedVM> readConfigurationFile(String file){
		Map<String, DefinedVM> defMap = new HashMap<String, DefinedVM>();
		String tmp = System.getProperty("esx.root");
		if (tmp != null){
			// Backslashes are normalised and a trailing slash added; for example, "C:\esx" becomes
			// "C:/esx/", giving "C:/esx/esx_virtual_machines.csv".
			String esxRoot = tmp.replace("\\", "/").trim();
			if (!esxRoot.endsWith("/")){
				esxRoot += "/";
			}
			File f = new File(esxRoot+file);
			if (f.exists()){
				try{
					BufferedReader bfdr = new BufferedReader(new FileReader(f));
					if (bfdr != null){
						String line = null;
						while ((line = bfdr.readLine()) != null){
							// A line is skipped only when it starts with # after trimming; every
							// other line, blank ones included, is handed to DefinedVM.
							if (!line.trim().startsWith("#")){
								DefinedVM tmpDef = new DefinedVM(line.split(","));
								if (tmpDef!=null){
									// A later line with the same name replaces an earlier one, and
									// names that differ only in case collide because of the
									// lower-casing.
									defMap.put(tmpDef.getName().toLowerCase(), tmpDef);
								}
							}
						}
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		return defMap;
	}
	
	/**
	 * Prints every ResourcePool found beneath the given entity, labelled with that entity's name;
	 * errors are printed, not thrown. It runs for each host's parent and for each datastore's
	 * parent.
	 */
	private void findResourcePools(ManagedEntity folderEntity){
		try {
			InventoryNavigator invN = new InventoryNavigator(folderEntity);
			// Searches by the simple class name "ResourcePool", the type string that
			// InventoryNavigator matches on.
			ManagedEntity []resPools = invN.searchManagedEntities(ResourcePool.class.getSimpleName());
			if (resPools!=null){
				for (ManagedEntity me:resPools){
					// The instanceof check guards the cast, in case the search returns any entity
					// that is not a ResourcePool.
					if (me instanceof ResourcePool){
						ResourcePool rp = (ResourcePool)me;
						System.out.println("	Resource Pool["+folderEntity.getName()+"]:"+rp.getName());
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	

	/**
	 * @param folderDsMap file names keyed by data store name
	 */
	private static void findNonVMStores(Map<String, List<String>> folderDsMap){
		/// Find data stores with no VMX file
		System.out.println("DATASTORE WITH NO VMs");
		System.out.println("=======================================");
		// Only entries with a non-empty file list are examined; an empty or null list is never
		// reported.
		if (folderDsMap!=null && folderDsMap.size() > 0){
			for (String dsName: folderDsMap.keySet()){
				List<String> absVal = folderDsMap.get(dsName);
				if (absVal!=null&&absVal.size() > 0){
					boolean reportableDS = true; //NOTE: assume no vmx until proven otherwise
					for (String vmName: absVal){
						// Any file ending in ".vmx" rules the store out; for example,
						// ["a.vmdk","b.vmx"] is not reported, while ["a.vmdk"] is.
						if (vmName.endsWith(".vmx")){
							reportableDS = false;
							break;
						}
					}
					if (reportableDS){
						// The datastore name is printed under the "VM:" label.
						System.out.println("VM:"+dsName);
					}
				}
			}
		}
	}
	
	/**
	 * @param folderDsMap file names keyed by VM name
	 */
	private static void findReplicatedVMs(Map<String, List<String>> folderDsMap){
		System.out.println("REPLICATED VMs");
		System.out.println("=======================================");
		// No filtering is done: every key is printed, and a key with an empty or null list prints
		// only its heading line.
		if (folderDsMap!=null && folderDsMap.size() > 0){
			for (String dsName: folderDsMap.keySet()){
				System.out.println("VM:"+dsName);
				List<String> absVal = folderDsMap.get(dsName);
				if (absVal!=null&&absVal.size() > 0){
					for (String vmName: absVal){
						System.out.println("	"+vmName);
					}
				}
			}
		}
	}
	

    public void importVM(Datastore ds, String path){
    	
    }
	
	public void closeConnection(){
	    // close the session
	    if (this.si != null){
	    	// Logs out only this instance's session; each findLUNs run logs out its own session.
	    	this.si.getServerConnection().logout();
	    }
	}
	
    /**
     * Discovers all available Datastores for the current ESXConsole
     * and then moves them in to the appropriate VI datastore folder.
     */
    public void moveDataStores()
    {
        // Works in two phases: first it resolves a folder for each dsFolders name into folderRef,
        // then it moves datastores still in the root "datastore" folder into the folder chosen by
        // name pattern.
        try
        {
            System.out.println("Starting Moves");
            
            // Make sure the folders exist before we proceed
            for (String dsFolder : dsFolders)
            {
            	// The full datastore list is printed once for each dsFolders entry, so with four
            	// entries it is printed four times.
            	ManagedEntity[] mes = new InventoryNavigator( this.dcs ).searchManagedEntities( "Datastore" );
    			if (mes != null && mes.length > 0){
    				for (ManagedEntity me: mes){
    					System.out.println("Found DS:"+me.getName());
    				}
    			}
            	mes = new InventoryNavigator( this.dcs ).searchManagedEntities( "Folder" );
            	for( ManagedEntity folderME : mes )
                {
                	// The folder's child-type entry at index 1 is compared with "Datastore"; a
                	// folder whose second child type differs is not taken.
                	System.out.println("Checking folder:"+dsFolder+" == "+folderME.getName()+"("+((Folder)folderME).getChildType()[1]+")");
                    // matches() requires the whole name to match, so "HE1DR" selects a folder
                    // named exactly HE1DR and not "HE1DR-old".
                    if( folderME.getName().matches(dsFolder) && ((Folder)folderME).getChildType()[1].matches("Datastore") )
                    {
                        this.folderRef.put(dsFolder, (Folder)folderME);
                    }
                }
            	
                // A missing folder only causes a warning; datastores meant for it are still
                // announced below but are not moved.
                if( !this.folderRef.containsKey(dsFolder) )
                {
                    System.out.println("Warning: Could not find datastore folder for "+dsFolder);
                }
            }
            
            // The search runs again after the folders are resolved, so every datastore in the
            // datacenter is checked.
            for( ManagedEntity me : new InventoryNavigator( this.dcs ).searchManagedEntities( "Datastore" ) )
            {
                System.out.println("Found Datastore: "+me.getName());

                // Datastores still in the root "datastore" folder need to be moved.
                if( me.getParent().getName().matches("datastore") )
                {
                	System.out.print("Moving "+me.getName()+" : ");
                	// Patterns are tested in order and the first match wins; for example, a name
                	// such as "X_HE1_SSRV" goes to HE1DR and never to SSRVDR.
                	if( me.getName().matches("(.*)HE1(.*)") )
                    {
                    	System.out.println("HE1DR");
                    	// moveIntoFolder_Task starts a server task and returns without waiting, so
                    	// moves may still be running when this method returns.
                    	if( this.folderRef.containsKey("HE1DR") ) this.folderRef.get("HE1DR").moveIntoFolder_Task(new ManagedEntity[]{me});
                    }
                    else if( me.getName().matches("(.*)HE2(.*)") )
                    {
                    	System.out.println("HE2DR");
                    	if( this.folderRef.containsKey("HE2DR") ) this.folderRef.get("HE2DR").moveIntoFolder_Task(new ManagedEntity[]{me});
                    }
                    else if( me.getName().matches("(.*)HE3(.*)") )
                    {
                    	System.out.println("HE3DR");
                    	if( this.folderRef.containsKey("HE3DR") ) this.folderRef.get("HE3DR").moveIntoFolder_Task(new ManagedEntity[]{me});
                    }
                    else if( me.getName().matches("(.*)SSRV(.*)") || me.getName().matches("(.*)WCLSS(.*)") || 
                              me.getName().matches("(.*)WCWSS(.*)") || me.getName().matches("(.*)WCBIMON(.*)") || 
                              me.getName().matches("(.*)WCDB(.*)") )
                    {
                    	System.out.println("SSRVDR");
                    	if( this.folderRef.containsKey("SSRVDR") ) this.folderRef.get("SSRVDR").moveIntoFolder_Task(new ManagedEntity[]{me});
                    }
                    else
                    {
                        System.out.println("no target folder identified for "+me.getName());
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any exception stops the remaining folder checks and moves; tasks already started
            // keep running on the server.
            e.printStackTrace();
        }
    	
    }

	public Map<String,Datastore> getExistingDataStores(){
        // Returns null when dcs is not a datacenter, rather than an empty map.
        Map<String,Datastore> dsMap = getExistingDataStores(this.dcs);
		return dsMap;
	} 
	
    /**
     * Searches the given data center for existing DataStores and returns
     * a Map containing the recovered views keyed off the DataStore name.
     * 
     * @param entity The ManagedEntity representing the Data center folder
     * @return The Map of recovered DataStore views
     */
    private Map<String,Datastore> getExistingDataStores(ManagedEntity entity)
    {
        Map<String,Datastore> mappedDatastores = null;
        
        // The managed-object type string is checked before the cast, so a non-datacenter entity
        // yields null instead of a ClassCastException.
        if( "Datacenter".equals(entity.getMOR().getType()) )
        {
            mappedDatastores = getExistingDataStores((Datacenter)entity);
        }
        
        return mappedDatastores;
    }

	/**
	 * Returns any discovered datastores from a DataCenter
	 * @param dC the data center to search
	 * @return the datastores keyed by name
	 */
	private Map<String,Datastore> getExistingDataStores(Datacenter dC){
        // Unlike the overload above, this map is never null; it is empty when the datacenter is
        // null or has no datastores.
        Map<String,Datastore> mappedDatastores = new HashMap<String,Datastore>();
		
        System.out.println("Searching for existing data stores");
        
        // Ensure the passed in datacenter is valid
		if (dC!=null){
			Datastore[] dStores = dC.getDatastores();
			if (dStores != null){
				for (Datastore dStr: dStores){
					System.out.println("Discovered: "+ dStr.getParent().getName() +"/"+ dStr.getName());
					
					DatastoreHostMount []dsHM = dStr.getHost();
					if (dsHM !=null){
						for (DatastoreHostMount tmp: dsHM){
							// The key value is the host's managed-object id, the same value used
							// for the keys of systemsByMoref.
							String hostKey = tmp.getKey().getVal();
							System.out.println("	 Mounted on: "+tmp.getMountInfo().getPath()+" ---> "+hostKey+"("+tmp.getKey().getType()+")");
						}
					}

					/// Map datastore by its name
					if (!mappedDatastores.containsKey(dStr.getName())){
						mappedDatastores.put(dStr.getName(), dStr);
					}
				}
			}
			System.out.println();
		}
		return mappedDatastores;
	}
	
	 /**
     * Returns all HostSystem objects of the current data center.<br/>
     * <br/>
     * Will return NULL IF the data center entity does not represent a datacenter object
     * @return A Mapping of HostSystem objects keyed off the hostname
     */
    public Map<String,HostSystem> getExistingHostSystems()
    {
        return getExistingHostSystems(this.dcs);
    }
    
	 /**
     * Returns all HostSystem objects from the passed in ManagedEntity
     * holder object.<br/>
     * <br/>
     * Will return NULL IF the ManagedEntity does not represent a datacenter object
     * @param dataCenterEntity A ManagedEntity representing a DataCenter
     * @return A Mapping of HostSystem objects keyed off the hostname
     */
    private Map<String,HostSystem> getExistingHostSystems(ManagedEntity dataCenterEntity)
    {
        Map<String,HostSystem> mappedHostSystems = null;

        // Same type check as getExistingDataStores: a non-datacenter entity returns null.
        if( "Datacenter".equals(dataCenterEntity.getMOR().getType()) )
        {
            mappedHostSystems = getExistingHostSystems((Datacenter)dataCenterEntity);
        }

        return mappedHostSystems;
    }

    /**
     * Returns the HostSystem objects from the passed in DataCenter instance.<br/>
     * <br/>
     * The method requires a Datacenter type in order to identify the given HostSystems<br/>
     * which in turn means it is necessary to obtain the Datacenter object from external<br/>
     * calls to searching methods.
     * @param dataCenter The Datacenter Object from which to extract HostSystems from
     * @return A Mapping of HostSystem objects keyed off the hostname
     */
    private Map<String,HostSystem> getExistingHostSystems(Datacenter dataCenter)
    {
        Map<String,HostSystem> existingHS = new HashMap<String,HostSystem>();

        // Ensure the passed in datacenter is valid
        if( dataCenter != null )
        {
            try
            {
                // The search covers hosts at any depth below the datacenter, whether inside
                // clusters or folders.
                ManagedEntity[] mes_cr = new InventoryNavigator( dataCenter ).searchManagedEntities( "HostSystem" );
                if( mes_cr != null )
                {
                    for( ManagedEntity me_cr : mes_cr )
                    {
                        HostSystem hs = (HostSystem)me_cr;
                        // The first host with a given name is kept and later duplicates are
                        // skipped.
                        if( !existingHS.containsKey(hs.getName()) )
                        {
                            System.out.println("Found HostSystem:"+hs.getName()+"("+hs.getMOR().getVal()+")");
                            existingHS.put( hs.getName(), hs );
                        }
                    }
                 }
            }
            catch( Exception e ){ e.printStackTrace(); }
        }

        return existingHS;
    }
    
	/**
	 * Fills the three caller-owned maps. systemsByName and systemsByMoref must be non-null;
	 * systemsByClusterName may be null, in which case grouping is skipped.
	 */
	private void getExistingHostSystems(Map<String,HostSystem> systemsByName, Map<String,HostSystem> systemsByMoref, Map<String,List<HostSystem>> systemsByClusterName)
	{
		if( this.dcs != null )
		{
			Datacenter dc = (Datacenter)this.dcs;
			try
			{
                ManagedEntity[] mes_cr = new InventoryNavigator( dc ).searchManagedEntities( "HostSystem" );
				if( mes_cr != null )
				{
					for( ManagedEntity me_cr : mes_cr )
					{
						HostSystem hs = (HostSystem)me_cr;
						// A second host with an already-seen name is skipped in all three maps,
						// including the moref map, even though its id differs.
						if( !systemsByName.containsKey(hs.getName()) )
						{
							System.out.println("Found HostSystem:"+hs.getName()+"("+hs.getMOR().getVal()+") in "+hs.getParent().getName());
							systemsByName.put( hs.getName(), hs );
							
							systemsByMoref.put(hs.getMOR().getVal(), hs);
							
							// The lookup runs once per host, so a parent shared by three hosts is
							// searched three times.
							findResourcePools(hs.getParent());
							
							
							if (systemsByClusterName!=null){
								// Group hosts by the name of their parent entity
								List<HostSystem> lhs = null;
								// Lists are created on first use; for example, hosts A and B under
								// parent P produce the entry P mapped to [A, B].
								lhs = systemsByClusterName.get(hs.getParent().getName());
								if (lhs == null){
									lhs = new ArrayList<HostSystem>();
									systemsByClusterName.put(hs.getParent().getName(), lhs);
								}
								lhs.add(hs);
							}
						}
					}
				}
			}
			catch( Exception e ){ e.printStackTrace(); }
		}
	}
	/**
	 * Fills the passed in maps with the datastores of the current data center
	 * @param dataStores receives the datastores keyed by name
	 * @param datastoreMountPoints receives the datastores keyed by mount path
	 */
	private void getExistingDataStores(Map<String,Datastore> dataStores, Map<String,Datastore> datastoreMountPoints){
        // Datastores are keyed by name in one map and by each host mount path in the other, both
        // read from the current datacenter.
        System.out.println("Searching for existing data stores");
        
        // Ensure the datacenter is valid
        if( this.dcs != null )
        {
            // Retrieve the set of datastores associated with the current datacenter
            Datastore[] dss = ((Datacenter)this.dcs).getDatastores();
            if( dss != null )
            {
                for( Datastore ds : dss )
                {
                	// Resource pools are printed beneath each datastore's parent, once per
                	// datastore.
                	findResourcePools(ds.getParent());
                	
                	System.out.println("Discovered: "+ ds.getParent().getName() +"/"+ ds.getName());
                    // Find DataStore host Mounts and build map of these entities
                    DatastoreHostMount []dsHM = ds.getHost();
                    if (dsHM !=null){
                        for (DatastoreHostMount tmp: dsHM){
                          String hostKey = tmp.getKey().getVal();
                          System.out.println("	 Mounted on: "+tmp.getMountInfo().getPath()+" ---> "+hostKey+"("+tmp.getKey().getType()+")");
                         // The first datastore seen at a mount path is kept; if two datastores
                         // report the same path, only the first is mapped.
                         if (!datastoreMountPoints.containsKey(tmp.getMountInfo().getPath())){
                           datastoreMountPoints.put(tmp.getMountInfo().getPath(), ds);
                         }
                        }
                    }
                    
                    // Add the datastore using its name as the mapping reference
                    if( !dataStores.containsKey(ds.getName()) )
                    {
                    	// The first datastore with a given name is kept.
                    	dataStores.put( ds.getName(), ds );
                    }
                }
            }

            System.out.println();
        }
	}
	
	/**
	 * A per-cluster worker with its own session. It finds the named cluster under datacenter "IC",
	 * rescans its hosts, prints unresolved VMFS volumes on every host, and builds resignature
	 * specs for the resolvable volumes reported by the first host. It then rescans again and logs
	 * out.
	 */
	private static class findLUNs implements Runnable{
		private String cluster;

		public findLUNs(String cluster){
			this.cluster = cluster;
		}
		
		@SuppressWarnings("null")
		@Override
		public void run() {
			ArrayList<HostSystem> hsL = new ArrayList<HostSystem>();
			
			// need an array to get the ESX host from the cluster
            HostSystem hostArray[] = new HostSystem[0];
            
            // Being static, the worker cannot use an instance's si, so each run opens its own
            // session and logs it out at the end.
            ServiceInstance serviceInstance = getServiceInstance(System.getenv("VI_USERNAME"), System.getenv("VI_PASSWORD"));
            Folder rootFolder = serviceInstance.getRootFolder();
		    try
		    {
                System.out.println("Checking locating cluster: "+this.cluster);
                ManagedEntity datacenterMgmtObj = new InventoryNavigator( rootFolder ).searchManagedEntity( "Datacenter", "IC" );
                ManagedEntity mgmtObj = new InventoryNavigator( datacenterMgmtObj).searchManagedEntity( "ClusterComputeResource", this.cluster );
                ClusterComputeResource compResPool = (ClusterComputeResource)mgmtObj;
                // The cluster's hosts are read before its datastores are listed, so the host array
                // is filled even if listing datastores fails later.
                hostArray = compResPool.getHosts();
                if (compResPool!=null){
                	Datastore []dsL = compResPool.getDatastores();
                	if (dsL!=null){
                		System.out.println("Storage for cluster: "+this.cluster);
                    	for (Datastore ds: dsL){
                    		System.out.println("	"+ds.getParent().getName()+"/"+ds.getName()+":"+ds.getSummary().getType());
                    	}
                	}
                }
		    }
		    catch( Exception e )
		    {
		    	System.out.println("Error locating cluster "+this.cluster+":");
		    	e.printStackTrace();
		    }
		    
		    /// The first host is used for the final unresolved volume query
    		HostSystem hs = hostArray[0];
		    
	        // The array is copied into a list because rescan takes an ArrayList.
	        for (HostSystem hs1: hostArray){
	        	System.out.println("Adding host for cluster: "+this.cluster+":"+hs1.getName());
		        hsL.add(hs1);
	        }
	        
			System.out.println(this.cluster+": Starting HBA and VMFS rescans");
			// The first rescan runs before the unresolved-volume queries, so LUNs newly presented
			// to the hosts can appear in them.
			rescan(hsL);
			System.out.println(this.cluster+": Starting resignatures");

		    /// Holder for running HostUnresolvedVmfsVolume instances
		    HostUnresolvedVmfsVolume[] vmfsA = new HostUnresolvedVmfsVolume[0];
			
			/// Holder for Unresolved VMFS datastore specifications
            ArrayList<HostUnresolvedVmfsResolutionSpec> vmfsSpecs = new ArrayList<HostUnresolvedVmfsResolutionSpec>();
            
            /// Results of the resignature request
            HostUnresolvedVmfsResolutionResult[] vmfsMods = null;
			try {
				// For each host, the label and incomplete-extents flag of every unresolved volume
				// are printed.
				for (HostSystem tmpHs: hsL){
					HostDatastoreSystem hds = tmpHs.getHostDatastoreSystem();
					tmpHs.getHostStorageSystem();
					
		            System.out.println(this.cluster+": Check Querying "+tmpHs+" for unresolved VMFS Volumes");
		            HostUnresolvedVmfsVolume[] hostVmfsA = hds.queryUnresolvedVmfsVolumes();
		            if (hostVmfsA!=null){
		            	for (HostUnresolvedVmfsVolume vuvmfsA: hostVmfsA){
		            		boolean sure = vuvmfsA.getResolveStatus().getIncompleteExtents();
		            		System.out.println("	"+vuvmfsA.getVmfsLabel()+" IncompleteExtents:"+vuvmfsA.getResolveStatus().getIncompleteExtents());
		            	}
		            }
				}
				
				// Only the first host's unresolved volumes feed the resignature checks below.
				HostDatastoreSystem hds = hs.getHostDatastoreSystem();
				hs.getHostStorageSystem();
	            System.out.println(this.cluster+": Querying "+hs.getName()+" for unresolved VMFS Volumes");
	            // The volume query goes through HostDatastoreSystem here, not through
	            // HostStorageSystem as in rescanLUNs.
	            vmfsA = hds.queryUnresolvedVmfsVolumes();
	        }
	        catch( Exception e )
	        {
	        	System.out.println("Error Querying Unrsolved Volumes in "+this.cluster+":");
	        	e.printStackTrace();
	        }
	        
	        // vmfsA starts as an empty array, so if the query fails the loop below does nothing
	        // and "No unresolved volumes found" is not printed either.
	        if( vmfsA != null ){
	            // Iterate through all the unresolved volumes and prepare themselves for resolution
	            for( HostUnresolvedVmfsVolume uVol : vmfsA )
	            {
	                System.out.print(this.cluster+": VMFS UUID/label: "+uVol.getVmfsUuid()+"/"+uVol.getVmfsLabel()+" : ");
	                
	                /// Find the extent (actual physical LUN) for the volume we want to unresolve
	                HostUnresolvedVmfsExtent[] vmfsExtents = uVol.getExtent();
	                
	                /// NOTE: we need to verify we can resolve the unresolvable
	                if( uVol.getResolveStatus().resolvable )
	                {
		                // Setup a resolution specification that does not keep the existing mount
		                HostUnresolvedVmfsResolutionSpec rSpec = new HostUnresolvedVmfsResolutionSpec();
		                
		                // Set the device path
		                String devicePath = vmfsExtents[0].getDevicePath();
		                // The spec names only the device path of the volume's first extent.
		                rSpec.setExtentDevicePath(new String[] {devicePath});
		                rSpec.setUuidResolution("resignature"); // options avail: keepMounted, forceMount

		                // Specs are collected for every resolvable volume into one list.
		                vmfsSpecs.add(rSpec);
		                
		                System.out.println("resignaturing");
	                }
	                else
	                {
	                	// Reasons are tested in the same order as in rescanLUNs, and only the
	                	// first true one is printed.
	                	if( uVol.getResolveStatus().incompleteExtents ){
	                		System.out.print("some extents missing");
	                	}
	                	else if (uVol.getResolveStatus().multipleCopies){
	                		System.out.print("duplicate extents found");
	                	}
	                	else if (vmfsExtents.length > 1){
	                		System.out.print("extra extents found");
	                	}
	                	System.out.println(" cannot resignature");
	                }
	            }

	            // The collected specifications are not submitted, so there are no results
	            try
	            {
	                vmfsMods = null;
	            }
	            catch( Exception e )
	            {
	            	System.out.println("Error Resolving Volumes on "+this.cluster+":");
	            	e.printStackTrace();
	            }

	            // Each result that carries a fault has its localized message printed.
	            if( vmfsMods != null )
	            {
	            	for( HostUnresolvedVmfsResolutionResult vmfsModResult : vmfsMods ){
	                    // If the resignature failed then we need to inform the user
	                    if( vmfsModResult.getFault() != null )
	                    {
	                    	System.out.println("	Resignature failed: "+vmfsModResult.getFault().localizedMessage);
	                    }
	            	}
	            }
	        }
	        else
	        {
	        	System.out.println(this.cluster+": No unresolved volumes found");
	        }
	        
			// The second rescan re-reads the host storage after the resignature step.
			System.out.println(this.cluster+": Starting rescans");
			rescan(hsL);
			// Ends this worker's own session; it does not affect any instance's session.
			serviceInstance.getServerConnection().logout();
		}
	}
}
