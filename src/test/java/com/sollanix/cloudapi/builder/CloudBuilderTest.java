package com.sollanix.cloudapi.builder;

import static org.junit.jupiter.api.Assertions.*;

import cloudserver.CloudServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CloudBuilder's request list against the cloud API stand-in; the addresses are the seeded instances' (stubs/cloudserver/cloud.sql).
 */
public class CloudBuilderTest {

	@Test
	public void c7CreatesARuleForEachPair(@TempDir Path dir) throws Exception {
		CloudServer server = new CloudServer(0).start();
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/db", "cloud_reader", "PASSWORD")) {
			Files.writeString(dir.resolve("cloudapi.properties"), "host=http://localhost:" + server.getPort() + "\nkey=CLOUD-KEY-1\n");
			System.setProperty("cloud.api.config", dir.toString());
			int before = rules(c);
			// counted before the extra line is prepended, so the expected rise excludes that line
			int pairs = CloudBuilder.requestData.split("\n").length;
			// a source address that is no instance is passed over
			CloudBuilder.requestData = "AcmeFin_None_TO_10-222-133-171_ON_443,10.9.9.9,10.222.133.171,443,TCP\n" + CloudBuilder.requestData;
			CloudBuilder.main(new String[0]);
			assertEquals(before + pairs, rules(c));
		} finally {
			// cleared so later tests in the same JVM do not inherit this config
			System.clearProperty("cloud.api.config");
			server.stop();
		}
	}

	private static int rules(Connection c) throws Exception {
		// the backslash escapes the underscore in LIKE, which would otherwise match any single
		// character
		ResultSet rs = c.createStatement().executeQuery("select count(*) from network_access where name like 'AcmeFin\\_%'");
		rs.next();
		return rs.getInt(1);
	}
}
