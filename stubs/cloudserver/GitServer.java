/*
 * Stand-in for the git server that holds build repositories (cbc -c http://.../x.git --cloud-build clones one and
 * pushes output.txt back): git's own http-backend (CGI) behind a small HTTP server on loopback, serving the bare
 * repositories under a folder, with the Basic credentials CloudToolV2 passes (git-user / GIT_PASSWORD_PLACEHOLDER).
 * Start: java -cp ... cloudserver.GitServer <port> <folder of bare repositories>
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public class GitServer {

	private static final String CREDENTIALS = "Basic " + Base64.getEncoder().encodeToString("git-user:GIT_PASSWORD_PLACEHOLDER".getBytes(StandardCharsets.UTF_8));

	private final HttpServer server;
	private final File root;

	public GitServer(int port, File root) throws Exception {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws Exception {
		GitServer git = new GitServer(Integer.parseInt(args[0]), new File(args[1])).start();
		System.out.println("git stand-in on http://localhost:" + git.getPort() + "/ serving " + args[1]);
	}

	public GitServer start() {
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) {
		try {
			if (!CREDENTIALS.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"git\"");
				ex.sendResponseHeaders(401, -1);
				ex.close();
				return;
			}
			ProcessBuilder pb = new ProcessBuilder("git", "http-backend");
			Map<String, String> env = pb.environment();
			env.put("GIT_PROJECT_ROOT", root.getCanonicalPath());
			// Without GIT_HTTP_EXPORT_ALL, git http-backend serves only repositories that contain
			// a git-daemon-export-ok file. With it, every repository under the root is served.
			env.put("GIT_HTTP_EXPORT_ALL", "1");
			env.put("REMOTE_USER", "git-user");
			env.put("REMOTE_ADDR", "127.0.0.1");
			env.put("REQUEST_METHOD", ex.getRequestMethod());
			env.put("PATH_INFO", ex.getRequestURI().getPath());
			env.put("QUERY_STRING", ex.getRequestURI().getRawQuery() != null ? ex.getRequestURI().getRawQuery() : "");
			for (String[] h : new String[][] {{"Content-Type", "CONTENT_TYPE"}, {"Content-Encoding", "HTTP_CONTENT_ENCODING"}, {"Git-Protocol", "GIT_PROTOCOL"}}) {
				if (ex.getRequestHeaders().getFirst(h[0]) != null)
					env.put(h[1], ex.getRequestHeaders().getFirst(h[0]));
			}
			Process p = pb.start();
			try (OutputStream in = p.getOutputStream()) {
				ex.getRequestBody().transferTo(in);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream is = p.getInputStream()) {
				is.transferTo(out);
			}
			p.waitFor();

			// CGI answer: header lines, an empty line, the body
			byte[] cgi = out.toByteArray();
			int start = 0, code = 200;
			while (start < cgi.length) {
				int end = start;
				while (cgi[end] != '\n')
					end++;
				String line = new String(cgi, start, end - start, StandardCharsets.ISO_8859_1).trim();
				start = end + 1;
				if (line.length() == 0)
					break;
				String[] header = line.split(":\\s*", 2);
				if ("Status".equalsIgnoreCase(header[0]))
					code = Integer.parseInt(header[1].substring(0, 3));
				else
					ex.getResponseHeaders().add(header[0], header[1]);
			}
			System.out.println("gitserver: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
			ex.sendResponseHeaders(code, cgi.length - start == 0 ? -1 : cgi.length - start);
			ex.getResponseBody().write(cgi, start, cgi.length - start);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ex.close();
	}
}
