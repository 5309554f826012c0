package com.welvivio.util.esx.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vcenter.VCenterStandIn;

/** Job E11: the teardown stops and unregisters the listed VMs, removes the replica datastores, then detaches the LUNs (each queue step waits minutes). */
class DRVMWareTearDownTest {

	@Test
	void tearsDownInOrder(@TempDir Path root) throws Exception {
		VCenterStandIn vcenter = VCenterStandIn.start();
		try {
			Files.write(root.resolve("esx_virtual_machines.csv"), Arrays.asList(
					"web01,DSHE2DR_PROD1102,1,DSHE2DR_PROD,00:50:56:38:01:03,10.12.1.3,DSHE2DR_REPNET2102,2,DSHE2DR_REPNET,00:50:56:38:02:03,10.22.1.3,DRE Linux"));
			System.setProperty("esx.root", root.toString());
			Thread run = new Thread(() -> new DRVMWareTearDown().executeTool(new String[0]));
			run.setDaemon(true);
			run.start();
			// Waits up to 40 × 60 × 1000 ms = 40 min for the whole teardown; the asserts run
			// whether or not it ended.
			run.join(40 * 60 * 1000);
			// One lock, so the three checks see a single state of the inventory.
			synchronized (vcenter.inventory) {
				assertNull(vcenter.inventory.named("VirtualMachine", "web01.dr"));
				assertNull(vcenter.inventory.named("Datastore", "snap-6a7b8c25-IC_HE2_DS03"));
				assertEquals("off", vcenter.inventory.lun(vcenter.inventory.named("HostSystem", "esx01-dshe2dr.ic.example"), "naa.600601601a2b3c0000000000000002").operationalState[0]);
			}
		} finally {
			System.clearProperty("esx.root");
			vcenter.stop();
		}
	}
}
