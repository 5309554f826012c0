package com.sollanix.cloudapi;

import static org.junit.jupiter.api.Assertions.*;

import cloudserver.CloudServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CloudAPIResolver's main with the template folder src/main/resources/cloudapi against the cloud API stand-in
 * (the cloud's tables need stubs/cloudserver/cloud.sql loaded).
 */
public class CloudAPIResolverTest {

	@Test
	public void c5FillsTheSiteBackupTime(@TempDir Path dir) throws Exception {
		CloudServer server = new CloudServer(0).start();
		PrintStream out = System.out;
		// The templates and cloudapi.properties must share the one folder that cloud.api.config
		// names.
		try (var templates = Files.list(Paths.get("src/main/resources/cloudapi"))) {
			for (Path t : (Iterable<Path>) templates::iterator)
				Files.copy(t, dir.resolve(t.getFileName()));
			Files.writeString(dir.resolve("cloudapi.properties"), "host=http://localhost:" + server.getPort() + "\nkey=CLOUD-KEY-1\n");
			System.setProperty("cloud.api.config", dir.toString());
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			System.setOut(new PrintStream(printed));
			CloudAPIResolver.main(new String[0]);
			// Restored here so the assertion message prints; finally restores it again if main
			// throws.
			System.setOut(out);
			// the kc site's template, with one of the site's "offsite copy" / "1 Month" times
			String kc = printed.toString().substring(printed.toString().indexOf("getCreateInstanceJson[KC]"));
			// (?s) lets .* cross line breaks, and either 01:00 or 03:00 passes.
			assertTrue(kc.matches("(?s).*\"backupPolicy\": \"0[13]:00\",.*\"backup_site\".*"), kc);
		} finally {
			System.setOut(out);
			// Cleared so later tests load no properties.
			System.clearProperty("cloud.api.config");
			server.stop();
		}
	}
}
