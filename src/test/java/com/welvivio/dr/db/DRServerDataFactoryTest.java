package com.welvivio.dr.db;

import static org.junit.jupiter.api.Assertions.*;

import com.sollanix.util.db.SQLUtil;
import com.welvivio.util.esx.environment.DREsxEnvironment;
import com.welvivio.util.esx.environment.EsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.welvivio.util.esx.tool.LoggingEsxQueueConnection;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vcenter.VCenterStandIn;

public class DRServerDataFactoryTest {

	/** a queue tool that records each VM it is handed as stopped */
	static class StopStatusTool extends LoggingEsxQueueConnection<VirtualMachine> {
		StopStatusTool() throws Exception {
			super("Stop VM");
		}
		protected EsxSdkUser getSDKUser() {
			return new EsxSdkUser("administrator@vsphere.local", "vmware");
		}
		protected EsxEnvironment getEnvironment() {
			return new DREsxEnvironment();
		}
		protected void connected(Folder rootFolder) {
		}
		protected void processVM(VirtualMachine vm) {
			updateStatus(vm, "STOPPED", "Teardown Stop VM");
		}
		public void executeTool(String[] args) {
		}
	}

	@Test
	public void statusUpdateRecordsServerRow(@TempDir File dbRoot) throws Exception {
		Files.writeString(new File(dbRoot, DRServerDataFactory.DB_CONFIG_FILE).toPath(), "database.host=appdb.example\ndatabase.user=tomcat\n"
				+ "database.password=PASSWORD\ndatabase.url=jdbc:mysql://appdb.example:3306/builddb\n");
		System.setProperty("db.root", dbRoot.getPath());
		System.setProperty("javax.net.ssl.trustStore", VCenterStandIn.KEYSTORE);
		System.setProperty("javax.net.ssl.trustStorePassword", VCenterStandIn.KEYSTORE_PASSWORD);
		SQLUtil sql = new SQLUtil("appdb.example", "tomcat", "PASSWORD", "jdbc:mysql://appdb.example:3306/builddb");
		sql.executeSQL("DELETE FROM DRServer WHERE DR_SERVER_NAME = 'web01'");
		VCenterStandIn vc = VCenterStandIn.start();
		try {
			StopStatusTool tool = new StopStatusTool();
			tool.processVM(tool.getVirtualMachine("web01.dr"));
		} finally {
			vc.stop();
		}
		List<Map<String, Object>> rows = sql.executeSQLWithResult("SELECT * FROM DRServer WHERE DR_SERVER_NAME = 'web01'");
		assertEquals(1, rows.size());
		assertEquals("STOPPED", rows.get(0).get("DR_SERVER_STATUS"));
		assertEquals("Stop VM:Teardown Stop VM", rows.get(0).get("DR_SERVER_DETAIL"));
		assertNotNull(rows.get(0).get("DR_SERVER_UPDATED"));
	}
}
