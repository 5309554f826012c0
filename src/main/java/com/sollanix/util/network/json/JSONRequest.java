/*
 * Builds an authenticated JSON REST call whose parameters are the entries of this map itself. Each
 * public verb method makes a fresh header map with a bearer Authorization header. It passes url,
 * headers and this map to a protected helper. The helper has RESTUtil encode the map as a JSON
 * body (POST, PUT) or a query string (GET, DELETE), runs the request and parses the reply back
 * into maps. The boolean variants choose between a reply read as a JSON array and a single object
 * wrapped in a one-element list.
 */
package com.sollanix.util.network.json;

import com.sollanix.util.network.RESTUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class JSONRequest extends HashMap {

	private String url = null;
	private String bearer = null;

	public JSONRequest(String url, String bearer) {
		this.url = url;
		this.bearer = bearer;
	}

	/**
	 * Example: bearer "tok" gives the single entry Authorization -> "Bearer tok", while a null
	 * bearer gives "Bearer null" by string concatenation.
	 */
	private Map<String, String> createBearerHeader(String bearer) {
		Map headers = new HashMap();
		headers.put("Authorization", "Bearer " + bearer);
		return headers;
	}

	public Map<String, Object> post() {
		Map headers = createBearerHeader(bearer);
		// The reply is parsed as one JSON object.
		return RESTUtil.jsonToObjectMap(jsonPost(url, headers, this));
	}

	/**
	 * An existing entry with the same tag is replaced; returning this lets calls be chained.
	 */
	public JSONRequest add(String tag, String attribute) {
		put(tag,attribute);
		return this;
	}

	/**
	 * With debug true the reply is parsed as a JSON array, one map per element; with false the
	 * request goes through post(), whose single object becomes the only element of the list.
	 */
	public List<Map<String, Object>> post(boolean debug) {
		Map headers = createBearerHeader(bearer);
		List<Map<String, Object>> list = null;
		if (debug) {
			list = jsonPostList(url, headers, this);
		} else {
			list = new ArrayList();
			list.add(post());
		}
		return list;
	}

	protected String jsonPost(String url, Map<String, String> headers, Map<String, String> args) {
		String response = null;

		String jsonObj = RESTUtil.mapToJson(args);
		// Content-Type is added to the caller's header map, so the map passed in is changed.
		headers.put("Content-Type", "application/json");
		RESTUtil.ResponseCode result = new RESTUtil.ResponseCode();
		result.disableBlindSSLSocket = true;
		response = RESTUtil.executePOSTCommand(url, jsonObj, null, headers, result);
		// For any status above 299, result.content is printed and returned in place of what
		// executePOSTCommand gave, so the caller parses the error body.
		if (result.code > 299) {
			System.out.println(result.content);
			response = result.content;
		}
		return response;
	}

	protected Map<String, Object> jsonGet(String url, Map<String, String> headers, Map<String, String> args) {
		String response = null;

		String query = RESTUtil.mapToArgs(args);
		RESTUtil.ResponseCode result = new RESTUtil.ResponseCode();
		result.disableBlindSSLSocket = true;
		response = RESTUtil.executeGETCommand(url, query, null, headers, result);
		Map map = RESTUtil.jsonToObjectMap(response);
		return map;
	}

	protected List<Map<String, Object>> jsonPostList(String url, Map<String, String> headers, Map<String, String> args) {
		String response = null;

		String jsonObj = RESTUtil.mapToJson(args);
		headers.put("Content-Type", "application/json");
		RESTUtil.ResponseCode result = new RESTUtil.ResponseCode();
		result.disableBlindSSLSocket = true;
		response = RESTUtil.executePOSTCommand(url, jsonObj, null, headers, result);
		if (result.code > 299) {
			System.out.println(result.content);
			response = result.content;
		}
		return RESTUtil.jsonArrayToMapList(response);
	}

	protected List<Map<String, Object>> jsonGetList(String url, Map<String, String> headers, Map<String, String> args) {
		String response = null;

		String query = RESTUtil.mapToArgs(args);
		RESTUtil.ResponseCode result = new RESTUtil.ResponseCode();
		result.disableBlindSSLSocket = true;
		response = RESTUtil.executeGETCommand(url, query, null, headers, result);
		// Response headers are copied into the caller's header map; get(boolean, Map) relies on
		// this to hand them back.
		headers.putAll(result.headers);
		return RESTUtil.jsonArrayToMapList(response);
	}

	protected Map<String, String> jsonDelete(String url, Map<String, String> headers, Map<String, String> args) {
		String response = null;

		String query = RESTUtil.mapToArgs(args);
		RESTUtil.ResponseCode result = new RESTUtil.ResponseCode();
		result.disableBlindSSLSocket = true;
		response = RESTUtil.executeDELETECommand(url, query, null, headers, result);

		return RESTUtil.jsonToMap(response);
	}	

	protected Map<String, Object> jsonPut(String url, Map<String, String> headers, Map<String, String> args) {
		String response = null;

		String jsonObj = RESTUtil.mapToJson(args);
		headers.put("Content-Type", "application/json");
		RESTUtil.ResponseCode result = new RESTUtil.ResponseCode();
		result.disableBlindSSLSocket = true;
		response = RESTUtil.executePUTCommand(url, jsonObj, null, headers, result);
		// Unlike jsonPost, the error body is only printed, and the value parsed is still the one
		// returned by executePUTCommand.
		if (result.code > 299) {
			System.out.println(result.content);
		}				
		return RESTUtil.jsonToObjectMap(response);
	}	

	public Map<String, Object> get() {
		Map headers = createBearerHeader(bearer);
		return jsonGet(url, headers, this);
	}

	public List<Map<String, Object>> get(boolean debug) {
		return get(debug, null);
	}

	/**
	 * A non-null sendHeaders receives the header map: with debug true that is Authorization plus
	 * the response headers copied in by jsonGetList, and with false only Authorization, since
	 * get() builds its own header map.
	 */
	public List<Map<String, Object>> get(boolean debug, Map<String, String> sendHeaders) {
		Map headers = createBearerHeader(bearer);

		List<Map<String, Object>> list = null;
		if (debug) {
			list = jsonGetList(url, headers, this);

			if (sendHeaders != null) {
				sendHeaders.putAll(headers);
			}
		} else {
			if (sendHeaders != null) {
				sendHeaders.putAll(headers);
			}

			list = new ArrayList();
			list.add(get());
		}
		return list;
	}

	public Map<String, String> delete() {
		Map headers = createBearerHeader(bearer);
		return jsonDelete(url, headers, this);
	}

	public Map<String, Object> put() {
		Map headers =  createBearerHeader(bearer);
		return jsonPut(url, headers, this);
	}

	/**
	 * Entries with keys already present are overwritten by those in map.
	 */
	public JSONRequest add(HashMap<String, String> map) {
		putAll(map);
		return this;
	}
}
