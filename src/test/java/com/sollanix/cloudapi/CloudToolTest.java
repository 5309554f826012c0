package com.sollanix.cloudapi;

import static org.junit.jupiter.api.Assertions.*;

import cloudserver.CloudServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sollanix.util.network.RESTUtil;

/**
 * The first-generation tool against the cloud API stand-in; the cloud's tables need stubs/cloudserver/cloud.sql loaded.
 */
public class CloudToolTest {

	@Test
	public void c4ListsAndCreatesInTheSandbox(@TempDir Path dir) throws Exception {
		CloudServer server = new CloudServer(0).start();
		PrintStream out = System.out;
		try {
			// subproject before project: "project" must not read the subproject line
			Path yml = Files.writeString(dir.resolve("cloudtool.yml"), "env:\n  host: http://localhost:" + server.getPort()
					+ "\n  apiKey: CLOUD-KEY-1\n  subproject: Default\n  project: ES Sandbox\n"
					+ "build:\n  - sandbox-db1:\n      tier: Database\n      vols:\n        - data: 20\n  - sandbox-app1: {}\n");
			ByteArrayOutputStream listing = new ByteArrayOutputStream();
			// Only the listing is captured; the build calls print to the console.
			System.setOut(new PrintStream(listing));
			CloudTool.main(new String[] {"-c", yml.toString(), "--cloud-tiers"});
			System.setOut(out);
			assertTrue(listing.toString().contains("ES Sandbox/Default[subproject-6160d988-08a2-4cd0-bbd4-22cffcd47a0f]"), listing.toString());

			// a build without a tier takes the command line's, not the build before it
			CloudTool.main(new String[] {"-c", yml.toString(), "--cloud-build", "--cloud-tier", "Application"});
			// The single named server must come out in the Application tier with no volumes.
			CloudTool.main(new String[] {"-c", yml.toString(), "--cloud-name", "sandbox-one", "--cloud-tier", "Application"});

			CloudAPI api = CloudAPI.getInstance("http://localhost:" + server.getPort(), "CLOUD-KEY-1");
			String created = "";
			// Each created server is recorded as name:tier:volume count, and the data volume must
			// reach sandbox-db1 only.
			for (Map<String, Object> i : RESTUtil.jsonArrayToMapList(api.getInstancesByProject("project-e6a1a8f6-199b-4c74-859d-baa64cc17489"))) {
				if (i.get("name").toString().startsWith("sandbox-"))
					created += i.get("name") + ":" + ((Map) i.get("tier")).get("name") + ":" + ((List) i.get("volumes")).size() + ";";
			}
			// The negative check catches sandbox-app1 taking sandbox-db1's tier.
			assertTrue(created.contains("sandbox-db1:Database:1;") && created.contains("sandbox-app1:Application:0;") && !created.contains("sandbox-app1:Database") && created.contains("sandbox-one:Application:0;"), created);
		} finally {
			System.setOut(out);
			server.stop();
		}
	}
}
