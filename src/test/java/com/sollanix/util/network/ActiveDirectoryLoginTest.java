package com.sollanix.util.network;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

// L5: UnboundID's in-memory directory as the domain controller, LDAPS on 127.0.0.1:636 (dc1.ad.corp.example in stubs/hosts)
public class ActiveDirectoryLoginTest {

	private static final String USERS = "OU=Users,DC=ad,DC=corp,DC=example";
	private static InMemoryDirectoryServer dc = null;

	@BeforeAll
	public static void startDomainController() throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("DC=ad,DC=corp,DC=example");
		// a null schema turns off schema checking, so AD attributes such as sAMAccountName,
		// memberOf and directReports are accepted without definitions
		cfg.setSchema(null);
		ObjectPair<File, char[]> cert = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("dc1", "JKS");
		SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(cert.getFirst(), cert.getSecond(), "JKS", null), new TrustAllTrustManager());
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("LDAPS", InetAddress.getByName("127.0.0.1"), 636, ssl.createSSLServerSocketFactory(), null));
		// AD takes DOMAIN\sAMAccountName as the bind name
		cfg.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
				String name = request.getRequest().getBindDN();
				// "WSS-MASTER\" is 11 characters, so "WSS-MASTER\alice" becomes
				// "CN=alice,OU=Users,DC=ad,DC=corp,DC=example"; other bind names, such as the full
				// DN of svc-bind, pass unchanged
				if (name.startsWith("WSS-MASTER\\")) {
					request.setRequest(new SimpleBindRequest("CN=" + name.substring(11) + "," + USERS, request.getRequest().getPassword().getValue()));
				}
			}
		});
		dc = new InMemoryDirectoryServer(cfg);
		dc.add("dn: DC=ad,DC=corp,DC=example", "objectClass: domain");
		dc.add("dn: " + USERS, "objectClass: organizationalUnit");
		addUser("alice", "Alice", "Smith", "alicePwd", "directReports: CN=bob," + USERS);
		addUser("bob", "Bob", "Jones", "bobPwd", "manager: CN=alice," + USERS);
		addUser("svc-bind", "Bind", "Service", "bindPwd", "title: service");
		// a direct report whose entry is gone
		dc.modify("dn: CN=alice," + USERS, "changetype: modify", "add: directReports", "directReports: CN=carol," + USERS);
		// listening starts only after every entry and modification is in place
		dc.startListening();
	}

	private static void addUser(String sam, String givenName, String sn, String pwd, String extra) throws Exception {
		String dn = "CN=" + sam + "," + USERS;
		// every user gets the same memberOf and a userPassword that the in-memory server checks on
		// simple bind
		dc.add("dn: " + dn, "objectClass: user", "cn: " + sam, "sAMAccountName: " + sam, "distinguishedName: " + dn,
				"givenName: " + givenName, "sn: " + sn, "mail: " + sam + "@corp.example",
				"memberOf: CN=DevOps,OU=Groups,DC=ad,DC=corp,DC=example", "userPassword: " + pwd, extra);
	}

	@AfterAll
	public static void stopDomainController() {
		// true also closes any connections still open
		dc.shutDown(true);
	}

	@Test
	public void authorizeAcceptsRightPasswordAndRefusesWrongOne() {
		StringBuffer error = new StringBuffer();
		Map<String, String> user = new ActiveDirectoryLogin().authorize("alice", "alicePwd", error);
		assertEquals("alice@corp.example", user.get("mail"));
		// only bob appears: upper-cased sAMAccountName, then given name and surname; carol has no
		// entry, so her reference contributes nothing
		assertEquals("BOB:Bob Jones", user.get("directReports"));
		assertNull(new ActiveDirectoryLogin().authorize("alice", "wrong", error));
		// the buffer is checked only after the failed login
		assertTrue(error.length() > 0);
	}

	@Test
	public void authorizeWithBinderLooksUpAndBindsTheUser() {
		// set just for this test and cleared in finally, so the other test, which may run after
		// it, sees none of them
		System.setProperty("ldapBindUser", "CN=svc-bind," + USERS);
		System.setProperty("ldapBindPassword", "bindPwd");
		System.setProperty("ldapAdProtocol", "ssl");
		try {
			Map<String, String> user = new ActiveDirectoryLogin().authorizeWithBinder("bob", "bobPwd", "svc-bind", new StringBuffer());
			assertEquals("CN=bob," + USERS, user.get("distinguishedName"));
			assertEquals("CN=alice," + USERS, user.get("manager"));
		} finally {
			System.clearProperty("ldapBindUser");
			System.clearProperty("ldapBindPassword");
			System.clearProperty("ldapAdProtocol");
		}
	}
}
