/*
 * Stand-in for the cloud management server's REST API (the server com.sollanix.cloudapi.CloudAPI talks to).
 * Plain HTTP on loopback; every request needs an x-api-key that the api_keys table knows. Its state lives in the
 * MariaDB schema `db` (stubs/cloudserver/cloud.sql), the same tables ManagedCloudUtil reads directly.
 * Start: java -cp ... cloudserver.CloudServer [port]   (default 8089; CloudAPI host http://localhost:8089)
 */
package cloudserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CloudServer {

	private static final ObjectMapper json = new ObjectMapper();
	private static final String[] ROLE_NAMES = {"Administrator", "Maintainer", "Developer", "Deployer", "Supporter", "Viewer"};
	private static final String[] TIER_NAMES = {"Web", "Application", "Database"};

	private final HttpServer server;
	private final String jdbcUrl = System.getProperty("cloudserver.db", "jdbc:mysql://127.0.0.1:3306/db");

	public CloudServer(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		new CloudServer(port).start();
		System.out.println("cloud API stand-in on http://localhost:" + port);
	}

	public CloudServer start() {
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static class Reply extends Exception {
		final int code;
		Reply(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private void handle(HttpExchange ex) {
		int code = 200;
		String body;
		try (Connection c = DriverManager.getConnection(jdbcUrl, "cloud_reader", "PASSWORD")) {
			Map<String, Object> key = one(c, "select account_id from api_keys where api_key=?", ex.getRequestHeaders().getFirst("x-api-key"));
			if (key == null)
				throw new Reply(401, "invalid x-api-key");
			String query = ex.getRequestURI().getQuery();
			String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, Object> req = in.trim().startsWith("{") ? json.readValue(in, Map.class) : new LinkedHashMap<String, Object>();
			body = json.writeValueAsString(route(c, (String) key.get("account_id"), ex.getRequestMethod(),
					ex.getRequestURI().getPath().substring(1).split("/"), query, req));
		} catch (Reply r) {
			code = r.code;
			body = "{\"error\": \"" + r.getMessage() + "\"}";
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			body = "{\"error\": \"" + e + "\"}";
		}
		System.out.println("cloudserver: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
		try {
			byte[] out = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(code, out.length);
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ex.close();
	}

	private Object route(Connection c, String account, String method, String[] p, String query, Map<String, Object> req) throws Exception {
		String r = method + " " + p[0] + (p.length > 1 ? "/*" : "") + (p.length > 2 ? "/" + p[2] : "") + (p.length > 3 ? "/*" : "");
		switch (r) {
		case "GET accounts":
			return Arrays.asList(account(c, account));
		case "GET accounts/*":
			return account(c, p[1]);
		case "PUT accounts/*":
			exec(c, "update accounts set cpuLimit=?, memoryLimit=?, volumeLimit=? where id=?", req.get("cpuLimit"), req.get("memoryLimit"), req.get("volumeLimit"), p[1]);
			return account(c, p[1]);
		case "GET projects":
			List<Object> projects = new ArrayList<Object>();
			for (Map<String, Object> row : rows(c, "select * from projects where account_id=? order by name", account))
				projects.add(project(c, row));
			return projects;
		case "GET projects/*":
			return project(c, found(one(c, "select * from projects where id=?", p[1])));
		case "POST projects":
			return createProject(c, account, req);
		case "PUT projects/*":
			return updateProject(c, p[1], req);
		case "GET projects/*/instances":
			return instances(c, "select * from instances where project_id=? order by name", p[1]);
		case "GET subprojects":
		case "GET tiers":
			List<Object> subprojects = new ArrayList<Object>();
			for (Map<String, Object> sp : rows(c, "select s.*, p.name pname from subprojects s, projects p where s.project_id=p.id and p.account_id=? order by p.name, s.name", account)) {
				Map<String, Object> m = subproject(c, sp);
				m.put("project", ref(sp.get("project_id"), sp.get("pname")));
				subprojects.add(m);
			}
			return subprojects;
		case "GET instances":
			return instances(c, "select i.* from instances i, projects p where i.project_id=p.id and p.account_id=? order by i.name", account);
		case "GET instances/*":
			return instance(c, found(one(c, "select * from instances where id=?", p[1])));
		case "POST instances":
			return createInstance(c, account, req);
		case "POST instances/*/volumes":
			found(one(c, "select id from instances where id=?", p[1]));
			String volumeId = "volume-" + UUID.randomUUID();
			exec(c, "insert into volumes (id, instance_id, name, size, site) values (?,?,?,?,?)", volumeId, p[1], req.get("name"),
					Integer.parseInt(req.get("size").toString()), req.get("site"));
			event(c, p[1], "volume " + req.get("name") + " attached");
			return one(c, "select id, name, size, status from volumes where id=?", volumeId);
		case "GET instances/*/events":
			return rows(c, "select eventType, message, timestamp from events where instance_id=? order by timestamp desc, id desc", p[1]);
		case "GET sizes":
			return rows(c, "select * from sizes order by cpu, memory");
		case "GET images":
			return rows(c, "select * from images order by id");
		case "GET apps":
			return rows(c, "select * from apps order by appid");
		case "GET users":
			return rows(c, "select * from users order by name");
		case "GET sites":
			List<Map<String, Object>> sites = rows(c, "select * from sites order by name");
			for (Map<String, Object> site : sites)
				site.put("backupPolicies", json.readValue((String) site.get("backupPolicies"), List.class));
			return sites;
		case "POST roles/*/users":
		case "POST roles/*/users/*":
		case "DELETE roles/*/users/*":
			Map<String, Object> role = found(one(c, "select r.resource_id, p.permission_id from roles r, role_permissions p where r.id=? and p.role_id=r.id", p[1]));
			Map<String, Object> user = found(one(c, "select id from users where id=? or email=?", p.length > 3 ? p[3] : req.get("email"), p.length > 3 ? p[3] : req.get("email")));
			if ("DELETE".equals(method))
				exec(c, "delete from project_permissions where entity_id=? and permission_id=?", user.get("id"), role.get("permission_id"));
			else
				exec(c, "insert ignore into project_permissions values (?,?,?)", user.get("id"), role.get("resource_id"), role.get("permission_id"));
			return Map.of("roleId", p[1], "userId", user.get("id"));
		case "GET approvals":
			return rows(c, "select * from approvals where status=?", query.replace("status=", ""));
		case "PUT approvals/*":
			found(one(c, "select id from approvals where id=?", p[1]));
			exec(c, "update approvals set status=? where id=?", "approve".equals(req.get("status")) ? "approved" : req.get("status"), p[1]);
			return one(c, "select * from approvals where id=?", p[1]);
		case "POST network-access":
		case "POST tiers/*/network-access":
			String accessId = "access-" + UUID.randomUUID();
			exec(c, "insert into network_access values (?,?,?,?,?,?,?,?,?,?)", accessId, req.get("name"), req.get("description"),
					p.length > 1 ? p[1] : "", req.get("userRequestedSource"), req.get("userRequestedDestination"),
					req.get("userRequestedSource"), req.get("userRequestedDestination"), req.get("fromPort"), req.get("protocol"));
			return one(c, "select * from network_access where id=?", accessId);
		}
		throw new Reply(404, "no such path: " + method + " /" + String.join("/", p));
	}

	private Map<String, Object> account(Connection c, String id) throws Exception {
		Map<String, Object> acct = found(one(c, "select * from accounts where id=?", id));
		acct.putAll(one(c, "select coalesce(sum(cpu_limit),0) cpuAllocated, coalesce(sum(memory_limit),0) memoryAllocated, "
				+ "coalesce(sum(volume_limit),0) volumesAllocated from projects where account_id=?", id));
		acct.putAll(one(c, "select coalesce(sum(i.cpu),0) cpuInUse, coalesce(sum(i.memory),0) memoryInUse from instances i, projects p "
				+ "where i.project_id=p.id and p.account_id=?", id));
		acct.putAll(one(c, "select coalesce(sum(v.size),0) volumesInUse from volumes v, instances i, projects p "
				+ "where v.instance_id=i.id and i.project_id=p.id and p.account_id=?", id));
		return acct;
	}

	private Map<String, Object> project(Connection c, Map<String, Object> row) throws Exception {
		Object id = row.get("id");
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("id", id);
		p.put("name", row.get("name"));
		p.put("externalId", row.get("external_id"));
		p.put("source", row.get("source"));
		p.put("defaultSite", row.get("default_site"));
		p.put("cpuLimit", row.get("cpu_limit"));
		p.put("memoryLimit", row.get("memory_limit"));
		p.put("volumeLimit", row.get("volume_limit"));
		p.putAll(one(c, "select coalesce(sum(cpu),0) cpuInUse, coalesce(sum(memory),0) memoryInUse from instances where project_id=?", id));
		p.putAll(one(c, "select coalesce(sum(v.size),0) volumesInUse from volumes v, instances i where v.instance_id=i.id and i.project_id=?", id));
		p.put("domainDelegation", row.get("domain_delegation"));
		p.put("licenses", ((String) row.get("licenses")).length() > 0 ? Arrays.asList(((String) row.get("licenses")).split(",")) : new ArrayList<Object>());
		p.put("owner_id", row.get("owner_id"));
		p.put("created_by", row.get("created_by"));
		p.put("account", ref(row.get("account_id"), null));
		List<Object> subprojects = new ArrayList<Object>();
		for (Map<String, Object> sp : rows(c, "select * from subprojects where project_id=? order by name", id))
			subprojects.add(subproject(c, sp));
		p.put("subprojects", subprojects);
		p.put("availableRoles", rows(c, "select id, name from roles where resource_id=? order by name", id));
		return p;
	}

	private Map<String, Object> subproject(Connection c, Map<String, Object> sp) throws Exception {
		Map<String, Object> m = ref(sp.get("id"), sp.get("name"));
		m.put("complianceLevel", sp.get("compliance"));
		m.put("environment", sp.get("environment"));
		m.put("tiers", rows(c, "select id, name from tiers where subproject_id=? order by name", sp.get("id")));
		return m;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> createProject(Connection c, String account, Map<String, Object> req) throws Exception {
		if (one(c, "select id from projects where account_id=? and name=?", account, req.get("name")) != null)
			throw new Reply(409, "project exists: " + req.get("name"));
		String id = "project-" + UUID.randomUUID();
		exec(c, "insert into projects (id, name, account_id, external_id, source, default_site, cpu_limit, memory_limit, volume_limit, domain_delegation) "
				+ "values (?,?,?,?,?,?,?,?,?,?)", id, req.get("name"), account, req.get("externalId"), req.get("source"), req.get("defaultSite"),
				req.get("cpuLimit"), req.get("memoryLimit"), req.get("volumeLimit"), req.get("domainDelegation"));
		for (Map<String, Object> sp : (List<Map<String, Object>>) req.get("subprojects")) {
			String spId = "subproject-" + UUID.randomUUID();
			exec(c, "insert into subprojects values (?,?,?,?,?,?)", spId, id, sp.get("name"),
					sp.get("compliance") != null ? sp.get("compliance") : "nonprod", sp.get("environment") != null ? sp.get("environment") : "", "");
			for (String tier : TIER_NAMES)
				exec(c, "insert into tiers values (?,?,?)", "tier-" + UUID.randomUUID(), spId, tier);
		}
		for (String roleName : ROLE_NAMES) {
			String roleId = "role-" + UUID.randomUUID();
			exec(c, "insert into roles values (?,?,?,now(),now())", roleId, roleName, id);
			exec(c, "insert into role_permissions values (?,?)", roleId, "perm-" + roleId);
		}
		return project(c, one(c, "select * from projects where id=?", id));
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> updateProject(Connection c, String id, Map<String, Object> req) throws Exception {
		found(one(c, "select id from projects where id=?", id));
		String[][] columns = {{"name", "name"}, {"externalId", "external_id"}, {"source", "source"}, {"cpuLimit", "cpu_limit"},
				{"memoryLimit", "memory_limit"}, {"volumeLimit", "volume_limit"}, {"domainDelegation", "domain_delegation"}, {"owner", "owner_id"}};
		for (String[] col : columns) {
			if (req.get(col[0]) != null)
				exec(c, "update projects set " + col[1] + "=? where id=?", req.get(col[0]), id);
		}
		if (req.get("licenses") != null)
			exec(c, "update projects set licenses=? where id=?", String.join(",", (List<String>) req.get("licenses")), id);
		return project(c, one(c, "select * from projects where id=?", id));
	}

	private List<Object> instances(Connection c, String sql, Object arg) throws Exception {
		List<Object> result = new ArrayList<Object>();
		for (Map<String, Object> row : rows(c, sql, arg))
			result.add(instance(c, row));
		return result;
	}

	private Map<String, Object> instance(Connection c, Map<String, Object> row) throws Exception {
		Map<String, Object> i = new LinkedHashMap<String, Object>();
		for (String col : new String[] {"id", "name", "dns", "ip", "size", "site", "cpu", "memory", "powerState"})
			i.put(col, row.get(col));
		Map<String, Object> names = one(c, "select p.name pname, p.domain_delegation, s.name sname, t.name tname from projects p, subprojects s, tiers t "
				+ "where p.id=? and s.id=? and t.id=?", row.get("project_id"), row.get("subproject_id"), row.get("tier_id"));
		i.put("domainDelegation", names.get("domain_delegation"));
		i.put("project", ref(row.get("project_id"), names.get("pname")));
		i.put("subproject", ref(row.get("subproject_id"), names.get("sname")));
		i.put("tier", ref(row.get("tier_id"), names.get("tname")));
		i.put("image", one(c, "select id, name from images where id=?", row.get("image_id")));
		i.put("tags", rows(c, "select name, value from instance_tags where instance_id=?", row.get("id")));
		i.put("dnsAliases", rows(c, "select alias from dns_aliases where instance_id=?", row.get("id")));
		i.put("volumes", rows(c, "select id, name, size, status from volumes where instance_id=? order by name", row.get("id")));
		return i;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> createInstance(Connection c, String account, Map<String, Object> req) throws Exception {
		Map<String, Object> project = found(one(c, "select id from projects where account_id=? and (id=? or name=?)", account,
				field(req, "project", "id"), field(req, "project", "name")));
		Map<String, Object> subproject = found(one(c, "select id from subprojects where project_id=? and (id=? or name=?)", project.get("id"),
				field(req, "subproject", "id"), field(req, "subproject", "name")));
		Map<String, Object> tier = found(one(c, "select id from tiers where subproject_id=? and (id=? or lower(name)=lower(?))", subproject.get("id"),
				field(req, "tier", "id"), field(req, "tier", "name")));
		Map<String, Object> size = found(one(c, "select * from sizes where name=?", req.get("size")));
		found(one(c, "select id from images where id=?", field(req, "image", "id")));
		int n = ((Number) one(c, "select count(*) n from instances").get("n")).intValue() + 1;
		String id = "instance-" + UUID.randomUUID();
		String name = (String) req.get("name");
		exec(c, "insert into instances (id, name, project_id, subproject_id, tier_id, size, site, image_id, dns, ip, cpu, memory, user_init) "
				+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?)", id, name, project.get("id"), subproject.get("id"), tier.get("id"), req.get("size"),
				req.get("site"), field(req, "image", "id"), name.toLowerCase() + "." + req.get("site") + ".cloud.example",
				"10.100." + (n / 250) + "." + (n % 250 + 1), size.get("cpu"), size.get("memory"), req.get("userInit"));
		if (req.get("tags") != null) {
			for (Map<String, Object> tag : (List<Map<String, Object>>) req.get("tags"))
				exec(c, "insert into instance_tags values (?,?,?)", id, tag.get("name"), tag.get("value"));
		}
		if (req.get("dnsAliases") != null) {
			for (Map<String, Object> alias : (List<Map<String, Object>>) req.get("dnsAliases"))
				exec(c, "insert into dns_aliases values (?,?)", id, alias.get("alias") != null ? alias.get("alias") : alias.get("hostname") + "." + alias.get("domain"));
		}
		event(c, id, "create requested");
		event(c, id, "provisioning");
		event(c, id, "provision complete");
		return instance(c, one(c, "select * from instances where id=?", id));
	}

	private long lastEvent = 0;

	// events carry distinct times, in the order they happen
	private void event(Connection c, String instanceId, String message) throws Exception {
		lastEvent = Math.max(System.currentTimeMillis(), lastEvent + 1);
		exec(c, "insert into events (instance_id, eventType, message, timestamp) values (?,?,?,?)", instanceId, "INFO", message, lastEvent);
	}

	@SuppressWarnings("unchecked")
	private static Object field(Map<String, Object> req, String object, String key) {
		return req.get(object) instanceof Map ? ((Map<String, Object>) req.get(object)).get(key) : null;
	}

	private static Map<String, Object> ref(Object id, Object name) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", id);
		if (name != null)
			m.put("name", name);
		return m;
	}

	private static Map<String, Object> found(Map<String, Object> row) throws Reply {
		if (row == null)
			throw new Reply(404, "not found");
		return row;
	}

	private static Map<String, Object> one(Connection c, String sql, Object... args) throws Exception {
		List<Map<String, Object>> rows = rows(c, sql, args);
		return rows.size() > 0 ? rows.get(0) : null;
	}

	private static List<Map<String, Object>> rows(Connection c, String sql, Object... args) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					for (int i = 1; i <= md.getColumnCount(); i++)
						row.put(md.getColumnLabel(i), rs.getObject(i) instanceof java.math.BigDecimal ? ((java.math.BigDecimal) rs.getObject(i)).intValue() : rs.getObject(i));
					rows.add(row);
				}
			}
		}
		return rows;
	}

	private static void exec(Connection c, String sql, Object... args) throws Exception {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ps.executeUpdate();
		}
	}
}
