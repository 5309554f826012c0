package com.welvivio.util.esx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vcenter.VCenterStandIn;

/** Job E9 against the vCenter stand-in: RenameVMs puts its prefix before the names of the VMs listed in domain_controllers. */
class RenameVMsTest {

	@Test
	void prefixesTheListedVMs(@TempDir Path root) throws Exception {
		VCenterStandIn vcenter = VCenterStandIn.start();
		try {
			Files.write(root.resolve("domain_controllers"), List.of(
					"dc01,DSSRVDR_PROD1104,1,DSSRVDR_PROD,00:50:56:38:01:08,10.11.1.8,DSSRVDR_REPNET2104,2,DSSRVDR_REPNET,00:50:56:38:02:08,10.21.1.8,DRE Windows"));
			// RenameVMs finds domain_controllers under esx.root; it is cleared in finally so later
			// tests do not see it.
			System.setProperty("esx.root", root.toString());
			// A daemon thread cannot keep the JVM alive if main never returns; the test polls the
			// inventory instead.
			Thread run = new Thread(() -> {
				try {
					RenameVMs.main(new String[] { "OLD-" });
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			run.setDaemon(true);
			run.start();
			long end = System.currentTimeMillis() + 60000;
			while (names(vcenter, "OLD-dc01.dr") == 0 && System.currentTimeMillis() < end) {
				Thread.sleep(500);
			}
			assertEquals(1, names(vcenter, "OLD-dc01.dr"));
			assertEquals(0, names(vcenter, "dc01.dr"));
			// mon01 is not listed, so it keeps its name.
			assertEquals(0, names(vcenter, "OLD-mon01.dr"));
		} finally {
			System.clearProperty("esx.root");
			vcenter.stop();
		}
	}

	static int names(VCenterStandIn vcenter, String name) {
		// Locks the inventory while reading, as calls from other threads change it.
		synchronized (vcenter.inventory) {
			return vcenter.inventory.where("VirtualMachine", v -> name.equals(v.name())).size();
		}
	}
}
