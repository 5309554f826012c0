package com.sollanix.util.security;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES file encryption: the cipher key is the SHA-256 of the key bytes and the salt; each encrypted file starts with its own random IV
public class FileEncryption {

	private byte[] key = null;
	private byte[] salt = null;

	public FileEncryption() {
	}

	public void makeKey() throws Exception {
		KeyGenerator kg = KeyGenerator.getInstance("AES");
		kg.init(256);
		key = kg.generateKey().getEncoded();
		salt = new byte[16];
		new SecureRandom().nextBytes(salt);
	}

	public void saveKey(File keyfile, File saltfile) throws Exception {
		Files.write(keyfile.toPath(), key);
		Files.write(saltfile.toPath(), salt);
	}

	public void loadKey(File keyfile, File saltfile) throws Exception {
		key = Files.readAllBytes(keyfile.toPath());
		salt = Files.readAllBytes(saltfile.toPath());
	}

	public void loadKeyfromStream(InputStream keystream, InputStream saltstream) throws Exception {
		key = keystream.readAllBytes();
		salt = saltstream.readAllBytes();
	}

	public void encrypt(File raw, File encrypted) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Files.write(encrypted.toPath(), iv);
		Files.write(encrypted.toPath(), getCipher(Cipher.ENCRYPT_MODE, iv).doFinal(Files.readAllBytes(raw.toPath())), StandardOpenOption.APPEND);
	}

	public void decrypt(File encrypted, File raw) throws Exception {
		byte[] data = Files.readAllBytes(encrypted.toPath());
		Files.write(raw.toPath(), getCipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16));
	}

	private Cipher getCipher(int mode, byte[] iv) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(key);
		md.update(salt);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(md.digest(), "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
