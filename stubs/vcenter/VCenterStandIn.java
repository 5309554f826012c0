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
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.MethodFault;
import com.vmware.vim25.NotAuthenticated;
import com.vmware.vim25.NotImplemented;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VirtualMachinePowerState;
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
	 * the return value by vijava's serializer, with two mends: a reference held in an Object-typed field gets its type attribute
	 * first, as vCenter writes it (vijava reads the first "type"); a task error's fault, kept as the fault's name in
	 * error.dynamicType (the serializer cannot write exceptions), goes out as the fault element
	 */
	private static String ret(String type, Object value) {
		return value == null ? "" : XmlGen.toXML("returnval", type, value)
				.replaceAll("xsi:type=\"ManagedObjectReference\" (type=\"\\w+\")", "$1 xsi:type=\"ManagedObjectReference\"")
				.replaceAll("<error><dynamicType>(\\w+)</dynamicType>", "<error><fault xsi:type=\"$1\"></fault>");
	}

	/** a finished task on the entity: success, or error with the named fault (e.g. "InvalidPowerState") */
	private String task(Obj entity, String name, String fault, String message) {
		Obj task = inventory.add("Task", "task-", null, null);
		TaskInfo info = new TaskInfo();
		info.key = task.id;
		info.task = task.mor();
		info.name = name;
		info.descriptionId = entity.type + "." + name;
		info.entity = entity.mor();
		info.entityName = entity.name();
		info.queueTime = info.startTime = info.completeTime = Inventory.now();
		info.state = fault == null ? TaskInfoState.success : TaskInfoState.error;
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
}
