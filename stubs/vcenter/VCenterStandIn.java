// Stand-in for a VMware vCenter Server 5.1: the vSphere Web Services API (SOAP 1.1 at https://<vcenter>/sdk, port 443)
// that vijava 5.1 talks to. It answers the methods the ESX tools call, on the inventory of stubs/vcenter/inventory.yml.
// Start: java -cp "target/test-classes:target/classes:target/dependency/*" vcenter.VCenterStandIn
// Login: -Dvcenter.user / -Dvcenter.password (default administrator@vsphere.local / vmware).
// Clients trust its certificate with -Djavax.net.ssl.trustStore=stubs/vcenter/vcenter.p12 -Djavax.net.ssl.trustStorePassword=changeit
package vcenter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ArrayOfHostDatastoreBrowserSearchResults;
import com.vmware.vim25.GuestOperationsUnavailable;
import com.vmware.vim25.GuestProcessInfo;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostUnresolvedVmfsExtent;
import com.vmware.vim25.HostUnresolvedVmfsResolutionResult;
import com.vmware.vim25.HostUnresolvedVmfsResolutionSpec;
import com.vmware.vim25.HostUnresolvedVmfsVolume;
import com.vmware.vim25.HostUnresolvedVmfsVolumeResolveStatus;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.InvalidPowerState;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MethodFault;
import com.vmware.vim25.NotAuthenticated;
import com.vmware.vim25.NotFound;
import com.vmware.vim25.NotImplemented;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.ResourceInUse;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TaskFilterSpec;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.ws.XmlGen;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import vcenter.Inventory.Obj;

public class VCenterStandIn implements HttpHandler {

	public static final String KEYSTORE = "stubs/vcenter/vcenter.p12";
	public static final String KEYSTORE_PASSWORD = "changeit";
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\""
			+ " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>";
	private static final String TAIL = "</soapenv:Body></soapenv:Envelope>";
	private static final Pattern SESSION = Pattern.compile("vmware_soap_session=\"?([^\";]+)");

	/** the answer to one SOAP method: the returnval XML, or "" */
	interface Call {
		String answer(Element call) throws Exception;
	}

	private final Map<String, Call> calls = new HashMap<String, Call>();
	/** session cookie -> logged in user (null until Login) */
	private final Map<String, String> sessions = new HashMap<String, String>();
	private String session;
	private final String user = System.getProperty("vcenter.user", "administrator@vsphere.local");
	private final String password = System.getProperty("vcenter.password", "vmware");
	private final ServiceContent content = new ServiceContent();
	public final Inventory inventory;
	private HttpsServer server;

	public VCenterStandIn(File data) throws IOException {
		inventory = new Inventory(data);
		content.rootFolder = inventory.rootFolder.mor();
		content.propertyCollector = Inventory.mor("PropertyCollector", "propertyCollector");
		content.sessionManager = Inventory.mor("SessionManager", "SessionManager");
		content.about = new AboutInfo();
		content.about.name = "VMware vCenter Server";
		content.about.fullName = "VMware vCenter Server 5.1.0 build-799731 (stand-in)";
		content.about.vendor = "VMware, Inc.";
		content.about.version = "5.1.0";
		content.about.build = "799731";
		content.about.osType = "linux-x64";
		content.about.productLineId = "vpx";
		content.about.apiType = "VirtualCenter";
		content.about.apiVersion = "5.1";
		content.about.instanceUuid = UUID.nameUUIDFromBytes(data.getPath().getBytes()).toString();

		calls.put("RetrieveServiceContent", c -> ret("ServiceContent", content));
		calls.put("Login", this::login);
		calls.put("Logout", c -> {
			sessions.remove(session);
			return "";
		});
		calls.put("RetrieveProperties", c -> ret("ObjectContent[]", inventory.retrieve((PropertyFilterSpec[]) arg(c, "specSet", "PropertyFilterSpec[]"))));
		calls.put("PowerOffVM_Task", this::powerOffVM);
		// the VM jobs: power on, unregister, register from .vmx, relocate, rename, guest programs
		calls.put("PowerOnVM_Task", this::powerOnVM);
		calls.put("UnregisterVM", this::unregisterVM);
		calls.put("SearchDatastoreSubFolders_Task", this::searchDatastoreSubFolders);
		calls.put("RegisterVM_Task", this::registerVM);
		calls.put("RelocateVM_Task", this::relocateVM);
		calls.put("Rename_Task", this::rename);
		calls.put("StartProgramInGuest", this::startProgramInGuest);
		calls.put("ListProcessesInGuest", this::listProcessesInGuest);
		Obj guestOperations = inventory.add("GuestOperationsManager", "guestOperationsManager-1", null, null);
		guestOperations.props.put("processManager", inventory.add("GuestProcessManager", "guestProcessManager-1", null, null).mor());
		content.guestOperationsManager = guestOperations.mor();
		// the storage jobs (LUN attach/detach, replica import, datastore removal) and the reports
		calls.put("AttachScsiLun", c -> operationalState(c, "ok"));
		calls.put("DetachScsiLun", c -> operationalState(c, "off"));
		calls.put("RescanHba", this::rescan);
		calls.put("RescanAllHba", this::rescan);
		calls.put("RescanVmfs", this::rescanVmfs);
		calls.put("QueryUnresolvedVmfsVolumes", this::queryUnresolvedVmfsVolumes);
		calls.put("QueryUnresolvedVmfsVolume", this::queryUnresolvedVmfsVolumes);
		calls.put("ResolveMultipleUnresolvedVmfsVolumes", this::resolveMultipleUnresolvedVmfsVolumes);
		calls.put("MoveIntoFolder_Task", this::moveIntoFolder);
		calls.put("UnmountVmfsVolume", this::unmountVmfsVolume);
		calls.put("RemoveDatastore", this::removeDatastore);
		calls.put("Destroy_Task", this::destroy);
		calls.put("SearchDatastore_Task", this::searchDatastore);
		calls.put("CreateCollectorForTasks", this::createCollectorForTasks);
		calls.put("ResetCollector", c -> {
			self(c).props.put("position", 0);
			return "";
		});
		calls.put("ReadNextTasks", this::readNextTasks);
		calls.put("DestroyCollector", c -> {
			inventory.remove(self(c));
			return "";
		});
		calls.put("CreateInventoryView", c -> {
			Obj view = inventory.add("InventoryView", "inventoryView-", null, null);
			view.props.put("view", new ManagedObjectReference[] { inventory.rootFolder.mor() });
			return ret("ManagedObjectReference", view.mor());
		});
		content.taskManager = Inventory.mor("TaskManager", "TaskManager");
		content.viewManager = Inventory.mor("ViewManager", "ViewManager");
	}

	public static void main(String[] args) throws Exception {
		start();
	}

	/** starts a stand-in on 127.0.0.1:443 with a fresh inventory */
	public static VCenterStandIn start() throws Exception {
		VCenterStandIn ret = new VCenterStandIn(new File("stubs/vcenter/inventory.yml"));
		ret.listen();
		return ret;
	}

	public void stop() {
		server.stop(0);
	}

	/** a property of a named object, as a client would read it: e.g. get("VirtualMachine", "app01.dr", "runtime.powerState") */
	public Object get(String type, String name, String path) throws Exception {
		synchronized (inventory) {
			return inventory.property(inventory.named(type, name), path);
		}
	}

	private void listen() throws Exception {
		File store = new File(KEYSTORE);
		if (!store.exists()) {
			keytool(store);
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// answers go out at once (without it each call waits ~40 ms on the client's delayed ACK)
		System.setProperty("sun.net.httpserver.nodelay", "true");
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/sdk", this);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "vcenter-standin");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		System.out.println("vCenter stand-in: https://127.0.0.1:443/sdk (" + inventory.where(null, o -> true).size() + " objects)");
	}

	/** a certificate for every name stubs/hosts puts on 127.0.0.1 (the vCenter names among them) */
	private static void keytool(File store) throws Exception {
		List<String> names = new ArrayList<String>();
		for (String line : Files.readAllLines(new File("stubs/hosts").toPath())) {
			String[] pieces = line.trim().split("\\s+");
			if (pieces.length > 1 && "127.0.0.1".equals(pieces[0])) {
				names.add("dns:" + pieces[1]);
			}
		}
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "vcenter", "-keyalg", "RSA",
				"-validity", "3650", "-dname", "CN=vcenter.example", "-ext", "SAN=" + String.join(",", names), "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", KEYSTORE_PASSWORD).inheritIO().start().waitFor();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		Matcher m = SESSION.matcher(cookie == null ? "" : cookie);
		String answer;
		int status = 200;
		synchronized (inventory) {
			inventory.server = exchange.getRequestHeaders().getFirst("Host").replace(":443", "");
			session = m.find() && sessions.containsKey(m.group(1)) ? m.group(1) : null;
			if (session == null) {
				session = UUID.randomUUID().toString();
				sessions.put(session, null);
				exchange.getResponseHeaders().add("Set-Cookie", "vmware_soap_session=\"" + session + "\"; Path=/; HttpOnly; Secure;");
			}
			String method = null;
			try {
				Element call = (Element) new SAXReader().read(exchange.getRequestBody()).getRootElement().element("Body").elements().get(0);
				method = call.getName();
				Call c = calls.get(method);
				if (c == null) {
					System.out.println("vCenter stand-in: no answer for " + method);
					throw new NotImplemented();
				}
				if (sessions.get(session) == null && !"RetrieveServiceContent".equals(method) && !"Login".equals(method)) {
					throw new NotAuthenticated();
				}
				answer = "<" + method + "Response xmlns=\"urn:vim25\">" + c.answer(call) + "</" + method + "Response>";
			} catch (Exception e) {
				if (!(e instanceof MethodFault)) {
					e.printStackTrace();
				}
				String fault = e instanceof MethodFault ? e.getClass().getSimpleName() : "SystemError";
				System.out.println("vCenter stand-in: " + method + " -> " + fault);
				status = 500;
				// Each fault carries only its name, both as faultstring and as an empty detail
				// element with no fields; vCenter instead puts a localized message in faultstring
				// and fills in the fault's own properties.
				answer = "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + fault + "</faultstring><detail><" + fault
						+ "Fault xmlns=\"urn:vim25\" xsi:type=\"" + fault + "\"/></detail></soapenv:Fault>";
			}
		}
		byte[] out = (HEAD + answer + TAIL).getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	// ---- reading the call, writing the answer

	private Obj self(Element call) {
		return inventory.get(call.elementText("_this"));
	}

	/** a parameter of the call, read by vijava's own deserializer as the named type */
	private static Object arg(Element call, String name, String type) throws Exception {
		Element holder = DocumentHelper.createElement("holder");
		for (Object e : call.elements(name)) {
			holder.add(((Element) e).createCopy());
		}
		return XmlGen.fromXML(type, holder);
	}

	/**
	 * the return value by vijava's serializer, with three mends: a reference held in an Object-typed field gets its type attribute
	 * first, as vCenter writes it (vijava reads the first "type"); an enum property value (marked by Inventory) gets its type;
	 * a task error's or resolution result's fault, kept as the fault's name in dynamicType (the serializer cannot write
	 * exceptions), goes out as the fault element
	 */
	private static String ret(String type, Object value) {
		return value == null ? "" : XmlGen.toXML("returnval", type, value)
				.replaceAll("xsi:type=\"ManagedObjectReference\" (type=\"\\w+\")", "$1 xsi:type=\"ManagedObjectReference\"")
				.replaceAll("xsi:type=\"xsd:string\">#enum#(\\w+)#", "xsi:type=\"$1\">")
				.replaceAll("<(error|fault)><dynamicType>(\\w+)</dynamicType>", "<$1><fault xsi:type=\"$2\"></fault>");
	}

	/** a finished task on the entity: success, or error with the named fault (e.g. "InvalidPowerState") */
	private String task(Obj entity, String name, String fault, String message) {
		return task(entity, name, fault, message, null);
	}

	/** a finished task with its result (e.g. a datastore search's) */
	private String task(Obj entity, String name, String fault, String message, Object result) {
		Obj task = inventory.add("Task", "task-", null, null);
		TaskInfo info = new TaskInfo();
		info.key = task.id;
		info.task = task.mor();
		info.name = name;
		info.descriptionId = entity.type + "." + name;
		info.entity = entity.mor();
		info.entityName = entity.name();
		// Each task is created already finished, with the same time for queued, started and
		// completed. In vCenter, a task can still be queued or running when the call returns, so
		// clients that poll or wait on the task never see those states here.
		info.queueTime = info.startTime = info.completeTime = Inventory.now();
		info.state = fault == null ? TaskInfoState.success : TaskInfoState.error;
		info.result = result;
		if (fault != null) {
			info.error = new LocalizedMethodFault();
			info.error.dynamicType = fault;
			info.error.localizedMessage = message;
		}
		task.props.put("info", info);
		System.out.println("vCenter stand-in: " + name + " " + entity.name() + " " + info.state);
		return ret("ManagedObjectReference", task.mor());
	}

	// ---- the methods

	private String login(Element call) throws Exception {
		if (!user.equals(call.elementText("userName")) || !password.equals(call.elementText("password"))) {
			System.out.println("vCenter stand-in: Login refused for " + call.elementText("userName"));
			throw new InvalidLogin();
		}
		sessions.put(session, user);
		UserSession us = new UserSession();
		us.key = session;
		us.userName = us.fullName = user;
		us.loginTime = us.lastActiveTime = Inventory.now();
		us.locale = us.messageLocale = "en";
		return ret("UserSession", us);
	}

	private String powerOffVM(Element call) throws Exception {
		Obj vm = self(call);
		if (inventory.runtime(vm).powerState == VirtualMachinePowerState.poweredOff) {
			return task(vm, "PowerOffVM_Task", "InvalidPowerState", "The attempted operation cannot be performed in the current state (Powered off).");
		}
		inventory.runtime(vm).powerState = VirtualMachinePowerState.poweredOff;
		return task(vm, "PowerOffVM_Task", null, null);
	}

	// ---- the VM jobs' methods

	private String powerOnVM(Element call) throws Exception {
		Obj vm = self(call);
		if (inventory.runtime(vm).powerState == VirtualMachinePowerState.poweredOn) {
			return task(vm, "PowerOnVM_Task", "InvalidPowerState", "The attempted operation cannot be performed in the current state (Powered on).");
		}
		if (call.element("host") != null) {
			inventory.runtime(vm).host = inventory.get(call.elementText("host")).mor();
		}
		inventory.runtime(vm).powerState = VirtualMachinePowerState.poweredOn;
		return task(vm, "PowerOnVM_Task", null, null);
	}

	/** a powered-on VM is refused, as vCenter does */
	private String unregisterVM(Element call) throws Exception {
		Obj vm = self(call);
		if (inventory.runtime(vm).powerState != VirtualMachinePowerState.poweredOff) {
			throw new InvalidPowerState();
		}
		inventory.remove(vm);
		System.out.println("vCenter stand-in: UnregisterVM " + vm.name());
		return "";
	}

	private String searchDatastoreSubFolders(Element call) throws Exception {
		HostDatastoreBrowserSearchSpec spec = (HostDatastoreBrowserSearchSpec) arg(call, "searchSpec", "HostDatastoreBrowserSearchSpec");
		ArrayOfHostDatastoreBrowserSearchResults result = new ArrayOfHostDatastoreBrowserSearchResults();
		result.HostDatastoreBrowserSearchResults = inventory.search(call.elementText("datastorePath"), spec.matchPattern, true);
		return task(self(call), "SearchDatastoreSubFolders_Task", null, null, result);
	}

	private String registerVM(Element call) throws Exception {
		Obj folder = self(call);
		Obj vm = inventory.register(call.elementText("path"), call.elementText("name"), folder, inventory.get(call.elementText("host")));
		if (vm == null) {
			return task(folder, "RegisterVM_Task", "NotFound", "File " + call.elementText("path") + " was not found");
		}
		return task(folder, "RegisterVM_Task", null, null, vm.mor());
	}

	private String relocateVM(Element call) throws Exception {
		Obj vm = self(call);
		VirtualMachineRelocateSpec spec = (VirtualMachineRelocateSpec) arg(call, "spec", "VirtualMachineRelocateSpec");
		// Only the datastore of the relocate spec is applied. A target host, resource pool or
		// per-disk placement in the spec is ignored, whereas vCenter would move the VM there too.
		if (spec.datastore != null) {
			inventory.relocate(vm, inventory.get(spec.datastore));
		}
		return task(vm, "RelocateVM_Task", null, null);
	}

	private String rename(Element call) throws Exception {
		Obj o = self(call);
		o.props.put("name", call.elementText("newName"));
		if (o.props.get("config") instanceof VirtualMachineConfigInfo) {
			((VirtualMachineConfigInfo) o.props.get("config")).name = o.name();
		}
		return task(o, "Rename_Task", null, null);
	}

	/** the guest programs started through the process manager, by VM; a VM's tools answer only while it runs */
	private final Map<Obj, List<GuestProcessInfo>> processes = new HashMap<Obj, List<GuestProcessInfo>>();

	private String startProgramInGuest(Element call) throws Exception {
		Obj vm = inventory.get(call.elementText("vm"));
		if (inventory.runtime(vm).powerState != VirtualMachinePowerState.poweredOn) {
			throw new GuestOperationsUnavailable();
		}
		GuestProgramSpec spec = (GuestProgramSpec) arg(call, "spec", "GuestProgramSpec");
		List<GuestProcessInfo> list = processes.computeIfAbsent(vm, v -> new ArrayList<GuestProcessInfo>());
		GuestProcessInfo process = new GuestProcessInfo();
		// The pids count up per VM from 1001 in start order, not from any guest operating system.
		process.pid = 1000 + list.size() + 1;
		process.name = spec.programPath.substring(spec.programPath.lastIndexOf('/') + 1);
		// The guest credentials are not checked; the username is only recorded as the owner.
		// vCenter verifies the credentials against the guest and refuses bad ones.
		process.owner = call.element("auth").elementText("username");
		process.cmdLine = spec.programPath + (spec.arguments == null ? "" : " " + spec.arguments);
		process.startTime = Inventory.now();
		// The started processes never end here: endTime and exitCode stay unset, so
		// ListProcessesInGuest always reports them as still running, unlike a real guest.
		list.add(process);
		System.out.println("vCenter stand-in: StartProgramInGuest " + vm.name() + " " + process.cmdLine + " pid " + process.pid);
		return ret("long", process.pid);
	}

	private String listProcessesInGuest(Element call) throws Exception {
		Obj vm = inventory.get(call.elementText("vm"));
		List<GuestProcessInfo> ret = new ArrayList<GuestProcessInfo>();
		List<String> pids = new ArrayList<String>();
		for (Object pid : call.elements("pids")) {
			pids.add(((Element) pid).getText());
		}
		for (GuestProcessInfo process : processes.getOrDefault(vm, new ArrayList<GuestProcessInfo>())) {
			if (pids.isEmpty() || pids.contains(String.valueOf(process.pid))) {
				ret.add(process);
			}
		}
		return ret("GuestProcessInfo[]", ret.toArray(new GuestProcessInfo[ret.size()]));
	}

	/** the programs started in a VM's guest (for tests) */
	public List<GuestProcessInfo> processes(String vmName) {
		synchronized (inventory) {
			return processes.getOrDefault(inventory.named("VirtualMachine", vmName), new ArrayList<GuestProcessInfo>());
		}
	}

	// ---- the storage jobs' and the reports' methods

	/** AttachScsiLun / DetachScsiLun: the LUN's operational state on this host */
	private String operationalState(Element call, String state) throws Exception {
		Obj host = inventory.host(self(call));
		ScsiLun lun = inventory.lun(host, call.elementText("lunUuid"));
		if (lun == null) {
			throw new NotFound();
		}
		lun.operationalState = new String[] { state };
		System.out.println("vCenter stand-in: " + call.getName() + " " + host.name() + " " + lun.canonicalName + " -> " + state);
		return "";
	}

	/** RescanHba / RescanAllHba: the LUNs a host sees are those of the data, so there is nothing new to find */
	private String rescan(Element call) throws Exception {
		System.out.println("vCenter stand-in: " + call.getName() + " " + inventory.host(self(call)).name());
		return "";
	}

	/** RescanVmfs: the host mounts the datastores on LUNs it has attached and does not mount yet (a copy resignatured through another host) */
	private String rescanVmfs(Element call) throws Exception {
		Obj host = inventory.host(self(call));
		for (Obj ds : inventory.where("Datastore", d -> inventory.mountOf(d, host) == null)) {
			ScsiLun lun = inventory.lun(host, ((VmfsDatastoreInfo) ds.props.get("info")).vmfs.extent[0].diskName);
			if (lun != null && "ok".equals(lun.operationalState[0])) {
				inventory.mount(ds, host);
				System.out.println("vCenter stand-in: RescanVmfs " + host.name() + " mounts " + ds.name());
			}
		}
		return "";
	}

	/** the replica VMFS copies on the LUNs this host has attached that carry no datastore yet */
	private String queryUnresolvedVmfsVolumes(Element call) throws Exception {
		List<HostUnresolvedVmfsVolume> ret = new ArrayList<HostUnresolvedVmfsVolume>();
		for (Obj replica : inventory.unresolved(inventory.host(self(call)))) {
			Map<?, ?> line = (Map<?, ?>) replica.props.get("replica");
			HostUnresolvedVmfsExtent extent = new HostUnresolvedVmfsExtent();
			extent.device = new HostScsiDiskPartition();
			extent.device.diskName = replica.name();
			extent.device.partition = 1;
			extent.devicePath = "/vmfs/devices/disks/" + replica.name() + ":1";
			extent.vmfsUuid = (String) line.get("uuid");
			extent.isHeadExtent = true;
			extent.endBlock = ((Number) line.get("capacityGB")).intValue() * 1024 - 1;
			// The reason is always uuidConflict, and every copy is reported resolvable,
			// single-extent and with no other copies, whatever the replica data holds. vCenter
			// reports the volume's actual state.
			extent.reason = "uuidConflict";
			HostUnresolvedVmfsVolume volume = new HostUnresolvedVmfsVolume();
			volume.extent = new HostUnresolvedVmfsExtent[] { extent };
			volume.vmfsLabel = (String) line.get("vmfs");
			volume.vmfsUuid = extent.vmfsUuid;
			volume.totalBlocks = extent.endBlock + 1;
			volume.resolveStatus = new HostUnresolvedVmfsVolumeResolveStatus();
			volume.resolveStatus.resolvable = true;
			volume.resolveStatus.incompleteExtents = volume.resolveStatus.multipleCopies = false;
			ret.add(volume);
		}
		return ret("HostUnresolvedVmfsVolume[]", ret.toArray(new HostUnresolvedVmfsVolume[ret.size()]));
	}

	/** resignatures each copy named by its extent's device path into a new snap-... datastore mounted on this host */
	private String resolveMultipleUnresolvedVmfsVolumes(Element call) throws Exception {
		Obj host = inventory.host(self(call));
		List<HostUnresolvedVmfsResolutionResult> ret = new ArrayList<HostUnresolvedVmfsResolutionResult>();
		for (HostUnresolvedVmfsResolutionSpec spec : (HostUnresolvedVmfsResolutionSpec[]) arg(call, "resolutionSpec", "HostUnresolvedVmfsResolutionSpec[]")) {
			HostUnresolvedVmfsResolutionResult result = new HostUnresolvedVmfsResolutionResult();
			result.spec = spec;
			String naa = result.spec.extentDevicePath[0].replaceAll(".*/|:\\d+$", "");
			for (Obj replica : inventory.unresolved(host)) {
				if (replica.name().equals(naa)) {
					// The copy is always resignatured. A spec asking for forceMount (keep the
					// UUID) is treated the same, whereas vCenter would mount the copy under its
					// existing signature.
					Obj ds = inventory.resignature(replica, host);
					result.vmfs = ((VmfsDatastoreInfo) ds.props.get("info")).vmfs;
					System.out.println("vCenter stand-in: ResolveMultipleUnresolvedVmfsVolumes " + host.name() + " " + naa + " -> " + ds.name());
				}
			}
			if (result.vmfs == null) {
				result.fault = new LocalizedMethodFault();
				result.fault.dynamicType = "NotFound";
				result.fault.localizedMessage = "No unresolved VMFS volume on " + result.spec.extentDevicePath[0];
			}
			ret.add(result);
		}
		return ret("HostUnresolvedVmfsResolutionResult[]", ret.toArray(new HostUnresolvedVmfsResolutionResult[ret.size()]));
	}

	private String moveIntoFolder(Element call) throws Exception {
		Obj folder = self(call);
		for (Object mor : call.elements("list")) {
			inventory.get(((Element) mor).getText()).props.put("parent", folder.mor());
		}
		return task(folder, "MoveIntoFolder_Task", null, null);
	}

	/** a VM running from the datastore holds it */
	private boolean inUse(Obj ds, Obj host) {
		for (Obj vm : inventory.where("VirtualMachine", v -> ds.mor().equals(((ManagedObjectReference[]) v.props.get("datastore"))[0]))) {
			if (inventory.runtime(vm).powerState == VirtualMachinePowerState.poweredOn && (host == null || host.mor().equals(inventory.runtime(vm).host))) {
				return true;
			}
		}
		return false;
	}

	/** the host's mount of the VMFS volume is unmounted; refused while a VM runs from it there */
	private String unmountVmfsVolume(Element call) throws Exception {
		Obj host = inventory.host(self(call));
		for (Obj ds : inventory.where("Datastore", d -> call.elementText("vmfsUuid").equals(((VmfsDatastoreInfo) d.props.get("info")).vmfs.uuid))) {
			if (inUse(ds, host)) {
				throw new ResourceInUse();
			}
			inventory.mountOf(ds, host).mountInfo.mounted = false;
			inventory.mountOf(ds, host).mountInfo.accessible = false;
			System.out.println("vCenter stand-in: UnmountVmfsVolume " + host.name() + " " + ds.name());
			return "";
		}
		throw new NotFound();
	}

	/** the datastore leaves the inventory (its VMs become inaccessible); refused while a VM runs from it */
	private String removeDatastore(Element call) throws Exception {
		Obj ds = inventory.get(call.elementText("datastore"));
		if (inUse(ds, null)) {
			throw new ResourceInUse();
		}
		for (Obj vm : inventory.where("VirtualMachine", v -> ds.mor().equals(((ManagedObjectReference[]) v.props.get("datastore"))[0]))) {
			inventory.runtime(vm).connectionState = VirtualMachineConnectionState.inaccessible;
		}
		inventory.remove(ds);
		System.out.println("vCenter stand-in: RemoveDatastore " + ds.name());
		return "";
	}

	/** Destroy_Task of a datastore: refused while any VM is registered on it */
	private String destroy(Element call) throws Exception {
		Obj ds = self(call);
		if (((ManagedObjectReference[]) inventory.property(ds, "vm")).length > 0) {
			return task(ds, "Destroy_Task", "ResourceInUse", "The resource '" + ds.name() + "' is in use.");
		}
		inventory.remove(ds);
		return task(ds, "Destroy_Task", null, null);
	}

	/** the files directly in a datastore folder */
	private String searchDatastore(Element call) throws Exception {
		HostDatastoreBrowserSearchSpec spec = (HostDatastoreBrowserSearchSpec) arg(call, "searchSpec", "HostDatastoreBrowserSearchSpec");
		HostDatastoreBrowserSearchResults[] found = inventory.search(call.elementText("datastorePath"), spec.matchPattern, false);
		HostDatastoreBrowserSearchResults result = found.length > 0 ? found[0] : new HostDatastoreBrowserSearchResults();
		result.folderPath = call.elementText("datastorePath");
		return task(self(call), "SearchDatastore_Task", null, null, result);
	}

	/** a collector over the stand-in's tasks in the filter's states, read from the oldest */
	private String createCollectorForTasks(Element call) throws Exception {
		Obj collector = inventory.add("TaskHistoryCollector", "taskCollector-", null, null);
		collector.props.put("filter", arg(call, "filter", "TaskFilterSpec"));
		collector.props.put("position", 0);
		return ret("ManagedObjectReference", collector.mor());
	}

	private String readNextTasks(Element call) throws Exception {
		Obj collector = self(call);
		List<TaskInfoState> states = Arrays.asList(((TaskFilterSpec) collector.props.get("filter")).state);
		List<TaskInfo> tasks = new ArrayList<TaskInfo>();
		// Tasks are filtered by state only. Entity, time, user and other fields of the
		// TaskFilterSpec are ignored here, while vCenter's collector applies them as well.
		for (Obj task : inventory.where("Task", t -> states.contains(((TaskInfo) t.props.get("info")).state))) {
			tasks.add((TaskInfo) task.props.get("info"));
		}
		int from = (Integer) collector.props.get("position");
		int to = Math.min(tasks.size(), from + Integer.parseInt(call.elementText("maxCount")));
		collector.props.put("position", to);
		return from == to ? "" : ret("TaskInfo[]", tasks.subList(from, to).toArray(new TaskInfo[to - from]));
	}
}
