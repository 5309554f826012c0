package com.welvivio.util.esx.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sollanix.util.serialization.SerializeUtil;
import com.welvivio.util.esx.inventory.InventoryVMImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vcenter.VCenterStandIn;

/** Job E10 against the vCenter stand-in: DRBRCInventory saves the DR VMs with their guest, datastores and LUNs; InventoryLoader turns that into SQL. */
class DRReportsTest {

	@Test
	void savesTheInventoryAndLoadsItAsSql(@TempDir Path root) throws Exception {
		Calendar now = Calendar.getInstance();
		// DRBRCInventory saves under today's month (Calendar.MONTH is 0-based, hence +1) and day,
		// e.g. 5 October gives inventory.10.5.brc.bin.
		File saved = new File("c:\\downloads\\inventory." + (now.get(Calendar.MONTH) + 1) + "." + now.get(Calendar.DAY_OF_MONTH) + ".brc.bin");
		// InventoryLoader is run on this fixed name, whatever today is.
		File loaded = new File("c:\\downloads\\inventory.10.5.brc.bin");
		VCenterStandIn vcenter = VCenterStandIn.start();
		// InventoryLoader prints its SQL to System.out, which is swapped and must be put back.
		PrintStream out = System.out;
		ByteArrayOutputStream sql = new ByteArrayOutputStream();
		try {
			Files.write(root.resolve("esx_virtual_machines.csv"), Arrays.asList(
					"app01,DSHE1DR_PROD1101,1,DSHE1DR_PROD,00:50:56:38:01:01,10.11.1.1,DSHE1DR_REPNET2101,2,DSHE1DR_REPNET,00:50:56:38:02:01,10.21.1.1,DRE Linux",
					"web01,DSHE2DR_PROD1102,1,DSHE2DR_PROD,00:50:56:38:01:03,10.12.1.3,DSHE2DR_REPNET2102,2,DSHE2DR_REPNET,00:50:56:38:02:03,10.22.1.3,DRE Linux"));
			System.setProperty("esx.root", root.toString());
			new DRBRCInventory().executeTool(new String[0]);
			Map<?, ?> inventory = SerializeUtil.loadMapFromFile(saved);
			InventoryVMImpl app01 = (InventoryVMImpl) inventory.get("app01.dr");
			assertEquals(2, inventory.size());
			// name, datastore id and one more field joined by ':', then '!' and the LUN; the id
			// number varies per run.
			assertTrue(app01.getDatastores().get(0).matches("snap-5e1d0a01-IC_HE1_DS01:datastore-\\d+:STANDIN!naa.600601601a2b3c0000000000000001"));
			assertEquals("Red Hat Enterprise Linux 6 (64-bit)", app01.getGuestOSName());

			// Files.copy throws if the target exists, so a file left by an aborted run fails this.
			Files.copy(saved.toPath(), loaded.toPath());
			System.setOut(new PrintStream(sql, true));
			new InventoryLoader().executeTool(new String[0]);
		} finally {
			// Restored before the asserts run, so failures print to the console.
			System.setOut(out);
			System.clearProperty("esx.root");
			vcenter.stop();
			saved.delete();
			loaded.delete();
		}
		assertTrue(sql.toString().contains("'app01.dr','app01','app01','','Red Hat Enterprise Linux 6 (64-bit)')"));
		assertTrue(sql.toString().contains("'snap-5e1d0a02-IC_HE2_DS01','STANDIN','naa.600601601a2b3c0000000000000002')"));
		// (?s) lets .* cross the line breaks between statements.
		assertTrue(sql.toString().matches("(?s).*ESXDatastore\\(DS_ID,.*\\)VALUES\\('[-\\w]+','2','datastore-.*"));
	}

	@Test
	void prodInventoryIsSavedWhenANetworkHasNoVM(@TempDir Path root) throws Exception {
		Calendar now = Calendar.getInstance();
		File saved = new File("c:\\downloads\\inventory." + (now.get(Calendar.MONTH) + 1) + "." + now.get(Calendar.DAY_OF_MONTH) + ".wc.bin");
		VCenterStandIn vcenter = VCenterStandIn.start();
		try {
			Files.write(root.resolve("esx_virtual_machines.csv"), Arrays.asList(
					"app01,DSHE1DR_PROD1101,1,DSHE1DR_PROD,00:50:56:38:01:01,10.11.1.1,DSHE1DR_REPNET2101,2,DSHE1DR_REPNET,00:50:56:38:02:01,10.21.1.1,DRE Linux"));
			System.setProperty("esx.root", root.toString());
			// NO_SUCH_NET has no VM; the inventory must still be saved.
			new DRProdInventory().executeTool(new String[] { "NO_SUCH_NET" });
			assertTrue(SerializeUtil.loadMapFromFile(saved).containsKey("app01"));
		} finally {
			System.clearProperty("esx.root");
			vcenter.stop();
			saved.delete();
		}
	}
}
