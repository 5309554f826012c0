/*
 * Converts between JSON text and maps or lists with one shared Jackson mapper, builds URL-encoded
 * argument strings, and sends HTTP requests. Every execute*Command overload ends in
 * executeCommand, which fills a ResponseCode with the status, message, headers and body. The
 * overloads without a ResponseCode create a throwaway one, so their callers see only the body or
 * null.
 */
package com.sollanix.util.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class RESTUtil {

	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Set disableBlindSSLSocket before a call to keep the connection's default HTTPS settings;
	 * after the call, mesage holds the exception text if the request failed.
	 */
	public static class ResponseCode {
		public int code;
		public String mesage;
		public String content;
		public byte[] data;
		public boolean disableBlindSSLSocket;
		/**
		 * One value per header name; for a repeated header getHeaderField gives the last one.
		 */
		public Map<String, String> headers = new HashMap<String, String>();
	}

	/**
	 * Invalid text, or JSON that is not an object such as "[1]", gives a new empty map; the text
	 * "null" gives null.
	 */
	public static Map<String, Object> jsonToObjectMap(String json) {
		try {
			return mapper.readValue(json, new TypeReference<Map<String, Object>>() {});
		} catch (Exception e) {
			return new HashMap<String, Object>();
		}
	}

	public static List<Map<String, Object>> jsonArrayToMapList(String json) {
		try {
			return mapper.readValue(json, new TypeReference<List<Map<String, Object>>>() {});
		} catch (Exception e) {
			return new ArrayList<Map<String, Object>>();
		}
	}

	public static Map<String, String> jsonToMap(String json) {
		try {
			return mapper.readValue(json, new TypeReference<Map<String, String>>() {});
		} catch (Exception e) {
			return new HashMap<String, String>();
		}
	}

	public static String mapToJson(Map<String, String> map) {
		return mapObjectsToJson((Map) map);
	}

	public static String mapObjectsToJson(Map<String, Object> map) {
		try {
			return mapper.writeValueAsString(map);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Skips null values and joins the rest in map order: {a="1 2", b=null, c="x&y"} gives
	 * "a=1+2&c=x%26y".
	 */
	public static String mapToArgs(Map<String, String> args) {
		String result = "";
		for (Map.Entry<String, String> arg : args.entrySet()) {
			if (arg.getValue() != null) {
				if (result.length() > 0)
					result += "&";
				result += URLEncoder.encode(arg.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(arg.getValue(), StandardCharsets.UTF_8);
			}
		}
		return result;
	}

	public static String executeGETCommand(String url, String query, String form, Map<String, String> headers) {
		return executeGETCommand(url, query, form, headers, new ResponseCode());
	}

	public static String executeGETCommand(String url, String query, String form, Map<String, String> headers, ResponseCode rc) {
		return executeCommand("GET", url, query, form, null, headers, rc);
	}

	public static String executePOSTCommand(String url, String body, String form, Map<String, String> headers) {
		return executePOSTCommand(url, body, form, headers, new ResponseCode());
	}

	public static String executePOSTCommand(String url, String body, String form, Map<String, String> headers, ResponseCode rc) {
		return executeCommand("POST", url, null, form, body, headers, rc);
	}

	public static String executeDELETECommand(String url, String query, String form, Map<String, String> headers) {
		return executeDELETECommand(url, query, form, headers, new ResponseCode());
	}

	public static String executeDELETECommand(String url, String query, String form, Map<String, String> headers, ResponseCode rc) {
		return executeCommand("DELETE", url, query, form, null, headers, rc);
	}

	public static String executePUTCommand(String url, String body, String form, Map<String, String> headers, ResponseCode rc) {
		return executeCommand("PUT", url, null, form, body, headers, rc);
	}

	// query and form parameters go on the URL, the body is sent as given; the caller sets Content-Type.
	// A status above 299 returns null: the body, code and message are in rc.
	private static String executeCommand(String method, String url, String query, String form, String body, Map<String, String> headers, ResponseCode rc) {
		String result = null;
		try {
			for (String args : new String[] {query, form}) {
				if (args != null && args.length() > 0)
					url += (url.contains("?") ? "&" : "?") + args;
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Set on this connection only, so other HTTPS connections of the JVM keep their own
			// factory and host name check.
			if (conn instanceof HttpsURLConnection && !rc.disableBlindSSLSocket) {
				((HttpsURLConnection) conn).setSSLSocketFactory(BlindSSLSocketFactory.blindFactory);
				((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
			}
			conn.setRequestMethod(method);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet())
					conn.setRequestProperty(header.getKey(), header.getValue());
			}
			if (body != null) {
				conn.setDoOutput(true);
				try (OutputStream os = conn.getOutputStream()) {
					os.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			rc.code = conn.getResponseCode();
			rc.mesage = conn.getResponseMessage();
			// The status line is listed under a null key and is skipped.
			for (String name : conn.getHeaderFields().keySet())
				if (name != null) rc.headers.put(name, conn.getHeaderField(name));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// getInputStream throws for a status of 400 or more, so any status above 299 reads the
			// error stream, which can be null when there is no body.
			try (InputStream is = rc.code > 299 ? conn.getErrorStream() : conn.getInputStream()) {
				if (is != null)
					is.transferTo(bos);
			}
			rc.data = bos.toByteArray();
			rc.content = new String(rc.data, StandardCharsets.UTF_8);
			// A 204 gives the empty string, not null, so success stays distinct from failure.
			if (rc.code <= 299)
				result = rc.content;
			else
				System.out.println(method + " " + url + " returned " + rc.code + " " + rc.mesage);
		} catch (Exception e) {
			// On a bad URL or a connection failure, result stays null; if no status was read,
			// rc.code keeps its earlier value, which is 0 for a new ResponseCode.
			rc.mesage = e.toString();
			e.printStackTrace();
		}
		return result;
	}
}
