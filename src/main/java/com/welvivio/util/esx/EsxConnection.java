/*
 * Wraps one session to a vSphere server, through the vim25 managed-object library, bound to a
 * single data center. It offers inventory lookups, storage rescans and VMFS resignaturing,
 * datastore file transfer over the server's /folder HTTP endpoint, VM network and disk
 * reconfiguration, and OVF export. The constructor takes credentials and environment from its
 * arguments or from the abstract getSDKUser and getEnvironment hooks, logs in, picks the data
 * center and then calls connected. Most lookups start an InventoryNavigator at the root folder or
 * the data center held in rootFolder and dcs. Host LUN lists and distributed port-group maps are
 * cached per instance on first use. Errors are mostly printed and turned into null, false, zero or
 * empty results rather than thrown.
 */
package com.welvivio.util.esx;

import com.welvivio.util.esx.environment.DREsxEnvironment;
import com.welvivio.util.esx.environment.DREsxEnvironmentRC;
import com.welvivio.util.esx.environment.EsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.welvivio.util.esx.model.DefinedVM;
import com.sollanix.util.network.NetUtil;
import com.sollanix.util.serialization.SerializeUtil;
import com.vmware.vim25.ArrayOfHostDatastoreBrowserSearchResults;
import com.vmware.vim25.ClusterDasFdmHostState;
import com.vmware.vim25.CustomFieldDef;
import com.vmware.vim25.CustomFieldStringValue;
import com.vmware.vim25.CustomFieldValue;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25.Extension;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.FileQueryFlags;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostUnresolvedVmfsExtent;
import com.vmware.vim25.HostUnresolvedVmfsResolutionResult;
import com.vmware.vim25.HostUnresolvedVmfsResolutionSpec;
import com.vmware.vim25.HostUnresolvedVmfsVolume;
import com.vmware.vim25.HttpNfcLeaseDeviceUrl;
import com.vmware.vim25.HttpNfcLeaseInfo;
import com.vmware.vim25.HttpNfcLeaseState;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.OvfCreateDescriptorParams;
import com.vmware.vim25.OvfCreateDescriptorResult;
import com.vmware.vim25.OvfFile;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineMovePriority;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.VirtualMachineTicket;
import com.vmware.vim25.VirtualVmxnet3;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.CustomFieldsManager;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.DistributedVirtualSwitch;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreBrowser;
import com.vmware.vim25.mo.HostDatastoreSystem;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.HttpNfcLease;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

public abstract class EsxConnection {
	/**
	 * Chosen once in the constructor from the argument, the getEnvironment hook or a new
	 * DREsxEnvironment. It supplies the base URL, SDK path, data center name, and the cluster and
	 * folder names.
	 */
	private final EsxEnvironment esxEnvironment;
	/**
	 * Session created in the constructor, which throws when none could be made, so a built object
	 * always has one. exportOvfToLocal logs this session out at its end.
	 */
	protected ServiceInstance si = null;
	/**
	 * The one data center that all data-center-scoped lookups use; it is set in the constructor
	 * before connected is called.
	 */
	protected Datacenter dcs = null;
	private String sdkURL = null;
	private EsxSdkUser esxUser = null;
	private Folder rootFolder;
	private String sdkBase;
	/**
	 * Per-host LUN lists keyed by host name, filled by getHostStorageDeviceInfo; the first
	 * non-null answer for each host is kept for the life of the object.
	 */
	private Map<String, ScsiLun[]> cacheHostLUNs = new HashMap<String, ScsiLun[]>();

	/**
	 * Port groups of every distributed switch, keyed by name and built once by getVLanPortGroups;
	 * null until the first call.
	 */
	private Map<String, DistributedVirtualPortgroup> cachedPortGroups;

	/**
	 * Reverse lookup from port-group key to port-group name, built once by getVLanPortGroupKeys;
	 * null until the first call.
	 */
	private Map<String, String> cachedPortGroupKeys;

	/**
	 * Called from the constructor only when no user is passed, and a null result falls back to a
	 * new EsxSdkUser. It runs during construction, before subclass field initializers have run, so
	 * implementations cannot rely on those fields.
	 */
	protected abstract EsxSdkUser getSDKUser();

	/**
	 * Callback run at the end of construction, after dcs is set, with the inventory root, so
	 * overrides can already use getDataCenter and the lookup methods.
	 */
	protected abstract void connected(Folder rootFolder);

	/**
	 * Passes both arguments as null, so credentials and environment come from the hooks.
	 */
	public EsxConnection() throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException {
		this(null, null);
	}

	/**
	 * The constructor consults it when no environment is passed. getEligibleClusters and
	 * folderSearch call it again, and a non-null result with names overrides the connected
	 * environment's lists. Like getSDKUser, it runs during construction before subclass field
	 * initializers.
	 */
	protected abstract EsxEnvironment getEnvironment();

	public EsxConnection(EsxEnvironment esxEnvironment, EsxSdkUser esxUser)
			throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException {
		if (esxUser != null) {
			this.esxUser = esxUser;
		} else {
			this.esxUser = getSDKUser();
			if (this.esxUser == null) {
				this.esxUser = new EsxSdkUser();
			}
		}
		if (this.esxUser.getUser() == null || this.esxUser.getPassword() == null) {
			System.err.println("Set the VI_USERNAME and VI_PASSWORD environment variables before use");
			System.exit(1);
		}
		if (esxEnvironment != null) {
			this.esxEnvironment = esxEnvironment;
		} else {
			// getEnvironment may be called twice here, once to test the value and once to keep it.
			if (getEnvironment() == null) {
				this.esxEnvironment = new DREsxEnvironment();
			} else {
				this.esxEnvironment = getEnvironment();
			}
		}
		this.sdkBase = this.esxEnvironment.getBaseUrl();
		if (this.sdkBase == null) {
			throw new IllegalArgumentException("Missing URL Base");
		}
		String sdkTail = this.esxEnvironment.getSdkBase();
		if (sdkTail == null) {
			throw new IllegalArgumentException("Missing SDK Base");
		}
		this.sdkURL = sdkBase + sdkTail;
		this.si = getServiceInstance(sdkURL, this.esxUser.getUser(), this.esxUser.getPassword());
		if (si != null) {
			String dataCenterName = this.esxEnvironment.getDataCenterName();
			rootFolder = si.getRootFolder();
			if (dataCenterName == null) {
				InventoryNavigator inventoryNavigator = new InventoryNavigator(rootFolder);
				ManagedEntity[] dcMes = inventoryNavigator.searchManagedEntities("Datacenter");
				if (dcMes != null) {
					// use the first data center found
					for (ManagedEntity dcmes : dcMes) {
						dataCenterName = dcmes.getName();
						break;
					}
				}
			}
			if (dataCenterName != null) {

				InventoryNavigator inventoryNavigator = new InventoryNavigator(rootFolder);
				ManagedEntity me = inventoryNavigator.searchManagedEntity("Datacenter", dataCenterName);
				if (me != null) {
					dcs = (Datacenter) me;
					// connected runs only after dcs is set, and only on the success path.
					this.connected(rootFolder);
				} else {
					throw new IllegalArgumentException("No DataCenter Found in " + dataCenterName);
				}
			} else {
				throw new IllegalArgumentException("Missing Data Center Name");
			}
		} else {
			throw new IllegalArgumentException("Service connection failed to " + sdkURL);
		}
	}

	/**
	 * Name of the data center picked at construction.
	 */
	public String getConnectionName() {
		return dcs.getName();
	}

	public Folder getRootFolder() {
		return rootFolder;
	}

	/**
	 * Searches the whole inventory from the root folder by exact entity name, so the first VM with
	 * that name is returned even if it belongs to another data center. Returns null when nothing
	 * matches or the search throws.
	 */
	public VirtualMachine getVirtualMachine(String guestName) {
		VirtualMachine ret = null;
		Datacenter dataCenter = getDataCenter();
		if (dataCenter != null) {

			try {
				InventoryNavigator inventoryNavigator = new InventoryNavigator(rootFolder);
				ManagedEntity me = inventoryNavigator.searchManagedEntity("VirtualMachine", guestName);
				if (me != null) {
					ret = (VirtualMachine) me;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return ret;
	}

	/**
	 * Inherits getDatastore's case-insensitive match; null when no datastore matches.
	 */
	public ManagedObjectReference getDatastoreMRO(String datastoreName) {
		ManagedObjectReference ret = null;
		Datastore ds = getDatastore(datastoreName);
		if (ds != null) {
			ret = ds.getMOR();
		}
		return ret;
	}

	/**
	 * Matches names case-insensitively against the data center's datastores, and the first match
	 * wins. A null name throws inside the try and gives null.
	 */
	public Datastore getDatastore(String datastoreName) {
		Datastore ret = null;
		Datacenter dataCenter = getDataCenter();
		if (dataCenter != null) {

			try {
				Datastore[] datastores = dataCenter.getDatastores();

				for (Datastore datastore : datastores) {
					if (datastore.getName().toLowerCase().equals(datastoreName.toLowerCase())) {
						ret = datastore;
						break;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return ret;
	}

	/**
	 * Only VMFS datastores carry a VMFS UUID; NFS and other types yield null.
	 */
	public String getDatastoreUUID(Datastore datastore) {
		String ret = null;
		DatastoreInfo dsInfo = datastore.getInfo();
		if (dsInfo instanceof VmfsDatastoreInfo) {
			VmfsDatastoreInfo vmfs = (VmfsDatastoreInfo) dsInfo;

			if (vmfs != null) {
				ret = vmfs.getVmfs().getUuid();
			}
		}
		return ret;
	}

	/**
	 * Returns the disk name of the first extent only, so a datastore spanning several LUNs is
	 * identified by its first one; non-VMFS datastores yield null. getRestricedDatastores keys its
	 * map with this value.
	 */
	public String getDatastoreLUNId(Datastore datastore) {
		String ret = null;
		DatastoreInfo dsInfo = datastore.getInfo();
		if (dsInfo instanceof VmfsDatastoreInfo) {
			VmfsDatastoreInfo vmfs = (VmfsDatastoreInfo) dsInfo;

			if (vmfs != null) {
				HostScsiDiskPartition[] entries = vmfs.getVmfs().getExtent();
				for (HostScsiDiskPartition part : entries) {
					ret = part.getDiskName();
					break;
				}
			}
		}
		return ret;
	}

	public String getDatastoreVendorName(Datastore ds) {
		String ret = null;
		return ret;
	}

	/**
	 * A guest name that finds no VM gives an empty list.
	 */
	public List<VirtualDisk> getVMVirtualDisks(String guestName) {
		return getVMVirtualDisks(getVirtualMachine(guestName));
	}

	/**
	 * Disks are recognised by a device label containing "Hard disk" rather than by type, and each
	 * match is cast to VirtualDisk. configureVirtualDisks works on this list.
	 */
	public List<VirtualDisk> getVMVirtualDisks(VirtualMachine vm) {
		List<VirtualDisk> ret = new ArrayList<VirtualDisk>();
		if (vm != null) {

			String name = vm.getName();
			VirtualMachineConfigInfo vmConfigInfo = vm.getConfig();
			if (vmConfigInfo != null) {
				VirtualHardware hardware = vmConfigInfo.getHardware();

				if (hardware != null) {
					VirtualDevice[] devices = hardware.getDevice();
					for (VirtualDevice vd : devices) {
						if (vd.getDeviceInfo().getLabel().contains("Hard disk")) {
							ret.add((VirtualDisk) vd);
						}
					}
				}
			}
		}
		return ret;
	}

	public List<VirtualEthernetCard> getVMVirtualNetworkAdapters(String guestName) {
		return getVMVirtualNetworkAdapters(getVirtualMachine(guestName));
	}

	/**
	 * Adapters are recognised by a label containing "Network adapter". The label's last word is
	 * the adapter number that asNetworkId and getNetwork read, e.g. "Network adapter 2" is adapter
	 * 2.
	 */
	public List<VirtualEthernetCard> getVMVirtualNetworkAdapters(VirtualMachine vm) {
		List<VirtualEthernetCard> ret = new ArrayList<VirtualEthernetCard>();
		if (vm != null) {
			VirtualMachineConfigInfo vmConfigInfo = vm.getConfig();
			if (vmConfigInfo != null) {
				VirtualHardware hardware = vmConfigInfo.getHardware();
				if (hardware != null) {
					VirtualDevice[] devices = hardware.getDevice();
					for (VirtualDevice vd : devices) {
						if (vd.getDeviceInfo().getLabel().contains("Network adapter")) {
							ret.add((VirtualEthernetCard) vd);
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Returns every virtual device of any kind; the list is empty when the VM, its config or its
	 * hardware is missing.
	 */
	public List<VirtualDevice> getVMVirtualDevices(VirtualMachine vm) {
		List<VirtualDevice> ret = new ArrayList<VirtualDevice>();
		if (vm != null) {
			VirtualMachineConfigInfo vmConfigInfo = vm.getConfig();
			if (vmConfigInfo != null) {
				VirtualHardware hardware = vmConfigInfo.getHardware();
				if (hardware != null) {
					VirtualDevice[] devices = hardware.getDevice();
					ret.addAll(Arrays.asList(devices));
				}
			}
		}
		return ret;
	}

	public Map<String, VirtualMachine> getVirtualMachines(String[] uuids) {
		return getVirtualMachines(uuids, true);
	}

	/**
	 * The result is pre-seeded with every requested id mapped to null, so ids with no VM stay
	 * present with a null value. With searchingDR, keys get ".dr" appended and must equal the
	 * lowercased VM name. Without it, ".dr" is removed from VM names before matching. Example: VM
	 * "ABC.DR" and id "abc": with searchingDR false the name becomes "abc" and matches key "abc";
	 * with searchingDR true it stays "abc.dr" and matches key "abc.dr". When the inventory holds
	 * no VMs the map stays empty.
	 */
	public Map<String, VirtualMachine> getVirtualMachines(String[] uuids, boolean searchingDR) {
		Map<String, VirtualMachine> ret = new HashMap<String, VirtualMachine>();
		Datacenter dataCenter = getDataCenter();
		if (dataCenter != null) {
			try {
				InventoryNavigator inventoryNavigator = new InventoryNavigator(rootFolder);
				ManagedEntity[] vms = inventoryNavigator.searchManagedEntities("VirtualMachine");
				if (vms != null && vms.length > 0) {
					for (String uuid : uuids) {
						if (searchingDR) {
							ret.put(uuid.toLowerCase() + ".dr", null);
						} else {
							ret.put(uuid.toLowerCase(), null);
						}
					}

					// A later VM with the same normalized name replaces an earlier one.
					for (ManagedEntity vm : vms) {
						VirtualMachine virtualMachine = (VirtualMachine) vm;
						String vmUUID = virtualMachine.getName();
						vmUUID = vmUUID.toLowerCase();
						if (!searchingDR) {
							vmUUID = vmUUID.replace(".dr", "");
						}
						if (ret.containsKey(vmUUID)) {
							ret.put(vmUUID, virtualMachine);
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Uses the same matching as the uuid-only overload, but only over VMs under each host of the
	 * named cluster. Unlike that overload, the result holds only ids that were found, with no null
	 * placeholders. A VM seen under several hosts keeps the entry from the last host.
	 */
	public Map<String, VirtualMachine> getVirtualMachines(String clusterUUID, String[] uuids, boolean searchingDR) {
		Map<String, VirtualMachine> vmsRequested = new HashMap<String, VirtualMachine>();
		Map<String, VirtualMachine> ret = new HashMap<String, VirtualMachine>();
		Datacenter dataCenter = getDataCenter();
		if (dataCenter != null) {
			try {
				for (HostSystem host : getClusterHosts(clusterUUID)) {
					InventoryNavigator inventoryNavigator = new InventoryNavigator(host);
					ManagedEntity[] vms = inventoryNavigator.searchManagedEntities("VirtualMachine");
					if (vms != null && vms.length > 0) {
						for (String uuid : uuids) {
							if (searchingDR) {
								vmsRequested.put(uuid.toLowerCase() + ".dr", null);
							} else {
								vmsRequested.put(uuid.toLowerCase(), null);
							}
						}

						for (ManagedEntity vm : vms) {
							VirtualMachine virtualMachine = (VirtualMachine) vm;
							String vmUUID = virtualMachine.getName();
							vmUUID = vmUUID.toLowerCase();
							if (!searchingDR) {
								vmUUID = vmUUID.replace(".dr", "");
							}
							if (vmsRequested.containsKey(vmUUID)) {
								ret.put(vmUUID, virtualMachine);
							}
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Every VM in the inventory keyed by lowercased name; names that differ only by case keep the
	 * last one seen.
	 */
	public Map<String, VirtualMachine> getVirtualMachines() {
		Map<String, VirtualMachine> ret = new HashMap<String, VirtualMachine>();
		Datacenter dataCenter = getDataCenter();
		if (dataCenter != null) {
			try {

				InventoryNavigator inventoryNavigator = new InventoryNavigator(rootFolder);
				ManagedEntity[] vms = inventoryNavigator.searchManagedEntities("VirtualMachine");
				if (vms != null && vms.length > 0) {
					for (ManagedEntity vm : vms) {
						VirtualMachine virtualMachine = (VirtualMachine) vm;
						ret.put(virtualMachine.getName().toLowerCase(), virtualMachine);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	public void renameVirtualMachine(String guestName, String newName) {
		renameVirtualMachine(getVirtualMachine(guestName), newName);
	}

	/**
	 * Waits for the rename task to end and prints its state. A task error is printed, not thrown,
	 * and the method returns nothing either way.
	 */
	public void renameVirtualMachine(VirtualMachine vm, String newName) {
		try {
			if (vm != null && newName != null) {

				Task task = vm.rename_Task(newName);
				if (task != null) {
					task.waitForTask();
					TaskInfo ti = task.getTaskInfo();
					if (ti != null) {

						String ds = "";
						if (ti.getDescription() != null) {
							ds = ti.getDescription().getMessage();
						}
						System.out.println(
								"PROCESSING[" + Thread.currentThread().getName() + "]:" + vm.getName() + ":TASK:"
										+ ti.getState().toString() + ":" + ds);
						if (ti.getState() == TaskInfoState.error) {
							if (ti.getError() != null) {
								ds = ti.getError().getLocalizedMessage();
							}
							System.out.print("PROCESSING ERROR[" + Thread.currentThread().getName() + "]:"
									+ vm.getName() + ":TASK:" + ti.getState().toString() + ":" + ds);
						}
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The host's parent is the cluster or standalone compute resource it belongs to, and that name
	 * is returned. The VM must be non-null and have a host.
	 */
	public String getVirtualMachineCluster(VirtualMachine vm) {
		return getHostSystem(vm).getParent().getName();
	}

	/**
	 * Wraps the VM's runtime host reference in a HostSystem on the same server connection, without
	 * an inventory search; a null VM gives null.
	 */
	public HostSystem getHostSystem(VirtualMachine vm) {
		HostSystem ret = null;
		if (vm != null) {
			ManagedObjectReference mro = vm.getRuntime().getHost();
			ret = new HostSystem(si.getServerConnection(), mro);
		}
		return ret;
	}

	public ManagedObjectReference getDatastoreMOR(String datastoreName) {
		ManagedObjectReference ret = null;
		return ret;
	}

	public void moveVirtualMachine(VirtualMachine vm, String dataStore) {
		moveVirtualMachine(vm, getDatastoreMOR(dataStore));
	}

	/**
	 * Only the target datastore is set in the relocate spec, so the VM's files move while its host
	 * and resource pool are left unspecified. The call blocks until the task ends and prints the
	 * outcome.
	 */
	public void moveVirtualMachine(VirtualMachine vm, ManagedObjectReference targetDS) {
		try {
			if (vm != null && targetDS != null) {
				ManagedObjectReference mroRP = vm.getResourcePool().getMOR();

				ManagedObjectReference mroHost = vm.getRuntime().getHost();
				VirtualMachineMovePriority diskMovePriority = VirtualMachineMovePriority.defaultPriority;
				VirtualMachinePowerState poweredOff = VirtualMachinePowerState.poweredOff;

				VirtualMachineRelocateSpec vmrs = new VirtualMachineRelocateSpec();

				vmrs.setDatastore(targetDS);
				Task task = vm.relocateVM_Task(vmrs);
				if (task != null) {
					task.waitForTask();
					TaskInfo ti = task.getTaskInfo();
					if (ti != null) {

						String ds = "";
						if (ti.getDescription() != null) {
							ds = ti.getDescription().getMessage();
						}
						System.out.println(
								"MOVING [" + Thread.currentThread().getName() + "]:" + vm.getName() + ":TASK:"
										+ ti.getState().toString() + ":" + ds);
						if (ti.getState() == TaskInfoState.error) {
							if (ti.getError() != null) {
								ds = ti.getError().getLocalizedMessage();
							}
							System.out.print("MOVING ERROR[" + Thread.currentThread().getName() + "]:" + vm.getName()
									+ ":TASK:" + ti.getState().toString() + ":" + ds);
						}
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves only datastores that sit directly in a folder named exactly "datastore". Name patterns
	 * are tested in the order HE1, HE2, HE3, then the SSRV group, and the first hit picks the key
	 * in drFolders; e.g. a name holding both HE2 and SSRV goes to "HE2DR". A missing folder skips
	 * the datastore. Move tasks are started but not waited on.
	 */
	public void organizeDataStores(Map<String, Folder> drFolders) {
		try {
			System.out.println("Starting Moves");
			Datastore[] datastores = getDataCenter().getDatastores();
			for (ManagedEntity me : datastores) {
				if (me.getParent().getName().matches("datastore")) {
					if (me.getName().matches("(.*)HE1(.*)")) {
						System.out.println("HE1DR");
						if (drFolders.get("HE1DR") != null) drFolders.get("HE1DR").moveIntoFolder_Task(new ManagedEntity[] { me });
					} else if (me.getName().matches("(.*)HE2(.*)")) {
						System.out.println("HE2DR");
						if (drFolders.get("HE2DR") != null) drFolders.get("HE2DR").moveIntoFolder_Task(new ManagedEntity[] { me });
					} else if (me.getName().matches("(.*)HE3(.*)")) {
						System.out.println("HE3DR");
						if (drFolders.get("HE3DR") != null) drFolders.get("HE3DR").moveIntoFolder_Task(new ManagedEntity[] { me });
					} else if (me.getName().matches("(.*)SSRV(.*)") || me.getName().matches("(.*)WCLSS(.*)")
							|| me.getName().matches("(.*)WCWSS(.*)") || me.getName().matches("(.*)WCBIMON(.*)")
							|| me.getName().matches("(.*)WCDB(.*)")) {
						System.out.println("SSRVDR");
						if (drFolders.get("SSRVDR") != null) drFolders.get("SSRVDR").moveIntoFolder_Task(new ManagedEntity[] { me });
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies the same name rules and priority as organizeDataStores to one datastore, whatever
	 * its current folder. The chosen folder's move task is started without waiting, and a name
	 * matching no rule is reported.
	 */
	public Folder getDataStoreFolder(Map<String, Folder> drFolders, Datastore me) {
		Folder ret = null;
		try {
			if (drFolders != null && me != null) {
				String targetKey = null;
				System.out.print("Checking " + me.getName() + " : ");
				if (me.getName().matches("(.*)HE1(.*)")) {
					System.out.println("HE1DR");
					targetKey = "HE1DR";
				} else if (me.getName().matches("(.*)HE2(.*)")) {
					System.out.println("HE2DR");
					targetKey = "HE2DR";
				} else if (me.getName().matches("(.*)HE3(.*)")) {
					System.out.println("HE3DR");
					targetKey = "HE3DR";
				} else if (me.getName().matches("(.*)SSRV(.*)") || me.getName().matches("(.*)WCLSS(.*)")
						|| me.getName().matches("(.*)WCWSS(.*)") || me.getName().matches("(.*)WCBIMON(.*)")
						|| me.getName().matches("(.*)WCDB(.*)")) {
					System.out.println("SSRVDR");
					targetKey = "SSRVDR";
				}
				if (targetKey != null) {
					drFolders.get(targetKey).moveIntoFolder_Task(new ManagedEntity[] { me });
				} else {
					System.out.println("no target folder identified for " + me.getName());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public Datacenter getDataCenter() {
		return dcs;
	}

	/**
	 * The last argument false means the server certificate is not ignored. Any failure is printed
	 * and yields null, which the constructor turns into IllegalArgumentException.
	 */
	protected ServiceInstance getServiceInstance(String url, String user, String password) {
		ServiceInstance ret = null;
		try {
			// make the connection
			ret = new ServiceInstance(new URL(url), user, password, false);
		} catch (Exception e) {
			System.out.println("Error while establishing VMWare session:");
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Downloads a datastore file through the server's /folder HTTP endpoint using this session's
	 * cookie. The path has the form "[datastore] folder/file", e.g. "[ds1] vm1/vm1.vmx" becomes
	 * .../folder/vm1/vm1.vmx?dcPath=<data center>&dsName=ds1. The file part must contain a '/',
	 * because the split on it runs before the try. Names with spaces split into extra parts, and
	 * only the first two are used. The stream is flushed and closed only when the returned count
	 * is positive; on zero the caller still owns it.
	 */
	public int getFileContents(String path, OutputStream out) {
		int ret = 0;
		if (path != null) {
			String addRsrc = sdkBase + "/folder/%PATH%?dcPath=%DATACENTER%&dsName=%DATASTORE%";

			String p = path.replace("[", "").replace("]", "");
			p = p.trim();
			String[] parts = p.split(" ");
			String dcName = dcs.getName();
			String datastoreName = parts[0];
			String fileName = parts[1];
			String pp = fileName.split("/")[1];

			String url = addRsrc.replace("%PATH%", fileName);
			url = url.replace("%DATACENTER%", dcName);
			url = url.replace("%DATASTORE%", datastoreName);

			Map requestHeader = new HashMap();
			try {
				if (out != null) {

					// The vim session cookie authenticates the HTTP request without sending the
					// password again.
					String cookie = this.si.getServerConnection().getVimService().getWsc().getCookie();
					requestHeader.put("Cookie", cookie);

					ret = NetUtil.downloadHTTPContent(url, requestHeader, out);

					if (ret > 0) {
						out.flush();
						out.close();
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Starts the program set below inside the guest through the guest operations process manager
	 * for this VM, using the credentials set in code. Failures are printed only.
	 */
	public void StartInGuest(VirtualMachine vm) {
		ManagedObjectReference procMgrResourceRef = new ManagedObjectReference();
		procMgrResourceRef.type = "GuestProcessManager";
		procMgrResourceRef.val = "ha-guest-operations-process-manager";

		NamePasswordAuthentication creds = new NamePasswordAuthentication();
		creds.username = "xyz";
		creds.password = "abc";
		creds.interactiveSession = true;

		GuestProgramSpec spec = new GuestProgramSpec();
		spec.programPath = "C:\\WINDOWS\\NOTEPAD.EXE";
		spec.arguments = "";

		try {
			si.getGuestOperationsManager().getProcessManager(vm).startProgramInGuest(creds, spec);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reduces a "[datastore] folder/file" path to the part after the first '/', e.g. "[ds1]
	 * vm1/vm1.vmx" gives "vm1.vmx", while a deeper "a/b/c" gives "b". Malformed input is printed
	 * and yields null.
	 */
	public static String getSimpleFileName(String path) {
		String fileName = null;
		try {

			String p = path.replace("[", "").replace("]", "");
			p = p.trim();
			String[] parts = p.split(" ");
			fileName = parts[1];
			fileName = fileName.split("/")[1];
		} catch (Exception p) {
			p.printStackTrace();
		}

		return fileName;
	}

	/**
	 * Returns the first resource pool the inventory search finds under the entity, or null.
	 */
	protected ResourcePool findResourcePools(ManagedEntity e) {
		ResourcePool ret = null;
		try {
			InventoryNavigator inventoryNavigator = new InventoryNavigator(e);
			ManagedEntity[] mes = inventoryNavigator.searchManagedEntities(ResourcePool.class.getSimpleName());
			if (mes != null) {

				for (ManagedEntity rp : mes) {
					if (rp instanceof ResourcePool) {
						ret = (ResourcePool) rp;
						break;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Datastores mounted on the host, keyed by exact name; an error leaves a partial or empty map.
	 */
	public Map<String, Datastore> getHostDataStores(HostSystem hostSystem) {
		Map<String, Datastore> ret = new HashMap<String, Datastore>();
		try {
			Datastore[] des = hostSystem.getDatastores();
			for (Datastore de : des) {
				ret.put(de.getName(), de);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Works like getDatastore, matching with equalsIgnoreCase, but has no catch, so a null name
	 * throws to the caller.
	 */
	protected Datastore getDataStore(String datastoreName) {
		Datastore ret = null;
		if (dcs != null) {
			Datastore[] existingDatastoreNames = dcs.getDatastores();
			if (existingDatastoreNames != null) {
				for (Datastore es : existingDatastoreNames) {
					if (datastoreName.equalsIgnoreCase(es.getName())) {
						ret = es;
						break;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Fills three caller-owned maps in one pass over every host in the data center: host name to
	 * host, managed-object id value to host, and, when the third map is not null, parent (cluster)
	 * name to its hosts. A host name already in the first map is skipped entirely, so calling
	 * again with the same maps only adds new hosts.
	 */
	protected void getExistingHostSystems(Map<String, HostSystem> existingHostSystems,
			Map<String, HostSystem> existingHostValues, Map<String, List<HostSystem>> existingClusterHosts) {
		// find all the existing host systems
		if (dcs != null) {
			try {
				// search the inventory for host systems
				InventoryNavigator inventoryNavigator = new InventoryNavigator(dcs);
				ManagedEntity[] mes = inventoryNavigator.searchManagedEntities("HostSystem");
				if (mes != null) {
					for (ManagedEntity hs : mes) {
						HostSystem host = (HostSystem) hs;
						if (!existingHostSystems.containsKey(host.getName())) {
							existingHostSystems.put(host.getName(), host);
							existingHostValues.put(host.getMOR().getVal(), host);
							ResourcePool rp = findResourcePools(host.getParent());
							if (existingClusterHosts != null) {

								List<HostSystem> clusterHostSystems = null;
								clusterHostSystems = existingClusterHosts.get(host.getParent().getName());
								if (clusterHostSystems == null) {
									clusterHostSystems = new ArrayList<HostSystem>();
									existingClusterHosts.put(host.getParent().getName(), clusterHostSystems);
								}
								clusterHostSystems.add(host);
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
	 * @return the names of the clusters that are valid for the environment
	 */
	public String[] getEligibleClusters() {
		// Keeps the data center's clusters whose names match a configured valid name, ignoring
		// case, in inventory order. The valid names come from getEnvironment when it supplies
		// them, otherwise from the connected environment. When there are no clusters the result is
		// an empty array.
		List<String> ret = new ArrayList<String>();
		String[] clusters = getAllClusters();
		if (clusters != null) {
			EsxEnvironment environment = getEnvironment();
			String[] validClusterNames = esxEnvironment.getValidClusterNames();
			if (environment != null && environment.getValidClusterNames() != null) {
				validClusterNames = environment.getValidClusterNames();
			}
			if (clusters != null) {

				for (String cluster : clusters) {
					for (String testUUID : validClusterNames) {
						if (testUUID.equalsIgnoreCase(cluster)) {
							ret.add(cluster);
							break;

						}

					}
				}
			}
		}
		return ret.toArray(new String[ret.size()]);

	}

	/**
	 * Returns null, not an empty array, when the data center has no clusters or the search fails.
	 */
	public String[] getAllClusters() {
		String[] ret = null;
		// find all the existing clusters
		try {
			// search the inventory for clusters
			InventoryNavigator inventoryNavigator = new InventoryNavigator(dcs);
			ManagedEntity[] mes = inventoryNavigator.searchManagedEntities("ClusterComputeResource");
			if (mes != null && mes.length > 0) {
				ret = new String[mes.length];
				int i = 0;
				for (ManagedEntity cluster : mes) {
					if (cluster instanceof ClusterComputeResource) {
						ClusterComputeResource crs = (ClusterComputeResource) cluster;
						ret[i++] = crs.getName();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public HostSystem[] getClusterHosts(String clusterName) {
		return getClusterHosts(clusterName, false);
	}

	/**
	 * An unknown cluster name leaves the cast result null, so getHosts throws inside the try and
	 * the result is an empty array. With onlyEligible, hosts in maintenance mode are left out.
	 */
	public HostSystem[] getClusterHosts(String clusterName, boolean onlyEligible) {
		HostSystem[] ret = new HostSystem[0];
		ArrayList<HostSystem> validHosts = new ArrayList<HostSystem>();
		try {
			InventoryNavigator inventoryNavigator = new InventoryNavigator(dcs);
			ClusterComputeResource cluster = (ClusterComputeResource) inventoryNavigator
					.searchManagedEntity("ClusterComputeResource", clusterName);
			HostSystem[] hosts = cluster.getHosts();
			for (HostSystem host : hosts) {
				if (onlyEligible) {
					if (!isHostInMaintenanceMode(host)) {
						validHosts.add(host);
					}
				} else {
					validHosts.add(host);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return validHosts.toArray(new HostSystem[validHosts.size()]);
	}

	/**
	 * Cluster hosts keyed by managed-object id value; an unknown cluster gives an empty map.
	 */
	public Map<String, HostSystem> getClusterHostsAsMORMap(String clusterName) {
		Map<String, HostSystem> ret = new HashMap<String, HostSystem>();
		try {
			InventoryNavigator inventoryNavigator = new InventoryNavigator(dcs);
			ClusterComputeResource cluster = (ClusterComputeResource) inventoryNavigator
					.searchManagedEntity("ClusterComputeResource", clusterName);
			HostSystem[] hosts = cluster.getHosts();
			for (HostSystem host : hosts) {
				ret.put(host.getMOR().getVal(), host);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * The cluster's root resource pool, or null when the cluster is not found.
	 */
	public ResourcePool getClusterResources(String clusterName) {
		ResourcePool ret = null;
		List<ResourcePool> validRPs = new ArrayList<ResourcePool>();
		try {
			InventoryNavigator inventoryNavigator = new InventoryNavigator(dcs);
			ClusterComputeResource cluster = (ClusterComputeResource) inventoryNavigator
					.searchManagedEntity("ClusterComputeResource", clusterName);
			ret = cluster.getResourcePool();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;

	}

	/**
	 * Searches the whole data center by folder name first, then retries from the datastore folder;
	 * null when neither search finds a Folder.
	 */
	public Folder getFolder(String folderUUID) {
		Folder ret = null;
		// find folders by name
		try {
			InventoryNavigator inventoryNavigator = new InventoryNavigator(dcs);
			ManagedEntity folder = inventoryNavigator.searchManagedEntity("Folder", folderUUID);
			if (folder != null && folder instanceof Folder) {
				ret = (Folder) folder;
			} else {
				inventoryNavigator = new InventoryNavigator(dcs.getDatastoreFolder());
				folder = inventoryNavigator.searchManagedEntity("Folder", folderUUID);
				if (folder != null && folder instanceof Folder) {
					ret = (Folder) folder;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Looks only under the data center's network folder.
	 */
	public Folder getNetworkFolder(String networkName) {
		Folder ret = null;
		// find folders by name
		try {
			InventoryNavigator inventoryNavigator = new InventoryNavigator(dcs.getNetworkFolder());
			ManagedEntity folder = inventoryNavigator.searchManagedEntity("Folder", networkName);
			if (folder != null && folder instanceof Folder) {
				ret = (Folder) folder;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Each host bus adapter is rescanned before the VMFS rescan, so devices found by the adapter
	 * scans are present when VMFS volumes are looked for. Any error stops the remaining steps for
	 * this host and is printed.
	 */
	public void rescanHostHBAAndVmfs(HostSystem hostSystem) {
		try {
			HostStorageSystem hostStorageSystem = hostSystem.getHostStorageSystem();
			if (hostStorageSystem != null) {
				HostHostBusAdapter[] hbas = hostStorageSystem.getStorageDeviceInfo().getHostBusAdapter();
				if (hbas != null) {
					for (HostHostBusAdapter hba : hbas) {
						System.out.println("\tRESCAN[" + hostSystem.getName() + "]:" + hba.getDevice() + ":"
								+ hba.getModel());
						hostStorageSystem.rescanHba(hba.getDevice());
					}
				}
				hostStorageSystem.rescanVmfs();
			}
		} catch (Exception e) {
			System.out.println("Error rescanning on " + hostSystem + ":");
			e.printStackTrace();
		}
	}

	/**
	 * Gives one entry per extent of a VMFS datastore, in extent order, looked up by disk name
	 * among the LUNs of the VM's host. An extent with no matching LUN leaves a null slot. Null
	 * when either argument is null or the datastore is not VMFS.
	 */
	public ScsiLun[] getDatastoreLUN(VirtualMachine vm, Datastore ds) {
		ScsiLun[] ret = null;
		if (vm != null && ds != null) {
			Map<String, ScsiLun> storageDevices = getStorageDeviceInfoMap(vm);
			if (storageDevices != null) {
				DatastoreInfo dsi = ds.getInfo();
				if (dsi instanceof VmfsDatastoreInfo) {
					VmfsDatastoreInfo vmfs = (VmfsDatastoreInfo) dsi;
					HostScsiDiskPartition[] parts = vmfs.getVmfs().getExtent();
					if (parts != null && parts.length > 0) {
						ret = new ScsiLun[parts.length];
						for (int i = 0; i < parts.length; i++) {
							ret[i] = storageDevices.get(parts[i].getDiskName());
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * LUNs keyed by canonical name. When no LUN array is available the loop throws, the catch
	 * prints it, and the map stays empty.
	 */
	public Map<String, ScsiLun> getStorageDeviceInfoMap(VirtualMachine vm) {
		Map<String, ScsiLun> ret = new HashMap<String, ScsiLun>();
		try {

			for (ScsiLun lun : getStorageDeviceInfo(vm)) {
				ret.put(lun.getCanonicalName(), lun);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public ScsiLun[] getStorageDeviceInfo(VirtualMachine vm) {
		return getHostStorageDeviceInfo(getHostSystem(vm));
	}

	/**
	 * Served from cacheHostLUNs when the host name was seen before, so rescans done later through
	 * this object do not refresh these entries. A null host or a failed lookup gives null, and
	 * nothing is cached.
	 */
	public ScsiLun[] getHostStorageDeviceInfo(HostSystem hostSystem) {
		ScsiLun[] ret = null;
		try {
			if (hostSystem == null) {
				return ret;
			}
			ret = this.cacheHostLUNs.get(hostSystem.getName());
			if (ret == null) {
				HostStorageSystem hostStorageSystem = hostSystem.getHostStorageSystem();
				if (hostStorageSystem != null) {
					HostStorageDeviceInfo hostStorageDeviceInfo = hostStorageSystem.getStorageDeviceInfo();
					if (hostStorageDeviceInfo != null) {
						ret = hostStorageDeviceInfo.getScsiLun();
						if (ret != null) {
							cacheHostLUNs.put(hostSystem.getName(), ret);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public void rescanHostHBAAndVmfs(HostSystem[] hostSystems) {
		for (HostSystem h : hostSystems) {
			rescanHostHBAAndVmfs(h);
		}
	}

	/**
	 * True only when the host is connected and its vSphere HA agent reports the state "master".
	 */
	public boolean isMaster(HostSystem hostSystem) {
		boolean ret = false;
		if (hostSystem != null) {
			HostRuntimeInfo runtime = hostSystem.getRuntime();
			if (runtime != null) {
				HostSystemConnectionState connectionState = runtime.getConnectionState();
				ClusterDasFdmHostState dasHostState = runtime.getDasHostState();
				if (connectionState != null && dasHostState != null) {
					if ("connected".equalsIgnoreCase(connectionState.toString())
							&& "master".equalsIgnoreCase(dasHostState.getState())) {
						ret = true;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Prefers the first HA master. Without one, it draws random hosts, up to as many draws as
	 * there are hosts, and stops at the first host not in maintenance mode; draws can repeat. If
	 * every draw lands on a maintenance host, the last draw is still returned. Example with 3
	 * hosts all in maintenance: three draws are made and the third one comes back. An empty array
	 * yields null.
	 */
	public HostSystem findMasterHost(HostSystem[] hostSystems) {
		HostSystem ret = null;
		for (HostSystem h : hostSystems) {
			if (isMaster(h)) {
				ret = h;
				break;
			}
		}
		if (ret == null && hostSystems.length > 0) {
			// no master: pick random hosts until one is not in maintenance mode
			int tries = hostSystems.length;
			Random r = new Random();
			do {
				ret = hostSystems[r.nextInt(hostSystems.length)];
				if (!isHostInMaintenanceMode(ret)) {
					break;
				}
				tries--;
			} while (true && tries > 0);
		}
		return ret;
	}

	/**
	 * Requires a non-null HA state as well as a connected state, so a connected host with no HA
	 * state reports false. Each result is printed.
	 */
	public boolean isConnected(HostSystem hostSystem) {
		boolean ret = false;
		if (hostSystem != null) {
			HostRuntimeInfo runtime = hostSystem.getRuntime();
			if (runtime != null) {
				HostSystemConnectionState connectionState = runtime.getConnectionState();
				ClusterDasFdmHostState dasHostState = runtime.getDasHostState();
				if (connectionState != null && dasHostState != null) {
					if ("connected".equalsIgnoreCase(connectionState.toString())) {
						ret = true;
					}
				}
			}
		}
		System.out.println("isConnected:" + hostSystem.getName() + " = " + ret);
		return ret;
	}

	/**
	 * Comes only from the connected environment, unlike getEligibleClusters, which prefers
	 * getEnvironment.
	 */
	public String[] getEnvValidClusterNames() {
		return this.esxEnvironment.getValidClusterNames();
	}

	/**
	 * Diagnostic listing. It prints the folders under the datastore folder and, for the folder
	 * named as the root datastore folder, that folder's children. The same listing is printed once
	 * per configured valid folder name.
	 */
	public void folderSearch() {
		Map<String, Folder> drFolders = new HashMap<String, Folder>();
		String[] validFolderUUIDs = esxEnvironment.getValidFolderNames();
		String[] validClusterUUIDs = esxEnvironment.getValidClusterNames();
		System.out.println("Starting Moves");
		try {
			EsxEnvironment environment = getEnvironment();
			if (environment == null) {
				environment = this.esxEnvironment;
			}
			if (environment != null && environment.getValidFolderNames() != null) {
				validFolderUUIDs = environment.getValidFolderNames();
			}

			for (String folderUUID : validFolderUUIDs) {
				ManagedObjectReference mroParent = dcs.getParent().getMOR();
				String dcValue = mroParent.getVal();
				dcValue = dcs.getMOR().getVal();
				Folder datastoreFolder = dcs.getDatastoreFolder();
				if (datastoreFolder != null) {
					System.out.println("getDatafolder:" + datastoreFolder.getName());
					// list the DS folders
					InventoryNavigator inventoryNavigator = new InventoryNavigator(datastoreFolder);
					ManagedEntity[] folders = inventoryNavigator.searchManagedEntities("Folder");
					for (ManagedEntity ent : folders) {
						if (ent instanceof Folder) {
							Folder dsFolder = (Folder) ent;
							System.out.println("DS FOLDER:" + dsFolder.getName());
							// validate the root data store folder
							if (this.esxEnvironment.getDCRootDataStoreFolderName()
									.equalsIgnoreCase(dsFolder.getName())) {
								for (ManagedEntity me : dsFolder.getChildEntity()) {
									System.out.println("\tSDS FOLDER:" + me.getName());
								}
							}
						}
					}
				}
			}
			System.out.println("STOP");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one resignature spec per resolvable volume, naming only its first extent's device
	 * path, and sends all of them to the host in a single call. A volume that cannot be resolved
	 * is reported with the first reason found: incomplete extents, then multiple copies, then more
	 * than one extent. A failure on one volume is printed and the others continue.
	 */
	public void attachUnresolvedStorage(HostSystem host, HostUnresolvedVmfsVolume[] vols) {
		try {
			List<HostUnresolvedVmfsResolutionSpec> specs = new ArrayList<HostUnresolvedVmfsResolutionSpec>();
			String target_host = host.getParent().getName();
			for (HostUnresolvedVmfsVolume hvuvv : vols) {
				try {
					System.out.print(target_host + ": VMFS UUID/label: " + hvuvv.getVmfsUuid() + "/"
							+ hvuvv.getVmfsLabel() + " : ");
					HostUnresolvedVmfsExtent[] extents = hvuvv.getExtent();
					if (hvuvv.getResolveStatus().resolvable == true) {
						HostUnresolvedVmfsResolutionSpec hvvrs = new HostUnresolvedVmfsResolutionSpec();
						if (hvvrs != null) {
							String name = extents[0].getDevicePath();
							hvvrs.setExtentDevicePath(new String[] { name });
							hvvrs.setUuidResolution("resignature");
							specs.add(hvvrs);
							System.out.println("resignaturing");
						}
					} else {
						if (hvuvv.getResolveStatus().incompleteExtents == true)
							System.out.print("some extents missing");
						else if (hvuvv.getResolveStatus().multipleCopies == true)
							System.out.print("duplicate extents found");
						else if (extents.length > 1)
							System.out.print("extra extents found");
						System.out.println(" cannot resignature");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			HostUnresolvedVmfsResolutionResult[] rres = null;
			try {
				HostStorageSystem hostStorageSystem = host.getHostStorageSystem();
				if (hostStorageSystem != null) {
					if (specs != null && specs.size() > 0) {
						HostUnresolvedVmfsResolutionSpec[] resSpecs = specs
								.toArray(new HostUnresolvedVmfsResolutionSpec[specs.size()]);
						// Failures for individual volumes come back as faults in the result array
						// rather than as exceptions, and each is printed.
						rres = hostStorageSystem.resolveMultipleUnresolvedVmfsVolumes(resSpecs);
						if (rres != null) {
							for (HostUnresolvedVmfsResolutionResult res : rres) {
								if (res.getFault() != null) {
									System.out.println("\tResignature failed: " + res.getFault().localizedMessage);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				System.out.println("Error Resolving Volumes on " + target_host + ":");
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds specs the same way as attachUnresolvedStorage, but sends them in batches of
	 * groupSize. Example with 5 specs and groupSize 2: calls go out with specs [0,1], [2,3] and
	 * [4]. A groupSize above the spec count is lowered to it, giving one call, and a groupSize of
	 * zero or less sends everything at once.
	 */
	public void attachUnresolvedStorageInGroups(HostSystem host, int groupSize, HostUnresolvedVmfsVolume[] vols) {
		try {
			List<HostUnresolvedVmfsResolutionSpec> specs = new ArrayList<HostUnresolvedVmfsResolutionSpec>();
			String target_host = host.getParent().getName();
			HostStorageSystem hostStorageSystem = host.getHostStorageSystem();
			for (HostUnresolvedVmfsVolume hvuvv : vols) {
				try {
					System.out.print(target_host + ": VMFS UUID/label: " + hvuvv.getVmfsUuid() + "/"
							+ hvuvv.getVmfsLabel() + " : ");
					HostUnresolvedVmfsExtent[] extents = hvuvv.getExtent();
					if (hvuvv.getResolveStatus().resolvable == true) {
						HostUnresolvedVmfsResolutionSpec hvvrs = new HostUnresolvedVmfsResolutionSpec();
						if (hvvrs != null) {
							String name = extents[0].getDevicePath();
							hvvrs.setExtentDevicePath(new String[] { name });
							hvvrs.setUuidResolution("resignature");
							specs.add(hvvrs);
							System.out.println("resignaturing");
						}
					} else {
						if (hvuvv.getResolveStatus().incompleteExtents == true)
							System.out.print("some extents missing");
						else if (hvuvv.getResolveStatus().multipleCopies == true)
							System.out.print("duplicate extents found");
						else if (extents.length > 1)
							System.out.print("extra extents found");
						System.out.println(" cannot resignature");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			HostUnresolvedVmfsResolutionResult[] rres = null;
			try {
				if (specs != null && specs.size() > 0) {
					if (groupSize > 0) {
						if (specs.size() < groupSize) {
							groupSize = specs.size();
						}
						List<HostUnresolvedVmfsResolutionSpec> groupby = new ArrayList<HostUnresolvedVmfsResolutionSpec>();
						for (int i = 0; i < specs.size(); i++) {
							if (groupby.size() < groupSize) {
								groupby.add(specs.get(i));
							} else {
								rres = hostStorageSystem.resolveMultipleUnresolvedVmfsVolumes(
										groupby.toArray(new HostUnresolvedVmfsResolutionSpec[groupby.size()]));
								if (rres != null) {
									for (HostUnresolvedVmfsResolutionResult res : rres) {
										if (res.getFault() != null) {
											System.out.println(
													"\tResignature failed: " + res.getFault().localizedMessage);
										}
									}
								}
								groupby.clear();
								groupby.add(specs.get(i));
							}
						}
						// Sends the batch left after the loop, whether partial or full.
						if (groupby.size() > 0) {
							rres = hostStorageSystem
									.resolveMultipleUnresolvedVmfsVolumes(groupby
											.toArray(new HostUnresolvedVmfsResolutionSpec[groupby.size()]));
							if (rres != null) {
								for (HostUnresolvedVmfsResolutionResult res : rres) {
									if (res.getFault() != null) {
										System.out.println("\tResignature failed: " + res.getFault().localizedMessage);
									}
								}
							}
						}
					} else {
						rres = hostStorageSystem.resolveMultipleUnresolvedVmfsVolumes(
								specs.toArray(new HostUnresolvedVmfsResolutionSpec[specs.size()]));
						if (rres != null) {
							for (HostUnresolvedVmfsResolutionResult res : rres) {
								if (res.getFault() != null) {
									System.out.println("\tResignature failed: " + res.getFault().localizedMessage);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				System.out.println("Error Resolving Volumes on " + target_host + ":");
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Searches each datastore's subfolders, case-sensitively, for files matching the patterns.
	 * Each hit becomes the datastore's parent name, "!", then the folder path and file path as the
	 * server returns them, joined with no separator added. isSnapDatastore and getVMsFromStorage
	 * read this form. A failure on one datastore is printed and the others are still searched.
	 */
	public List<String> getFilesFromDatastore(Datastore ds[], final String filter[]) {
		List<String> ret = new ArrayList<String>();
		try {
			for (Datastore dataStore : ds) {
				if (dataStore != null) {
					String host = dataStore.getParent().getName();
					String parentType = dataStore.getParent().getMOR().getType();
					// Get the browser
					HostDatastoreBrowser browser = dataStore.getBrowser();
					HostDatastoreBrowserSearchSpec searchSpec = new HostDatastoreBrowserSearchSpec();
					FileQueryFlags fqf = new FileQueryFlags();
					fqf.setFileOwner(false);

					searchSpec.setDetails(fqf);
					searchSpec.setSearchCaseInsensitive(false);
					searchSpec.setMatchPattern(filter);

					// A bracketed datastore name starts the search at the datastore's root.
					String datastoreName = "[" + dataStore.getName() + "]";
					Task task = browser.searchDatastoreSubFolders_Task(datastoreName, searchSpec);
					try {
						task.waitForTask();
						TaskInfo ti = task.getTaskInfo();
						if (ti != null) {

							ArrayOfHostDatastoreBrowserSearchResults aos = (ArrayOfHostDatastoreBrowserSearchResults) ti
									.getResult();
							if (aos != null) {
								HostDatastoreBrowserSearchResults hosts[] = aos.getHostDatastoreBrowserSearchResults();
								for (HostDatastoreBrowserSearchResults hdb : hosts) {
									if (hdb != null) {
										String folderDsName = hdb.getFolderPath();
										FileInfo[] fi = hdb.getFile();
										if (fi != null) {
											for (FileInfo file : fi) {
												if (file != null) {
													if (host != null && host.length() > 0) {
														ret.add(host + "!" + folderDsName + file.getPath());
													} else {
														ret.add(folderDsName + file.getPath());
													}
												}
											}
										}
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;

	}

	/**
	 * Takes a "[datastore] folder" path, optionally prefixed with "parent!", finds the datastore
	 * from the bracketed name, and searches below the given path; results carry no parent prefix.
	 * An unknown datastore leaves ds null, which throws inside the try and gives an empty list.
	 */
	public List<String> getFilesFromDatastore(final String dataStorePath, final String filter[]) {
		List<String> ret = new ArrayList<String>();
		try {
			if (dataStorePath != null) {
				String fileParts[] = dataStorePath.split(" ");
				String host = fileParts[0];
				if (host.contains("!")) {
					host = host.split("!")[1];
				}

				Datastore ds = getDatastore(host.replace("[", "").replace("]", ""));

				// Get the browser
				HostDatastoreBrowser browser = ds.getBrowser();
				HostDatastoreBrowserSearchSpec searchSpec = new HostDatastoreBrowserSearchSpec();
				FileQueryFlags fqf = new FileQueryFlags();
				fqf.setFileOwner(false);

				searchSpec.setDetails(fqf);
				searchSpec.setSearchCaseInsensitive(false);
				searchSpec.setMatchPattern(filter);

				Task task = browser.searchDatastoreSubFolders_Task(dataStorePath, searchSpec);
				try {
					task.waitForTask();
					TaskInfo ti = task.getTaskInfo();
					if (ti != null) {

						ArrayOfHostDatastoreBrowserSearchResults aos = (ArrayOfHostDatastoreBrowserSearchResults) ti
								.getResult();
						if (aos != null) {
							HostDatastoreBrowserSearchResults hosts[] = aos.getHostDatastoreBrowserSearchResults();
							for (HostDatastoreBrowserSearchResults hdb : hosts) {
								if (hdb != null) {
									String folderDsName = hdb.getFolderPath();
									FileInfo[] fi = hdb.getFile();
									if (fi != null) {
										for (FileInfo file : fi) {
											if (file != null) {
												ret.add(folderDsName + file.getPath());
											}
										}
									}
								}
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;

	}

	/**
	 * Asks the host's datastore system for VMFS volumes it sees but has not mounted. The result is
	 * the array type that attachUnresolvedStorage and attachUnresolvedStorageInGroups take. Null
	 * when the host has no datastore system or the query fails.
	 */
	public HostUnresolvedVmfsVolume[] searchForUnknownLUNS(HostSystem host) {
		String target_host = host.getParent().getName();
		System.out.println(target_host + ": Starting resignatures");
		HostUnresolvedVmfsVolume resolveVols[] = null;
		try {
			HostDatastoreSystem hostDatastoreSystem = host.getHostDatastoreSystem();
			if (hostDatastoreSystem != null) {
				System.out.println(target_host + ": Querying " + host.getName() + " for unresolved VMFS Volumes");
				resolveVols = hostDatastoreSystem.queryUnresolvedVmfsVolumes();
				if (resolveVols != null) {
					System.out.println(
							target_host + ": Found on " + host.getName() + ":" + resolveVols.length + " unresolved VMFS Volumes");
				}
			}
		} catch (Exception e) {
			System.out.println("Error Querying Unrsolved Volumes in " + target_host + ":");
			e.printStackTrace();
		}
		return resolveVols;

	}

	/**
	 * @return the drFolders
	 */
	public Map<String, Folder> getDRDatastoreFolderMap() {
		// Finds the folder under the datastore folder whose name equals the environment's root
		// datastore folder name, ignoring case. It keeps that folder's direct child folders whose
		// names are in the valid set, matched exactly, and uses only the first matching root. Keys
		// are folder names, the form organizeDataStores and getDataStoreFolder look up.
		Map<String, Folder> ret = new HashMap<String, Folder>();
		try {
			Set<String> validFolders = esxEnvironment.getValidFolderNamesList();

			Folder datastoreFolder = dcs.getDatastoreFolder();

			if (datastoreFolder != null) {
				InventoryNavigator inventoryNavigator = new InventoryNavigator(datastoreFolder);
				ManagedEntity[] folders = inventoryNavigator.searchManagedEntities("Folder");
				for (ManagedEntity ent : folders) {
					if (ent instanceof Folder) {
						Folder dsFolder = (Folder) ent;
						// validate the root data store folder
						if (this.esxEnvironment.getDCRootDataStoreFolderName().equalsIgnoreCase(dsFolder.getName())) {
							ManagedEntity[] mes = dsFolder.getChildEntity();
							for (int i = 0; i < mes.length; i++) {
								if (mes[i] instanceof Folder) {
									// keep only the valid data store folders
									if (validFolders.contains(mes[i].getName())) {
										ret.put(mes[i].getName(), (Folder) mes[i]);
									}
								}
							}
							break;

						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * The values of getDRDatastoreFolderMap, in no set order.
	 */
	public Folder[] getDRDatastoreFolders() {
		Map<String, Folder> ret = getDRDatastoreFolderMap();
		return ret.values().toArray(new Folder[ret.size()]);
	}

	/**
	 * Diagnostic lookup of a distributed switch by entity name from the root folder. It prints the
	 * key of each port group whose name matches, ignoring case, then the switch UUID. A missing
	 * switch throws inside the try and is printed.
	 */
	public void getSwitchInfo(String distributedVirtualSwitchUUID, String displayName) {
		String portGroupKey = null;
		String dvsUUID = null;
		try {
			DistributedVirtualSwitch vds = null;
			InventoryNavigator inventoryNavigator = new InventoryNavigator(si.getRootFolder());

			ManagedEntity me = inventoryNavigator.searchManagedEntity("DistributedVirtualSwitch",
					distributedVirtualSwitchUUID);
			vds = (DistributedVirtualSwitch) me;

			DistributedVirtualPortgroup[] dvPortGroups = vds.getPortgroup();
			for (int i = 0; i < dvPortGroups.length; i++) {
				if (dvPortGroups[i].getName().equalsIgnoreCase(displayName)) {
					portGroupKey = dvPortGroups[i].getKey();
					System.out.println("portGroupKey:" + portGroupKey);
				}
			}
			dvsUUID = vds.getUuid();
			System.out.println("dvsUUID:" + dvsUUID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks against switch UUIDs, not names, and builds the full switch map on each call.
	 */
	public boolean isSwitchValid(String distributedVirtualSwitchUUID) {
		return getSwitchInfo().containsKey(distributedVirtualSwitchUUID);
	}

	/**
	 * Every distributed switch under the network folder, keyed by its UUID.
	 */
	public Map<String, DistributedVirtualSwitch> getSwitchInfo() {
		Map<String, DistributedVirtualSwitch> ret = new HashMap<String, DistributedVirtualSwitch>();
		DistributedVirtualSwitch vds = null;

		String portGroupKey = null;
		String dvsUUID = null;
		try {
			InventoryNavigator inventoryNavigator = new InventoryNavigator(dcs.getNetworkFolder());
			ManagedEntity[] mes = inventoryNavigator.searchManagedEntities("DistributedVirtualSwitch");
			for (ManagedEntity me : mes) {
				vds = (DistributedVirtualSwitch) me;

				DistributedVirtualPortgroup[] dvPortGroups = vds.getPortgroup();
				for (int i = 0; i < dvPortGroups.length; i++) {
					dvPortGroups[i].getName();
					dvPortGroups[i].getKey();

				}
				dvsUUID = vds.getUuid();
				ret.put(dvsUUID, vds);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public EsxEnvironment getConnectedEnvironment() {
		return this.esxEnvironment;

	}

	/**
	 * Builds a new environment from the given ids and leaves this connection's environment
	 * unchanged.
	 */
	public EsxEnvironment createEnvironment(String[] clusterIds, String[] networkIds, String[] dataDtoreIds) {
		return new DREsxEnvironment(clusterIds, networkIds, dataDtoreIds);

	}

	/**
	 * @return the restricted data stores
	 */
	public Map<String, Datastore> getRestricedDatastores(HostSystem host) {
		// Non-snapshot datastores of the host, keyed by first-extent disk name; names starting
		// with "snap" in any case are left out. Non-VMFS datastores share a null key, and
		// datastores with the same disk name keep the last one.
		Map<String, Datastore> ret = new HashMap<String, Datastore>();
		try {
			Datastore[] resSDS = host.getDatastores();
			if (resSDS != null && resSDS.length > 0) {
				for (Datastore existingLunDS : resSDS) {
					String id = getDatastoreLUNId(existingLunDS);

					if (!existingLunDS.getName().toLowerCase().startsWith("snap")) {
						ret.put(id, existingLunDS);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * True when any operational state of the LUN is "ok", ignoring case.
	 */
	public boolean isLunMounted(ScsiLun lun) {
		boolean ret = false;
		if (lun != null && lun.getOperationalState() != null) {
			for (String opState : lun.getOperationalState()) {
				if ("ok".equalsIgnoreCase(opState)) {
					ret = true;
					break;
				}
			}
		}
		return ret;

	}

	/**
	 * The host and its runtime must be non-null.
	 */
	public boolean isHostInMaintenanceMode(HostSystem host) {
		HostRuntimeInfo runtime = host.getRuntime();
		return runtime.isInMaintenanceMode();
	}

	/**
	 * Last space-separated word of the label, e.g. "Network adapter 2" gives "2".
	 * reconfigureVMNetworkSettings maps this number to production or replication.
	 */
	public String asNetworkId(VirtualEthernetCard nic) {
		String ret = nic.getDeviceInfo().getLabel();
		String parts[] = ret.split(" ");
		return parts[parts.length - 1].trim();
	}

	/**
	 * Text after the last ':' of the device summary, trimmed.
	 */
	public String asNetworkUuid(VirtualEthernetCard nic) {
		String ret = nic.getDeviceInfo().getSummary();
		String parts[] = ret.split(":");
		return parts[parts.length - 1].trim();
	}

	/**
	 * Wraps the reference without checking that the switch exists.
	 */
	public DistributedVirtualSwitch asDistributedVirtualSwitch(ManagedObjectReference mro) {
		return new DistributedVirtualSwitch(si.getServerConnection(), mro);
	}

	/**
	 * Moves adapter 1 to the production port group with productionMacId and adapter 2 to the
	 * replication port group with replicationMacId, all in one reconfigure task. Port groups are
	 * found by name in the cached map from getVLanPortGroups. Other adapters, and those whose
	 * group is missing, are left as they are and reported. Returns true only when the task ends in
	 * success; with no changes no task runs and false comes back. Adapters must already be on a
	 * distributed port group, since the logging cast below throws otherwise and the catch returns
	 * false.
	 */
	public boolean reconfigureVMNetworkSettings(VirtualMachine vm, String productionVLan, String productionMacId,
			String replicationVLan, String replicationMacId) {
		boolean ret = false;
		if (vm != null) {
			try {
				List<VirtualDeviceConfigSpec> nicSpecs = new ArrayList<VirtualDeviceConfigSpec>();
				Map<String, DistributedVirtualPortgroup> dvsPortGroups = getVLanPortGroups();
				List<VirtualEthernetCard> nics = getVMVirtualNetworkAdapters(vm);
				for (VirtualEthernetCard nic : nics) {
					String networkId = null;
					String networkUUID = null;
					String targetSwitchPortGroupName = "";
					VirtualEthernetCard targetNic = nic;
					// The NIC objects come from the VM's fetched config, so edits here change that
					// copy before it is sent back as an edit. A manual address type makes the
					// server keep the MAC set below.
					targetNic.setAddressType("Manual");

					DistributedVirtualPortgroup targetDistributedVirtualPortgroup = null;
					networkId = asNetworkId(targetNic);
					networkUUID = asNetworkUuid(targetNic);
					String targetMac = null;
					if ("1".equalsIgnoreCase(networkId)) {
						targetSwitchPortGroupName = productionVLan;
						targetDistributedVirtualPortgroup = dvsPortGroups.get(productionVLan);
						targetMac = productionMacId;
					} else if ("2".equalsIgnoreCase(networkId)) {
						targetSwitchPortGroupName = replicationVLan;
						targetDistributedVirtualPortgroup = dvsPortGroups.get(replicationVLan);
						targetMac = replicationMacId;
					}

					if (targetDistributedVirtualPortgroup != null) {
						DistributedVirtualSwitch dvs = asDistributedVirtualSwitch(
								targetDistributedVirtualPortgroup.getConfig().getDistributedVirtualSwitch());
						String distributedVirtualSwitchUUID = dvs.getName();
						String targetSwitchUUID = dvs.getUuid();

						VirtualEthernetCardDistributedVirtualPortBackingInfo ethernetCardBacking = null;

						System.out.println("\tNetwork WC[" + nic.getMacAddress() + "] uuid:" + networkUUID + " : "
								+ ((VirtualEthernetCardDistributedVirtualPortBackingInfo) nic.getBacking()).getPort()
										.getPortgroupKey());
						System.out.println("\tNetwork DR[" + targetMac + "] on ["
								+ distributedVirtualSwitchUUID + "/" + targetDistributedVirtualPortgroup.getName()
								+ "] uuid:" + targetSwitchUUID + " : " + targetDistributedVirtualPortgroup.getName());
						System.out.println("\tNetwork[" + networkId + "](" + targetNic.getUnitNumber() + ")["
								+ targetMac + "]" + "[" + targetNic.getAddressType() + "] "
								+ targetNic.getDeviceInfo().getLabel() + " : " + targetNic.getDeviceInfo().getSummary());

						DistributedVirtualSwitchPortConnection dvsPortConnection = new DistributedVirtualSwitchPortConnection();
						dvsPortConnection.setSwitchUuid(targetSwitchUUID);

						// The port-group key is looked up again by name on the switch that owns
						// the group, so the connection pairs that switch's UUID with a key from
						// the same switch.
						DistributedVirtualPortgroup[] dvsdvsPortGroups = dvs.getPortgroup();
						for (DistributedVirtualPortgroup dvsdvsPortGroup : dvsdvsPortGroups) {
							if (dvsdvsPortGroup.getName().equalsIgnoreCase(targetDistributedVirtualPortgroup.getName())) {
								dvsPortConnection.setPortgroupKey(dvsdvsPortGroup.getKey());
								break;
							}
						}

						ethernetCardBacking = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
						ethernetCardBacking.setPort(dvsPortConnection);
						targetNic.setMacAddress(targetMac);
						targetNic.setBacking(ethernetCardBacking);
						VirtualDeviceConfigSpec vd = new VirtualDeviceConfigSpec();
						vd.setOperation(VirtualDeviceConfigSpecOperation.edit);
						vd.setDevice(targetNic);
						nicSpecs.add(vd);
					} else {
						System.out.println("\tNetwork[" + networkId + "] MISSING " + targetSwitchPortGroupName);
					}
				}
				if (nicSpecs != null && nicSpecs.size() > 0) {
					VirtualMachineConfigSpec ms = new VirtualMachineConfigSpec();
					// uuid.action=change and msg.autoAnswer=TRUE let the VM take a new UUID
					// without stopping on the moved-or-copied question. The two isolation options
					// enable clipboard copy and paste through the guest tools.
					OptionValue[] ov = new OptionValue[4];
					ov[0] = new OptionValue();
					ov[0].setKey("uuid.action");
					ov[0].setValue("change");
					ov[1] = new OptionValue();
					ov[1].setKey("msg.autoAnswer");
					ov[1].setValue("TRUE");
					ov[2] = new OptionValue();
					ov[2].setKey("isolation.tools.copy.disable");
					ov[2].setValue("FALSE");
					ov[3] = new OptionValue();
					ov[3].setKey("isolation.tools.paste.disable");
					ov[3].setValue("FALSE");
					ms.setExtraConfig(ov);
					ms.setDeviceChange(nicSpecs.toArray(new VirtualDeviceConfigSpec[nicSpecs.size()]));
					Task rc = vm.reconfigVM_Task(ms);
					if (rc != null) {
						rc.waitForTask();
						TaskInfo info = rc.getTaskInfo();
						if (info != null) {
							if (info.getState() == TaskInfoState.success) {
								ret = true;
							}
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Works like the five-argument form, but also maps adapters 3 and 4, to production and
	 * replication respectively. It adds disk backing fixes from configureVirtualDisks to the same
	 * device-change list, so disk-only changes still start a reconfigure task.
	 */
	public boolean reconfigureVMNetworkSettings(VirtualMachine vm, String productionVLan, String productionMacId,
			String replicationVLan, String replicationMacId,final Map<String,String> xrefDatastore,final  Map<String,String> xrefFiles) {
		boolean ret = false;
		if (vm != null) {
			try {
				List<VirtualDeviceConfigSpec> nicSpecs = new ArrayList<VirtualDeviceConfigSpec>();
				Map<String, DistributedVirtualPortgroup> dvsPortGroups = getVLanPortGroups();
				List<VirtualEthernetCard> nics = getVMVirtualNetworkAdapters(vm);
				for (VirtualEthernetCard nic : nics) {
					String networkId = null;
					String networkUUID = null;
					String targetSwitchPortGroupName = "";
					VirtualEthernetCard targetNic = nic;
					targetNic.setAddressType("Manual");

					DistributedVirtualPortgroup targetDistributedVirtualPortgroup = null;
					networkId = asNetworkId(targetNic);
					networkUUID = asNetworkUuid(targetNic);
					String targetMac = null;
					if ("1".equalsIgnoreCase(networkId)) {
						targetSwitchPortGroupName = productionVLan;
						targetDistributedVirtualPortgroup = dvsPortGroups.get(productionVLan);
						targetMac = productionMacId;
					} else if ("2".equalsIgnoreCase(networkId)) {
						targetSwitchPortGroupName = replicationVLan;
						targetDistributedVirtualPortgroup = dvsPortGroups.get(replicationVLan);
						targetMac = replicationMacId;
					} else if ("3".equalsIgnoreCase(networkId)) {
						targetSwitchPortGroupName = productionVLan;
						targetDistributedVirtualPortgroup = dvsPortGroups.get(productionVLan);
						targetMac = productionMacId;
					} else if ("4".equalsIgnoreCase(networkId)) {
						targetSwitchPortGroupName = replicationVLan;
						targetDistributedVirtualPortgroup = dvsPortGroups.get(replicationVLan);
						targetMac = replicationMacId;
					}

					if (targetDistributedVirtualPortgroup != null) {
						DistributedVirtualSwitch dvs = asDistributedVirtualSwitch(
								targetDistributedVirtualPortgroup.getConfig().getDistributedVirtualSwitch());
						String distributedVirtualSwitchUUID = dvs.getName();
						String targetSwitchUUID = dvs.getUuid();

						VirtualEthernetCardDistributedVirtualPortBackingInfo ethernetCardBacking = null;

						System.out.println("\tNetwork WC[" + nic.getMacAddress() + "] uuid:" + networkUUID + " : "
								+ ((VirtualEthernetCardDistributedVirtualPortBackingInfo) nic.getBacking()).getPort()
										.getPortgroupKey());
						System.out.println("\tNetwork DR[" + targetMac + "] on ["
								+ distributedVirtualSwitchUUID + "/" + targetDistributedVirtualPortgroup.getName()
								+ "] uuid:" + targetSwitchUUID + " : " + targetDistributedVirtualPortgroup.getName());
						System.out.println("\tNetwork[" + networkId + "](" + targetNic.getUnitNumber() + ")["
								+ targetMac + "]" + "[" + targetNic.getAddressType() + "] "
								+ targetNic.getDeviceInfo().getLabel() + " : " + targetNic.getDeviceInfo().getSummary());

						DistributedVirtualSwitchPortConnection dvsPortConnection = new DistributedVirtualSwitchPortConnection();
						dvsPortConnection.setSwitchUuid(targetSwitchUUID);

						DistributedVirtualPortgroup[] dvsdvsPortGroups = dvs.getPortgroup();
						for (DistributedVirtualPortgroup dvsdvsPortGroup : dvsdvsPortGroups) {
							if (dvsdvsPortGroup.getName().equalsIgnoreCase(targetDistributedVirtualPortgroup.getName())) {
								dvsPortConnection.setPortgroupKey(dvsdvsPortGroup.getKey());
								break;
							}
						}

						ethernetCardBacking = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
						ethernetCardBacking.setPort(dvsPortConnection);
						targetNic.setMacAddress(targetMac);
						targetNic.setBacking(ethernetCardBacking);
						VirtualDeviceConfigSpec vd = new VirtualDeviceConfigSpec();
						vd.setOperation(VirtualDeviceConfigSpecOperation.edit);
						vd.setDevice(targetNic);
						nicSpecs.add(vd);
					} else {
						System.out.println("\tNetwork[" + networkId + "] MISSING " + targetSwitchPortGroupName);
					}
				}
				// Runs after the NIC loop and appends to nicSpecs, so NIC and disk edits go out in
				// one task.
				configureVirtualDisks(vm, xrefDatastore, xrefFiles, nicSpecs);

				if (nicSpecs != null && nicSpecs.size() > 0) {
					VirtualMachineConfigSpec ms = new VirtualMachineConfigSpec();
					OptionValue[] ov = new OptionValue[4];
					ov[0] = new OptionValue();
					ov[0].setKey("uuid.action");
					ov[0].setValue("change");
					ov[1] = new OptionValue();
					ov[1].setKey("msg.autoAnswer");
					ov[1].setValue("TRUE");
					ov[2] = new OptionValue();
					ov[2].setKey("isolation.tools.copy.disable");
					ov[2].setValue("FALSE");
					ov[3] = new OptionValue();
					ov[3].setKey("isolation.tools.paste.disable");
					ov[3].setValue("FALSE");
					ms.setExtraConfig(ov);
					ms.setDeviceChange(nicSpecs.toArray(new VirtualDeviceConfigSpec[nicSpecs.size()]));
					Task rc = vm.reconfigVM_Task(ms);
					if (rc != null) {
						rc.waitForTask();
						TaskInfo info = rc.getTaskInfo();
						if (info != null) {
							if (info.getState() == TaskInfoState.success) {
								ret = true;
							}
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Re-points disks whose backing file name starts with "[]", which names no datastore, at a
	 * datastore found through the two maps. The file name is split on '/': parts 1 to 3 form the
	 * key and parts 4 and 5 the relative path. Example: "[] /vmfs/volumes/v1/vm1/vm1.vmdk" gives
	 * key "/vmfs/volumes/v1" and path "vm1/vm1.vmdk". xrefDatastore maps the key to a value,
	 * xrefFiles maps that value to an id such as "ds1", and the disk becomes "[ds1] vm1/vm1.vmdk".
	 * Backings must be flat version 2, and names need at least six parts.
	 */
	protected void configureVirtualDisks(VirtualMachine vm, Map<String, String> xrefDatastore, final Map<String, String> xrefFiles,List<VirtualDeviceConfigSpec> nicSpecs) {
		List<VirtualDisk> virtualDisks = getVMVirtualDisks(vm);
		for (VirtualDisk vDisk : virtualDisks) {
			VirtualDiskFlatVer2BackingInfo backingInfo = (VirtualDiskFlatVer2BackingInfo) vDisk.getBacking();
			if (backingInfo.getFileName().startsWith("[]")) {
				System.out.println("\tMISSING DISK:" + backingInfo.getFileName());
				String[] parts = backingInfo.getFileName().split("/");
				String key = "/"+parts[1]+"/"+parts[2]+"/"+parts[3];
				String path = parts[4] + "/" + parts[5];
				String value = xrefDatastore.get(key);
				String datastoreId  = "";
				// With no value for the key, datastoreId stays "" and the disk is only reported.
				if (value!=null) {
					datastoreId = xrefFiles.get(value);
				}
				System.out.println("\t\tFOUND:" + key + " in " + value  + " --> " + datastoreId);
				if (datastoreId!=null && datastoreId.length() > 0) {
					String fullPath = "["+datastoreId+"] "+path;
					System.out.println("\t\tRESOLVES:" + fullPath);
					// The new backing carries only the file name and the old disk mode; other
					// backing settings are not copied over.
					VirtualDiskFlatVer2BackingInfo resolvedBackingInfo = new VirtualDiskFlatVer2BackingInfo();
					resolvedBackingInfo.setFileName(fullPath);
					resolvedBackingInfo.setDiskMode(backingInfo.getDiskMode());
					vDisk.setBacking(resolvedBackingInfo);
					VirtualDeviceConfigSpec vd = new VirtualDeviceConfigSpec();
					vd.setOperation(VirtualDeviceConfigSpecOperation.edit);
					vd.setDevice(vDisk);
					nicSpecs.add(vd);
					
				}
			} else {
				System.out.println("\tDISK:" + backingInfo.getFileName());
			}
		}
	}

	/**
	 * Loads the DR and WC mount-path-to-datastore-name maps from two .bin files in outPutDir when
	 * both files exist. Otherwise it builds them from the two connections and saves them. On the
	 * load branch the loaded maps replace only the parameter references, so the caller's two maps
	 * stay as they were. Each DR datastore name is then keyed by its '-' parts from the third on,
	 * e.g. "snap-1a2b-ds-01" gives "ds-01". A name with fewer than three parts gives key "", and
	 * later names with the same key replace earlier ones.
	 */
	static void buildVirtualDiskXRefData(EsxConnection esxConnection, EsxConnection esxConnectionDR, final String outPutDir,
			Map<String, String> existingDatastoreNamesXRefDR, Map<String, String> existingDatastoreNamesXRefWC, Map<String, String> existingDiskXRefData,
			boolean refreshConfigs) {
		try {
			EsxConnection esxConnectionWC = esxConnection;
			EsxConnection esxConnectionDR2 = esxConnectionDR;
			Map<String, Datastore> existingDatastoresDR = new HashMap<String, Datastore>();
			Map<String, Datastore> existingDatastoresLunIdDR = new HashMap<String, Datastore>();
			Map<String, Datastore> existingDatastoresWC = new HashMap<String, Datastore>();
			Map<String, Datastore> existingDatastoresLunIdWC = new HashMap<String, Datastore>();
			File existingDatastoreXDR = new File(outPutDir + File.separator + "existingDatastoresXRefDR.bin");
			File existingDatastoreXWC = new File(outPutDir + File.separator + "existingDatastoresXRefWC.bin");
			if (existingDatastoreXDR.exists() && existingDatastoreXWC.exists()) {
				existingDatastoreNamesXRefDR = SerializeUtil.loadMapFromFile(existingDatastoreXDR);
				existingDatastoreNamesXRefWC = SerializeUtil.loadMapFromFile(existingDatastoreXWC);
			} else {
				esxConnectionDR2.getExistingDataStores(existingDatastoresDR, existingDatastoresLunIdDR,
						existingDatastoreNamesXRefDR);
				esxConnectionWC.getExistingDataStores(existingDatastoresWC, existingDatastoresLunIdWC,
						existingDatastoreNamesXRefWC);

				SerializeUtil.saveMapToFile(existingDatastoreXDR, existingDatastoreNamesXRefDR);
				SerializeUtil.saveMapToFile(existingDatastoreXWC, existingDatastoreNamesXRefWC);
			}

			// key each disk name by its parts after the second '-'
			for (String vdName : existingDatastoreNamesXRefDR.values()) {
				String[] parts = vdName.split("-");
				String key = "";
				for (int i = 2; i < parts.length; i++) {
					if (key.length() > 0) {
						key += "-";
					}
					key += parts[i];
				}
				existingDiskXRefData.put(key, vdName);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("testConnection exit...");

	}

	static boolean isMacAddressAnalogous(final String macAddressA, final String macAddressB) {
		boolean ret = false;
		return ret;
	}

	/**
	 * Daemon thread that reports the last set percentage to the export lease every updateInterval
	 * milliseconds; as a daemon it does not keep the JVM alive.
	 */
	class LeaseProgressUpdater extends Thread {
		private HttpNfcLease httpNfcLease = null;
		private int progressPercent = 0;
		private int updateInterval = 0;

		public LeaseProgressUpdater(HttpNfcLease httpNfcLease, int updateInterval) {
			this.httpNfcLease = httpNfcLease;
			this.updateInterval = updateInterval;
			setDaemon(true);
		}

		/**
		 * Only an interrupt during sleep ends the loop; other errors from the progress call are
		 * ignored and the call is retried on the next round.
		 */
		public void run() {
			while (true) {
				try {
					httpNfcLease.httpNfcLeaseProgress(progressPercent);
					Thread.sleep(updateInterval);
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
				}
			}
		}

		/**
		 * writeVMDKFile sets this from the download thread, and run sends it on its next round.
		 */
		public void setPercent(int percent) {
			progressPercent = percent;
		}
	}

	/**
	 * Exports the VM's disks through an export lease and writes them, plus an .ovf descriptor,
	 * into tempDir. tempDir must end with a path separator, because file names are appended to it
	 * directly. The method ends by completing the lease and logging out the session si, after
	 * which this object needs a new connection for further calls.
	 */
	public void exportOvfToLocal(VirtualMachine virtualMachine, final String tempDir) throws Exception {

		ServiceInstance si = this.si;

		String vmName = virtualMachine.getName();
		String host = this.getConnectedEnvironment().getBaseUrl().split("/")[2];

		HostSystem h = this.getHostSystem(virtualMachine);
        System.out.println("Host Name : " + h.getName());
        System.out.println("Network : " + h.getNetworks()[0].getName());
        System.out.println("Datastore : " + h.getDatastores()[0].getName());
		InventoryNavigator inv = new InventoryNavigator(si.getRootFolder());

		VirtualMachine vm = null;

		vm = virtualMachine;
		HttpNfcLease httpNfcLease = vm.exportVm();
		// Polls the lease until it reports ready; device URLs are read from the lease info only
		// after that.
		while (true) {
			if (httpNfcLease.getState() == HttpNfcLeaseState.ready) {
				System.out.println("HttpNfcLeaseState: ready ");
				break;
			}
		}
		HttpNfcLeaseInfo info = httpNfcLease.getInfo();
		info.setLeaseTimeout(300000000);
		printHttpNfcLeaseInfo(info);
		// Total capacity in bytes is the divisor for the overall percentage, e.g. 2,000,000 KB
		// gives 2,048,000,000 bytes.
		long contentSize = (info.getTotalDiskCapacityInKB()) * 1024;
		LeaseProgressUpdater leaseProgressUpdater = new LeaseProgressUpdater(httpNfcLease, 5000);
		leaseProgressUpdater.start();

		long totalBytesWritten = 0;
		HttpNfcLeaseDeviceUrl[] deviceUrls = info.getDeviceUrl();
		if (deviceUrls != null) {
			OvfFile[] ovfFiles = new OvfFile[deviceUrls.length];
			System.out.println("Downloading Files:");
			for (int i = 0; i < deviceUrls.length; i++) {
				String deviceId = deviceUrls[i].getKey();
				String deviceUrlStr = deviceUrls[i].getUrl();
				String diskFileName = deviceUrlStr.substring(deviceUrlStr.lastIndexOf("/") + 1);
				String diskUrlStr = deviceUrlStr.replace("*", host);
				String diskLocalPath = tempDir + diskFileName;
				System.out.println("File Name: " + diskFileName);
				System.out.println("VMDK URL: " + diskUrlStr);
				// Passing totalBytesWritten from earlier files makes the percentage cover all
				// disks, not just this one; the returned count becomes the OVF file size.
				long bytesWritten = writeVMDKFile(diskLocalPath, diskUrlStr,si.getServerConnection().getVimService().getWsc().getCookie(), totalBytesWritten,contentSize,leaseProgressUpdater);
				totalBytesWritten += bytesWritten;

				OvfFile ovfFile = new OvfFile();
				ovfFile.setPath(diskFileName);
				ovfFile.setDeviceId(deviceId);
				ovfFile.setSize(bytesWritten);
				ovfFiles[i] = ovfFile;
			}

			OvfCreateDescriptorParams ovfDescriptorParams = new OvfCreateDescriptorParams();
			ovfDescriptorParams.setOvfFiles(ovfFiles);

			// The descriptor is generated from the VM plus the list of written files with their
			// sizes and device keys.
			OvfCreateDescriptorResult ovfCreateDescriptorResult = si.getOvfManager()	.createDescriptor(vm, ovfDescriptorParams);
			String mfpath = tempDir + vmName + ".ovf";
			FileWriter mfout = new FileWriter(mfpath);
			mfout.write(ovfCreateDescriptorResult.getOvfDescriptor());
			mfout.close();
			System.out.println("OVF Desriptor Written to file: " + mfpath);
		}

		System.out.println("Completed Downloading the files");

		leaseProgressUpdater.interrupt();
		httpNfcLease.httpNfcLeaseProgress(100);
		httpNfcLease.httpNfcLeaseComplete();

		si.getServerConnection().logout();

	}

	/**
	 * Prints the lease timeout, total disk capacity, and each device URL with its import key, key
	 * and SSL thumbprint.
	 */
	private static void printHttpNfcLeaseInfo(HttpNfcLeaseInfo info) {
		System.out.println("########################  HttpNfcLeaseInfo  ###########################");
		System.out.println("Lease Timeout: " + info.getLeaseTimeout());
		System.out.println("Total Disk capacity: " + info.getTotalDiskCapacityInKB());

		HttpNfcLeaseDeviceUrl[] deviceUrlArr = info.getDeviceUrl();
		if (deviceUrlArr != null) {
			int i = 1;
			for (HttpNfcLeaseDeviceUrl durl : deviceUrlArr) {
				System.out.println("HttpNfcLeaseDeviceUrl : " + i++);
				System.out.println("    Device URL Import Key: " + durl.getImportKey());
				System.out.println("    Device URL Key: " + durl.getKey());
				System.out.println("    Device URL : " + durl.getUrl());
				System.out.println("    SSL Thumbprint : " + durl.getSslThumbprint());
			}
		} else {
			System.out.println("No Device URLS Found");
		}

	}

	/**
	 * Streams one disk to the local file and updates the shared percentage after each read as
	 * (alreadyWritten + bytesWritten) * 100 / total. Example: total 1000, alreadyWritten 400 and
	 * 100 bytes so far give 50. total must be positive. Returns the bytes written.
	 */
	private static long writeVMDKFile(String localFilePath, String diskUrlStr,
			final String resourceId, long alreadyWritten, long total, LeaseProgressUpdater leaseProgressUpdater)
			throws IOException {
		HttpsURLConnection conn = getHTTPConnection(diskUrlStr, resourceId);
		Map<String,List<String>> headersMap = conn.getHeaderFields();
		Set<String> keys = headersMap.keySet();
		for (String key : keys) {
			if (key!=null) {
				List<String> l = headersMap.get(key);
				System.out.println("Header:"+key+":"+l.get(0));
			}
		}
		long max = conn.getContentLengthLong();
		InputStream in = conn.getInputStream();
		OutputStream out = new FileOutputStream(new File(localFilePath));
		byte[] buf = new byte[8192000];
		int len = 0;
		long bytesWritten = 0;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
			bytesWritten += len;
			int percent = (int) ((alreadyWritten + bytesWritten) * 100L / total);
			leaseProgressUpdater.setPercent(percent);
			System.out.println("written["+max+"]("+bytesWritten+"/"+total+") ["+percent+"%]: "+bytesWritten);
		}
		in.close();
		out.close();
		return bytesWritten;
	}

	/**
	 * Sends the session cookie so the lease URLs accept the request; connect opens the connection
	 * so that headers can be read right away.
	 */
	private static HttpsURLConnection getHTTPConnection(String urlStr, final String cookie) throws IOException {

		URL url = null;
		HttpsURLConnection conn = null;
		url = new URL(urlStr);
		conn = (HttpsURLConnection) url.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setAllowUserInteraction(true);
		conn.setRequestProperty("Cookie", cookie);
		conn.connect();
		return conn;
	}

	/**
	 * Uploads a local file to a datastore path of the form "[datastore] folder/file", building the
	 * URL as getFileContents does. It authenticates with the user name and password instead of the
	 * session cookie. The file part must contain a '/'. Returns NetUtil's result, or 0 when an
	 * error comes first; the input stream is closed only on the normal path.
	 */
	public int putFileContents(String path, File file) {
		int ret = 0;
		String addRsrc = sdkBase + "/folder/%PATH%?dcPath=%DATACENTER%&dsName=%DATASTORE%";

		String p = path.replace("[", "").replace("]", "");
		p = p.trim();
		String[] parts = p.split(" ");
		String dcName = dcs.getName();
		String datastoreName = parts[0];
		String fileName = parts[1];
		String pp = fileName.split("/")[1];

		String url = addRsrc.replace("%PATH%", fileName);
		url = url.replace("%DATACENTER%", dcName);
		url = url.replace("%DATASTORE%", datastoreName);

		Map requestHeader = new HashMap();
		try {
			FileInputStream fin= new FileInputStream(file);

			if (fin != null) {

				ret = NetUtil.putSecureHTTPContent(esxUser.getUser(), esxUser.getPassword(), url, requestHeader, fin,file.length());

				fin.close();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Saves the VM's .vmx to a file named after the VM in saveTmpDir. Returns the file's canonical
	 * path when content arrived, otherwise null, including when the directory is missing.
	 */
	public String getVirtualMachineConfiguration(VirtualMachine vm, File saveTmpDir) {
		String ret = null;

		try {

			if (saveTmpDir != null && saveTmpDir.exists()) {
				File targetFile = new File(saveTmpDir.getAbsolutePath() + File.separator + vm.getName());

				FileOutputStream out = new FileOutputStream(targetFile);
				if (out != null) {
					if (getVirtualMachineConfiguration(vm, out) > 0) {
						ret = targetFile.getCanonicalPath();
					}

				}
			}

		} catch (Exception t) {
			t.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns the VM's .vmx as a UTF-8 string, or null when nothing was read.
	 */
	public String getVirtualMachineConfiguration(VirtualMachine vm) {
		String ret = null;

		try {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (out != null) {
				if (getVirtualMachineConfiguration(vm, out) > 0) {
					ret = out.toString("utf-8");
				}

			}

		} catch (Exception t) {
			t.printStackTrace();
		}

		return ret;
	}

	/**
	 * Tries each of the VM's datastores in turn for "[ds] name/name.vmx", with ".DR" removed from
	 * the VM name, and stops at the first one that returns content. Example: VM "app1.DR" on ds1
	 * tries "[ds1] app1/app1.vmx". The removal is case-sensitive, so ".dr" stays in the name.
	 */
	public int getVirtualMachineConfiguration(VirtualMachine vm, OutputStream out) {
		int ret = 0;
		try {
			if (vm != null) {
				Datastore[] dataStores = vm.getDatastores();
				for (Datastore ds : dataStores) {
					if (ds != null) {
						ret = getFileContents("[" + ds.getName() + "] "
								+ vm.getName().replace(".DR", "") + "/"
								+ vm.getName().replace(".DR", "") + ".vmx", out);
						if (ret > 0) {
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Case-insensitive suffix test; null is not a DR name.
	 */
	public boolean isDRVirtualMachineName(String vmName) {
		if (vmName != null) {
			return vmName.toLowerCase().endsWith(".dr");
		}
		return false;
	}

	/**
	 * Appends ".DR" unless the name already ends with it in any case; that case, and a null name,
	 * return null.
	 */
	public String createDRVirtualMachineName(String vmName) {
		if (vmName != null && !vmName.toUpperCase().endsWith(".DR")) {
			return vmName + ".DR";
		}
		return null;
	}

	/**
	 * Built once and then served from cachedPortGroups, even if the first build failed and left it
	 * empty. Port groups with the same name on different switches clash, and the switch searched
	 * later wins. The null check runs outside the lock, so concurrent first calls may each build a
	 * map, and the last assignment stays.
	 */
	public Map<String, DistributedVirtualPortgroup> getVLanPortGroups() {
		Map<String, DistributedVirtualPortgroup> ret = new HashMap<String, DistributedVirtualPortgroup>();
		if (cachedPortGroups != null) {
			return cachedPortGroups;
		}
		DistributedVirtualSwitch vds = null;
		try {
			InventoryNavigator inventoryNavigator = new InventoryNavigator(dcs.getNetworkFolder());
			ManagedEntity[] mes = inventoryNavigator.searchManagedEntities("DistributedVirtualSwitch");
			for (ManagedEntity me : mes) {
				vds = (DistributedVirtualSwitch) me;
				DistributedVirtualPortgroup[] dvPortGroups = vds.getPortgroup();
				for (int i = 0; i < dvPortGroups.length; i++) {
					ret.put(dvPortGroups[i].getName(), dvPortGroups[i]);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		synchronized (this) {
			this.cachedPortGroups = ret;
		}
		return ret;
	}

	/**
	 * Same as the three-map form, without recording mount paths against names.
	 */
	public void getExistingDataStores(Map<String, Datastore> existingDatastores,
			Map<String, Datastore> existingDatastoresLunId) {
		getExistingDataStores(existingDatastores, existingDatastoresLunId, null);
	}

	/**
	 * Fills caller-owned maps from the data center's datastores: name to datastore, and each host
	 * mount path to the first datastore seen with it. When prevDiskFileName is given, mount paths
	 * are also recorded against the datastore name, and buildVirtualDiskXRefData derives disk keys
	 * from those names. Existing keys are kept, so the maps can be reused across calls.
	 */
	public void getExistingDataStores(Map<String, Datastore> existingDatastores,
			Map<String, Datastore> existingDatastoresLunId, Map<String, String> prevDiskFileName) {
		System.out.print("Searching for existing data stores");
		if (dcs != null) {

			Datastore[] datastores = dcs.getDatastores();
			if (datastores != null) {
				for (Datastore dataStore : datastores) {

					ResourcePool rp = findResourcePools(dataStore.getParent());

					DatastoreHostMount[] dhm = dataStore.getHost();
					if (dhm != null) {
						for (DatastoreHostMount hostMount : dhm) {
							if (!existingDatastoresLunId.containsKey(hostMount.getMountInfo().getPath())) {
								existingDatastoresLunId.put(hostMount.getMountInfo().getPath(), dataStore);
							}
							if (prevDiskFileName != null) {
								if (!prevDiskFileName.containsKey(dataStore.getName())) {
									prevDiskFileName.put(hostMount.getMountInfo().getPath(), dataStore.getName());
								}
							}
						}
					}

					if (!existingDatastores.containsKey(dataStore.getName())) {
						System.out.println("existingDatastores add:" + dataStore.getName());
						existingDatastores.put(dataStore.getName(), dataStore);
					}
				}
			}
		}
	}

	/**
	 * Returns string-valued custom attributes keyed by attribute name, sorted by a TreeMap. Names
	 * come from the custom fields manager's definitions; the "CF:" prefix only builds lookup keys
	 * from the numeric field keys. Non-string values are skipped.
	 */
	public Map<String, String> getCustomAttributes(VirtualMachine vm) {
		Map<String, String> result = new TreeMap<String, String>();
		if (vm != null) {

			CustomFieldValue[] customFieldValues = vm.getCustomValue();

			if (customFieldValues != null && customFieldValues.length > 0) {
				CustomFieldsManager cfm = vm.getServerConnection().getServiceInstance().getCustomFieldsManager();
				Map<String, String> keys = new HashMap<String, String>();
				for (CustomFieldDef cd : cfm.getField()) {
					System.out.println("\t[" + cd.getKey() + "]" + cd.getName());
					keys.put("CF:" + cd.getKey(), cd.getName());
				}
				System.out.println("\tCustom Attrs:");
				for (CustomFieldValue cvalue : customFieldValues) {
					if (cvalue instanceof CustomFieldStringValue) {
						CustomFieldStringValue csv = (CustomFieldStringValue) cvalue;
						System.out.println("\t\t" + keys.get("CF:" + csv.getKey()) + " = " + csv.getValue());
						result.put(keys.get("CF:" + csv.getKey()), csv.getValue());
					}
				}
			}
		}
		return result;
	}

	/**
	 * Diagnostic that prints a "webmks" ticket and its thumbprint for the VM named below, then the
	 * summary of each registered server extension.
	 */
	public void getTicket() {

		try {
			VirtualMachine vm = getVirtualMachine("RHEL_BLANK");
			if (vm != null) {

				VirtualMachineTicket ticket = vm.acquireTicket("webmks");
				if (ticket != null) {
					String thumbPrint = ticket.getSslThumbprint();
					System.out.println("Ext:" + ticket.getTicket());
					System.out.println("Ext:" + ticket.getSslThumbprint());

				}

			}

			Extension[] extensions = getDataCenter().getServerConnection().getServiceInstance().getExtensionManager()
					.getExtensionList();
			if (extensions != null && extensions.length > 0) {
				for (Extension e : extensions) {
					System.out.println("Ext:" + e.getDescription().getSummary());

				}
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Resolves a '/'-separated folder path, then returns the VMs directly inside the last folder,
	 * keyed by lowercase name. For "Top/DR/Linux" it finds "Linux" under parent "DR" and checks
	 * that DR's parent is "Top". A name mismatch returns null rather than an empty map. The search
	 * also finds VMs in subfolders, but they are skipped because their parent name differs,
	 * ignoring case.
	 */
	public Map<String, VirtualMachine> getVirtualMachinesInFolder(String folderPath) {
		Map<String, VirtualMachine> ret = new HashMap<String, VirtualMachine>();
		Datacenter dataCenter = getDataCenter();
		if (dataCenter != null) {
			if (folderPath != null) {

				try {
					String[] folderPaths = folderPath.split("/");
					String folderName = folderPaths[folderPaths.length - 1];
					Folder folder = null;
					if (folderPaths.length > 1) {
						folder = getChildFolder(folderPaths[folderPaths.length - 2], folderName);
					} else {
						folder = getFolder(folderName);
					}
					if (folder != null) {
						// verify the full path up the parent chain
						Folder x = folder;
						// Walks upward from the found folder, comparing each parent's name with
						// the path part before it, case-sensitively. A parent that is not a folder
						// throws and is caught.
						for (int i = folderPaths.length - 2; i >= 0; i--) {
							ManagedEntity parent = x.getParent();
							if (!parent.getName().equals(folderPaths[i])) {
								return null;
							}
							x = (Folder) parent;

						}
						InventoryNavigator inventoryNavigator = new InventoryNavigator(folder);
						ManagedEntity[] vms = inventoryNavigator.searchManagedEntities("VirtualMachine");
						if (vms != null && vms.length > 0) {
							for (ManagedEntity vm : vms) {
								VirtualMachine virtualMachine = (VirtualMachine) vm;
								String vmName = virtualMachine.getName();
								vmName = vmName.toLowerCase();
								if (virtualMachine.getParent() != null) {
									String targetParentFolderName = virtualMachine.getParent().getName();
									if (folderName.toLowerCase().equals(targetParentFolderName.toLowerCase())) {
										ret.put(vmName, virtualMachine);
									} else {
										System.out.println("getVirtualMachinesInFolder SKIPPING:"
												+ virtualMachine.getParent().getName() + "/" + vmName);
									}
								}
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the first folder in the data center named childFolderName whose parent is named
	 * parentFolderName, both compared exactly. The search from the datastore folder runs only when
	 * the data-center search returns no folders at all. The labelled break leaves the try as soon
	 * as a match is set.
	 */
	public Folder getChildFolder(String parentFolderName, String childFolderName) {
		Folder ret = null;
		Out: try {
			InventoryNavigator inventoryNavigator = new InventoryNavigator(dcs);
			ManagedEntity[] folders = inventoryNavigator.searchManagedEntities("Folder");
			if (folders != null && folders.length > 0) {

				for (ManagedEntity fold : folders) {
					if (fold != null && fold instanceof Folder) {
						Folder folder = (Folder) fold;

						if (folder.getName().equals(childFolderName)) {
							if (folder.getParent() != null) {
								if (folder.getParent().getName().equals(parentFolderName)) {
									String localParentFolderName = folder.getParent().getName();
									System.out.println("Folder:" + localParentFolderName + "/" + folder.getName());

									ret = folder;
									break Out;
								}
							}
						}

					}
				}
			} else {
				inventoryNavigator = new InventoryNavigator(dcs.getDatastoreFolder());
				folders = inventoryNavigator.searchManagedEntities("Folder");
				if (folders != null && folders.length > 0) {

					for (ManagedEntity fold : folders) {
						if (fold != null && fold instanceof Folder) {
							Folder folder = (Folder) fold;

							if (folder.getName().equals(childFolderName)) {
								if (folder.getParent() != null) {
									if (parentFolderName.equals(parentFolderName)) {
										String localParentFolderName = folder.getParent().getName();
										System.out.println("Folder:" + localParentFolderName + "/" + folder.getName());

										ret = folder;
										break Out;
									}
								}
							}

						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;

	}

	/**
	 * For each valid cluster, picks a master or usable host, lists the .vmx files on that host's
	 * datastores, and keeps those on snapshot datastores. The VM name is the second '/' part
	 * without ".vmx", lowercased, e.g. "datastore![snap-x-ds1] vm1/vm1.vmx" gives "vm1". Values
	 * are null placeholders, and drFolders only has to be non-null.
	 */
	public Map<String, DefinedVM> getVMsFromStorage(Map<String, Folder> drFolders) {
		Map<String, DefinedVM> ret = new HashMap<String, DefinedVM>();
		try {
			String[] filter = { "*.vmx" };
			if (drFolders != null) {
				String[] clusterUUIDs = getEnvValidClusterNames();
				for (String clusterUUID : clusterUUIDs) {

					HostSystem hostSystems[] = getClusterHosts(clusterUUID);
					HostSystem master = findMasterHost(hostSystems);
					if (master != null) {
						List<String> extractedVMData = getFilesFromDatastore(master.getDatastores(), filter);
						if (extractedVMData != null && extractedVMData.size() > 0) {
							for (String vmFileName : extractedVMData) {
								if (isSnapDatastore(vmFileName)) {
									String vmName = vmFileName.split("/")[1].replace(".vmx", "").toLowerCase();
									System.out.println("Discovered: " + vmName);
									ret.put(vmName, null);
								}

							}
						}
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Checks the lowercased guest name for windows, then linux, then solaris. Anything else gives
	 * null, which makes extractVMDefinition skip the VM.
	 */
	protected String getFolderName(String guestFamily) {
		String normalFamily = guestFamily.toLowerCase();
		String ret = null;
		if (normalFamily.contains("windows")) {
			ret = "DRE Windows";
		} else if (normalFamily.contains("linux")) {
			ret = "DRE Linux";

		} else if (normalFamily.contains("solaris")) {
			ret = "DRE Solaris";
		}
		return ret;
	}

	/**
	 * Gives one "adapter/vlan/mac" string per adapter on a distributed port group; other adapters
	 * are reported and skipped. The network is found by comparing the port-group key with the ids
	 * of the VM's networks, and its name is cut to the digits and dots after the first '_'.
	 * Example: "PROD-VLAN_120" becomes "PROD_VLAN_120", then "VLAN_120", then "120", giving
	 * "2/120/0a:0b:0c:0d:0e:0f" for adapter 2. No match leaves the name empty. Null when the VM
	 * has no adapters or an error occurs.
	 */
	protected static String[] getNetwork(EsxConnection esxConnection, VirtualMachine vm) {
		String[] ret = null;
		try {
			List<VirtualEthernetCard> vNetCards = esxConnection.getVMVirtualNetworkAdapters(vm);
			if (vNetCards != null && vNetCards.size() > 0) {
				List<String> retStr = new Vector<String>();
				VirtualEthernetCard nic;
				String networkName = "";
				String macId = "";
				String networkId = "";
				String portgroupKey = null;
				int cnt = 0;
				for (int i = 0; i < vNetCards.size(); i++) {
					nic = vNetCards.get(i);
					String nicName = nic.getDeviceInfo().getLabel();
					String nicNamePieces[] = nicName.split(" ");
					networkId = nicNamePieces[nicNamePieces.length - 1];
					if (nic.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
						portgroupKey = ((VirtualEthernetCardDistributedVirtualPortBackingInfo) nic.getBacking()).getPort()
								.getPortgroupKey();
						Network nets[] = vm.getNetworks();
						networkName = "";
						macId = "";
						for (Network net : nets) {
							if (net.getMOR().get_value().equals(portgroupKey)) {

								// keep only the VLAN digits after the first '_'
								networkName = net.getName().replace("-", "_");
								if (networkName.contains("_")) {
									int s = networkName.indexOf("_");
									networkName = networkName.substring(s + 1);
								}
								networkName = networkName.replaceAll("[^0-9.]", "");
								break;
							}
						}
						macId = nic.getMacAddress();
						retStr.add(networkId + "/" + networkName + "/" + macId);
						cnt++;
					} else {
						System.out.println("Bad backing store");
					}
				}
				ret = retStr.toArray(new String[retStr.size()]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Drops anything up to the first '!' and then takes the text inside the first brackets, so
	 * "datastore![snap-x-ds1] vm1/vm1.vmx" tests "snap-x-ds1". True when that text starts with
	 * "snap", ignoring case.
	 */
	public boolean isSnapDatastore(final String vmFileName) {
		int s = 0;
		String simpleName = vmFileName.trim();
		if (simpleName.contains("!")) {
			s = simpleName.indexOf("!");
			simpleName = simpleName.substring(s + 1);
		}
		if (simpleName.startsWith("[")) {
			s = simpleName.indexOf("[");
			int e = simpleName.indexOf("]");
			simpleName = simpleName.substring(s + 1, e);
		}
		simpleName = simpleName.toLowerCase();
		return simpleName.startsWith("snap");
	}

	/**
	 * Built once and then served from cachedPortGroupKeys, mapping each port-group key to its
	 * name. The same lock and first-call rules as getVLanPortGroups apply.
	 */
	public Map<String, String> getVLanPortGroupKeys() {
		Map<String, String> ret = new HashMap<String, String>();
		if (cachedPortGroupKeys != null) {
			return cachedPortGroupKeys;
		}
		DistributedVirtualSwitch vds = null;
		try {
			InventoryNavigator inventoryNavigator = new InventoryNavigator(dcs.getNetworkFolder());
			ManagedEntity[] mes = inventoryNavigator.searchManagedEntities("DistributedVirtualSwitch");
			for (ManagedEntity me : mes) {
				vds = (DistributedVirtualSwitch) me;
				DistributedVirtualPortgroup[] dvPortGroups = vds.getPortgroup();
				for (int i = 0; i < dvPortGroups.length; i++) {

					String key = dvPortGroups[i].getName();
					ret.put(dvPortGroups[i].getKey(), key);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		synchronized (this) {
			this.cachedPortGroupKeys = ret;
		}
		return ret;
	}

	/**
	 * Resolves only vmxnet3 adapters backed by a distributed port; any other adapter, or an
	 * unknown key, gives null.
	 */
	public String getVLanNameFromNic(VirtualEthernetCard nic) {
		Map<String, String> portGroups = getVLanPortGroupKeys();
		String ret = null;
		if (nic != null) {
			
			if (( nic) instanceof VirtualVmxnet3) {
				
				VirtualVmxnet3 v3Nic = (VirtualVmxnet3)( nic);
				VirtualDeviceBackingInfo vdbi = v3Nic.getBacking();
				if (vdbi instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
					VirtualEthernetCardDistributedVirtualPortBackingInfo nicInfo = (VirtualEthernetCardDistributedVirtualPortBackingInfo) vdbi;
					ret = portGroups.get(nicInfo.getPort().getPortgroupKey());
				}
			}
		}
		return ret;
	}

	/**
	 * Uses the same path resolution and parent check as getVirtualMachinesInFolder and returns the
	 * folder itself, or null.
	 */
	public Folder getFolderByPath(String folderPath) {
		Folder ret = null;
		Datacenter dataCenter = getDataCenter();
		if (dataCenter != null) {
			if (folderPath != null) {

				try {
					String[] folderPaths = folderPath.split("/");
					String folderName = folderPaths[folderPaths.length - 1];
					Folder folder = null;
					if (folderPaths.length > 1) {
						folder = getChildFolder(folderPaths[folderPaths.length - 2], folderName);
					} else {
						folder = getFolder(folderName);
					}
					if (folder != null) {
						// verify the full path up the parent chain
						Folder x = folder;
						for (int i = folderPaths.length - 2; i >= 0; i--) {
							ManagedEntity parent = x.getParent();
							if (!parent.getName().equals(folderPaths[i])) {
								return null;
							}
							x = (Folder) parent;

						}
						ret = folder;

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Moves the VM into the folder at the path and waits for the task; a path that does not
	 * resolve leaves the VM where it is.
	 */
	public boolean moveVirtualMachineToFolder(String folderPath, VirtualMachine vm) {
		boolean ret = false;
		try {

			Folder targetFolder = getFolderByPath(folderPath);
			if (targetFolder != null) {

				Task task = targetFolder.moveIntoFolder_Task(new ManagedEntity[] { vm });
				if (task != null) {
					task.waitForTask();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Builds two five-field CSV groups for DR adapters 1 and 2, each defaulting to "X,<n>,X,X,X".
	 * Adapters 1 and 2 fill their own group; 3 and 4 fill groups 1 and 2 only while those are
	 * still default; any other adapter is reported. The MAC's fourth ':' group becomes 38, e.g.
	 * "0a:0b:0c:0d:0e:0f" becomes "0a:0b:0c:38:0e:0f". %CLUSTER% is left in place. Adapter
	 * "1/120/..." gives "%CLUSTER%_PROD120,1,%CLUSTER%_PROD,<mac>,X". Each string needs three '/'
	 * parts and a MAC with six groups.
	 */
	protected String formatForCsv(String[] nicStrings) {
		String nicDR1 = "X,1,X,X,X";
		String nicDR2 = "X,2,X,X,X";
		// format
		for (String nic : nicStrings) {
			if (nic != null) {

				String[] pieces = nic.split("/");
				String type = pieces[0];
				String vlan = pieces[1];
				String fmacid = pieces[2].split(":")[0] + ":" + pieces[2].split(":")[1] + ":" + pieces[2].split(":")[2]
						+ ":38:" + pieces[2].split(":")[4] + ":" + pieces[2].split(":")[5];
				if ("1".equals(type)) {
					nicDR1 = "%CLUSTER%_PROD%VLAN%,1,%CLUSTER%_PROD,%MAC%,X".replace("%VLAN%", vlan);
					nicDR1 = nicDR1.replace("%MAC%", fmacid);
				} else if ("2".equals(type)) {
					nicDR2 = "%CLUSTER%_REPNET%VLAN%,2,%CLUSTER%_REPNET,%MAC%,X".replace("%VLAN%", vlan);
					nicDR2 = nicDR2.replace("%MAC%", fmacid);
				} else if ("3".equals(type) && "X,1,X,X,X".equals(nicDR1)) {
					nicDR1 = "%CLUSTER%_PROD%VLAN%,1,%CLUSTER%_PROD,%MAC%,X".replace("%VLAN%", vlan);
					nicDR1 = nicDR1.replace("%MAC%", fmacid);
				} else if ("4".equals(type) && "X,2,X,X,X".equals(nicDR2)) {
					nicDR2 = "%CLUSTER%_REPNET%VLAN%,2,%CLUSTER%_REPNET,%MAC%,X".replace("%VLAN%", vlan);
					nicDR2 = nicDR2.replace("%MAC%", fmacid);
				} else {
					System.out.println("EXTRA NIC:" + type + ":" + vlan + ":" + fmacid);
				}
			}
		}
		return (nicDR1 + "," + nicDR2);
	}

	/**
	 * Produces "name,<adapter-1 group>,<adapter-2 group>,folder", twelve comma-separated fields,
	 * and builds a DefinedVM from them. Network data is read through esxServer, which may be a
	 * different connection from this one. A guest type with no DR folder gives null, and so do
	 * errors, which are printed.
	 */
	public DefinedVM extractVMDefinition(EsxConnection esxServer, VirtualMachine vm) {
		DefinedVM vm2 = null;
		if (vm != null) {
			try {
				String guestName2 = vm.getName();

				String folderUUID = getFolderName(vm.getConfig().getGuestFullName());
				String nicList = null;
				if (vm != null && folderUUID != null) {
					nicList = formatForCsv(getNetwork(esxServer, vm));
					String vmString2 = "";
					if (nicList != null) {
						vmString2 = guestName2 + "," + nicList + "," + folderUUID;
					}
					System.out.println(vmString2);
					vm2 = new DefinedVM(vmString2.split(","));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return vm2;
	}

	/**
	 * Appends one extra-config entry to a copy of the VM's existing entries and sends them all
	 * back in one reconfigure. A VM with no extra-config entries is left unchanged, and false is
	 * returned. True means the task was waited on, not that it succeeded.
	 */
	public boolean addExtraInfoAttribute(VirtualMachine vm, String key, String value) {
		boolean changes = false;
		try {

			if (vm != null && key != null) {
				VirtualMachineConfigInfo vminfo = vm.getConfig();
				if (vminfo != null) {
					List<OptionValue> existentOptions = new ArrayList<OptionValue>();
					OptionValue[] optionValues = vminfo.getExtraConfig();
					if (optionValues != null && optionValues.length > 0) {
						for (OptionValue optionValue : optionValues) {
							existentOptions.add(optionValue);
						}
					}
					if (existentOptions != null && existentOptions.size() > 0) {
						OptionValue ov = new OptionValue();
						ov.setKey(key);
						ov.setValue(value);
						existentOptions.add(ov);
						VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
						if (spec != null) {
							spec.setExtraConfig(existentOptions.toArray(new OptionValue[existentOptions.size()]));
							Task task = vm.reconfigVM_Task(spec);
							if (task != null) {
								task.waitForTask();
								changes = true;
							}
						}
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return changes;
	}

	/**
	 * Map form of addExtraInfoAttribute. Every map entry is appended in the map's iteration order
	 * and sent in one reconfigure, and again only when the VM already has extra-config entries.
	 */
	public boolean addExtraInfoAttribute(VirtualMachine vm, Map<String, String> map) {
		boolean changes = false;
		try {

			if (vm != null && map != null) {
				VirtualMachineConfigInfo vminfo = vm.getConfig();
				if (vminfo != null) {
					List<OptionValue> existentOptions = new ArrayList<OptionValue>();
					OptionValue[] optionValues = vminfo.getExtraConfig();
					if (optionValues != null && optionValues.length > 0) {
						for (OptionValue optionValue : optionValues) {
							existentOptions.add(optionValue);
						}
					}
					if (existentOptions != null && existentOptions.size() > 0) {
						for (String key : map.keySet()) {
							OptionValue ov = new OptionValue();
							ov.setKey(key);
							ov.setValue(map.get(key));
							existentOptions.add(ov);
							
						}
						VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
						if (spec != null) {
							spec.setExtraConfig(existentOptions.toArray(new OptionValue[existentOptions.size()]));
							Task task = vm.reconfigVM_Task(spec);
							if (task != null) {
								task.waitForTask();
							}
						}
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return changes;
	}

}
