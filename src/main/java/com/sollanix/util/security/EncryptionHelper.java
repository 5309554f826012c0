/*
 * Static helpers for key and file encryption. makeKeyPair writes a 2048-bit RSA key pair to two
 * files. The createKey, encryptFile and decryptFile wrappers each build a fresh FileEncryption,
 * make or load its key and salt, then save, encrypt or decrypt. They turn any exception into a
 * false result rather than throwing. The remaining methods read a key file's bytes and convert key
 * bytes to and from Base64 text.
 */
package com.sollanix.util.security;

import com.sollanix.util.file.FileUtil;
import com.sollanix.util.serialization.BASE64Decoder;
import com.sollanix.util.serialization.BASE64Encoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

public class EncryptionHelper {

	/**
	 * Writes each key's getEncoded() bytes, the private key first and then the public key. Errors
	 * are only printed and nothing is returned, so a caller cannot tell whether either file was
	 * written.
	 */
	public static void makeKeyPair(String rsa_pub, String rsa_priv) {
		
		try {
			KeyPairGenerator keyGen;
			keyGen = KeyPairGenerator.getInstance("RSA");
			keyGen.initialize(2048);
			KeyPair key = keyGen.generateKeyPair();
			Key publicKey = key.getPublic();
			Key privateKey = key.getPrivate();
			FileOutputStream fos;

			try {
				// If writing the private key throws, the public key file is never written.
				fos = new FileOutputStream(rsa_priv);
				fos.write(privateKey.getEncoded());
				fos.close();
				fos = new FileOutputStream(rsa_pub);
				fos.write(publicKey.getEncoded());
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Creates an encryption key from scratch and saves it using keyfile and
	 * saltfile.
	 */
	public static boolean createKey(File keyfile, File saltfile) {
		// True only when both makeKey and saveKey return without throwing.
		boolean result = false;
		try {
			FileEncryption fe = new FileEncryption();
			if (fe != null) {
				fe.makeKey();
				fe.saveKey(keyfile, saltfile);
				result = true;
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * encrypt the file raw with the keyfile + saltfile encryption.
	 */
	public static boolean encryptFile(File keyfile, File saltfile, File raw,
			File encrypted) {
		boolean result = false;
		try {
			FileEncryption fe = new FileEncryption();
			if (fe != null) {
				// The key and salt must be loaded into this instance before encrypt runs. A
				// failure in either step yields false.
				fe.loadKey(keyfile, saltfile);
				fe.encrypt(raw, encrypted);
				result = true;
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * encrypt the file raw with the keyfile + saltfile encryption.
	 */
	public static boolean encryptFile(InputStream keystream,
			InputStream saltstream, File raw, File encrypted) {
		boolean result = false;
		try {
			FileEncryption fe = new FileEncryption();
			if (fe != null) {
				// The key and salt streams are read by loadKeyfromStream and are not closed here,
				// so the caller keeps ownership of them.
				fe.loadKeyfromStream(keystream, saltstream);
				fe.encrypt(raw, encrypted);
				result = true;
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * decrypt the file encrypted with the keyfile + saltfile encryption.
	 */
	public static boolean decryptFile(File keyfile, File saltfile,
			File encrypted, File raw) {
		boolean result = false;
		try {
			FileEncryption fe = new FileEncryption();
			if (fe != null) {
				// Uses the same load-then-act order as encryptFile. The key and salt must match
				// the ones used to encrypt, or decrypt cannot recover the data.
				fe.loadKey(keyfile, saltfile);
				fe.decrypt(encrypted, raw);
				result = true;
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * decrypt the file encrypted with the keyfile + saltfile encryption.
	 */
	public static boolean decryptFile(InputStream keystream,
			InputStream saltstream, File encrypted, File raw) {
		boolean result = false;
		try {
			FileEncryption fe = new FileEncryption();
			if (fe != null) {
				fe.loadKeyfromStream(keystream, saltstream);
				fe.decrypt(encrypted, raw);
				result = true;
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * loads the bytes in the key file and returns them, or null if nothing
	 * was read.
	 */
	public static byte[] getKeyBytes(File keyfile) {
		// Null means the file was empty or could not be read.
		byte[] result = null;

		try {
			OutputStream os = new ByteArrayOutputStream();
			long r = FileUtil.copyFileToStream(keyfile, os);
			// A zero-length file (r == 0) returns null, exactly like a read error, so callers
			// cannot tell the two cases apart.
			if (r > 0)
				result = ((ByteArrayOutputStream) os).toByteArray();
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	// same as above but base64 encoded
	public static String getKeyBase64(File keyfile) {
		String result = null;

		// An empty or unreadable file gives null rather than an empty string.
		byte[] keyhash = getKeyBytes(keyfile);
		if (keyhash != null) {
			BASE64Encoder encoder = new BASE64Encoder();
			result = encoder.encode(keyhash);
		}

		return result;
	}

	// straight BASE64 encoding
	public static String getKeyBase64(byte[] keyhash) {
		String result = null;
		if (keyhash != null) {
			BASE64Encoder encoder = new BASE64Encoder();
			result = encoder.encode(keyhash);
		}

		return result;
	}

	// convert a BASE64 string into a key
	public static byte[] getKeyBytesFromBase64(String keyhash) {
		byte[] result = null;

		// A null input returns null.
		if (keyhash != null) {
			BASE64Decoder decoder = new BASE64Decoder();
			result = decoder.decodeBuffer(keyhash);
		}

		return result;
	}

}
