package com.welvivio.util.esx.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vcenter.Inventory.Obj;
import vcenter.VCenterStandIn;

/**
 * Jobs E4, E5 and E6 against the vCenter stand-in: LUNs attached and detached on a cluster's hosts, replica VMFS copies
 * resignatured into snap- datastores filed into the DR folders, replica datastores removed.
 */
class DRStorageJobsTest {

	static final String REPLICA = "naa.600601601a2b3c0000000000000021";
	VCenterStandIn vcenter;

	/**
	 * A fresh VCenterStandIn per test, since each job changes its inventory.
	 */
	@BeforeEach
	void start(@TempDir Path root) throws Exception {
		vcenter = VCenterStandIn.start();
		Files.write(root.resolve("esx_virtual_machines.csv"), Arrays.asList(
				"app01,DSHE1DR_PROD1101,1,DSHE1DR_PROD,00:50:56:38:01:01,10.11.1.1,DSHE1DR_REPNET2101,2,DSHE1DR_REPNET,00:50:56:38:02:01,10.21.1.1,DRE Linux"));
		System.setProperty("esx.root", root.toString());
	}

	@AfterEach
	void stop() {
		vcenter.stop();
		System.clearProperty("esx.root");
	}

	@Test
	void togglesTheLUNsOfACluster() throws Exception {
		// state reads the first operational state of the LUN on that host.
		new DRClusterLUNToggle().executeTool(new String[] { "up", "DSHE1DR" });
		assertEquals("ok", state("esx02-dshe1dr.ic.example", REPLICA));
		new DRClusterLUNToggle().executeTool(new String[] { "down", "DSHE1DR" });
		assertEquals("off", state("esx01-dshe1dr.ic.example", REPLICA));
		assertEquals("off", state("esx02-dshe1dr.ic.example", REPLICA));
		// the LUN of IC-HE1-VOL01 (not a snap datastore) is left alone
		assertEquals("ok", state("esx02-dshe1dr.ic.example", "naa.600601601a2b3c0000000000000011"));
	}

	@Test
	void importsTheReplicasIntoSnapDatastores() throws Exception {
		// main finds the replicas to import; executeTool alone, with them still detached, imports
		// nothing.
		DRImportLUNs.main(new String[0]);
		List<Obj> imported = datastores("-IC_HE1_DS02");
		assertEquals(1, imported.size());
		assertTrue(imported.get(0).name().startsWith("snap-"));
		// The snap datastore must be filed into the HE1DR folder.
		assertEquals("HE1DR", vcenter.inventory.get((ManagedObjectReference) imported.get(0).props.get("parent")).name());
		// Mounted on both hosts of the cluster.
		assertEquals(2, ((DatastoreHostMount[]) imported.get(0).props.get("host")).length);
	}

	@Test
	void importsNothingWhileTheReplicasAreDetached() throws Exception {
		new DRImportLUNs().executeTool(new String[0]);
		assertTrue(datastores("_DS02").isEmpty());
	}

	@Test
	void removesTheReplicaDatastores() throws Exception {
		run(new DRUnmountAndDetachDatastore());
		// Removal is queued and ends later, so poll for up to 60 s.
		waitFor(() -> datastores("snap-6a7b8c25-IC_HE2_DS03").isEmpty());
		assertTrue(datastores("snap-6a7b8c25-IC_HE2_DS03").isEmpty());
	}

	@Test
	void leavesADatastoreInUse() throws Exception {
		run(new DRRemoveDatastore());
		// A datastore in use gives a task in error state, not an exception.
		waitFor(() -> failed("snap-5e1d0a02-IC_HE2_DS01") != null);
		assertEquals("The resource 'snap-5e1d0a02-IC_HE2_DS01' is in use.", failed("snap-5e1d0a02-IC_HE2_DS01").error.localizedMessage);
		assertNotNull(vcenter.inventory.named("Datastore", "snap-5e1d0a02-IC_HE2_DS01"));
	}

	String state(String host, String lun) {
		// Locks the inventory so reads do not race the threads that change it.
		synchronized (vcenter.inventory) {
			return vcenter.inventory.lun(vcenter.inventory.named("HostSystem", host), lun).operationalState[0];
		}
	}

	List<Obj> datastores(String part) {
		synchronized (vcenter.inventory) {
			return vcenter.inventory.where("Datastore", d -> d.name().contains(part));
		}
	}

	TaskInfo failed(String entity) {
		synchronized (vcenter.inventory) {
			for (Obj task : vcenter.inventory.where("Task", t -> true)) {
				TaskInfo info = (TaskInfo) task.props.get("info");
				if (entity.equals(info.entityName) && info.state == TaskInfoState.error) {
					return info;
				}
			}
			return null;
		}
	}

	/** the queue tools wait minutes for their queue: they run on a background thread */
	static void run(com.welvivio.util.esx.EsxTool tool) {
		Thread run = new Thread(() -> tool.executeTool(new String[0]));
		run.setDaemon(true);
		run.start();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(500);
		}
	}
}
