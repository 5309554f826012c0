/*
 * Encrypts or decrypts a file with two bundled resources from ResManager and writes the result to
 * a second file. The mode is the first argument, matched case-insensitively; -e and -d require the
 * invoking user to be root, while -me and -md do not.
 */
package com.sollanix.cloudapi;

import com.sollanix.security.ResManager;
import com.sollanix.util.security.EncryptionHelper;

import java.io.File;
import java.io.InputStream;

public class PwdTool {

	/**
	 * Index values passed to ResManager.getStream to pick which bundled stream to open.
	 */
	final static int KEY = 0;
	final static int BIN = 1;
	/**
	 * Encrypts or decrypts a file with the bundled key resources.
	 * @param as - The mode (-e, -d, -me, -md), the input file and the output file
	 */
	public static void main(String as[]) {
		
		String arg = as[0];
		// Fewer than three arguments, or an unknown mode, ends with status 0 and no work done.
		if (as.length > 2) {
			
			try {
				// The root check compares the user.name property only.
				boolean isRoot =    ("root".equals(System.getProperty("user.name").toLowerCase()));
				String userName = System.getProperty("user.name");
				System.out.println("Invoking user:" + userName);
				if ("-e".equals(arg.toLowerCase())) {
					if (isRoot) {
						InputStream in = ResManager.getStream(BIN);
						InputStream key = ResManager.getStream(KEY);
						EncryptionHelper.encryptFile(in, key, new File(as[1]), new File(as[2]));
					}
					else {
						System.out.println("Invoking user must be root, you are " + userName);
						System.exit(1);
					}
				}
				else if ("-d".equals(arg.toLowerCase())) {
					if (isRoot) {
						InputStream in = ResManager.getStream(BIN);
						InputStream key = ResManager.getStream(KEY);
						EncryptionHelper.decryptFile(in, key, new File(as[1]), new File(as[2]));
					}
					else {
						System.out.println("Invoking user must be root, you are " + userName);
						System.exit(1);
					}
				}
				else if ("-me".equals(arg.toLowerCase())) {
					InputStream in = ResManager.getStream(BIN);
					InputStream key = ResManager.getStream(KEY);
					EncryptionHelper.encryptFile(in, key, new File(as[1]), new File(as[2]));
				}
				else if ("-md".equals(arg.toLowerCase())) {
					InputStream in = ResManager.getStream(BIN);
					InputStream key = ResManager.getStream(KEY);
					EncryptionHelper.decryptFile(in, key, new File(as[1]), new File(as[2]));
				}
			} catch (Exception e) {
				// Any failure exits with status 1 and prints nothing.
				System.exit(1);
			}
		}
		System.exit(0);
	}
}
