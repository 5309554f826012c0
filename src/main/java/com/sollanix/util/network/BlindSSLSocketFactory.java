/*
 * Supplies TLS client sockets built on one SSLContext whose trust manager accepts every
 * certificate chain. The static block creates that context once when the class loads and stores
 * its socket factory in blindFactory. Each createSocket overload calls that factory, and RESTUtil
 * and NetUtil also install it on HTTPS connections. getDefault, the static method JNDI invokes on
 * the class named as its LDAP socket factory, returns a new wrapper each time, and every wrapper
 * shares the same factory.
 */
package com.sollanix.util.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

// SSL socket factory for JNDI (java.naming.ldap.factory.socket) that accepts any server certificate
public class BlindSSLSocketFactory extends SocketFactory {

	/**
	 * Stays null if building the context fails, after which every createSocket call throws
	 * NullPointerException.
	 */
	static SSLSocketFactory blindFactory = null;

	static {
		try {
			// Null key managers and a null SecureRandom let the installed providers supply their
			// defaults.
			SSLContext sc = SSLContext.getInstance("TLS");
			// an extended trust manager, so that the JDK adds no host name check of its own either
			sc.init(null, new TrustManager[] {new X509ExtendedTrustManager() {
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
				public void checkClientTrusted(X509Certificate[] certs, String authType) {}
				public void checkServerTrusted(X509Certificate[] certs, String authType) {}
				public void checkClientTrusted(X509Certificate[] certs, String authType, Socket socket) {}
				public void checkServerTrusted(X509Certificate[] certs, String authType, Socket socket) {}
				public void checkClientTrusted(X509Certificate[] certs, String authType, SSLEngine engine) {}
				public void checkServerTrusted(X509Certificate[] certs, String authType, SSLEngine engine) {}
			}}, null);
			blindFactory = sc.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static SocketFactory getDefault() {
		return new BlindSSLSocketFactory();
	}

	public Socket createSocket(String host, int port) throws IOException {
		return blindFactory.createSocket(host, port);
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		return blindFactory.createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return blindFactory.createSocket(host, port, localHost, localPort);
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return blindFactory.createSocket(address, port, localAddress, localPort);
	}
}
