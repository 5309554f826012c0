package com.sollanix.util.network;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class NetUtil {

	// GET the url with the given request headers and copy the body to out; returns the number of bytes copied
	public static int downloadHTTPContent(String url, Map headers, OutputStream out) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		setHeaders(conn, headers);
		int count = 0;
		InputStream in = conn.getInputStream();
		byte[] buf = new byte[8192];
		int len = 0;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
			count += len;
		}
		in.close();
		return count;
	}

	// PUT length bytes of in to the url with basic authentication; returns the HTTP status
	public static int putSecureHTTPContent(String user, String password, String url, Map headers, InputStream in, long length) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("PUT");
		conn.setDoOutput(true);
		conn.setFixedLengthStreamingMode(length);
		conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		setHeaders(conn, headers);
		OutputStream out = conn.getOutputStream();
		in.transferTo(out);
		out.close();
		int status = conn.getResponseCode();
		System.out.println("PUT " + url + ": " + status);
		return status;
	}

	private static void setHeaders(HttpURLConnection conn, Map headers) {
		if (headers != null) {
			for (Object key : headers.keySet()) {
				conn.setRequestProperty(key.toString(), headers.get(key).toString());
			}
		}
	}

	// whether a TCP connection to host:port opens; quiet keeps the failure off the console
	public static boolean serverListening(String host, int port, boolean quiet) {
		try {
			new Socket(host, port).close();
			return true;
		} catch (Exception e) {
			if (!quiet) {
				System.out.println(host + ":" + port + " not listening: " + e.getMessage());
			}
			return false;
		}
	}

	// make every HttpsURLConnection of this JVM accept any certificate and host name
	public static void acceptAllCerts() {
		try {
			HttpsURLConnection.setDefaultSSLSocketFactory(BlindSSLSocketFactory.blindFactory);
			HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
