package com.welvivio.util.esx.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachinePowerState;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vcenter.VCenterStandIn;

/** Jobs E2, E3, E7, E8 and E12 against the vCenter stand-in: the DR tools power on, unregister, register, move and migrate VMs, and run a guest program. */
class DRVMJobsTest {

	static final String URL = "jdbc:mysql://appdb.example:3306/builddb";
	static VCenterStandIn vcenter;
	static Connection con;
	@TempDir
	static Path root;

	@BeforeAll
	static void start() throws Exception {
		vcenter = VCenterStandIn.start();
		Files.write(root.resolve("db.properties"), List.of("database.host=appdb.example", "database.user=tomcat",
				"database.password=PASSWORD", "database.url=" + URL));
		// Set once for all tests; each test writes its own CSV into the shared root.
		System.setProperty("esx.root", root.toString());
		System.setProperty("db.root", root.toString());
		con = DriverManager.getConnection(URL, "tomcat", "PASSWORD");
		// Rows from earlier runs are deleted so a stale status cannot satisfy a wait.
		con.createStatement().executeUpdate("DELETE FROM DRServer WHERE DR_SERVER_NAME IN ('fin01','fin02','db01','app03','nosuch01')");
	}

	@AfterAll
	static void stop() throws Exception {
		System.clearProperty("esx.root");
		System.clearProperty("db.root");
		con.close();
		vcenter.stop();
	}

	@Test
	void startsTheListedVMs() throws Exception {
		csv("esx_virtual_machines.csv", "fin01", "app01");
		run(() -> DRStartVM.main(new String[0]), () -> "STARTED".equals(status("fin01")));
		assertEquals(VirtualMachinePowerState.poweredOn, vcenter.get("VirtualMachine", "fin01.dr", "runtime.powerState"));
		assertEquals("STARTED", status("fin01"));
	}

	@Test
	void unregistersTheListedVMsAndReportsTheRefusedAndMissingOnes() throws Exception {
		// fin02 can be unregistered, db01's removal is refused, nosuch01 has no VM.
		csv("esx_virtual_machines.csv", "fin02", "db01", "nosuch01");
		int vms = vms().size();
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The MISSING line goes to System.out, which is put back even if the wait throws.
		System.setOut(new PrintStream(out, true));
		try {
			run(() -> DRRemoveVM.main(new String[0]), () -> "REMOVED".equals(status("fin02")) && "ERROR".equals(status("db01")));
		} finally {
			System.setOut(console);
		}
		assertTrue(out.toString().contains("[nosuch01.dr]:MISSING"));
		// Only fin02 goes: db01 stays and nosuch01 had nothing to remove.
		assertEquals(vms - 1, vms().size());
		assertFalse(vms().contains("fin02.dr"));
		assertEquals("REMOVED", status("fin02"));
		assertTrue(vms().contains("db01.dr"));
		assertEquals("ERROR", status("db01"));
		assertEquals("Remove VM:com.vmware.vim25.InvalidPowerState", detail("db01"));
		// A missing VM gets no DRServer row.
		assertNull(status("nosuch01"));
	}

	@Test
	void registersTheListedVMsFromTheirVmxFiles() throws Exception {
		csv("esx_virtual_machines.csv", "app03");
		run(() -> DRRegisterVMs.main(new String[0]), () -> "REGISTERED".equals(status("app03")));
		// The vmx is found on the snap datastore and the VM filed into the folder named by the
		// CSV's last field.
		assertEquals("[snap-5e1d0a01-IC_HE1_DS01] app03/app03.vmx", vcenter.get("VirtualMachine", "app03.DR", "config.files.vmPathName"));
		assertEquals("DRE Linux", name(vcenter.get("VirtualMachine", "app03.DR", "parent")));
		// Its host must belong to the DSHE1DR cluster.
		assertEquals("DSHE1DR", name(vcenter.get("HostSystem", name(vcenter.get("VirtualMachine", "app03.DR", "runtime.host")), "parent")));
	}

	@Test
	void movesTheDomainControllersToTheFreestIcDatastore() throws Exception {
		csv("domain_controllers.csv", "web01", "dc01"); // web01's host has no IC datastore: it is passed over
		run(() -> DRJustMoveDCVMs.main(new String[] { "domain_controllers.csv" }),
				() -> ((String) vcenter.get("VirtualMachine", "dc01.dr", "config.files.vmPathName")).startsWith("[IC-"));
		assertEquals("[IC-SSRV-VOL02] dc01/dc01.vmx", vcenter.get("VirtualMachine", "dc01.dr", "config.files.vmPathName"));
	}

	@Test
	void migratesAVMToADatastore() throws Exception {
		// The wait checks the VM's first datastore, which changes once the move is done.
		run(() -> DRMigrateVM.main(new String[] { "app02.dr", "IC-HE1-VOL01" }),
				() -> "IC-HE1-VOL01".equals(name(((ManagedObjectReference[]) vcenter.get("VirtualMachine", "app02.dr", "datastore"))[0])));
		assertEquals("[IC-HE1-VOL01] app02/app02.vmx", vcenter.get("VirtualMachine", "app02.dr", "config.files.vmPathName"));
	}

	@Test
	void runsAProgramInAGuest() throws Exception {
		GetVMInfo info = new GetVMInfo();
		// Program, its arguments, VM, guest user and password; the last argument is null here.
		long pid = info.runGuestProcess(new GetVMInfo.VMProcess("/bin/mkdir", "/tmp/drtest", "web01.dr", "root", "secret", null));
		assertTrue(pid > 0);
		assertEquals("/bin/mkdir /tmp/drtest", vcenter.processes("web01.dr").get(0).cmdLine);
		// rcdb01.dr gives 0, not an exception.
		assertEquals(0, info.runGuestProcess(new GetVMInfo.VMProcess("/bin/mkdir", "/tmp/drtest", "rcdb01.dr", "root", "secret", null)));
	}

	static void csv(String file, String... vms) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (String vm : vms) {
			// Every listed VM gets the same networks and folder; only the name differs.
			lines.add(vm + ",DSHE1DR_PROD1101,1,DSHE1DR_PROD,00:50:56:38:01:01,10.11.1.1,DSHE1DR_REPNET2101,2,DSHE1DR_REPNET,00:50:56:38:02:01,10.21.1.1,DRE Linux");
		}
		Files.write(root.resolve(file), lines);
	}

	/** runs a tool on a daemon thread (it waits minutes on its queue) until the stand-in shows its result, for at most a minute */
	static void run(Runnable tool, Callable<Boolean> done) throws Exception {
		Thread run = new Thread(tool);
		run.setDaemon(true);
		run.start();
		long end = System.currentTimeMillis() + 60000;
		// Returns at the limit even if done never held; the asserts then report the failure.
		while (!done.call() && System.currentTimeMillis() < end) {
			Thread.sleep(500);
		}
	}

	static String status(String server) throws Exception {
		return column("DR_SERVER_STATUS", server);
	}

	static String detail(String server) throws Exception {
		return column("DR_SERVER_DETAIL", server);
	}

	static String column(String column, String server) throws Exception {
		ResultSet rs = con.createStatement().executeQuery("SELECT " + column + " FROM DRServer WHERE DR_SERVER_NAME='" + server + "'");
		return rs.next() ? rs.getString(1) : null;
	}

	static List<String> vms() {
		List<String> ret = new ArrayList<String>();
		synchronized (vcenter.inventory) {
			// where is used only to visit: ret.add returns true, so every VM matches and the
			// result is ignored.
			vcenter.inventory.where("VirtualMachine", v -> ret.add(v.name()));
		}
		return ret;
	}

	static String name(Object mor) {
		synchronized (vcenter.inventory) {
			return vcenter.inventory.get((ManagedObjectReference) mor).name();
		}
	}
}
