package com.sollanix.util.network;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class NetUtilTest {

	@Test
	public void downloadsFileWithSessionCookie() throws Exception {
		// Port 0 lets the system pick a free port, which the URL then reads back from
		// getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/folder/", exchange -> {
			// The body echoes the query and Cookie header, so the asserts show downloadHTTPContent
			// kept the query and sent the given headers.
			byte[] body = ("config.version = \"8\"\n" + exchange.getRequestURI().getQuery() + "\n" + exchange.getRequestHeaders().getFirst("Cookie")).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Map headers = new HashMap();
			headers.put("Cookie", "vmware_soap_session=\"abc\"");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int count = NetUtil.downloadHTTPContent("http://127.0.0.1:" + server.getAddress().getPort() + "/folder/web01/web01.vmx?dcPath=RC&dsName=DS1", headers, out);
			String content = out.toString(StandardCharsets.UTF_8);
			assertEquals("config.version = \"8\"\ndcPath=RC&dsName=DS1\nvmware_soap_session=\"abc\"", content);
			// Characters equal bytes only because the body is ASCII.
			assertEquals(content.length(), count);
		} finally {
			server.stop(0);
		}
	}
}
