package com.welvivio.util.esx.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welvivio.util.esx.environment.EsxSdkUser;
import com.vmware.vim25.VirtualMachinePowerState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vcenter.VCenterStandIn;

/** Job E1 against the vCenter stand-in: DRStopVM powers off the VMs of esx_virtual_machines.csv and records STOPPED. */
class DRStopVMTest {

	/**
	 * db.properties written below points the tool at this same database.
	 */
	static final String URL = "jdbc:mysql://appdb.example:3306/builddb";
	static VCenterStandIn vcenter;

	@BeforeAll
	static void start() throws Exception {
		vcenter = VCenterStandIn.start();
	}

	@AfterAll
	static void stop() {
		vcenter.stop();
	}

	/**
	 * Only construction runs inside tool(), so refusesAWrongPassword needs the wrong password
	 * rejected while DRStopVM is built.
	 */
	static DRStopVM tool(String password) throws Exception {
		return new DRStopVM() {
			@Override
			protected EsxSdkUser getSDKUser() {
				return new EsxSdkUser("administrator@vsphere.local", password);
			}
		};
	}

	@Test
	void stopsTheListedVMs(@TempDir Path root) throws Exception {
		Files.write(root.resolve("esx_virtual_machines.csv"), Arrays.asList(
				"app01,DSHE1DR_PROD1101,1,DSHE1DR_PROD,00:50:56:38:01:01,10.11.1.1,DSHE1DR_REPNET2101,2,DSHE1DR_REPNET,00:50:56:38:02:01,10.21.1.1,DRE Linux",
				"rcweb01,RCHE2_PROD1112,1,RCHE2_PROD,00:50:56:38:01:02,10.11.1.2,RCHE2_REPNET2112,2,RCHE2_REPNET,00:50:56:38:02:02,10.21.1.2,DRE Windows",
				"nosuch01,DSHE1DR_PROD1101,1,DSHE1DR_PROD,00:50:56:38:01:09,10.11.1.9,DSHE1DR_REPNET2101,2,DSHE1DR_REPNET,00:50:56:38:02:09,10.21.1.9,DRE Linux"));
		Files.write(root.resolve("db.properties"), Arrays.asList("database.host=appdb.example", "database.user=tomcat",
				"database.password=PASSWORD", "database.url=" + URL));
		try (Connection con = DriverManager.getConnection(URL, "tomcat", "PASSWORD")) {
			// Old rows are deleted so a STOPPED from an earlier run cannot satisfy the wait.
			con.createStatement().executeUpdate("DELETE FROM DRServer WHERE DR_SERVER_NAME IN ('app01','rcweb01')");
			System.setProperty("esx.root", root.toString());
			System.setProperty("db.root", root.toString());
			DRStopVM tool = tool("vmware");
			// executeTool may not return soon, so it runs on a daemon thread and the test polls
			// the database for up to 60 s.
			Thread run = new Thread(() -> tool.executeTool(new String[0]));
			run.setDaemon(true);
			run.start();
			long end = System.currentTimeMillis() + 60000;
			while (!("STOPPED".equals(status(con, "app01")) && "STOPPED".equals(status(con, "rcweb01"))) && System.currentTimeMillis() < end) {
				Thread.sleep(500);
			}
			assertEquals(VirtualMachinePowerState.poweredOff, vcenter.get("VirtualMachine", "app01.dr", "runtime.powerState"));
			assertEquals(VirtualMachinePowerState.poweredOff, vcenter.get("VirtualMachine", "rcweb01.dr", "runtime.powerState"));
			// app02.dr is not in the file and must stay on.
			assertEquals(VirtualMachinePowerState.poweredOn, vcenter.get("VirtualMachine", "app02.dr", "runtime.powerState"));
			assertEquals("STOPPED", status(con, "app01"));
			assertEquals("STOPPED", status(con, "rcweb01"));
		} finally {
			System.clearProperty("esx.root");
			System.clearProperty("db.root");
		}
	}

	@Test
	void refusesAWrongPassword() {
		assertThrows(IllegalArgumentException.class, () -> tool("not-the-password"));
	}

	static String status(Connection con, String server) throws Exception {
		ResultSet rs = con.createStatement().executeQuery("SELECT DR_SERVER_STATUS FROM DRServer WHERE DR_SERVER_NAME='" + server + "'");
		return rs.next() ? rs.getString(1) : null;
	}
}
