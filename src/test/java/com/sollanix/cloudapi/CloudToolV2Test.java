package com.sollanix.cloudapi;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.sollanix.cloudapi.model.CloudBuild;
import com.sollanix.cloudapi.model.CloudProject;

import cloudserver.CloudServer;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * cbc (CloudToolV2) against the cloud API stand-in; the cloud's tables need stubs/cloudserver/cloud.sql loaded.
 */
public class CloudToolV2Test {

	static CloudServer server;
	static String env;

	@BeforeAll
	static void start() throws Exception {
		server = new CloudServer(0).start();
		env = "env:\n  host: http://localhost:" + server.getPort() + "\n  apiKey: CLOUD-KEY-1\n";
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	// cbc ends its listings with System.exit: run it as its own program
	static String cbc(Path yml, String... args) throws Exception {
		String cp = System.getProperty("java.class.path");
		// Adds the launcher's jar URLs, since java.class.path alone may not hold the test classes
		// there.
		if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader) // JUnit's console launcher
			for (URL url : ((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs())
				cp += File.pathSeparator + new File(url.toURI());
		// jdk.net.hosts.file makes the child resolve host names from stubs/hosts instead of the
		// system resolver.
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-Djdk.net.hosts.file=stubs/hosts",
				"-cp", cp, CloudToolV2.class.getName(), "-c", yml.toString()));
		cmd.addAll(List.of(args));
		// Errors are merged into the output so assertions see them. All output is read before
		// waitFor, so the child never blocks on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	static String query(String sql) throws Exception {
		// Returns the first column of every row, each followed by ";", and "" when there are no
		// rows.
		try (Connection c = DriverManager.getConnection("jdbc:mysql://clouddb.example:3306/db", "cloud_reader", "PASSWORD");
				ResultSet rs = c.createStatement().executeQuery(sql)) {
			String result = "";
			while (rs.next())
				result += rs.getString(1) + ";";
			return result;
		}
	}

	@Test
	public void c1ListsProjectsWithLimitsAndInstances(@TempDir Path dir) throws Exception {
		Path yml = Files.writeString(dir.resolve("cloudtool.yml"), env);
		// With these flags the heading is left out, and each project shows cpu, mem and vol as two
		// numbers.
		String projects = cbc(yml, "--out-csv", "-n", "--cloud-projects", "-v", "--cloud-subprojects");
		assertTrue(projects.contains("[project-7479d8b3-6d57-44f9-b906-a44c68d573f7][20117]"), projects);
		assertTrue(projects.matches("(?s).*cpu:\\d+/\\d+ mem:\\d+/\\d+ vol:\\d+/\\d+.*"), projects);
		assertTrue(projects.contains("DevTest"), projects);
		assertFalse(projects.contains("Projects for Current Key"), projects);
		// Only the named project's instances may be listed.
		String instances = cbc(yml, "--cloud-instances", "--cloud-project", "AcmeFin");
		assertTrue(instances.contains("acmefin-uatweb") && !instances.contains("aa-app1"), instances);
	}

	@Test
	public void c2BuildsProjectRolesServersVolumesAndRule(@TempDir Path dir) throws Exception {
		// A fresh name per run keeps rows from earlier runs in the shared database out of the
		// checks.
		String name = "Build " + UUID.randomUUID();
		Path yml = Files.writeString(dir.resolve("build.yml"), env + "  project: " + name + "\n  subproject: Dev " + name + "\n"
				+ "  site: na-central-kc\n  image: ssnc-cloud-el7-base\n"
				+ "projects:\n  name: " + name + "\n  sourcesystem: CMDB\n  defaultsite: na-central-kc\n  externalid: \"19440\"\n"
				+ "  cpulimit: \"16\"\n  memorylimit: \"64\"\n  storagelimit: \"500\"\n  subprojects:\n    - Dev " + name + ":\n        environment: dev\n"
				+ "roles:\n  - Developer:\n      - add: [bob@corp.example]\n"
				+ "build:\n  - web1:\n      tier: Web\n      cpu: 3\n      memory: 10\n      vols:\n        - data: 50\n"
				+ "network:\n  - web-to-db:\n      source: Dev " + name + "\n      sourceip: web\n      destination: Dev " + name + "\n"
				+ "      destinationip: database\n      port: 5432\n      protocol: tcp\n      description: web to db\n");
		// Runs in this JVM, unlike the listings.
		CloudToolV2.main(new String[] {"-c", yml.toString(), "--cloud-build"});

		String project = "(select id from projects where name='" + name + "')";
		// cpu 3 and memory 10 must resolve to size large, and tier Web must be kept.
		assertEquals("web1:large:web;", query("select concat(i.name,':',i.size,':',lower(t.name)) from instances i, tiers t where t.id=i.tier_id and i.project_id=" + project));
		assertEquals("data:50;", query("select concat(v.name,':',v.size) from volumes v, instances i where v.instance_id=i.id and i.project_id=" + project));
		assertEquals("bob@corp.example:Developer;", query("select concat(u.email,':',r.name) from project_permissions p, role_permissions rp, roles r, users u "
				+ "where p.resource_id=" + project + " and rp.permission_id=p.permission_id and r.id=rp.role_id and u.id=p.entity_id"));
		// The rule's ends are the subproject's web and database tiers, named by sourceip and
		// destinationip.
		assertEquals("Web>Database:5432;", query("select concat(s.name,'>',d.name,':',n.from_port) from network_access n, tiers s, tiers d "
				+ "where s.id=n.source and d.id=n.destination and n.description='web to db' and s.subproject_id in (select id from subprojects where project_id=" + project + ")"));
	}

	@Test
	public void c3AddsAndRemovesARoleMember(@TempDir Path dir) throws Exception {
		Path yml = Files.writeString(dir.resolve("cloudtool.yml"), env);
		String member = "select r.name from project_permissions p, role_permissions rp, roles r where p.entity_id='user-0003' "
				+ "and p.resource_id='project-7479d8b3-6d57-44f9-b906-a44c68d573f7' and rp.permission_id=p.permission_id and r.id=rp.role_id";
		// Add then delete leaves the membership as it was, so the test can be rerun.
		cbc(yml, "--cloud-roles", "--add", "--cloud-role", "Supporter", "--cloud-user", "admin@corp.example", "--cloud-project", "AA-TEMPLATE");
		assertEquals("Supporter;", query(member));
		cbc(yml, "--cloud-roles", "--delete", "--cloud-role", "Supporter", "--cloud-user", "admin@corp.example", "--cloud-project", "AA-TEMPLATE");
		assertEquals("", query(member));
	}

	@Test
	public void bestFitIsTheSmallestSizeWithAtLeastTheRequest() {
		CloudAPI api = CloudAPI.getInstance("http://localhost:" + server.getPort(), "CLOUD-KEY-1");
		CloudProject project = new CloudProject("p", "p");
		// Example: 2 cpu and 6 memory fit medium.
		assertEquals("medium", project.findBestFit(api, "2", "6", null));
		assertEquals("large", project.findBestFit(api, "3", "4", null)); // no 3-cpu size: the next larger cpu count
		assertEquals("xlarge", project.findBestFit(api, "64", "512", null)); // beyond the catalogue: the largest
	}

	@Test
	public void buildYmlTakesUnquotedNumbersAndMissingCpu() throws Exception {
		// Unquoted YAML numbers must arrive as strings.
		CloudBuildConfig config = new ObjectMapper(new YAMLFactory()).readValue(
				"build:\n  - app1:\n      size: small\n      tags:\n        - tier: 1\n      vols:\n        - data: 50\n", CloudBuildConfig.class);
		CloudBuild build = config.getBuilds().get("app1");
		assertEquals("50", build.getVols().get("data"));
		assertEquals("1", build.getTags().get("tier"));
		// cpu and memory that are left out stay null rather than 0.
		assertNull(build.getCpu());
		assertNull(build.getMemory());
	}
}
