package com.sollanix.cloudapi.js;

import static org.junit.jupiter.api.Assertions.*;

import cloudserver.CloudServer;

import com.sollanix.cloudapi.CloudAPI;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A script that lists projects and changes one's limits, against the cloud API stand-in and MariaDB.
 */
public class CloudJSTest {

	@Test
	public void c6ScriptChangesProjectLimits(@TempDir Path dir) throws Exception {
		CloudServer server = new CloudServer(0).start();
		try {
			Files.writeString(dir.resolve("cloudapi.properties"), "host=http://localhost:" + server.getPort() + "\nkey=CLOUD-KEY-1\n");
			// set before CloudJS.setupDatabase and the scripts below run
			System.setProperty("cloud.api.config", dir.toString());
			CloudJS.setupDatabase();
			CloudJS.getInstance().doScripts(
				"var found = cloud.getProjects(['name=acmefin']);\n" +
				"for(var id in found){\n" +
				"	out.println(id + ':' + project.get(id).getName() + ' cpu ' + found[id].getCpuLimit());\n" +
				"	cloud.updateProjectLimits(found[id], '20', '80', '2000');\n" +
				"}\n", null, "user01");
			String acmefin = CloudAPI.getDefault(false).getProject("project-acmefin");
			assertTrue(acmefin.contains("\"cpuLimit\":20,\"memoryLimit\":80,\"volumeLimit\":2000"), acmefin);
			// a copy onto a name that is taken fails and gives no name back
			CloudJS.getInstance().doScripts(
				"if(cloud.copyProject('project-7479d8b3-6d57-44f9-b906-a44c68d573f7', 'ES Sandbox', false) != null) throw 'copy reported done';\n", null, "user01");
		} finally {
			System.clearProperty("cloud.api.config");
			server.stop();
		}
	}
}
