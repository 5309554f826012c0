/*
 * Connects to a vSphere server with the credentials in VI_USERNAME and VI_PASSWORD, works inside
 * the datacenter named IC, and reports on its hosts, its datastores and the VM folders stored on
 * them. The constructor opens the session into si and dcs, which later instance calls read. main
 * builds name-keyed maps of hosts and datastores, searches the datastores whose names start with
 * its first argument, groups the files it finds by VM folder name, saves that grouping to a
 * serialized file and prints two reports from it. When that file already exists and is not empty,
 * main prints the reports from it and returns before any inventory search. Other helpers move
 * datastores into per-site folders and, through the findLUNs runnable, rescan a cluster's storage
 * on a session of their own and report its unresolved VMFS volumes.
 */
package com.welvivio.util.esx;

import com.welvivio.util.esx.model.DefinedVM;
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
import com.vmware.vim25.HostMountInfo;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostUnresolvedVmfsExtent;
import com.vmware.vim25.HostUnresolvedVmfsResolutionResult;
import com.vmware.vim25.HostUnresolvedVmfsResolutionSpec;
import com.vmware.vim25.HostUnresolvedVmfsVolume;
import com.vmware.vim25.InvalidDatastore;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.TaskFilterSpec;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.TaskReasonSchedule;
import com.vmware.vim25.TaskReasonUser;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreBrowser;
import com.vmware.vim25.mo.HostDatastoreSystem;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.InventoryView;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.TaskHistoryCollector;
import com.vmware.vim25.mo.TaskManager;
import com.vmware.vim25.mo.ViewManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ScanDS {
	
	/**
	 * SDK endpoint that getServiceInstance connects to; the constructor also names it in its
	 * failure message.
	 */
	private static final String sdkURL = "https://vsphere-host.example/sdk";
	private static final String []clusters = {"DSHE1DR","DSHE2DR","DSHE3DR","DSSRVDR"};
	/**
	 * Folder names that moveDataStores looks up; each is matched as a full regular expression
	 * against folder names and is also the key into folderRef.
	 */
	private static final String []dsFolders = {"HE1DR","HE2DR","HE3DR","SSRVDR"};
	
	/**
	 * Filled by moveDataStores with the datastore folder found for each dsFolders name; a name
	 * with no match gets no entry, so a lookup for it returns null.
	 */
	HashMap<String, Folder> folderRef = new HashMap<String, Folder>();
	
	/**
	 * Session opened by the constructor and logged out by closeConnection.
	 */
	protected ServiceInstance si = null;
	/**
	 * Datacenter named IC, held as a ManagedEntity and cast to Datacenter wherever it is used.
	 */
	protected ManagedEntity dcs = null;
	/**
	 * Connects to vCenter, locates the IC datacenter and dumps failed tasks and the inventory view
	 */
	public ScanDS() throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException {
		System.out.println("ScanDS::ScanDS()...");
		// Both variables must be set; if either is missing the process exits with status 1 before
		// any connection is tried.
		if ((System.getenv("VI_USERNAME")==null)||(System.getenv("VI_PASSWORD")==null)){
		    System.err.println("Set the VI_USERNAME and VI_PASSWORD environment variables before use");
		    System.exit(1);
		}
		// getServiceInstance returns null rather than throwing, and a null session falls through
		// to the IllegalArgumentException at the end of the constructor.
		si = ScanDS.getServiceInstance(System.getenv("VI_USERNAME"), System.getenv("VI_PASSWORD") );
		
		if (si != null) {
			Folder rootFolder = si.getRootFolder();
			InventoryNavigator inv = new InventoryNavigator(rootFolder);
			// Searches the whole inventory below the root folder for a Datacenter named exactly
			// IC; later lookups are scoped to it.
			dcs = inv.searchManagedEntity("Datacenter", "IC");
			if (dcs == null) {
				throw(new IllegalArgumentException("No DataCenter Found in IC"));
			}
			TaskManager tm = si.getTaskManager();
			TaskFilterSpec spec = new TaskFilterSpec();
			// The collector is limited to tasks whose state is error.
			spec.setState(new TaskInfoState[]{TaskInfoState.error});
			TaskHistoryCollector collector = tm.createCollectorForTasks(spec);
			if (collector != null) {
				TaskInfo ticArray[] = null;
				// Each read returns a page of up to 250 tasks, and null once the history is used
				// up, which ends the loop.
				while( ( ticArray = collector.readNextTasks(250) )!=null ) {
					if (ticArray != null && ticArray.length > 0) {
						for (TaskInfo tic : ticArray) {
							System.out.print("ScanDS::ScanDS:task:"+tic.getName()+" ["+tic.getState().toString()+"]");
							if (tic.getCompleteTime()!=null) System.out.print("["+(new java.util.Date(tic.getCompleteTime().getTimeInMillis())).toLocaleString()+"]");
							if (tic.getDescription()!=null) System.out.print(":"+tic.getDescription().getMessage());
							if (tic.getEntityName()!=null) System.out.print("(Entity:"+tic.getEntityName()+")");
							// A user-started task prints the user name and a scheduled task prints
							// the schedule's name; any other reason prints nothing.
							if (tic.getReason()!=null) {
								if (tic.getReason() instanceof TaskReasonUser) System.out.print("(User:"+((TaskReasonUser)tic.getReason()).getUserName()+")");
								else if (tic.getReason() instanceof TaskReasonSchedule) System.out.print("(User:"+((TaskReasonSchedule)tic.getReason()).getName()+")");
							}
							if (tic.getError()!=null) System.out.print("(ERROR:"+tic.getError().getLocalizedMessage()+")");
							if (tic.getResult()!=null) System.out.print(" RESULT:"+tic.getResult());
							System.out.println();
						}
					}
				}
				// The collector is an object held on the server, so it is destroyed once it has
				// been read.
				collector.destroyCollector();
			}
			
 			ViewManager viewMgr = si.getViewManager();
			InventoryView view = viewMgr.createInventoryView(); 
 			ManagedObject []mos = view.getView();
			if (mos != null && mos.length > 0) {
				for (ManagedObject mo : mos){
					System.out.println("ScanDS::ScanDS:vio:"+mo.getMOR().getVal());
					// Each object in the inventory view is cast to Folder, and its direct children
					// are printed with their type, one level deep.
					Folder viof = (Folder)mo;
					System.out.println("ScanDS::ScanDS:viof:"+viof.getName());
					ManagedEntity []mes = viof.getChildEntity();
					if (mes != null && mes.length>0) {
						for (ManagedEntity me : mes) {
							System.out.println("\tme:"+me.getName()+"["+me.getMOR().getType()+"]");
						}
					}
				}
			}
			// Returning here is the only successful exit; reaching the throw below means no
			// session was opened.
			return;
		}
		throw(new IllegalArgumentException("Service connection failed to "+sdkURL));
	}
	
	/**
	 * Prints every child of a folder with its type and recurses into child folders, so a tree
	 * prints depth first with each folder before its contents. An entity that is not a folder
	 * prints nothing. Each level catches its own exceptions, so a failure ends only the listing of
	 * the folder where it happens.
	 */
	private void getChildME(ManagedEntity me) {
		try {
			if (me instanceof Folder) {
				Folder folder = (Folder)me;
				ManagedEntity []mes = folder.getChildEntity();
				if (mes != null && mes.length>0) {
					for (ManagedEntity amees : mes) {
						System.out.println("\tme:"+amees.getName()+"["+amees.getMOR().getType()+"]");
						if (amees instanceof Folder) getChildME((Folder)amees);
					}
				}
			}
		} catch (Exception e) {e.printStackTrace();}
	}
	
	public Datacenter getDataCenter() {
		// Returns null when the constructor did not set dcs.
		return (Datacenter) dcs;
	}
	
	/**
	 * Opens a session on sdkURL with the given credentials. Any failure, such as a malformed URL,
	 * a refused login or a network error, is printed and gives null, so every caller must check
	 * for null.
	 */
	public static ServiceInstance getServiceInstance(String userName, String password) {
		ServiceInstance si = null;
		try {
			si = new ServiceInstance(new URL(sdkURL), userName, password, false);
		} catch (Exception e) {
			System.out.println("Error while establishing VMWare session:");
			e.printStackTrace();
		}
		return si;
	}

	/**
	 * For each host, prints its datastores, the mount and volume data of each file system, and its
	 * SCSI LUNs, then rescans its storage.
	 */
	private static void rescan(ArrayList<HostSystem> hostsToRescan){
		//rescan based on results
		for(HostSystem aHost: hostsToRescan) {
			try {
				HostStorageSystem storage = aHost.getHostStorageSystem();
				Datastore []dss = aHost.getDatastores();
				if (dss != null) {
					for (Datastore ds : dss){
						System.out.println("DataStore:"+ds.getName());
					}
				}
				HostFileSystemVolumeInfo hfsvi = storage.getFileSystemVolumeInfo();
				if (hfsvi != null) {
					HostFileSystemMountInfo[] hfsmis = hfsvi.getMountInfo();
					if (hfsmis != null) {
						for (HostFileSystemMountInfo hfsmi : hfsmis) {
							 HostMountInfo hmi = hfsmi.getMountInfo();
							 if (hmi!=null) {
								 System.out.println("mount info["+hmi.getInaccessibleReason()+"]:"+hmi.getPath()+"("+hmi.getMounted()+")");
							 }
							 HostFileSystemVolume hfsv = hfsmi.getVolume();
							 if (hfsv!=null) {
								 System.out.println("vol info:"+hfsv.getName()+"("+hfsv.getType()+")");
							 }
						}
					}
				}
				
				HostStorageDeviceInfo hsdi = storage.getStorageDeviceInfo();
				if (hsdi!=null) {
					ScsiLun[] luns = hsdi.getScsiLun();
					if (luns!=null) {
						for (ScsiLun l : luns) {
							System.out.println(l.getDisplayName()+":"+l.getCanonicalName());
						}
					} else System.out.println("LUN MISSING");
				}
				
				// The HBA rescan runs before the VMFS rescan so that devices it discovers are
				// present when VMFS volumes are scanned.
				storage.rescanAllHba();
				storage.rescanVmfs();
			} catch (Exception e) {
				System.out.println("Error rescanning on "+aHost+":");
				e.printStackTrace();
			}
		}
	}
	
	public static void main(String[] args) throws FileFault, InvalidDatastore, RuntimeFault, RemoteException {		
		ScanDS scanDS = new ScanDS();
		Map<String, HostSystem> hostNameMap = new HashMap<String, HostSystem>();
		Map<String, HostSystem> hostRefMap = new HashMap<String, HostSystem>();
		Map<String, List<HostSystem>> hostsByFolder = new HashMap<String, List<HostSystem>>();
		Map<String, Datastore> datastoreNameMap = new HashMap<String, Datastore>();
		Map<String, Datastore> datastoreRefMap = new HashMap<String, Datastore>();
		Map<String, List<String>> vmsInStores = new HashMap<String, List<String>>();
		// Keys of this map are VM names in lower case, which the lookup in the search loop depends
		// on.
		Map<String, DefinedVM> definedVMs = ScanDS.readConfigurationFile("esx_virtual_machines.csv");
		
		if (definedVMs != null){
			for(String key: definedVMs.keySet()) {
				DefinedVM vm = definedVMs.get(key);
				if(vm != null) System.out.println("Defined["+key+"]:"+vm.getName()+" PROD:"+vm.getProdVLan().getVlanName()+ " REPNET:"+vm.getRepnetVLan().getVlanName());
			}
		}
		try {
			// A non-empty cache file from an earlier run replaces the whole inventory search.
			File f = new File("c:\\downloads\\inventory.out");
			if(f!=null && f.exists() && f.length()>0){
				FileInputStream fis = new FileInputStream("c:\\downloads\\inventory.out");
				ObjectInputStream ois = new ObjectInputStream(fis);
				// The file holds the vmsInStores map written at the end of an earlier run, read
				// back without a type check.
				vmsInStores = (Map)ois.readObject();
				fis.close();
				findReplicatedVMs(vmsInStores);
				findNonVMStores(vmsInStores);
				// Returning here skips host and datastore discovery and the search.
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Fills hostNameMap by host name, hostRefMap by managed-object id and hostsByFolder by
		// parent entity name; the first host seen for a name wins.
		scanDS.getExistingHostSystems(hostNameMap, hostRefMap, hostsByFolder);
		if (hostsByFolder != null && hostsByFolder.size()>0) {
			for (String folderName : hostsByFolder.keySet()) {
				System.out.println("HOST FOLDER:"+folderName);
				for (HostSystem hs :hostsByFolder.get(folderName)) {
					System.out.println("\t"+hs.getName()+" in "+hs.getParent().getName());
				}
			}
		}
		
		// The second map is keyed by mount path, as getExistingDataStores(Map, Map) fills it.
		scanDS.getExistingDataStores(datastoreNameMap, datastoreRefMap);
		// Pick up hosts by name
		Object []hosts = hostNameMap.keySet().toArray();
		// Build list of file patterns for search
		String []pattern = {"*"};
		String dsName = null;
		if (args.length>0) {
			// The first argument, with quotes removed, is the datastore name prefix; without it no
			// datastore is searched and the run only lists names.
			dsName = args[0].replace("\"", "").trim();
		}
		if (args.length>1){
			// The second argument is a comma list of match patterns, for example "*.vmx, *.vmdk"
			// becomes the two patterns *.vmx and *.vmdk; the default * matches every file.
			pattern = args[1].replace("\"", "").trim().split(",");
			for (int kk=0; kk<pattern.length; kk++) pattern[kk] = pattern[kk].trim();
		}

		System.out.println("Found Datastores:");
		System.out.println("=======================================");
		for (String datastoreName : datastoreNameMap.keySet()) {
			System.out.println(datastoreName);
			// startsWith covers an exact name as well, so prefix ds1 selects ds1, ds10 and ds1-b.
			if (dsName!=null && (datastoreName.equals(dsName)||datastoreName.startsWith(dsName))) {
				Datastore ds = datastoreNameMap.get(datastoreName);
				String dsParentName = ds.getParent().getName();
				String dsParentType = ds.getParent().getMOR().getType();
				HostDatastoreBrowser browser = ds.getBrowser();
				
				HostDatastoreBrowserSearchSpec searchSpec = new HostDatastoreBrowserSearchSpec();
				FileQueryFlags fqf = new FileQueryFlags();
				fqf.setFileOwner(false);
				searchSpec.setDetails(fqf);
				searchSpec.setSearchCaseInsensitive(false);
				searchSpec.setMatchPattern(pattern);
				// Searches every subfolder of the datastore from its root path, written as the
				// datastore name in square brackets.
				Task searchTask = browser.searchDatastoreSubFolders_Task("["+datastoreName+"]", searchSpec);
				try {
					// Blocks until the search task ends; its result is read from the task info
					// afterwards.
					searchTask.waitForTask();
					TaskInfo ti = searchTask.getTaskInfo();
					if (ti != null ) {
						ArrayOfHostDatastoreBrowserSearchResults ahdbsr = (ArrayOfHostDatastoreBrowserSearchResults)ti.getResult();
						if (ahdbsr != null) {
							for (HostDatastoreBrowserSearchResults hdbsr: ahdbsr.getHostDatastoreBrowserSearchResults()) {
								if (hdbsr != null) {
									String fp = hdbsr.getFolderPath();
									FileInfo fis[] = hdbsr.getFile();
									if (fis != null ) {
										for (FileInfo fi : fis) {
											if (fi != null) {
												// A host name is drawn at random for each file; it
												// only gates recording, as a file is recorded only
												// when the drawn name maps to a host.
												Object hostName = hosts[(new Random()).nextInt(hosts.length)];
												System.out.println("\t"+dsParentName+"["+dsParentType+"] -> "+fp+fi.getPath());
												HostSystem tempHost = hostNameMap.get(hostName);
												if (tempHost != null) {
													// Takes the folder name after the bracketed
													// datastore name, so "[ds1] vmA/" gives " vmA/",
													// then "vmA" once slashes and spaces are removed.
													String vmName = fp.substring(fp.indexOf("]")+1).replace("/", "").trim();
													List<String> vmFiles = vmsInStores.get(vmName);
													if (vmFiles == null) { 
														vmFiles = new ArrayList<String>();
														vmsInStores.put(vmName, vmFiles);
													}
													// Each entry is the datastore parent name, an
													// exclamation mark and the full path, for example
													// "HE1DR![ds1] vmA/vmA.vmx".
													vmFiles.add(dsParentName.trim()+"!"+fp+fi.getPath());
													// The folder name is lowercased because definedVMs
													// keys are lowercase.
													if(definedVMs.containsKey(vmName.toLowerCase())) {
														System.out.println("DEFINED VM");
														scanDS.importVM(ds, fp+fi.getPath());
													}
												}
											}
										}
									} else {
										System.out.println("\t*** " + "contains no VMs");
									}
								}
							}
						}
					}
				} catch (Exception e) { e.printStackTrace(); }
			}
		}
		
		try {
			// Saves the grouping for the next run, which then takes the early-return path above.
			FileOutputStream fos = new FileOutputStream("c:\\downloads\\inventory.out");
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(vmsInStores);
			oos.flush();
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		findReplicatedVMs(vmsInStores);
		findNonVMStores(vmsInStores);
		scanDS.closeConnection();
	}
	
	/**
	 * Builds the file path from the esx.root system property with backslashes turned into slashes
	 * and a trailing slash added, so C:\cfg becomes C:/cfg/esx_virtual_machines.csv. Without the
	 * property or the file, the result is an empty map, never null. Exceptions while reading are
	 * printed and the lines read so far are kept.
	 */
	private static Map<String, DefinedVM> readConfigurationFile(String fileName) {
		Map<String, DefinedVM> vms = new HashMap<String, DefinedVM>();
		String propName = "esx.root";
		String esxRootPath = System.getProperty(propName);
		if (esxRootPath != null) {
			esxRootPath = esxRootPath.replace("\\", "/").trim();
			if (!esxRootPath.endsWith("/")) esxRootPath += "/";
			File file = new File(esxRootPath+fileName);
			if (file != null && file.exists()) {
				try {
					BufferedReader br = new BufferedReader(new FileReader(file));
					if (br!=null) {
						String line = null;
						while( (line = br.readLine())!=null) {
							// Lines whose first non-blank character is # are skipped; every other
							// line is split on commas into the DefinedVM fields.
							if (!line.trim().startsWith("#")) {
								String []tokens = line.split(",");
								DefinedVM vm = new DefinedVM(tokens);
								// Keys are lowercased names, so a later line with the same name in
								// any case replaces the earlier one.
								if (vm != null) vms.put(vm.getName().toLowerCase(),vm);
							}
						}
					}
				} catch (Exception e) {e.printStackTrace();}
			}
		}
		return vms;
	}

	/**
	 * Prints every ResourcePool found anywhere below the given entity, labelled with that entity's
	 * name; errors are printed and swallowed.
	 */
	private void findResourcePools(ManagedEntity target) {
		try {
			ManagedEntity []resPools = (new InventoryNavigator(target))
					.searchManagedEntities(ResourcePool.class.getSimpleName());
			if (resPools != null) {
				for (ManagedEntity mo : resPools) {
					if (mo instanceof ResourcePool) {
						ResourcePool rp = (ResourcePool)mo;
						System.out.println("\tResource Pool["+target.getName()+"]:"+rp.getName());
					}
				}
			}
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Despite its heading, prints each VM folder name whose recorded files include none ending in
	 * .vmx; for example a folder holding only vmA.vmdk is printed, while one with vmA.vmx is not.
	 * Folders with an empty list print nothing.
	 */
	private static void findNonVMStores(Map<String, List<String>> vmsInStores) {
		System.out.println("DATASTORE WITH NO VMs");
		System.out.println("=======================================");
		if (vmsInStores != null && vmsInStores.size()>0) {
			for (String vmName : vmsInStores.keySet()) {
				List<String> vms = vmsInStores.get(vmName);
				if (vms != null && vms.size()>0) {
					boolean singleFile = true;
					for(String file : vms) if (file.endsWith(".vmx")) { singleFile = false; break;}
					if (singleFile) {
						System.out.println("VM:"+vmName);
					}
				}
			}
		}
	}
	
	/**
	 * Prints every VM folder name followed by each file recorded for it, one per line.
	 */
	private static void findReplicatedVMs(Map<String, List<String>> vmsInStores) {
		System.out.println("REPLICATED VMs");
		System.out.println("=======================================");
		if (vmsInStores != null && vmsInStores.size()>0) {
			for (String vmName : vmsInStores.keySet()) {
				System.out.println("VM:"+vmName);
				List<String> vms = vmsInStores.get(vmName);
				if (vms != null && vms.size()>0) {
					for(String file : vms) System.out.println("\t"+file);
				}
			}
		}
	}
	
	public void importVM(Datastore source, String vmPath) {
		
	}
	
	public void closeConnection()  {
		// Logs out the session if one was opened; a second call after logout is not guarded
		// against.
		if (si!=null) si.getServerConnection().logout();
	}
	//this method moves datastores to their appropriate folders
	public void moveDataStores() {
		try {
			System.out.println("Starting Moves");
			// For each dsFolders name, looks through every Folder in the datacenter and keeps one
			// whose name matches and whose second child type is Datastore; when several match, the
			// last one found replaces the earlier ones.
			for(int j=0; j<ScanDS.dsFolders.length; j++){
				// Lists every datastore again on each pass; the list is only printed.
				ManagedEntity[] mes = (new InventoryNavigator(dcs)).searchManagedEntities("Datastore");
				if (mes != null && mes.length>0) {
					for (ManagedEntity me : mes) {
						System.out.println("Found DS:"+me.getName());
					}
				}
				mes = (new InventoryNavigator(dcs)).searchManagedEntities("Folder");	
				for(ManagedEntity fl: mes){
					System.out.println("Checking folder:" +  dsFolders[j] + " == " + fl.getName() + "("+ ((Folder)fl).getChildType()[1] +")");	
					if(fl.getName().matches(dsFolders[j]) && ((Folder)fl).getChildType()[1].matches("Datastore")){
						folderRef.put(dsFolders[j], (Folder)fl);
					}
				}
				if(!folderRef.containsKey(dsFolders[j])) System.out.println("Warning: Could not find datastore folder for " + dsFolders[j]);
			}
			
			// Only datastores whose parent is named datastore are moved; those already in another
			// folder are left alone.
			ManagedEntity[] mes = (new InventoryNavigator(dcs)).searchManagedEntities("Datastore");
			for (ManagedEntity me : mes) {
				System.out.println("Found Datastore: "+me.getName());
				
				//determine if we are currently in "datastore"
				if (me.getParent().getName().matches("datastore")) {
					System.out.print("Moving "+me.getName()+" : ");
					// Checks run in this order, so a name containing both HE1 and SSRV goes to
					// HE1DR; any other name is reported as having no target.
					if (me.getName().matches("(.*)HE1(.*)")) {
						System.out.println("HE1DR");
						// The move task is started but not waited for, and nothing is moved when
						// folderRef has no entry for the target.
						if (folderRef.get("HE1DR") != null) folderRef.get("HE1DR").moveIntoFolder_Task(new ManagedEntity[]{me});
					} else if (me.getName().matches("(.*)HE2(.*)")) {
						System.out.println("HE2DR");
						if (folderRef.get("HE2DR") != null) folderRef.get("HE2DR").moveIntoFolder_Task(new ManagedEntity[]{me});
					} else if (me.getName().matches("(.*)HE3(.*)")) {
						System.out.println("HE3DR");
						if (folderRef.get("HE3DR") != null) folderRef.get("HE3DR").moveIntoFolder_Task(new ManagedEntity[]{me});
					} else if (me.getName().matches("(.*)SSRV(.*)") || me.getName().matches("(.*)WCLSS(.*)") || me.getName().matches("(.*)WCWSS(.*)") || me.getName().matches("(.*)WCBIMON(.*)") || me.getName().matches("(.*)WCDB(.*)")) {
						System.out.println("SSRVDR");
						if (folderRef.get("SSRVDR") != null) folderRef.get("SSRVDR").moveIntoFolder_Task(new ManagedEntity[]{me});
					} else {
						System.out.println("no target folder identified for " +me.getName());
					}
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	public Map<String, Datastore> getExistingDataStores() {
		// Returns null when dcs is not a Datacenter, and fails on a null dcs.
		return getExistingDataStores(dcs);
	}
	
	private Map<String, Datastore> getExistingDataStores(ManagedEntity root) {
		Map<String, Datastore> stores = null;
		// Only a root whose managed-object type is Datacenter is searched; any other root yields
		// null.
		if ("Datacenter".equals(root.getMOR().getType())) {
			stores = getExistingDataStores((Datacenter) root);
		}
		return stores;
	}
	
	/**
	 * Maps datastore name to datastore over the datacenter's datastores, printing each host mount;
	 * the first datastore seen for a name is kept.
	 */
	private Map<String, Datastore> getExistingDataStores(Datacenter dc) {
		Map<String, Datastore> stores = new HashMap<String, Datastore>();
		System.out.println("Searching for existing data stores");
		if(dc != null){
			Datastore []dstores = dc.getDatastores();
			if (dstores != null) {
				for (Datastore ds : dstores) {
					System.out.println("Discovered: "+ds.getParent().getName()+"/"+ds.getName());
					DatastoreHostMount[] dhma = ds.getHost();
					if (dhma != null) {
						for (DatastoreHostMount hostMount : dhma) {
							String hRef = hostMount.getKey().getVal();
							System.out.println("\t Mounted on: "+hostMount.getMountInfo().getPath()+" ---> "+hRef+"("+hostMount.getKey().getType()+")");
						}
					}
					if (!stores.containsKey(ds.getName()))
						stores.put(ds.getName(), ds);
				}
			}
			System.out.println();
		}
		return stores;
	}

	public Map<String, HostSystem> getExistingHostSystems() {
		// Returns null when dcs is not a Datacenter.
		return getExistingHostSystems(dcs);
	}
	
	private Map<String, HostSystem> getExistingHostSystems(ManagedEntity root) {
		Map<String, HostSystem> hosts = null;
		if ("Datacenter".equals(root.getMOR().getType())) {
			hosts = getExistingHostSystems((Datacenter) root);
		}
		return hosts;
	}
	
	/**
	 * Finds every HostSystem below the datacenter and maps host name to host, keeping the first
	 * host found for a name; errors are printed and whatever was collected is returned.
	 */
	private Map<String, HostSystem> getExistingHostSystems(Datacenter dc) {
		Map<String, HostSystem> hosts = new HashMap<String, HostSystem>();
		if (dc != null) {
			try {
				ManagedEntity []mes = new InventoryNavigator(dc).searchManagedEntities(HostSystem.class.getSimpleName());
				if (mes != null) {
					for (ManagedEntity me : mes) {
						HostSystem hs = (HostSystem) me;
						if(!hosts.containsKey(hs.getName())){
							System.out.println("Found HostSystem:" + hs.getName()+"("+hs.getMOR().getVal()+")");
							hosts.put(hs.getName(),hs);
						}
					}
				}
			} catch (Exception e) {e.printStackTrace();}
		}
		return hosts;
	}
	
	/**
	 * Fills the three caller-owned maps in one pass over the datacenter's hosts, so callers read
	 * them after the call instead of a return value; hostsByFolder may be null, and then only the
	 * other two maps are filled.
	 */
	private void getExistingHostSystems(Map<String, HostSystem> hostNameMap, Map<String, HostSystem> hostRefMap, Map<String, List<HostSystem>> hostsByFolder) {
		if(dcs != null){
			Datacenter dc = (Datacenter)dcs;
			try {
				ManagedEntity []mes = new InventoryNavigator(dc).searchManagedEntities(HostSystem.class.getSimpleName());
				if ( mes != null) {
					for (ManagedEntity me : mes) {
						HostSystem hs = (HostSystem) me;
						// Hosts with a name already seen are skipped entirely, so they appear in
						// none of the three maps.
						if (!hostNameMap.containsKey(hs.getName())){
							System.out.println("Found HostSystem:" + hs.getName()+"("+hs.getMOR().getVal()+")" + " in "+hs.getParent().getName());
							hostNameMap.put(hs.getName(), hs);
							hostRefMap.put(hs.getMOR().getVal(), hs);
							// Prints the resource pools below the host's parent, once for each new
							// host.
							findResourcePools(hs.getParent());
							if (hostsByFolder != null) {
								List<HostSystem> hostsInFolder = null;
								// Hosts are grouped by the name of their parent entity, for
								// example a cluster name.
								hostsInFolder = hostsByFolder.get(hs.getParent().getName());
								if (hostsInFolder==null) {
									hostsInFolder = new ArrayList<HostSystem>();
									hostsByFolder.put(hs.getParent().getName(),hostsInFolder);
								}
								hostsInFolder.add(hs);
							}
						}
					}
				}
			} catch (Exception e) {e.printStackTrace();}
		}
	}

	/**
	 * Fills dsReference by datastore name and dsByMountPath by each host mount path; in both maps
	 * the first datastore seen for a key wins, and resource pools below each datastore's parent
	 * are printed as well.
	 */
	private void getExistingDataStores(Map<String, Datastore> dsReference, Map<String, Datastore> dsByMountPath) {
		System.out.println("Searching for existing data stores");
		if(dcs != null){
			Datastore []dstores = ((Datacenter)dcs).getDatastores();
			if (dstores != null) {
				for (Datastore ds : dstores) {
					findResourcePools(ds.getParent());
					System.out.println("Discovered: "+ds.getParent().getName()+"/"+ds.getName());
					DatastoreHostMount[] dhma = ds.getHost();
					if (dhma != null) {
						for (DatastoreHostMount hostMount : dhma) {
							String hRef = hostMount.getKey().getVal();
							System.out.println("\t Mounted on: "+hostMount.getMountInfo().getPath()+" ---> "+hRef+"("+hostMount.getKey().getType()+")");
							if (!dsByMountPath.containsKey(hostMount.getMountInfo().getPath()))
								dsByMountPath.put(hostMount.getMountInfo().getPath(), ds);
						}
					}
					if (!dsReference.containsKey(ds.getName()))
						dsReference.put(ds.getName(), ds);
				}
			}
			System.out.println();
		}
	}
	
	/**
	 * Checks one cluster's storage on a session of its own, so instances can run side by side. It
	 * finds the cluster in datacenter IC, rescans all its hosts, prints unresolved VMFS volumes
	 * seen by each host, builds a resignature spec for each resolvable volume reported by the
	 * first host, and rescans again before logging out.
	 */
	private static class findLUNs implements Runnable{
		private String cluster;
		public findLUNs(String clusterVal){
			this.cluster = clusterVal;
		}
		@Override
		public void run() {
			ArrayList<HostSystem> hostsToRescan = new ArrayList<HostSystem>();		//list of hosts that need rescan
			ClusterComputeResource myCluster;
			HostSystem[] clusterHosts = new HostSystem[0];
			// The session comes from the environment variables, and a failed connection leaves
			// mySi null.
			ServiceInstance mySi = ScanDS.getServiceInstance(System.getenv("VI_USERNAME"), System.getenv("VI_PASSWORD"));
			Folder rootFolder = mySi.getRootFolder();
			try {
				System.out.println("Checking locating cluster: "+ cluster);
				Datacenter dcs = (Datacenter) (new InventoryNavigator(rootFolder)).searchManagedEntity("Datacenter", "IC");
				// The cluster is found by exact name inside datacenter IC; a failure here leaves
				// clusterHosts empty.
				myCluster = (ClusterComputeResource)(new InventoryNavigator(dcs).searchManagedEntity("ClusterComputeResource", cluster));
				if (myCluster != null) {
					clusterHosts = myCluster.getHosts();
					Datastore []stores = myCluster.getDatastores();
					if (stores != null) {
						System.out.println("Storage for cluster: "+cluster);
						for (Datastore ds : stores) {
							System.out.println("\t"+ds.getParent().getName()+"/"+ds.getName()+":"+ds.getSummary().getType());
						}
					}
				}
			} catch (Exception e) {
				System.out.println("Error locating cluster "+cluster+":");
				e.printStackTrace();
			}
			
			// We use the first available host for VMFS resolution
			if (clusterHosts == null || clusterHosts.length == 0) {
				// With no hosts there is nothing to rescan, so the session is logged out and the
				// run ends.
				System.out.println(cluster+": No hosts found");
				mySi.getServerConnection().logout();
				return;
			}
			// The first host is the one whose unresolved-volume list decides the specs built
			// below.
			HostSystem myHost = clusterHosts[0];

			//Find all the hosts in the cluster
			for(HostSystem current : clusterHosts){
				System.out.println("Adding host for cluster: "+cluster+":"+current.getName());
				hostsToRescan.add(current);
			}
			// Initial HBA and VMFS rescan
			System.out.println(cluster+": Starting HBA and VMFS rescans");
			// This first rescan makes newly presented LUNs visible before unresolved volumes are
			// queried.
			rescan(hostsToRescan);

			System.out.println(cluster+": Starting resignatures");
			//if available, resignature
			HostUnresolvedVmfsVolume resignatureMe[] = new HostUnresolvedVmfsVolume[0];
			
			//setup the HostUnresolvedVmfsResolutionSpec needed when we do resignature;
			ArrayList<HostUnresolvedVmfsResolutionSpec> arraySpec = new ArrayList<HostUnresolvedVmfsResolutionSpec>();
			HostUnresolvedVmfsResolutionResult[] hurvrr = null;
			try{
				for(HostSystem host : hostsToRescan){
					// Report unresolved VMFS volumes seen by each host in the cluster
					HostDatastoreSystem hds = host.getHostDatastoreSystem();
					host.getHostStorageSystem();
					System.out.println(cluster+": Check Querying " + host + " for unresolved VMFS Volumes");
					// The volumes each host reports are only printed with their incomplete-extent
					// flag.
					HostUnresolvedVmfsVolume[] localResignMe = hds.queryUnresolvedVmfsVolumes();
					if (localResignMe != null) {
						for (HostUnresolvedVmfsVolume huvv : localResignMe) {
							huvv.getResolveStatus().getIncompleteExtents();
							System.out.println("\t"+huvv.getVmfsLabel()+" IncompleteExtents:"+huvv.getResolveStatus().getIncompleteExtents());
						}
					}
				}
				HostDatastoreSystem hds = myHost.getHostDatastoreSystem();
				myHost.getHostStorageSystem();
				System.out.println(cluster+": Querying " + myHost.getName() + " for unresolved VMFS Volumes");
				// An exception here leaves resignatureMe as the empty array, so the loop below
				// does nothing.
				resignatureMe = hds.queryUnresolvedVmfsVolumes();
			} catch (Exception e) {
				System.out.println("Error Querying Unrsolved Volumes in "+cluster+":");
				e.printStackTrace();
			}
			
			if(resignatureMe != null){
				for(HostUnresolvedVmfsVolume current : resignatureMe){
					System.out.print(cluster+": VMFS UUID/label: "+current.getVmfsUuid()+"/"+current.getVmfsLabel()+" : ");
					HostUnresolvedVmfsExtent[] top = current.getExtent();
					// For an unresolvable volume the reason printed is the first that applies:
					// missing extents, then duplicate copies, then more than one extent.
					if( current.getResolveStatus().resolvable == false ) {
						if (current.getResolveStatus().incompleteExtents == true) {
							System.out.print("some extents missing");
						} else if (current.getResolveStatus().multipleCopies == true) {
							System.out.print("duplicate extents found");
						} else if (top.length > 1) {
							System.out.print("extra extents found");
						}
						System.out.println(" cannot resignature");
					} else {
						HostUnresolvedVmfsResolutionSpec hruvs = new HostUnresolvedVmfsResolutionSpec();
						String []device = new String[1];
						// The spec names only the device path of the volume's first extent, with
						// resignature as the resolution.
						device[0] = top[0].getDevicePath();
						hruvs.setExtentDevicePath(device);
						hruvs.setUuidResolution("resignature");
						arraySpec.add(hruvs);
						System.out.println("resignaturing");
					}
				}

				try {
					hurvrr = null; 
				} catch(Exception e){
					System.out.println("Error Resolving Volumes on "+cluster+":");
					e.printStackTrace();
				}
				if ( hurvrr != null) {
					for (HostUnresolvedVmfsResolutionResult result : hurvrr) {
						if(result.getFault() != null){
							System.out.println("\tResignature failed: " + result.getFault().localizedMessage);
						}
					}
				}
			} else {
				System.out.println(cluster+": No unresolved volumes found");
			}
			System.out.println(cluster+": Starting rescans");
			// The final rescan lets hosts pick up any volumes resolved in the meantime before the
			// session is closed.
			rescan(hostsToRescan);
			mySi.getServerConnection().logout();
		 }
	}

}
