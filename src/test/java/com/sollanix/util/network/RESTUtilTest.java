package com.sollanix.util.network;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class RESTUtilTest {

	@Test
	public void parsesObjectsAndArraysWithIntegerNumbers() {
		Map<String, Object> project = RESTUtil.jsonToObjectMap("{\"id\":\"p1\",\"cpuLimit\":8,\"subprojects\":[{\"id\":\"s1\"}]}");
		// JSON whole numbers must come back as Integer, not Long or Double.
		assertEquals(Integer.valueOf(8), project.get("cpuLimit"));
		assertEquals("ArrayList", project.get("subprojects").getClass().getSimpleName());
		List<Map<String, Object>> list = RESTUtil.jsonArrayToMapList("[{\"id\":\"a\"},{\"id\":\"b\",\"size\":2}]");
		assertEquals(2, list.size());
		assertEquals(2, list.get(1).get("size"));
	}

	@Test
	public void badJsonGivesEmptyResult() {
		assertTrue(RESTUtil.jsonToObjectMap("not json").isEmpty());
		// null input gives an empty map, not an exception.
		assertTrue(RESTUtil.jsonToObjectMap(null).isEmpty());
		// An object where an array is expected gives an empty list.
		assertTrue(RESTUtil.jsonArrayToMapList("{\"id\":1}").isEmpty());
		assertTrue(RESTUtil.jsonToMap("[").isEmpty());
	}

	@Test
	public void errorStatusLeavesBodyAndCodeInResponseCode() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// getRawQuery keeps the encoding, so the message shows the space sent as + and the
			// null-valued page entry left out.
			byte[] body = ("{\"message\":\"no " + exchange.getRequestURI().getRawQuery() + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Map<String, String> args = new HashMap<String, String>();
			args.put("search", "team a");
			args.put("page", null);
			RESTUtil.ResponseCode rc = new RESTUtil.ResponseCode();
			String result = RESTUtil.executeGETCommand("http://127.0.0.1:" + server.getAddress().getPort() + "/groups",
					RESTUtil.mapToArgs(args), null, new HashMap<String, String>(), rc);
			// A 404 gives null; the code and body are only in rc.
			assertNull(result);
			assertEquals(404, rc.code);
			assertEquals("no search=team+a", RESTUtil.jsonToObjectMap(rc.content).get("message"));
		} finally {
			server.stop(0);
		}
	}
}
