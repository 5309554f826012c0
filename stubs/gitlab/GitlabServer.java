/* Stand-in for the GitLab server's REST API (/api/v4) that com.sollanix.util.git.GitlabAPI calls: groups, projects,
 * branches, repository files and tree (X-Next-Page paging), project and group variables, pipeline schedules with their
 * variables and play, triggers, runners, protected branches and pipelines, kept in memory. Plain HTTP on loopback;
 * every call but the trigger must carry "Authorization: Bearer <token>" with a token given at start.
 * Start: java gitlab.GitlabServer <port> <token>...   then GITLAB_HOST_URL=http://localhost:<port>/ */
package gitlab;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class GitlabServer implements HttpHandler {
	private static final ObjectMapper JSON = new ObjectMapper();
	// collections answered as plain stores: POST adds, GET lists, PUT .../{key} updates
	private static final String STORES = "(projects|groups)/\\d+/variables|projects/\\d+/(triggers|runners|pipeline_schedules|pipeline_schedules/\\d+/variables)";

	private final HttpServer server;
	private final Set<String> tokens = new HashSet<String>();
	private final Map<String, Map<String, Map<String, Object>>> store = new HashMap<String, Map<String, Map<String, Object>>>(); // collection path -> id -> object
	private final Map<String, TreeMap<String, String>> repos = new HashMap<String, TreeMap<String, String>>(); // "projectId/branch" -> file path -> base64 content
	private int nextId = 1;

	public GitlabServer(int port, String... tokens) throws IOException {
		this.tokens.addAll(Arrays.asList(tokens));
		System.setProperty("sun.net.httpserver.nodelay", "true"); // no 40 ms wait on each answer
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/v4/", this);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		GitlabServer gitlab = new GitlabServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("GitLab stand-in on http://localhost:" + gitlab.getPort() + "/");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	// one kept collection, e.g. "projects/1/variables" or "groups/2/variables"
	public synchronized Map<String, Map<String, Object>> get(String path) {
		return store.computeIfAbsent(path, k -> new LinkedHashMap<String, Map<String, Object>>());
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath().substring("/api/v4/".length());
		String method = ex.getRequestMethod();
		String[] s = path.split("/");
		Map<String, Object> args = new HashMap<String, Object>(form(ex.getRequestURI().getRawQuery()));
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (body.startsWith("{"))
			args.putAll(JSON.readValue(body, Map.class));
		else
			args.putAll(form(body));
		Object out = null;
		int code = "POST".equals(method) ? 201 : 200;
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		// GitLab also takes a token in the PRIVATE-TOKEN header; this stub accepts only the Bearer
		// form and answers any other request with 401.
		if (!path.matches("projects/\\d+/trigger/pipeline") && (auth == null || !tokens.contains(auth.replace("Bearer ", "")))) {
			code = 401;
			out = message("401 Unauthorized");
		} else if (s.length > 1 && !get(s[0]).containsKey(s[1])) {
			code = 404;
			out = message("404 " + (s[0].equals("groups") ? "Group" : "Project") + " Not Found");
		} else if (path.matches("groups|projects") && method.equals("GET")) {
			List<Object> found = new ArrayList<Object>();
			for (Map<String, Object> item : get(s[0]).values()) {
				String text = (item.get("name") + " " + item.get(s[0].equals("groups") ? "full_path" : "path_with_namespace")).toLowerCase();
				if (args.get("search") == null || text.contains(((String) args.get("search")).toLowerCase()))
					found.add(item);
			}
			out = found;
		} else if (path.matches("groups|projects")) {
			out = create(s[0], args);
			if (out == null) {
				code = 400;
				out = message("Failed to save " + s[0] + " {:path=>[\"has already been taken\"]}");
			}
		} else if (path.matches("projects/\\d+") && method.equals("PUT")) {
			get("projects").get(s[1]).putAll(args);
			out = get("projects").get(s[1]);
		} else if (path.matches(STORES + "|.*/variables/[^/]+")) {
			String key = s[s.length - 2].equals("variables") ? s[s.length - 1] : null;
			Map<String, Map<String, Object>> items = get(key == null ? path : path.substring(0, path.lastIndexOf('/')));
			if (method.equals("GET")) {
				out = new ArrayList<Object>(items.values());
			} else if (method.equals("PUT") && items.containsKey(key)) {
				items.get(key).putAll(args);
				out = items.get(key);
			} else if (method.equals("POST") && !items.containsKey(args.get("key"))) {
				args.remove("token");
				String id = args.containsKey("key") ? (String) args.get("key") : args.containsKey("runner_id") ? (String) args.get("runner_id") : "" + nextId++;
				if (!args.containsKey("key"))
					args.put("id", Integer.valueOf(id));
				if (s[2].equals("triggers"))
					args.put("token", "glptt-" + UUID.randomUUID().toString().replace("-", ""));
				items.put(id, args);
				out = args;
			} else {
				code = method.equals("PUT") ? 404 : 400;
				out = message(method.equals("PUT") ? "404 Variable Not Found" : "{:key=>[\"has already been taken\"]}");
			}
		} else if (path.matches("projects/\\d+/repository/branches")) {
			if (method.equals("GET")) {
				List<Object> branches = new ArrayList<Object>();
				for (String name : repos.keySet()) {
					if (name.startsWith(s[1] + "/"))
						branches.add(branch(s[1], name.substring(s[1].length() + 1)));
				}
				out = branches;
			} else if (repos.containsKey(s[1] + "/" + args.get("ref"))) {
				repos.put(s[1] + "/" + args.get("branch"), new TreeMap<String, String>(repos.get(s[1] + "/" + args.get("ref"))));
				out = branch(s[1], (String) args.get("branch"));
			} else {
				code = 400;
				out = message("Invalid reference name: " + args.get("ref"));
			}
		} else if (path.matches("projects/\\d+/repository/files/.+")) {
			String file = URLDecoder.decode(path.substring(path.indexOf("/files/") + 7), StandardCharsets.UTF_8);
			String branch = s[1] + "/" + (method.equals("GET") ? args.get("ref") : args.get("branch"));
			TreeMap<String, String> repo = repos.get(branch);
			if (method.equals("GET") && repo != null && repo.containsKey(file)) {
				byte[] content = Base64.getDecoder().decode(repo.get(file));
				// The answer lacks blob_id, commit_id and last_commit_id, which GitLab includes
				// for a file.
				out = map("file_name", file.substring(file.lastIndexOf('/') + 1), "file_path", file, "size", content.length, "encoding", "base64", "content", repo.get(file), "ref", args.get("ref"));
			} else if (method.equals("POST") && (repo != null || !repos.keySet().stream().anyMatch(b -> b.startsWith(s[1] + "/"))) && (repo == null || !repo.containsKey(file))) {
				String content = (String) args.get("content");
				repos.computeIfAbsent(branch, k -> new TreeMap<String, String>()).put(file, "base64".equals(args.get("encoding")) ? content : Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)));
				out = map("file_path", file, "branch", args.get("branch"));
			} else {
				code = method.equals("GET") ? 404 : 400;
				out = message(method.equals("GET") ? "404 File Not Found" : "A file with this name already exists");
			}
		} else if (path.matches("projects/\\d+/repository/tree")) {
			// Without ref this stub falls back to main, whereas GitLab uses the project's default
			// branch.
			String ref = args.get("ref") == null ? "main" : (String) args.get("ref");
			String dir = args.get("path") == null || "".equals(args.get("path")) ? "" : args.get("path") + "/";
			TreeMap<String, Map<String, Object>> tree = new TreeMap<String, Map<String, Object>>();
			for (String file : repos.getOrDefault(s[1] + "/" + ref, new TreeMap<String, String>()).keySet()) {
				for (int i = file.indexOf('/'); i >= 0; i = file.indexOf('/', i + 1))
					tree.put(file.substring(0, i), map("name", file.substring(file.lastIndexOf('/', i - 1) + 1, i), "type", "tree", "path", file.substring(0, i), "mode", "040000"));
				// Entries have no id, unlike GitLab, which gives each tree entry its object id.
				tree.put(file, map("name", file.substring(file.lastIndexOf('/') + 1), "type", "blob", "path", file, "mode", "100644"));
			}
			List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
			for (String item : tree.keySet()) {
				if (item.startsWith(dir) && ("true".equals(args.get("recursive")) || item.indexOf('/', dir.length()) < 0))
					items.add(tree.get(item));
			}
			int page = args.get("page") == null ? 1 : Integer.parseInt((String) args.get("page"));
			int perPage = args.get("per_page") == null ? 20 : Integer.parseInt((String) args.get("per_page"));
			out = items.subList(Math.min(items.size(), (page - 1) * perPage), Math.min(items.size(), page * perPage));
			ex.getResponseHeaders().add("X-Next-Page", page * perPage < items.size() ? "" + (page + 1) : "");
			ex.getResponseHeaders().add("X-Total", "" + items.size());
		} else if (path.matches("projects/\\d+/protected_branches/.+") && method.equals("DELETE")) {
			code = get("projects/" + s[1] + "/protected_branches").remove(s[3]) == null ? 404 : 204;
			out = code == 404 ? message("404 Not found") : null;
		} else if (path.matches("projects/\\d+/pipeline_schedules/\\d+/play") && get("projects/" + s[1] + "/pipeline_schedules").containsKey(s[3])) {
			Map<String, Object> schedule = get("projects/" + s[1] + "/pipeline_schedules").get(s[3]);
			Map<String, Object> variables = new HashMap<String, Object>();
			for (Map<String, Object> variable : get(path.replace("/play", "/variables")).values())
				variables.put((String) variable.get("key"), variable.get("value"));
			out = pipeline(s[1], (String) schedule.get("ref"), "schedule", variables);
			if (out instanceof Map) {
				schedule.put("last_pipeline", out);
				out = message("201 Created");
			}
		} else if (path.matches("projects/\\d+/trigger/pipeline") && method.equals("POST")) {
			Map<String, Object> variables = new HashMap<String, Object>();
			for (String key : args.keySet()) {
				if (key.startsWith("variables["))
					variables.put(key.substring(10, key.length() - 1), args.get(key));
			}
			out = message("404 Not Found");
			for (Map<String, Object> trigger : get("projects/" + s[1] + "/triggers").values()) {
				if (trigger.get("token").equals(args.get("token")))
					out = pipeline(s[1], (String) args.get("ref"), "trigger", variables);
			}
		} else if (path.matches("projects/\\d+/pipelines/\\d+") && get("projects/" + s[1] + "/pipelines").containsKey(s[3])) {
			out = status(s[1], get("projects/" + s[1] + "/pipelines").get(s[3]));
		} else {
			code = 404;
			out = message("404 Not Found");
		}
		// a pipeline refused by play or trigger comes back as a message
		if (out instanceof Map && ((Map) out).size() == 1 && ((Map) out).containsKey("message") && !"201 Created".equals(((Map) out).get("message")) && code < 300)
			code = ((String) ((Map) out).get("message")).startsWith("404") ? 404 : 400;
		byte[] bytes = out == null ? new byte[0] : JSON.writeValueAsBytes(out);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	// a group under its parent, or a project in its group, with main (and its README) when asked
	private Map<String, Object> create(String kind, Map<String, Object> args) {
		String id = "" + nextId++;
		Map<String, Object> item = map("id", Integer.valueOf(id), "name", args.get("name"), "description", args.get("description"));
		if (kind.equals("groups")) {
			Map<String, Object> parent = args.get("parent_id") == null ? null : get("groups").get(args.get("parent_id").toString());
			item.put("path", args.get("path"));
			item.put("parent_id", parent == null ? null : parent.get("id"));
			item.put("full_path", (parent == null ? "" : parent.get("full_path") + "/") + args.get("path"));
		} else {
			Map<String, Object> group = get("groups").get(String.valueOf(args.get("namespace_id")));
			item.put("path", ((String) args.get("name")).toLowerCase().replace(' ', '-'));
			item.put("namespace", group);
			item.put("path_with_namespace", (group == null ? "root" : group.get("full_path")) + "/" + item.get("path"));
			item.put("default_branch", "main");
			if ("true".equals(args.get("initialize_with_readme"))) {
				repos.put(id + "/main", new TreeMap<String, String>(Map.of("README.md", Base64.getEncoder().encodeToString(("# " + args.get("name") + "\n").getBytes(StandardCharsets.UTF_8)))));
				get("projects/" + id + "/protected_branches").put("main", map("name", "main"));
			}
		}
		String key = kind.equals("groups") ? "full_path" : "path_with_namespace";
		for (Map<String, Object> other : get(kind).values()) {
			if (other.get(key).equals(item.get(key)))
				return null;
		}
		get(kind).put(id, item);
		return item;
	}

	private Map<String, Object> branch(String projectId, String name) {
		return map("name", name, "default", name.equals(get("projects").get(projectId).get("default_branch")), "protected", get("projects/" + projectId + "/protected_branches").containsKey(name));
	}

	// a pipeline on an existing branch holding .gitlab-ci.yml
	private Object pipeline(String projectId, String ref, String source, Map<String, Object> variables) {
		TreeMap<String, String> repo = repos.get(projectId + "/" + ref);
		if (repo == null || !repo.containsKey(".gitlab-ci.yml"))
			return message(repo == null ? "Reference not found" : "Missing CI config file");
		String id = "" + nextId++;
		Map<String, Object> pipeline = map("id", Integer.valueOf(id), "project_id", Integer.valueOf(projectId), "ref", ref, "source", source, "variables", variables, "created", System.currentTimeMillis());
		get("projects/" + projectId + "/pipelines").put(id, pipeline);
		return status(projectId, pipeline);
	}

	// pending without a runner; with one it runs for two seconds and succeeds
	private Map<String, Object> status(String projectId, Map<String, Object> pipeline) {
		boolean running = System.currentTimeMillis() - (Long) pipeline.get("created") < 2000;
		// The status comes from the clock and the runner list alone: GitLab runs the jobs of
		// .gitlab-ci.yml on runners and reports their real outcome, which may also be failed or
		// canceled.
		pipeline.put("status", get("projects/" + projectId + "/runners").isEmpty() ? "pending" : running ? "running" : "success");
		return pipeline;
	}

	private static Map<String, Object> message(String text) {
		return map("message", text);
	}

	private static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2)
			map.put((String) keyValues[i], keyValues[i + 1]);
		return map;
	}

	private static Map<String, String> form(String text) {
		Map<String, String> args = new HashMap<String, String>();
		if (text != null && text.length() > 0) {
			for (String pair : text.split("&")) {
				String[] kv = pair.split("=", 2);
				args.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return args;
	}
}
