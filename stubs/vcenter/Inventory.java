// Stand-in for the inventory a VMware vCenter Server 5.1 keeps (datacenters, folders, clusters, hosts,
// resource pools, datastores, networks, VMs, tasks, the hosts' LUNs and the replica VMFS copies on them):
// read from stubs/vcenter/inventory.yml at start, kept as vijava data objects per managed object, changed by
// the calls of VCenterStandIn.
package vcenter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.vmware.vim25.*;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

public class Inventory {

	/** One managed object: its type, its id (the MOR value) and its stored properties. */
	public static class Obj {
		public final String type;
		public final String id;
		public final Map<String, Object> props = new LinkedHashMap<String, Object>();

		Obj(String type, String id) {
			this.type = type;
			this.id = id;
		}

		public ManagedObjectReference mor() {
			return Inventory.mor(type, id);
		}

		public String name() {
			return (String) props.get("name");
		}
	}

	private static final long GB = 1024L * 1024L * 1024L;
	private final Map<String, Obj> objects = new LinkedHashMap<String, Obj>();
	private final Map<String, Obj> paths = new HashMap<String, Obj>();
	/** properties computed from the others, by "Type.property" */
	private final Map<String, Function<Obj, Object>> derived = new HashMap<String, Function<Obj, Object>>();
	private int next = 1;
	public final Obj rootFolder;
	/** the vCenter name the current call was sent to (a datacenter with a vcenter of its own is seen through that name only) */
	public String server;

	public Inventory(File file) throws IOException {
		derived.put("Folder.childEntity", o -> mors(where(null, c -> o.mor().equals(c.props.get("parent")) && (o.props.get("parent") != null || seen(c)))));
		derived.put("ClusterComputeResource.host", o -> mors(where("HostSystem", h -> o.mor().equals(h.props.get("parent")))));
		derived.put("ClusterComputeResource.datastore", o -> mors(where("Datastore", d -> mountedOn(d, o))));
		derived.put("HostSystem.vm", o -> mors(where("VirtualMachine", v -> o.mor().equals(runtime(v).host))));
		derived.put("HostSystem.datastore", o -> mors(where("Datastore", d -> mountedOn(d, o))));
		derived.put("ResourcePool.vm", o -> mors(where("VirtualMachine", v -> o.mor().equals(v.props.get("resourcePool")))));
		derived.put("Datacenter.datastore", o -> mors(where("Datastore", d -> datacenter(d) == o)));
		derived.put("Datacenter.network", o -> mors(where("Network", n -> datacenter(n) == o)));
		derived.put("Datastore.vm", o -> mors(where("VirtualMachine", v -> contains(v.props.get("datastore"), o))));
		// storage and report properties (LUN, replica and inventory jobs)
		derived.put("HostStorageSystem.fileSystemVolumeInfo", o -> fileSystemVolumeInfo(host(o)));
		derived.put("VirtualMachine.guest", o -> guest(o));
		// Heartbeat status here follows the power state alone: green when powered on, gray
		// otherwise. vCenter derives it from the heartbeats VMware Tools send, so a running VM
		// there can also show yellow or red.
		derived.put("VirtualMachine.guestHeartbeatStatus", o -> runtime(o).powerState == VirtualMachinePowerState.poweredOn ? ManagedEntityStatus.green : ManagedEntityStatus.gray);
		derived.put("VirtualMachine.layout", o -> layout(o));
		rootFolder = add("Folder", "group-d", "Datacenters", null);
		rootFolder.props.put("childType", new String[] { "Folder", "Datacenter" });
		paths.put("", rootFolder);
		List<?> lines = new ObjectMapper(new YAMLFactory()).readValue(file, List.class);
		for (Object line : lines) {
			load((Map<?, ?>) line);
		}
		for (Obj host : where("HostSystem", h -> true)) {
			luns(host);
		}
	}

	// ---- reading the data file

	private void load(Map<?, ?> line) {
		String type = (String) line.get("type");
		String path = (String) line.get("path");
		if ("File".equals(type)) {
			file(path, line);
			return;
		}
		int cut = path.lastIndexOf('/');
		Obj parent = folder(cut < 0 ? "" : path.substring(0, cut));
		Obj o = add(type, prefix(type), path.substring(cut + 1), parent);
		paths.put(path, o);
		if ("Datacenter".equals(type)) {
			o.props.put("vcenter", line.get("vcenter"));
			String[][] folders = { { "vm", "vmFolder", "VirtualMachine" }, { "host", "hostFolder", "ComputeResource" },
					{ "datastore", "datastoreFolder", "Datastore" }, { "network", "networkFolder", "Network" } };
			for (String[] f : folders) {
				Obj folder = add("Folder", "group-" + f[0].charAt(0), f[0], o);
				folder.props.put("childType", new String[] { "Folder", f[2] });
				paths.put(path + "/" + f[0], folder);
				o.props.put(f[1], folder.mor());
			}
		} else if ("Folder".equals(type)) {
			o.props.put("childType", parent.props.get("childType"));
		} else if ("ClusterComputeResource".equals(type)) {
			Obj pool = add("ResourcePool", "resgroup-", "Resources", o);
			paths.put(path + "/Resources", pool);
			o.props.put("resourcePool", pool.mor());
		} else if ("HostSystem".equals(type)) {
			HostRuntimeInfo runtime = new HostRuntimeInfo();
			runtime.connectionState = HostSystemConnectionState.connected;
			runtime.powerState = HostSystemPowerState.poweredOn;
			runtime.inMaintenanceMode = Boolean.TRUE.equals(line.get("maintenance"));
			runtime.dasHostState = new ClusterDasFdmHostState();
			runtime.dasHostState.state = (String) line.get("das");
			o.props.put("runtime", runtime);
			HostConfigManager config = new HostConfigManager();
			config.storageSystem = add("HostStorageSystem", "storageSystem-" + o.id, null, null).mor();
			config.datastoreSystem = add("HostDatastoreSystem", "datastoreSystem-" + o.id, null, null).mor();
			o.props.put("configManager", config);
		} else if ("Datastore".equals(type)) {
			datastore(o, line);
		} else if ("DistributedVirtualPortgroup".equals(type)) {
			o.props.put("key", o.id);
		} else if ("VirtualMachine".equals(type)) {
			virtualMachine(o, line);
			o.props.put("nics", line.get("nics"));
		} else if ("ScsiLun".equals(type)) {
			o.props.put("replica", line);
		}
	}

	private void datastore(Obj o, Map<?, ?> line) {
		String uuid = (String) line.get("uuid");
		long capacity = ((Number) line.get("capacityGB")).longValue() * GB;
		long free = ((Number) line.get("freeGB")).longValue() * GB;
		HostScsiDiskPartition extent = new HostScsiDiskPartition();
		extent.diskName = (String) line.get("lun");
		extent.partition = 1;
		VmfsDatastoreInfo info = new VmfsDatastoreInfo();
		info.name = o.name();
		info.url = "ds:///vmfs/volumes/" + uuid + "/";
		info.freeSpace = free;
		info.maxFileSize = 2 * 1024 * GB;
		info.vmfs = new HostVmfsVolume();
		info.vmfs.type = "VMFS";
		info.vmfs.name = o.name();
		info.vmfs.capacity = capacity;
		info.vmfs.blockSizeMb = 1;
		info.vmfs.majorVersion = 5;
		info.vmfs.version = "5.58";
		info.vmfs.uuid = uuid;
		info.vmfs.extent = new HostScsiDiskPartition[] { extent };
		o.props.put("info", info);
		DatastoreSummary summary = new DatastoreSummary();
		summary.datastore = o.mor();
		summary.name = o.name();
		summary.url = info.url;
		summary.capacity = capacity;
		summary.freeSpace = free;
		summary.accessible = true;
		summary.multipleHostAccess = true;
		summary.type = "VMFS";
		o.props.put("summary", summary);
		o.props.put("host", new DatastoreHostMount[0]);
		for (Object host : (List<?>) line.get("hosts")) {
			mount(o, named("HostSystem", (String) host));
		}
		o.props.put("browser", add("HostDatastoreBrowser", "datastoreBrowser-" + o.id, null, null).mor());
		// the VMFS root names the device of its extent
		files(o).put("." + extent.diskName, null);
	}

	private void virtualMachine(Obj o, Map<?, ?> line) {
		Obj host = named("HostSystem", (String) line.get("host"));
		Obj datastore = named("Datastore", (String) line.get("datastore"));
		VirtualMachineRuntimeInfo runtime = new VirtualMachineRuntimeInfo();
		runtime.host = host.mor();
		runtime.connectionState = VirtualMachineConnectionState.connected;
		runtime.powerState = VirtualMachinePowerState.valueOf((String) line.get("power"));
		o.props.put("runtime", runtime);
		o.props.put("resourcePool", get((ManagedObjectReference) get((ManagedObjectReference) host.props.get("parent")).props.get("resourcePool")).mor());
		o.props.put("datastore", new ManagedObjectReference[] { datastore.mor() });
		String vmx = line.containsKey("vmx") ? (String) line.get("vmx") : "[" + datastore.name() + "] " + o.name().replace(".dr", "") + "/" + o.name().replace(".dr", "") + ".vmx";
		String dir = vmx.substring(0, vmx.lastIndexOf('/') + 1);
		file(vmx, line);
		List<VirtualDevice> devices = new ArrayList<VirtualDevice>();
		List<ManagedObjectReference> networks = new ArrayList<ManagedObjectReference>();
		int n = 1;
		for (Object size : (List<?>) line.get("disks")) {
			VirtualDisk disk = new VirtualDisk();
			disk.key = 2000 + n;
			disk.controllerKey = 1000;
			disk.unitNumber = n - 1;
			disk.capacityInKB = ((Number) size).longValue() * 1024 * 1024;
			disk.deviceInfo = description("Hard disk " + n, size + " GB");
			VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
			backing.fileName = dir + vmx.substring(dir.length(), vmx.length() - 4) + (n > 1 ? "_" + (n - 1) : "") + ".vmdk";
			file(backing.fileName, null);
			backing.datastore = datastore.mor();
			backing.diskMode = "persistent";
			disk.backing = backing;
			devices.add(disk);
			n++;
		}
		n = 1;
		for (Object nic : (List<?>) line.get("nics")) {
			String[] pieces = ((String) nic).split(" ");
			Obj network = named("Network", pieces[0]);
			networks.add(network.mor());
			VirtualVmxnet3 card = new VirtualVmxnet3();
			card.key = 4000 + n;
			card.deviceInfo = description("Network adapter " + n, network.name());
			card.addressType = "assigned";
			card.macAddress = pieces[1];
			VirtualEthernetCardDistributedVirtualPortBackingInfo backing = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
			backing.port = new DistributedVirtualSwitchPortConnection();
			backing.port.portgroupKey = network.id;
			card.backing = backing;
			devices.add(card);
			n++;
		}
		o.props.put("network", networks.toArray(new ManagedObjectReference[networks.size()]));
		VirtualMachineConfigInfo config = new VirtualMachineConfigInfo();
		config.name = o.name();
		config.guestFullName = (String) line.get("os");
		config.uuid = UUID.nameUUIDFromBytes(o.name().getBytes()).toString();
		config.instanceUuid = UUID.nameUUIDFromBytes(o.id.getBytes()).toString();
		config.files = new VirtualMachineFileInfo();
		config.files.vmPathName = vmx;
		config.files.logDirectory = config.files.snapshotDirectory = config.files.suspendDirectory = dir;
		config.hardware = new VirtualHardware();
		// Every VM gets 2 CPUs and 4096 MB here, while vCenter reports the hardware each VM is
		// configured with.
		config.hardware.numCPU = 2;
		config.hardware.memoryMB = 4096;
		config.hardware.device = devices.toArray(new VirtualDevice[devices.size()]);
		o.props.put("config", config);
	}

	/** each host's storage system sees the LUNs of the datastores mounted on it */
	private void luns(Obj host) {
		List<ScsiLun> luns = new ArrayList<ScsiLun>();
		Map<String, String> states = new LinkedHashMap<String, String>();
		for (Obj ds : where("Datastore", d -> mountedOn(d, host))) {
			states.put(((VmfsDatastoreInfo) ds.props.get("info")).vmfs.extent[0].diskName, "ok");
		}
		// the replica LUNs presented to the host's cluster start detached
		for (Obj replica : where("ScsiLun", l -> l.props.get("parent").equals(host.props.get("parent")))) {
			states.put(replica.name(), "off");
		}
		List<HostScsiTopologyLun> paths = new ArrayList<HostScsiTopologyLun>();
		for (String naa : states.keySet()) {
			HostScsiDisk lun = new HostScsiDisk();
			lun.key = "key-vim.host.ScsiDisk-02000000" + naa.substring(4);
			lun.uuid = "02000000" + naa.substring(4) + "4d4f44454c20";
			lun.canonicalName = naa;
			lun.displayName = "LUN (" + naa + ")";
			lun.deviceName = lun.devicePath = "/vmfs/devices/disks/" + naa;
			lun.deviceType = "disk";
			lun.lunType = "disk";
			lun.vendor = "STANDIN";
			lun.model = "REPLICA";
			lun.operationalState = new String[] { states.get(naa) };
			lun.durableName = new ScsiLunDurableName();
			lun.durableName.namespace = "NAA";
			lun.durableName.namespaceId = 3;
			luns.add(lun);
			HostScsiTopologyLun path = new HostScsiTopologyLun();
			path.key = "key-vim.host.ScsiTopology.Lun-" + lun.uuid;
			path.lun = paths.size();
			path.scsiLun = lun.key;
			paths.add(path);
		}
		HostBlockHba hba = new HostBlockHba();
		hba.key = "key-vim.host.BlockHba-vmhba1";
		hba.device = "vmhba1";
		hba.model = "Fibre Channel HBA";
		hba.status = "online";
		HostStorageDeviceInfo info = new HostStorageDeviceInfo();
		info.hostBusAdapter = new HostHostBusAdapter[] { hba };
		info.scsiLun = luns.toArray(new ScsiLun[luns.size()]);
		HostScsiTopologyTarget target = new HostScsiTopologyTarget();
		target.key = "key-vim.host.ScsiTopology.Target-vmhba1:0:0";
		target.lun = paths.toArray(new HostScsiTopologyLun[paths.size()]);
		HostScsiTopologyInterface adapter = new HostScsiTopologyInterface();
		adapter.key = "key-vim.host.ScsiTopology.Interface-vmhba1";
		adapter.adapter = hba.key;
		adapter.target = new HostScsiTopologyTarget[] { target };
		info.scsiTopology = new HostScsiTopology();
		info.scsiTopology.adapter = new HostScsiTopologyInterface[] { adapter };
		get(((HostConfigManager) host.props.get("configManager")).storageSystem).props.put("storageDeviceInfo", info);
	}

	private static Description description(String label, String summary) {
		Description d = new Description();
		d.label = label;
		d.summary = summary;
		return d;
	}

	/** the object at an inventory path; folders on the way are made when missing */
	private Obj folder(String path) {
		Obj ret = paths.get(path);
		if (ret == null) {
			int cut = path.lastIndexOf('/');
			Obj parent = folder(cut < 0 ? "" : path.substring(0, cut));
			ret = add("Folder", "group-", path.substring(cut + 1), parent);
			ret.props.put("childType", parent.props.get("childType"));
			paths.put(path, ret);
		}
		return ret;
	}

	private static String prefix(String type) {
		switch (type) {
		case "Folder": return "group-";
		case "ClusterComputeResource": return "domain-c";
		case "HostSystem": return "host-";
		case "VirtualMachine": return "vm-";
		case "DistributedVirtualPortgroup": return "dvportgroup-";
		default: return type.toLowerCase() + "-";
		}
	}

	// ---- objects

	/** adds an object; its id is the prefix and the next number, or the prefix itself when it ends in a digit */
	public synchronized Obj add(String type, String prefix, String name, Obj parent) {
		String id = prefix.matches(".*\\d$") ? prefix : prefix + next++;
		Obj o = new Obj(type, id);
		if (name != null) {
			o.props.put("name", name);
		}
		if (parent != null) {
			o.props.put("parent", parent.mor());
		}
		objects.put(id, o);
		return o;
	}

	public Obj get(ManagedObjectReference mor) {
		return mor == null ? null : objects.get(mor.get_value());
	}

	public Obj get(String id) {
		return objects.get(id);
	}

	/** the first object of the type (or a subtype) with the name */
	public Obj named(String type, String name) {
		for (Obj o : objects.values()) {
			if (isA(o.type, type) && name.equals(o.name())) {
				return o;
			}
		}
		return null;
	}

	public List<Obj> where(String type, Predicate<Obj> test) {
		List<Obj> ret = new ArrayList<Obj>();
		for (Obj o : objects.values()) {
			if ((type == null || isA(o.type, type)) && test.test(o)) {
				ret.add(o);
			}
		}
		return ret;
	}

	public VirtualMachineRuntimeInfo runtime(Obj vm) {
		return (VirtualMachineRuntimeInfo) vm.props.get("runtime");
	}

	private boolean mountedOn(Obj datastore, Obj hostOrCluster) {
		for (DatastoreHostMount mount : (DatastoreHostMount[]) datastore.props.get("host")) {
			Obj host = get(mount.key);
			if (host == hostOrCluster || hostOrCluster.mor().equals(host.props.get("parent"))) {
				return true;
			}
		}
		return false;
	}

	private Obj datacenter(Obj o) {
		while (o != null && !"Datacenter".equals(o.type)) {
			o = get((ManagedObjectReference) o.props.get("parent"));
		}
		return o;
	}

	private static boolean contains(Object mors, Obj o) {
		if (mors instanceof ManagedObjectReference[]) {
			for (ManagedObjectReference mor : (ManagedObjectReference[]) mors) {
				if (o.mor().equals(mor)) {
					return true;
				}
			}
		}
		return false;
	}

	/** type is type2 or one of its subtypes, as vijava's managed object classes say */
	public static boolean isA(String type, String type2) {
		try {
			return Class.forName("com.vmware.vim25.mo." + type2).isAssignableFrom(Class.forName("com.vmware.vim25.mo." + type));
		} catch (ClassNotFoundException e) {
			return type.equals(type2);
		}
	}

	public static ManagedObjectReference mor(String type, String id) {
		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType(type);
		mor.set_value(id);
		return mor;
	}

	private static ManagedObjectReference[] mors(List<Obj> list) {
		ManagedObjectReference[] ret = new ManagedObjectReference[list.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = list.get(i).mor();
		}
		return ret;
	}

	// ---- properties and the property collector

	/** a property by path ("runtime" or "runtime.powerState"), stored or derived */
	public Object property(Obj o, String path) throws Exception {
		String[] parts = path.split("\\.");
		Function<Obj, Object> f = derived.get(o.type + "." + parts[0]);
		// An unknown first segment gives null, and the property is silently left out of the
		// result. vCenter's RetrieveProperties instead fails with an InvalidProperty fault for a
		// path the type does not have. An unknown later segment throws NoSuchFieldException from
		// getField here.
		Object ret = f != null ? f.apply(o) : o.props.get(parts[0]);
		for (int i = 1; i < parts.length && ret != null; i++) {
			ret = ret.getClass().getField(parts[i]).get(ret);
		}
		return ret;
	}

	/** RetrieveProperties: the objects each filter's object specs and traversals reach, with the asked properties */
	public synchronized ObjectContent[] retrieve(PropertyFilterSpec[] specs) throws Exception {
		List<ObjectContent> ret = new ArrayList<ObjectContent>();
		for (PropertyFilterSpec spec : specs) {
			Map<String, TraversalSpec> named = new HashMap<String, TraversalSpec>();
			Set<Obj> found = new LinkedHashSet<Obj>();
			for (ObjectSpec os : spec.objectSet) {
				name(os.selectSet, named);
			}
			for (ObjectSpec os : spec.objectSet) {
				Obj o = get(os.obj);
				if (o != null && !Boolean.TRUE.equals(os.skip)) {
					found.add(o);
				}
				walk(o, os.selectSet, named, found, new HashSet<String>());
			}
			for (Obj o : found) {
				List<DynamicProperty> props = new ArrayList<DynamicProperty>();
				boolean asked = false;
				for (PropertySpec ps : spec.propSet) {
					if (isA(o.type, ps.type)) {
						asked = true;
						for (String path : ps.pathSet == null ? new String[0] : ps.pathSet) {
							Object val = property(o, path);
							if (val != null) {
								DynamicProperty dp = new DynamicProperty();
								dp.name = path;
								dp.val = wrap(val);
								props.add(dp);
							}
						}
					}
				}
				if (asked) {
					ObjectContent oc = new ObjectContent();
					oc.obj = o.mor();
					oc.propSet = props.toArray(new DynamicProperty[props.size()]);
					ret.add(oc);
				}
			}
		}
		return ret.toArray(new ObjectContent[ret.size()]);
	}

	private void name(SelectionSpec[] set, Map<String, TraversalSpec> named) {
		if (set != null) {
			for (SelectionSpec s : set) {
				if (s instanceof TraversalSpec && s.name != null && named.put(s.name, (TraversalSpec) s) == null) {
					name(((TraversalSpec) s).selectSet, named);
				}
			}
		}
	}

	private void walk(Obj o, SelectionSpec[] set, Map<String, TraversalSpec> named, Set<Obj> found, Set<String> seen) throws Exception {
		if (o == null || set == null) {
			return;
		}
		for (SelectionSpec s : set) {
			TraversalSpec ts = s instanceof TraversalSpec ? (TraversalSpec) s : named.get(s.name);
			if (ts == null || !isA(o.type, ts.type) || !seen.add(ts.type + "." + ts.path + "@" + o.id)) {
				continue;
			}
			Object val = property(o, ts.path);
			ManagedObjectReference[] next = val instanceof ManagedObjectReference ? new ManagedObjectReference[] { (ManagedObjectReference) val }
					: val instanceof ManagedObjectReference[] ? (ManagedObjectReference[]) val : new ManagedObjectReference[0];
			for (ManagedObjectReference mor : next) {
				Obj c = get(mor);
				if (c != null && !Boolean.TRUE.equals(ts.skip)) {
					found.add(c);
				}
				walk(c, ts.selectSet, named, found, seen);
			}
		}
	}

	/** an array value goes on the wire in its ArrayOf... holder (ArrayOfManagedObjectReference, ArrayOfString, ...) */
	private static Object wrap(Object val) throws Exception {
		if (val instanceof Enum) {
			// the serializer writes no type for an enum: VCenterStandIn.ret adds it from this mark
			return "#enum#" + val.getClass().getSimpleName() + "#" + val;
		}
		if (!val.getClass().isArray()) {
			return val;
		}
		String item = val.getClass().getComponentType().getSimpleName();
		Object ret = Class.forName("com.vmware.vim25.ArrayOf" + Character.toUpperCase(item.charAt(0)) + item.substring(1)).getDeclaredConstructor().newInstance();
		ret.getClass().getFields()[0].set(ret, val);
		return ret;
	}

	// ---- storage and reports (LUN, replica and inventory jobs)

	/** a datacenter of the root folder is seen through its own vCenter name, the others through the names no datacenter owns */
	private boolean seen(Obj dc) {
		boolean owned = !where("Datacenter", d -> d.props.get("vcenter") != null && d.props.get("vcenter").equals(server)).isEmpty();
		return owned ? server.equals(dc.props.get("vcenter")) : dc.props.get("vcenter") == null;
	}

	/** mounts the datastore's VMFS volume on one more host */
	public void mount(Obj ds, Obj host) {
		List<DatastoreHostMount> mounts = new ArrayList<DatastoreHostMount>(Arrays.asList((DatastoreHostMount[]) ds.props.get("host")));
		DatastoreHostMount mount = new DatastoreHostMount();
		mount.key = host.mor();
		mount.mountInfo = new HostMountInfo();
		mount.mountInfo.path = "/vmfs/volumes/" + ((VmfsDatastoreInfo) ds.props.get("info")).vmfs.uuid;
		mount.mountInfo.accessMode = "readWrite";
		mount.mountInfo.mounted = true;
		mount.mountInfo.accessible = true;
		mounts.add(mount);
		ds.props.put("host", mounts.toArray(new DatastoreHostMount[mounts.size()]));
	}

	/** the datastore's mount on the host, or null */
	public DatastoreHostMount mountOf(Obj ds, Obj host) {
		for (DatastoreHostMount mount : (DatastoreHostMount[]) ds.props.get("host")) {
			if (host.mor().equals(mount.key)) {
				return mount;
			}
		}
		return null;
	}

	/** the host a HostStorageSystem or HostDatastoreSystem belongs to */
	public Obj host(Obj system) {
		for (Obj h : where("HostSystem", h -> true)) {
			HostConfigManager config = (HostConfigManager) h.props.get("configManager");
			if (system.mor().equals(config.storageSystem) || system.mor().equals(config.datastoreSystem)) {
				return h;
			}
		}
		return null;
	}

	/** a LUN the host sees, by uuid or canonical name, or null */
	public ScsiLun lun(Obj host, String id) {
		Obj system = get(((HostConfigManager) host.props.get("configManager")).storageSystem);
		for (ScsiLun lun : ((HostStorageDeviceInfo) system.props.get("storageDeviceInfo")).scsiLun) {
			if (id.equals(lun.uuid) || id.equals(lun.canonicalName)) {
				return lun;
			}
		}
		return null;
	}

	/** the datastore on the LUN, or null */
	public Obj datastoreOn(String naa) {
		List<Obj> ret = where("Datastore", d -> naa.equals(((VmfsDatastoreInfo) d.props.get("info")).vmfs.extent[0].diskName));
		return ret.isEmpty() ? null : ret.get(0);
	}

	/** the replica VMFS copies the host sees unresolved: on LUNs of its cluster that it has attached and that carry no datastore yet */
	public List<Obj> unresolved(Obj host) {
		return where("ScsiLun", l -> l.props.get("parent").equals(host.props.get("parent")) && "ok".equals(lun(host, l.name()).operationalState[0])
				&& datastoreOn(l.name()) == null);
	}

	/** resignatures a replica copy: a new VMFS uuid and a datastore snap-<hex>-<label> in the datacenter's datastore folder, mounted on the host */
	public Obj resignature(Obj replica, Obj host) {
		Map<String, Object> line = new HashMap<String, Object>((Map<String, Object>) replica.props.get("replica"));
		String hex = UUID.randomUUID().toString().replace("-", "");
		line.put("uuid", hex.substring(0, 8) + "-" + hex.substring(8, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20));
		line.put("lun", replica.name());
		line.put("hosts", Arrays.asList(host.name()));
		Obj ds = add("Datastore", "datastore-", "snap-" + hex.substring(0, 8) + "-" + line.get("vmfs"), get((ManagedObjectReference) datacenter(host).props.get("datastoreFolder")));
		datastore(ds, line);
		return ds;
	}

	private HostFileSystemVolumeInfo fileSystemVolumeInfo(Obj host) {
		List<HostFileSystemMountInfo> mounts = new ArrayList<HostFileSystemMountInfo>();
		for (Obj ds : where("Datastore", d -> mountOf(d, host) != null)) {
			HostFileSystemMountInfo mount = new HostFileSystemMountInfo();
			mount.mountInfo = mountOf(ds, host).mountInfo;
			mount.volume = ((VmfsDatastoreInfo) ds.props.get("info")).vmfs;
			// Each mount reports hardware acceleration as unsupported. vCenter reports supported,
			// unsupported or unknown per host and device.
			mount.vStorageSupport = "vStorageUnsupported";
			mounts.add(mount);
		}
		HostFileSystemVolumeInfo ret = new HostFileSystemVolumeInfo();
		ret.volumeTypeList = new String[] { "VMFS" };
		ret.mountInfo = mounts.toArray(new HostFileSystemMountInfo[mounts.size()]);
		return ret;
	}

	/** what VMware Tools report from inside a VM: nothing while it is off; else its name and the addresses of its NICs ("<portgroup> <mac> <ip>" in the data) */
	private GuestInfo guest(Obj vm) {
		VirtualMachineConfigInfo config = (VirtualMachineConfigInfo) vm.props.get("config");
		GuestInfo guest = new GuestInfo();
		String os = config.guestFullName.toLowerCase();
		guest.guestFamily = os.contains("windows") ? "windowsGuest" : os.contains("linux") ? "linuxGuest" : "solarisGuest";
		guest.guestFullName = config.guestFullName;
		if (runtime(vm).powerState != VirtualMachinePowerState.poweredOn) {
			guest.toolsStatus = VirtualMachineToolsStatus.toolsNotRunning;
			guest.toolsRunningStatus = "guestToolsNotRunning";
			guest.guestState = "notRunning";
			return guest;
		}
		// Every powered-on VM is reported with tools running and OK. vCenter can also show a
		// powered-on VM with tools not installed, not running or out of date.
		guest.toolsStatus = VirtualMachineToolsStatus.toolsOk;
		guest.toolsRunningStatus = "guestToolsRunning";
		guest.guestState = "running";
		guest.hostName = vm.name().replace(".dr", "");
		Map<String, String> ips = new HashMap<String, String>();
		for (Object nic : vm.props.get("nics") == null ? new ArrayList<Object>() : (List<?>) vm.props.get("nics")) {
			String[] pieces = ((String) nic).split(" ");
			ips.put(pieces[1], pieces.length > 2 ? pieces[2] : null);
		}
		List<GuestNicInfo> nics = new ArrayList<GuestNicInfo>();
		for (VirtualDevice device : config.hardware.device) {
			if (device instanceof VirtualEthernetCard) {
				GuestNicInfo nic = new GuestNicInfo();
				nic.network = device.deviceInfo.summary;
				nic.macAddress = ((VirtualEthernetCard) device).macAddress;
				nic.connected = true;
				nic.deviceConfigId = device.key;
				String ip = ips.get(nic.macAddress);
				if (ip != null) {
					nic.ipAddress = new String[] { ip };
					guest.ipAddress = guest.ipAddress == null ? ip : guest.ipAddress;
				}
				nics.add(nic);
			}
		}
		guest.net = nics.toArray(new GuestNicInfo[nics.size()]);
		if (guest.ipAddress != null) {
			// the first NIC's network: its .254 is the default gateway and the name server
			String gateway = guest.ipAddress.substring(0, guest.ipAddress.lastIndexOf('.')) + ".254";
			GuestStackInfo stack = new GuestStackInfo();
			stack.dnsConfig = new NetDnsConfigInfo();
			stack.dnsConfig.hostName = guest.hostName;
			stack.dnsConfig.domainName = "m.corp.example";
			stack.dnsConfig.ipAddress = new String[] { gateway };
			NetIpRouteConfigInfoIpRoute route = new NetIpRouteConfigInfoIpRoute();
			route.network = "0.0.0.0";
			route.gateway = new NetIpRouteConfigInfoGateway();
			route.gateway.ipAddress = gateway;
			stack.ipRouteConfig = new NetIpRouteConfigInfo();
			stack.ipRouteConfig.ipRoute = new NetIpRouteConfigInfoIpRoute[] { route };
			guest.ipStack = new GuestStackInfo[] { stack };
		}
		return guest;
	}

	/** the VM's files: its nvram and log beside the .vmx, and the file of each disk */
	private VirtualMachineFileLayout layout(Obj vm) {
		VirtualMachineConfigInfo config = (VirtualMachineConfigInfo) vm.props.get("config");
		VirtualMachineFileLayout layout = new VirtualMachineFileLayout();
		layout.configFile = new String[] { vm.name() + ".nvram" };
		layout.logFile = new String[] { "vmware.log" };
		List<VirtualMachineFileLayoutDiskLayout> disks = new ArrayList<VirtualMachineFileLayoutDiskLayout>();
		for (VirtualDevice device : config.hardware.device) {
			if (device instanceof VirtualDisk) {
				VirtualMachineFileLayoutDiskLayout disk = new VirtualMachineFileLayoutDiskLayout();
				disk.key = device.key;
				disk.diskFile = new String[] { ((VirtualDeviceFileBackingInfo) device.backing).fileName };
				disks.add(disk);
			}
		}
		layout.disk = disks.toArray(new VirtualMachineFileLayoutDiskLayout[disks.size()]);
		return layout;
	}

	public static Calendar now() {
		return Calendar.getInstance();
	}

	// ---- the files on the datastores, and the VM calls that change the inventory (VM jobs: power, unregister, register, migrate, rename)

	/** each datastore's files by their path in it ("app03/app03.vmx"); a .vmx keeps the line of the VM it describes */
	private final Map<Obj, Map<String, Map<?, ?>>> files = new HashMap<Obj, Map<String, Map<?, ?>>>();

	public Map<String, Map<?, ?>> files(Obj datastore) {
		return files.computeIfAbsent(datastore, d -> new LinkedHashMap<String, Map<?, ?>>());
	}

	/** puts a file by its datastore path ("[ds] dir/file") */
	private void file(String dsPath, Map<?, ?> line) {
		files(named("Datastore", dsPath.substring(1, dsPath.indexOf(']')))).put(dsPath.substring(dsPath.indexOf(']') + 1).trim(), line);
	}

	/** SearchDatastore(SubFolders)_Task: one result for each folder under "[ds] dir", with its files whose names match a pattern */
	public HostDatastoreBrowserSearchResults[] search(String dsPath, String[] patterns, boolean subFolders) {
		Obj ds = named("Datastore", dsPath.substring(1, dsPath.indexOf(']')));
		String dir = dsPath.substring(dsPath.indexOf(']') + 1).trim().replaceAll("^/+", "").replaceAll("/+", "/");
		dir = dir.length() == 0 || dir.endsWith("/") ? dir : dir + "/";
		Map<String, List<FileInfo>> found = new LinkedHashMap<String, List<FileInfo>>();
		found.put(dir, new ArrayList<FileInfo>());
		for (String path : files(ds).keySet()) {
			String folder = path.substring(0, path.lastIndexOf('/') + 1);
			if (path.startsWith(dir) && (subFolders || folder.equals(dir))) {
				FileInfo file = new FileInfo();
				file.path = path.substring(folder.length());
				found.putIfAbsent(folder, new ArrayList<FileInfo>());
				for (String pattern : patterns) {
					if (file.path.matches(pattern.replace(".", "\\.").replace("*", ".*").replace("?", "."))) {
						found.get(folder).add(file);
						break;
					}
				}
			}
		}
		// a folder holding files is an entry of its parent folder too
		for (String path : files(ds).keySet()) {
			String folder = path.substring(0, path.lastIndexOf('/') + 1);
			String parent = folder.substring(0, folder.lastIndexOf('/', folder.length() - 2) + 1);
			String name = folder.substring(parent.length(), Math.max(parent.length(), folder.length() - 1));
			if (!name.isEmpty() && parent.startsWith(dir) && (subFolders || parent.equals(dir))) {
				found.putIfAbsent(parent, new ArrayList<FileInfo>());
				for (String pattern : patterns) {
					if (name.matches(pattern.replace(".", "\\.").replace("*", ".*").replace("?", ".")) && found.get(parent).stream().noneMatch(f -> f.path.equals(name))) {
						FolderFileInfo entry = new FolderFileInfo();
						entry.path = name;
						found.get(parent).add(entry);
						break;
					}
				}
			}
		}
		List<HostDatastoreBrowserSearchResults> ret = new ArrayList<HostDatastoreBrowserSearchResults>();
		for (String folder : found.keySet()) {
			HostDatastoreBrowserSearchResults result = new HostDatastoreBrowserSearchResults();
			result.datastore = ds.mor();
			result.folderPath = "[" + ds.name() + "]" + (folder.isEmpty() ? "" : " " + folder);
			result.file = found.get(folder).toArray(new FileInfo[0]);
			ret.add(result);
		}
		return ret.toArray(new HostDatastoreBrowserSearchResults[ret.size()]);
	}

	/** RegisterVM_Task: a powered-off VM, named as asked, from the line its .vmx keeps, in the folder on the host; null without the file */
	public Obj register(String vmx, String name, Obj folder, Obj host) {
		String datastore = vmx.substring(1, vmx.indexOf(']'));
		Map<?, ?> kept = files(named("Datastore", datastore)).get(vmx.substring(vmx.indexOf(']') + 1).trim());
		// A .vmx that is not on the datastore gives null here. vCenter's RegisterVM_Task fails
		// with a NotFound fault instead.
		if (kept == null) {
			return null;
		}
		Map<Object, Object> line = new HashMap<Object, Object>(kept);
		line.put("host", host.name());
		line.put("datastore", datastore);
		line.put("vmx", vmx);
		line.put("power", "poweredOff");
		// No name is checked before the VM is added, so two VMs can share a name in one folder.
		// vCenter's RegisterVM_Task refuses that with a DuplicateName fault.
		Obj vm = add("VirtualMachine", "vm-", name, folder);
		virtualMachine(vm, line);
		vm.props.put("nics", line.get("nics"));
		return vm;
	}

	/** RelocateVM_Task to a datastore: the VM's folder of files moves there, and its paths with it */
	public void relocate(Obj vm, Obj target) {
		VirtualMachineConfigInfo config = (VirtualMachineConfigInfo) vm.props.get("config");
		Obj source = named("Datastore", config.files.vmPathName.substring(1, config.files.vmPathName.indexOf(']')));
		String from = "[" + source.name() + "] ";
		String to = "[" + target.name() + "] ";
		String dir = config.files.logDirectory.substring(from.length());
		for (String path : new ArrayList<String>(files(source).keySet())) {
			if (path.startsWith(dir)) {
				files(target).put(path, files(source).remove(path));
			}
		}
		config.files.vmPathName = config.files.vmPathName.replace(from, to);
		config.files.logDirectory = config.files.snapshotDirectory = config.files.suspendDirectory = config.files.logDirectory.replace(from, to);
		for (VirtualDevice device : config.hardware.device) {
			if (device.backing instanceof VirtualDiskFlatVer2BackingInfo) {
				((VirtualDiskFlatVer2BackingInfo) device.backing).fileName = ((VirtualDiskFlatVer2BackingInfo) device.backing).fileName.replace(from, to);
				((VirtualDiskFlatVer2BackingInfo) device.backing).datastore = target.mor();
			}
		}
		vm.props.put("datastore", new ManagedObjectReference[] { target.mor() });
	}

	/** UnregisterVM: the VM leaves the inventory, its files stay on the datastore */
	public void remove(Obj o) {
		// Nothing here checks that the object is a VM or that it is powered off. vCenter's
		// UnregisterVM refuses a powered-on VM with an InvalidPowerState fault.
		objects.remove(o.id);
	}
}
