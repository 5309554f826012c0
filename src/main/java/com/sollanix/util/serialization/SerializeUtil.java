/*
 * Turns maps, serializable objects and strings into Base64 text with Java serialization and UTF-8,
 * and back, and writes a serialized map to a file and reads it back. Encoding serializes to a byte
 * array, then Base64-encodes it. Decoding reverses this, and byte-array decoding applies
 * TOKEN_FILTER. Every method catches its exceptions, prints the stack trace and returns null or
 * nothing instead of throwing.
 */
package com.sollanix.util.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class SerializeUtil {

	// an encoded token is decoded to the JDK's and this project's own classes only
	private static final ObjectInputFilter TOKEN_FILTER = ObjectInputFilter.Config.createFilter("java.base/*;com.sollanix.**;com.welvivio.**;!*");

	public static String getEncodedMap(Map map) {
		byte[] b = hashMapSerialization(map);

		BASE64Encoder encoder = new BASE64Encoder();
		return encoder.encode(b);
	}

	public static String getEncodedObject(Serializable object) {
		byte[] b = hashSerialization(object);

		BASE64Encoder encoder = new BASE64Encoder();
		return encoder.encode(b);
	}

	/**
	 * A null input returns null.
	 */
	public static String getEncodedString(final String str) {
		String ret = null;

		BASE64Encoder encoder = new BASE64Encoder();

		try {
			if (str != null) {

				ret = encoder.encode(str.getBytes("UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return ret;
	}

	protected static byte[] hashMapSerialization(Map map) {

		byte[] data = null;

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(map);
			out.close();

			data = bos.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return data;
	}

	protected static byte[] hashSerialization(Object obj) {

		byte[] data = null;

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(obj);
			out.close();

			data = bos.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * If the text contains "!", only the part before it is decoded: "abc!xyz" decodes "abc".
	 * "abc!" splits to just ["abc"] because trailing empty parts are dropped, so the whole string,
	 * "!" included, is decoded. A null input fails inside the try and returns null.
	 */
	public static Map<String, ?> getDecodedMap(String base64) {
		Map map = null;

		BASE64Decoder decoder = new BASE64Decoder();
		byte[] b = null;

		try {
			if (base64.contains("!")) {
				String[] s = base64.split("!");

				if (s.length > 1)
					base64 = s[0];
			}

			b = decoder.decodeBuffer(base64);

			if (b != null) {
				map = hashMapDeserialization(b);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return map;
	}

	public static <T> T getDecodedObject(String base64) {
		T object = null;

		BASE64Decoder decoder = new BASE64Decoder();
		byte[] b = null;

		try {
			b = decoder.decodeBuffer(base64);
			if (b != null) {
				// The cast is unchecked, so a wrong type only fails later, at the caller's
				// assignment and outside this try.
				object = (T) hashDeserialization(b);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return object;
	}

	/**
	 * Takes the part after the first "!", skips its first four characters and decodes the rest as
	 * UTF-8: in "a!XXXXaGk=", "aGk=" decodes. With no "!", no second part, or fewer than four
	 * characters there, it returns null.
	 */
	public static String getDecodedPhrase(final String base64) {
		String pw = null;

		BASE64Decoder decoder = new BASE64Decoder();

		try {
			if (base64.contains("!")) {
				String[] s = base64.split("!");

				if (s.length > 1) {
					try {
						pw = new String(decoder.decodeBuffer(s[1].substring(4)), "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return pw;
	}

	protected static Map hashMapDeserialization(byte[] b) {
		Map map = null;

		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
			in.setObjectInputFilter(TOKEN_FILTER);
			// A map that is not a HashMap fails this cast, and the method returns null.
			map = (HashMap) in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return map;
	}

	protected static Object hashDeserialization(byte[] b) {
		Object object = null;

		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
			in.setObjectInputFilter(TOKEN_FILTER);
			object = in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return object;
	}

	public static void saveMapToFile(File file, Map map) {
		try {
			// An existing file is truncated.
			FileOutputStream fos = new FileOutputStream(file);

			if (fos != null) {
				try {
					ObjectOutputStream os = new ObjectOutputStream(fos);

					os.writeObject(map);
					// The object stream is not closed, so it is flushed before fos is closed in
					// the finally block.
					os.flush();
					fos.flush();

				} finally {
					fos.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Map loadMapFromFile(File file) {
		Map map = null;

		try {
			// A missing or empty file returns null without being opened.
			if (file.exists() && file.length() > 0) {
				FileInputStream fis = new FileInputStream(file);

				if (fis != null) {
					try {
						ObjectInputStream ois = new ObjectInputStream(fis);

						map = (Map) ois.readObject();

					} finally {
						fis.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return map;
	}
}
