/* Stand-in for the Mattermost chat server's REST API (https://chat.example/api/v4) that
 * com.sollanix.util.mattermost.MatterMostAPI calls: users, teams, channels, members, posts and files, kept in memory.
 * HTTPS on 127.0.0.2:443 (stubs/hosts maps chat.example there) with the self-made certificate beside this file, made with
 * keytool -genkeypair -keyalg EC -alias chat -dname CN=chat.example -validity 36500 -storepass changeit (the client accepts any).
 * A call acts as the user whose access token follows "Bearer " in its Authorization header.
 * Start in the project folder: java mattermost.MattermostServer <bot-token> <team> [email ...]
 * (each email's user is named as MatterMostAPI.toUserId names it: '@' becomes '-').
 * Tests: MattermostServer.start(), the seed calls addUser / addTeam / addFile and the reads getChannel / getMembers / getMessages. */
package mattermost;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MattermostServer implements HttpHandler {
	private static final ObjectMapper JSON = new ObjectMapper();
	private static MattermostServer running = null;

	private final Map<String, Map<String, Object>> users = new LinkedHashMap<String, Map<String, Object>>(); // id -> user
	private final Map<String, String> tokens = new HashMap<String, String>(); // access token -> user id
	private final Map<String, Map<String, Object>> teams = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> channels = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, Set<String>> members = new HashMap<String, Set<String>>(); // team or channel id -> user ids
	private final Map<String, Map<String, Object>> posts = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private long lastCreate = 0;

	// the one server of this JVM (port 443 of 127.0.0.2), started on first use
	public static synchronized MattermostServer start() throws Exception {
		if (running == null)
			running = new MattermostServer();
		return running;
	}

	private MattermostServer() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/mattermost/chat-example.p12")) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(store, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		System.setProperty("sun.net.httpserver.nodelay", "true"); // no 40 ms wait on each answer
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/api/v4/", this);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		MattermostServer chat = start();
		List<String> ids = new ArrayList<String>();
		ids.add(chat.addUser("autobuild", "autobuild@chat.example", args[0]));
		for (int i = 2; i < args.length; i++)
			ids.add(chat.addUser(args[i].replace("@", "-"), args[i], null));
		chat.addTeam(args[1], args[1], ids.toArray(new String[0]));
		System.out.println("Mattermost stand-in on https://chat.example/api/v4 (127.0.0.2:443), users " + chat.users.values());
	}

	// seed calls: a user (with an access token, or null), a team and its members; a user or team already there is kept
	public synchronized String addUser(String username, String email, String token) {
		for (Map<String, Object> user : users.values()) {
			if (user.get("username").equals(username))
				return (String) user.get("id");
		}
		Map<String, Object> user = create(users, "username", username, "email", email);
		if (token != null)
			tokens.put(token, (String) user.get("id"));
		return (String) user.get("id");
	}

	public synchronized String addTeam(String name, String displayName, String... userIds) {
		Map<String, Object> team = find(teams, "name", name, null);
		if (team == null)
			team = create(teams, "name", name, "display_name", displayName);
		members.computeIfAbsent((String) team.get("id"), k -> new LinkedHashSet<String>()).addAll(List.of(userIds));
		return (String) team.get("id");
	}

	public synchronized String addFile(byte[] data) {
		String id = newId();
		files.put(id, data);
		return id;
	}

	// read back: a channel by name, its member ids, its messages in the order posted
	public synchronized Map<String, Object> getChannel(String name) {
		return find(channels, "name", name, null);
	}

	public synchronized Set<String> getMembers(String channelId) {
		return members.get(channelId);
	}

	public synchronized List<String> getMessages(String channelId) {
		List<String> messages = new ArrayList<String>();
		for (Map<String, Object> post : posts.values()) {
			if (post.get("channel_id").equals(channelId))
				messages.add((String) post.get("message"));
		}
		return messages;
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/api/v4/".length());
		String method = ex.getRequestMethod();
		String[] s = path.split("/");
		byte[] body = ex.getRequestBody().readAllBytes();
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String me = auth == null ? null : tokens.get(auth.replace("Bearer ", ""));
		Object out = null;
		int code = method.equals("POST") ? 201 : 200;
		if (me == null) {
			code = 401;
			out = error("api.context.session_expired.app_error", "Invalid or expired session, please login again.", 401);
		} else if (path.equals("users/me")) {
			out = users.get(me);
		} else if (path.matches("users/[^/]+/teams")) {
			List<Object> found = new ArrayList<Object>();
			for (String teamId : teams.keySet()) {
				if (members.get(teamId).contains(s[1]))
					found.add(teams.get(teamId));
			}
			out = found;
		} else if (path.equals("users/usernames") || path.equals("users/ids")) {
			List<Object> found = new ArrayList<Object>();
			for (Object wanted : JSON.readValue(body, List.class)) {
				Map<String, Object> user = find(users, path.equals("users/ids") ? "id" : "username", wanted, null);
				if (user != null)
					found.add(user);
			}
			out = found;
		} else if (path.matches("teams/[^/]+/channels/name/[^/]+")) {
			out = find(channels, "name", s[4], s[1]);
		} else if (path.equals("channels") && method.equals("POST")) {
			Map<String, Object> args = JSON.readValue(body, Map.class);
			if (teams.containsKey(args.get("team_id")) && find(channels, "name", args.get("name"), (String) args.get("team_id")) == null) {
				Map<String, Object> channel = create(channels, "team_id", args.get("team_id"), "name", args.get("name"), "display_name", args.get("display_name"),
						"purpose", args.get("purpose"), "header", args.get("header"), "type", args.get("type"), "creator_id", me);
				members.put((String) channel.get("id"), new LinkedHashSet<String>(List.of(me)));
				out = channel;
			} else {
				code = 400;
				out = error("store.sql_channel.save_channel.exists.app_error", "A channel with that name already exists on the same team.", 400);
			}
		} else if (path.matches("channels/[^/]+/members") && method.equals("POST") && channels.containsKey(s[1])) {
			Map<String, Object> args = JSON.readValue(body, Map.class);
			if (users.containsKey(args.get("user_id"))) {
				members.get(s[1]).add((String) args.get("user_id"));
				out = map("channel_id", s[1], "user_id", args.get("user_id"), "roles", "channel_user");
			}
		} else if (path.equals("posts") && method.equals("POST")) {
			Map<String, Object> args = JSON.readValue(body, Map.class);
			if (channels.containsKey(args.get("channel_id"))) {
				Map<String, Object> post = create(posts, "channel_id", args.get("channel_id"), "user_id", me, "root_id", args.containsKey("root_id") ? args.get("root_id") : "", "message", args.get("message"));
				post.put("update_at", post.get("create_at"));
				out = post;
			}
		} else if (path.matches("channels/[^/]+/posts") && channels.containsKey(s[1])) {
			List<String> order = new ArrayList<String>();
			Map<String, Object> found = new LinkedHashMap<String, Object>();
			for (Map<String, Object> post : posts.values()) {
				if (post.get("channel_id").equals(s[1])) {
					order.add(0, (String) post.get("id"));
					found.put((String) post.get("id"), post);
				}
			}
			out = map("order", order, "posts", found);
		} else if (path.matches("channels/[^/]+") && method.equals("DELETE") && channels.remove(s[1]) != null) {
			out = map("status", "OK");
		} else if (path.matches("files/[^/]+") && files.containsKey(s[1])) {
			ex.sendResponseHeaders(200, files.get(s[1]).length);
			ex.getResponseBody().write(files.get(s[1]));
			ex.close();
			return;
		}
		if (out == null) {
			code = 404;
			out = error("app.not_found", "Unable to find the resource " + path + ".", 404);
		}
		byte[] bytes = JSON.writeValueAsBytes(out);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	// the item of items whose key holds value (within the team when teamId is given), or null
	private static Map<String, Object> find(Map<String, Map<String, Object>> items, String key, Object value, String teamId) {
		for (Map<String, Object> item : items.values()) {
			if (item.get(key).equals(value) && (teamId == null || teamId.equals(item.get("team_id"))))
				return item;
		}
		return null;
	}

	// a new item with a Mattermost id (26 letters and digits) and a creation time in milliseconds, unique and rising
	private Map<String, Object> create(Map<String, Map<String, Object>> items, Object... keyValues) {
		lastCreate = Math.max(System.currentTimeMillis(), lastCreate + 1);
		Map<String, Object> item = map("id", newId(), "create_at", lastCreate);
		item.putAll(map(keyValues));
		items.put((String) item.get("id"), item);
		return item;
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 26);
	}

	private static Map<String, Object> error(String id, String message, int status) {
		return map("id", id, "message", message, "status_code", status);
	}

	private static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2)
			map.put((String) keyValues[i], keyValues[i + 1]);
		return map;
	}
}
