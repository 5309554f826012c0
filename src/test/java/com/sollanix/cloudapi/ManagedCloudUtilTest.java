package com.sollanix.cloudapi;

import static org.junit.jupiter.api.Assertions.*;

import com.sollanix.cloudapi.reader.CloudBOMExcelReaderFactory;
import com.sollanix.cloudapi.reader.CloudBOMExcelReaderFactoryTest;
import com.sollanix.util.serialization.BASE64Encoder;

import cloudserver.CloudServer;
import mattermost.MattermostServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The managed-cloud service's monitors against MariaDB (schema.sql and stubs/cloudserver/cloud.sql loaded),
 * the cloud API stand-in and the Mattermost stand-in, with the settings of src/main/resources/esmanaged*.
 */
public class ManagedCloudUtilTest {

	static CloudServer cloud;
	static MattermostServer chat;
	static ManagedCloudUtil mcu;
	static String bob;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		cloud = new CloudServer(0).start();
		Files.writeString(dir.resolve("cloudapi.properties"), "host=http://localhost:" + cloud.getPort() + "\nkey=CLOUD-KEY-1\ncloudTuningKey=CLOUD-TUNING-KEY\n");
		System.setProperty("cloud.api.config", dir.toString());
		System.setProperty("esmanaged.configfile", "src/main/resources/esmanaged.properties");
		System.setProperty("esmanaged.configpath", "src/main/resources/esmanaged");
		chat = MattermostServer.start();
		chat.addTeam("devops", "DevOps", chat.addUser("autobuild", "autobuild@chat.example", "<MATTERMOST_ACCESS_TOKEN>"),
				chat.addUser("alice-corp.example", "alice@corp.example", null), bob = chat.addUser("bob-corp.example", "bob@corp.example", null));
		// the monitors poll at once (interval 0 minutes); any use past 1% raises the account's cpu by 5
		sql("REPLACE INTO builddb.DRConfiguration (DR_CFG_GROUP, DR_CFG_NAME, DR_CFG_VALUE) VALUES ('CLOUDRES','pollingInterval','0'),"
				+ " ('CLOUDRES','tuningEnabled','1'), ('CLOUDRES','toplimit','1'), ('CLOUDRES','cpuIncrement','5'), ('CLOUDRES','memoryIncrement','0'),"
				+ " ('CLOUDRES','volumeIncrement','0'), ('CLOUDAPPROVAL','pollingInterval','0'), ('CLOUDGROUP','builders','cloud-builders')");
		// cache entries of projects the cloud no longer holds (cloud.sql reloaded) stop their allocation
		sql("DELETE FROM builddb.cloud_project_cache WHERE cloud_project_id NOT IN (SELECT id FROM db.projects)");
		mcu = ManagedCloudUtil.getInstance();
	}

	@AfterAll
	static void stop() throws Exception {
		sql("DELETE FROM builddb.DRConfiguration WHERE DR_CFG_GROUP IN ('CLOUDRES', 'CLOUDAPPROVAL', 'CLOUDGROUP')");
		cloud.stop();
	}

	static void sql(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://appdb.example:3306/builddb", "tomcat", "PASSWORD")) {
			c.createStatement().execute(sql);
		}
	}

	static String query(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://appdb.example:3306/builddb", "tomcat", "PASSWORD");
				ResultSet rs = c.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 120 && !done.call(); i++)
			Thread.sleep(1000);
	}

	static Thread background(Runnable monitor) {
		Thread t = new Thread(monitor);
		t.setDaemon(true);
		t.start();
		return t;
	}

	// what the cache monitor does when the pool is at its floor (its thread first waits three minutes)
	@Test
	public void cachePoolGetsNewProject() throws Exception {
		String pool = "select count(*) from cloud_project_cache c, db.projects p where c.cloud_project_id = p.id and c.cloud_project_name = p.name"
				+ " and p.name like 'ZZ-CACHE-PROD-%' and c.cloud_auditable = 'Y' and c.cloud_cache_lock is NULL and c.cloud_project_status = 'A'";
		int before = Integer.parseInt(query(pool));
		mcu.addCloudProjectToProjectCache(mcu.getDataConnection(), true);
		assertEquals(before + 1, Integer.parseInt(query(pool)));
	}

	// what the cache sync thread does for each project of the default creator (its thread first waits four minutes)
	@Test
	public void cacheSyncStoresCreatorsProjects() throws Exception {
		sql("DELETE FROM cloud_project_cache WHERE cloud_project_id IN (SELECT id FROM db.projects WHERE created_by = 'alice')");
		for (String id : mcu.getProjectsFromCloudByCreator("alice", false).keySet())
			mcu.syncCloudProjectToProjectCache(id);
		assertEquals(query("select count(*) from db.projects where created_by = 'alice'"), query("select count(*) from cloud_project_cache c, db.projects p"
				+ " where c.cloud_project_id = p.id and c.cloud_project_name = p.name and p.created_by = 'alice' and c.cloud_project_status = 'A'"));
	}

	@Test
	public void accountCpuRaisedPastTopLimit() throws Exception {
		String limit = "select cpuLimit from db.accounts where id = 'account-0001'";
		int before = Integer.parseInt(query(limit));
		Thread monitor = background(mcu::monitorAccountResources);
		waitFor(() -> Integer.parseInt(query(limit)) > before);
		monitor.interrupt();
		monitor.join(10000);
		int after = Integer.parseInt(query(limit));
		sql("UPDATE db.accounts SET cpuLimit = " + before + " WHERE id = 'account-0001'");
		assertTrue(after > before, before + " -> " + after);
		assertEquals("1", query("select count(*) > 0 from cloud_build_audit where cloud_audit_value like 'ACCOUNT RESOURCES EXTENDED cpu(%):" + after + " %'"));
	}

	@Test
	public void groupMembersApprovalApproved() throws Exception {
		String id = "approval-" + UUID.randomUUID();
		sql("INSERT INTO db.approvals VALUES ('" + id + "', 'bob@corp.example', 'project-acmefin', 'pending')");
		Thread monitor = background(mcu::monitorAutoApprovals);
		String status = "select status from db.approvals where id = '" + id + "'";
		waitFor(() -> "approved".equals(query(status)));
		monitor.interrupt();
		assertEquals("approved", query(status));
	}

	@Test
	public void uploadedBuildSheetIsBuilt(@TempDir Path dir) throws Exception {
		ManagedCloudUtil.startMonitorUploadedBuildSheets();
		String servers = "select count(*) from db.instances i, db.volumes v where v.instance_id = i.id and i.name like 'esmb-%01'";
		int serversBefore = Integer.parseInt(query(servers));
		int historyBefore = Integer.parseInt(query("select count(*) from cloud_build_history"));
		File bom = CloudBOMExcelReaderFactoryTest.writeWorkbook(dir.resolve("bom.xlsx").toFile());

		// the README's upload example: convert, queue the build sheet, store both files in one context, tag the workbook
		CloudBOMExcelReaderFactory.convertBOMtoYAML("CLOUD-KEY-1", bom.getPath(), dir.toString(), "converted.yml");
		byte[] yml = Files.readAllBytes(dir.resolve("converted.yml"));
		String masterUuid = mcu.addBuildQueueEntry(new String(yml), "1");
		String context = UUID.randomUUID().toString(), bomUuid = UUID.randomUUID().toString(), ticket = "RITM" + System.currentTimeMillis();
		mcu.importArtifact("1", context, bomUuid, "bom.xlsx", ManagedCloudUtil.CONST_MIME_EXCEL_XLSX, new BASE64Encoder().encode(Files.readAllBytes(bom.toPath())), null);
		mcu.importArtifact("1", context, UUID.randomUUID().toString(), "converted.yml", "text/yaml", new BASE64Encoder().encode(yml), mcu.validateBuild(yml, masterUuid));
		mcu.updateArtifactTag(bomUuid, ManagedCloudUtil.CONST_MIME_EXCEL_XLSX, null, ticket);

		String complete = "**Build Complete - ServiceNow: " + ticket + " **";
		waitFor(() -> chat.getChannel("esmb-n19440-build-automation") != null
				&& chat.getMessages((String) chat.getChannel("esmb-n19440-build-automation").get("id")).toString().contains(complete));
		String channelId = (String) chat.getChannel("esmb-n19440-build-automation").get("id");
		String posts = chat.getMessages(channelId).toString();
		assertTrue(posts.contains(complete), posts);
		assertTrue(posts.contains("- [x] **Instance *esmb-web01* Created as esmb-web01.na-central-kc.cloud.example**\n- [x] ** Added 2 Volume(s) **"), posts);
		assertTrue(chat.getMembers(channelId).contains(bob));
		assertEquals(serversBefore + 3, Integer.parseInt(query(servers)));
		assertEquals(historyBefore + 1, Integer.parseInt(query("select count(*) from cloud_build_history")));
		assertEquals("1", query("select count(*) > 0 from cloud_build_log where cloud_build_message = 'Create Instance:esmb-db01'"));
		// the monitor holds the workbook's lock: no other owner takes it
		assertFalse(mcu.lockArtifact(Integer.valueOf(query("select cloud_user_artifact_id from cloud_user_artifact where cloud_user_artifact_uuid = '" + bomUuid + "'")), UUID.randomUUID().toString()));
	}
}
