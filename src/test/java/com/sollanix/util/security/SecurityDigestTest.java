package com.sollanix.util.security;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

// L9: encrypt marks its output so decrypt gives the original back
public class SecurityDigestTest {

	@Test
	public void encryptedTextDecryptsToOriginal() {
		String encrypted = SecurityDigest.encrypt("s3cret");
		// encrypt's output must carry the mark isEncrypted looks for.
		assertTrue(SecurityDigest.isEncrypted(encrypted));
		assertEquals("s3cret", SecurityDigest.decrypt(encrypted));
	}
}
