package com.sollanix.util.string;

import com.sollanix.util.file.FileUtil;
import com.sollanix.util.script.Scriptable;
import com.sollanix.util.serialization.BASE64Encoder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import javax.activation.FileTypeMap;
import javax.activation.MimetypesFileTypeMap;

/**
 * General String utility class
 */
public class DRStringUtil {

	private static final String IPADDRESS_PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

	/**
	 * Take the second item of the text split by the delimiter, remove every
	 * occurrence of "strip" from it and lower-case the result.
	 *
	 * @param text
	 * @param delimiter
	 * @param strip
	 * @return stripped text
	 */
	public static String removeFromFirstDelimitedWith(String text, String delimiter, String strip) {
		// The delimiter is a regular expression, and it must occur, or index 1 throws. Example:
		// ("a:Foo-X", ":", "-X") gives "foo".
		String ret = text.split(delimiter)[1].replace(strip, "").toLowerCase();
		return ret;
	}

	/**
	 * Go through the text and replace string patterns "%text%" with the provide
	 * Scriptable's variables if one exist.
	 *
	 * @param text
	 * @param scriptable
	 * @return text with updated strings
	 */
	public static String replaceVariablesWithScriptable(String text, Scriptable scriptable) {
		return replaceVariablesWithScriptable(text, "%", scriptable);
	}

	/**
	 * @param text
	 *            original text
	 * @param delimiter
	 * @param scriptable
	 * @return new text string with variables in text replaced
	 */
	public static String replaceVariablesWithScriptable(String text, String delimiter, Scriptable scriptable) {
		String ret = text;

		Map<String, String> vars = scriptable.getVariables();

		// Keys are replaced in the map's iteration order, so a value that contains another %key%
		// may or may not be expanded. A null value throws NullPointerException.
		for (String key : vars.keySet()) {
			ret = ret.replace(delimiter + key + delimiter, vars.get(key));
		}

		return ret;
	}

	/**
	 * Interface with callbacks to determine what to do with characters inside
	 * and around quoted section
	 */
	public interface QuotedSection {

		/**
		 * Determine new character based on the original character in a quoted
		 * section.
		 *
		 * @param c
		 * @return new character based on original character
		 */
		char inQuoted(char c);
	}

	/**
	 * Callbacks to determine what to do with characters inside, begin, and
	 * ending a block of text in a quote
	 */
	public interface AllQuotedSection extends QuotedSection {

		/**
		 * Called at the begin of a quoted section
		 */
		void beginQuoted();

		/**
		 * Called at the end of a quoted section
		 */
		void endQuoted();
	}

	/**
	 * Go through a text string and parse for a "quoted section" when quote
	 * delimiters are encountered then begin the section till the next quote
	 * delimiter. Callback changes parameter based on it's code handler.
	 *
	 * @param text
	 * @param allQuoted
	 * @return text string with parsed quoted section chars
	 */
	public static String parseStringForQuotedSections(String text, AllQuotedSection allQuoted) {
		// Quote characters are dropped from the result and each one toggles begin/end callbacks.
		// An unmatched quote leaves the rest of the text quoted. Text with no quote comes back
		// unchanged with no callbacks.
		if (text.contains("\"")) {
			String n = "";
			boolean p = false;

			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);

				if (c == '\"') {
					p = !p;
					if (p)
						allQuoted.beginQuoted();
					else
						allQuoted.endQuoted();
				} else {
					if (p)
						c = allQuoted.inQuoted(c);

					n += c;
				}
			}
			text = n;
		}

		return text;
	}

	/**
	 * Go through a text string and parse for a "quoted section" when quote
	 * delimiters are encountered then begin the section till the next quote
	 * delimiter. Callback changes parameter based on it's code handler.
	 *
	 * @param text
	 * @param quoted
	 * @return text string with parsed quoted section chars
	 */
	public static String parseStringForQuotedSections(String text, QuotedSection quoted) {
		// Same scan without begin/end callbacks; quotes are removed. With upper-casing, a"bc"d
		// gives aBCd.
		if (text.contains("\"")) {
			String n = "";
			boolean p = false;

			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);

				if (c == '\"') {
					p = !p;
				} else {
					if (p)
						c = quoted.inQuoted(c);

					n += c;
				}
			}
			text = n;
		}

		return text;
	}

	/**
	 * Replace windows style "\" with Unix style "/" and trim it.
	 *
	 * @param path
	 * @return path update
	 */
	public static String convertPathToUnixStyle(String path) {
		return path.replace("\\", "/").trim();
	}

	/**
	 * Replace windows style "\" with Unix style "/" and trim it.
	 * Will add "/" if it doesn't exist at the end so it can be used in a path.
	 *
	 * @param path
	 * @return path update
	 */
	public static String convertPathToUnixStyleSlashEnd(String path) {
		// A blank path becomes "/".
		String ret = convertPathToUnixStyle(path);
		if (!ret.endsWith("/"))
			ret += "/";
		return ret;
	}

	/**
	 * Print a map's keys and values to console
	 *
	 * @param map
	 */
	public static void printMap(Map<String, String> map) {
		if (map != null && map.size() > 0) {
			for (String key : map.keySet()) {
				System.out.println(key + ": " + map.get(key));
			}

		}
	}

	/**
	 * Get a UUID
	 *
	 * @return uuid string
	 */
	public static String getUuid() {
		// Random 36-character form, hyphens included, in upper case.
		return UUID.randomUUID().toString().toUpperCase();
	}

	/**
	 * verify that the file doesn't navigate outside a likely directory
	 *
	 * @param file
	 * @return clean filename
	 */
	public static String cleanFileName(String file) {
		// Keeps what follows the last "/", then strips "..", "/" and "\". So "a/b/../c.txt" gives
		// "c.txt" and "..\x" gives "x". Null stays null.
		String ret = file;
		if (file != null) {
			if (ret.lastIndexOf("/") > -1) {
				ret = ret.substring(ret.lastIndexOf("/"));
			}
			ret = ret.replace("..", "").replace("/", "").replace("\\", "");
		}
		return ret;
	}

	/**
	 * @param stringArg
	 * @return decode URL argument
	 */
	public static String decodeURLArgument(final String stringArg) {
		String s = null;

		try {
			// "+" also decodes to a space. A malformed % escape throws IllegalArgumentException,
			// which is not caught here.
			s = URLDecoder.decode(stringArg, StandardCharsets.UTF_8.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return s;
	}

	public static String encodeURLArgument(final String stringArg) {
		String s = null;

		try {
			// URLEncoder writes spaces as "+", so they are turned into "%20". A literal "+" is
			// already "%2B" and is not touched.
			s = URLEncoder.encode(stringArg, StandardCharsets.UTF_8.toString()).replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return s;
	}

	/**
	 * @param queryString
	 * @return "&" and "=" separated string as a Map
	 */
	public static Map<String, String> getHTTPQueryOptions(final String queryString) {
		final Map<String, String> ret = new HashMap<String, String>();

		if (queryString != null) {
			// Pairs without "=" or with an empty value are skipped. Only the text between the
			// first and second "=" becomes the value, so "a=b=c" gives a -> "b". Keys are not
			// decoded, and later duplicates overwrite earlier ones.
			String[] l1 = queryString.split("&");

			for (final String q : l1) {
				if (q.contains("=")) {
					final String[] l2 = q.split("=");
					if (l2 != null && l2.length > 1) {
						ret.put(l2[0], decodeURLArgument(l2[1]));
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Copy lines removing duplicates keys
	 *
	 * @param lines
	 * @return new Map keyed by the trimmed, lower-cased line with the original
	 *         line as value
	 */
	public static Map<String, String> asUniqueLines(String[] lines) {
		// Lines differing only in case or surrounding whitespace share a key. The last such line
		// becomes the value, while the first fixes its position. Null and blank lines are dropped.
		Map<String, String> ret = new LinkedHashMap<String, String>();

		if (lines != null) {
			for (final String line : lines) {
				if (line != null && line.trim().length() > 0) {
					ret.put(line.trim().toLowerCase(), line);
				}
			}
		}

		return ret;
	}

	/**
	 * Used to find text string at the end of a given text
	 *
	 * @param text
	 * @param sep
	 * @return found string
	 */
	public static String endOfString(final String text, final String sep) {
		return endOfString(text, sep, false);
	}

	/**
	 * Find string in text of characters after last last occurrence of "sep"
	 * text
	 *
	 * @param text
	 * @param sep
	 * @param addSep
	 * @return String after "sep"
	 */
	public static String endOfString(final String text, final String sep, final boolean addSep) {
		// Gives null when sep is absent or ends the text. Only one character of sep is skipped, so
		// sep is treated as one character wide. Example: ("a/b/c.txt", "/") gives "c.txt", or
		// "/c.txt" with addSep.
		String ret = null;

		if (text != null && text.contains(sep)) {
			int start = text.lastIndexOf(sep);

			if (start > -1 && text.length() > start + 1) {
				if (addSep) {
					ret = text.substring(start);
				} else {
					ret = text.substring(start + 1);
				}
			}
		}

		return ret;
	}

	/**
	 * Try to guess the Content-type given a file name
	 *
	 * @param fileNameWithExtension
	 * @return guess of Content-type (MIME-type)
	 */
	public static String guessMimeType(final String fileNameWithExtension) {
		String contentType = null;

		if (fileNameWithExtension != null) {
			try {
				// The name must contain "/", since endOfString returns null otherwise and no type
				// is guessed.
				final String file = endOfString(fileNameWithExtension, "/");

				if (file != null) {
					contentType = URLConnection.guessContentTypeFromName(file);

					System.out.println("guessMimeType::mimeType:" + contentType);

					if (contentType == null) {
						/*
						 * try JRE's own then try JAF
						 */
						contentType = Files.probeContentType(new File(file).toPath());
						System.out.println("guessMimeType::mimeType:" + contentType);

						if (contentType == null) {
							/*
							 * fall back to the activation framework
							 */
							final FileTypeMap ftp = MimetypesFileTypeMap.getDefaultFileTypeMap();
							contentType = ftp.getContentType(file);
						}
					} else if ("application/octet-stream".equals(contentType)) {
						String newMimeType = null;
						newMimeType = Files.probeContentType(new File(file).toPath());
						System.out.println("guessMimeType::newMimeType:" + newMimeType);

						if (newMimeType != null) {
							contentType = newMimeType;
						}

					}
				}
			} catch (Exception e) {
				// Any failure, such as an invalid path from probeContentType, yields null.
				contentType = null;
			}
		}

		return contentType;
	}

	/**
	 * Takes a File object and returns a String with the contents of the file
	 *
	 * @param file
	 * @return string
	 */
	public static String readFileToString(File file) {
		// Uses FileReader's default charset. Each line gets "\n" appended, so "\r\n" endings
		// become "\n" and non-empty content ends with a newline. A missing file gives "", and a
		// read error returns what was read so far.
		String ret = "";

		if (file != null) {
			int count = 0;

			if (file.exists()) {
				try (final BufferedReader br = new BufferedReader(new FileReader(file))) {

					if (br != null) {
						String s;
						while ((s = br.readLine()) != null) {
							try {
								ret += s;
								ret += "\n";
							} catch (Exception e) {

							}
						}

						count = 1;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	/**
	 * Takes a File object and returns a String with the contents of the file encoded in base64.
	 *
	 * @param file
	 * @return string
	 */
	public static String readFileToBase64String(File file) {
		// Null, missing, empty and unreadable files all give "".
		String ret = "";

		if (file != null) {
			int count = 0;

			if (file.exists()) {
				try {
					final Path p = Paths.get(file.toURI());
					
					if (p != null) {
						final byte[] bytes = Files.readAllBytes(p);
						
						if(bytes != null && bytes.length > 0) {
							ret = new BASE64Encoder().encode(bytes);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}
	/**
	 * @param key
	 * @return properties or null if the system property is not set
	 * @throws FileNotFoundException
	 * @throws IllegalArgumentException
	 */
	public static Properties readSystemToProperties(String key) throws FileNotFoundException, IllegalArgumentException {
		// key names a system property whose value is the file path.
		String path = System.getProperty(key);

		if (path != null) {
			return readFileToProperties(new File(path));
		}

		return null;
	}

	/**
	 * @param path
	 * @return properties
	 * @throws FileNotFoundException
	 * @throws IllegalArgumentException
	 */
	public static Properties readFileToProperties(String path) throws FileNotFoundException, IllegalArgumentException {
		return readFileToProperties(new File(path));
	}

	/**
	 * @param file
	 * @return Properties
	 * @throws FileNotFoundException
	 * @throws IllegalArgumentException
	 */
	public static Properties readFileToProperties(File file) throws FileNotFoundException, IllegalArgumentException {
		// Null and missing files throw. A load failure is only printed, and the returned
		// properties may then be partial or empty.
		final Properties p = new Properties();

		if (file != null) {
			if (file.exists()) {
				try {
					if (file != null && file.exists()) {
						try {
							final FileInputStream fis = new FileInputStream(file);

							if (fis != null) {
								try {
									p.load(fis);

								} finally {
									if (fis != null)
										fis.close();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				return p;
			} else {
				throw new FileNotFoundException();
			}
		} else {
			throw new IllegalArgumentException();
		}

	}

	/**
	 * Return string pre-filled with pre-character up to width
	 *
	 * @param original
	 * @param pre
	 * @param width
	 * @return filled string
	 */
	public static String pad(int original, Character pre, int width) {
		return pad("" + original, pre, width);
	}

	/**
	 * Return string pre-filled with pre-character up to width
	 *
	 * @param original
	 * @param pre
	 * @param width
	 * @return filled string, up to width if, no chars are added
	 */
	public static String pad(String original, Character pre, int width) {
		// Trims, keeps at most the first width characters, then left-fills with pre. pad(7, '0',
		// 3) gives "007", pad("12345", '0', 3) gives "123", and width 0 gives "".
		String ret = "";

		if (original == null) {
			original = "";
		}

		original = original.trim();

		if (width < original.length()) {
			original = original.substring(0, width);
		}

		if (original != null) {
			for (int i = 0; i < width; i++) {
				if (i > width - original.length() - 1) {

					ret += original;
					return ret;
				} else {

					ret += pre;
				}
			}
		}

		return ret;
	}

	/**
	 * Post-Fill till width. If width < original length then set ret to first...
	 * characters of original up to width
	 * 
	 * @param original
	 * @param after
	 * @param width
	 * @return String filled at the end
	 */
	public static String padEnd(String original, Character after, int width) {
		// Unlike pad, the text is not trimmed. padEnd("ab", '.', 4) gives "ab..".
		String ret = "";

		if (original == null) {
			original = "";
		}

		if (width < original.length()) {
			original = original.substring(0, width);
		}

		if (original != null) {
			final int left = width - original.length();

			ret = original;

			for (int i = 0; i < left; i++) {
				ret += after;
			}
		}

		return ret;
	}

	/**
	 * Return a String of time using local computer's time zone as
	 * "yyyyMMdd_HHmmss"
	 *
	 * @return time as a string
	 */
	public static String getNowShort() {
		return getNowShort(TimeZone.getDefault().getID());
	}

	/**
	 * Return a String of time using the given time zone as "yyyyMMdd_HHmmss"
	 *
	 * @return time as a string
	 */
	public static String getNowShort(String timeZoneId) {
		return getNowAsString(timeZoneId, false);
	}

	/**
	 * Return a String of time using local computer's time zone as
	 * "yyyyMMdd_HHmmssSSS"
	 *
	 * @return time as a string
	 */
	public static String getNowLong() {
		return getNowAsString(TimeZone.getDefault().getID(), true);

	}

	/**
	 * Return a String of time using the given time zone as
	 * "yyyyMMdd_HHmmssSSS"
	 *
	 * @return time as a string
	 */
	public static String getNowLong(String timeZoneId) {
		return getNowAsString(timeZoneId, true);

	}

	public static String getNowAsString(String timeZoneId, boolean addMSeconds) {
		String ret = "";

		// TimeZone.getTimeZone falls back to GMT for an unknown ID.
		final Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone(timeZoneId));

		if (cal != null) {
			final int year = cal.get(Calendar.YEAR);
			final int month = cal.get(Calendar.MONTH);
			final int day = cal.get(Calendar.DAY_OF_MONTH);
			final int hour = cal.get(Calendar.HOUR_OF_DAY);
			final int min = cal.get(Calendar.MINUTE);
			final int sec = cal.get(Calendar.SECOND);
			final int mSec = cal.get(Calendar.MILLISECOND);

			ret += DRStringUtil.pad(year, '0', 4);
			// Calendar.MONTH counts from 0 for January.
			ret += DRStringUtil.pad(month + 1, '0', 2);
			ret += DRStringUtil.pad(day, '0', 2);
			ret += "_";
			ret += DRStringUtil.pad(hour, '0', 2);
			ret += DRStringUtil.pad(min, '0', 2);
			ret += DRStringUtil.pad(sec, '0', 2);

			if (addMSeconds) {
				ret += DRStringUtil.pad(mSec, '0', 3);
			}
		}

		return ret;
	}

	/**
	 * @param text
	 * @param seq
	 * @return text with duplicate sequence removed
	 */
	public static String removeDuplicateSeqChars(String text, final String seq) {
		// The replacement repeats until the length stops changing, so runs of any length collapse.
		// With seq "-", "a----b" becomes "a-b".
		String s = text;
		String lastText = "";

		final String lookFor = seq + seq;

		if (s != null) {
			s = s.trim();

			while (lastText.length() != s.length()) {
				lastText = s;
				s = s.replace(lookFor, seq);
			}

			s = s.trim();
		}

		return s;
	}

	/**
	 * Remove any white space greater than 1 character, then trim
	 *
	 * @param text
	 * @return text with removed white space
	 */
	public static String removeExtraWhitespace(String text) {
		String s = text;
		String lastText = "";

		if (s != null) {
			s = s.trim();

			final String lookFor = "  ";

			// Only the space character is collapsed; tabs and newlines are kept.
			while (lastText.length() != s.length()) {
				lastText = s;
				s = s.replace(lookFor, " ");
			}

			s = s.trim();
		}

		return s;
	}

	/**
	 * Convert text to title case (each word begins with uppercase letter)
	 *
	 * @param text
	 * @return normalized text
	 */
	public static String toTitleCase(String text) {

		if (text == null || text.isEmpty()) {
			return text;
		}

		final StringBuilder converted = new StringBuilder();

		char[] ca = text.toCharArray();

		boolean convertNext = true;
		for (char ch : ca) {
			// Only Unicode space characters start a word, so "hello-WORLD" gives "Hello-world" and
			// a tab starts no word. Character.toTitleCase differs from toUpperCase for a few
			// digraph letters.
			if (Character.isSpaceChar(ch)) {
				convertNext = true;
			} else if (convertNext) {
				ch = Character.toTitleCase(ch);
				convertNext = false;
			} else {
				ch = Character.toLowerCase(ch);
			}
			converted.append(ch);
		}

		return converted.toString();
	}

	/**
	 * Convert a text string to camel case: the text is lower-cased and the
	 * first letter after whitespace, "." or "_" is upper-cased.
	 *
	 * @param text
	 * @return camel-cased text
	 */
	public static String toCamelCase(String text) {
		// Here capitalize == false means the next letter is upper-cased. The first letter stays
		// lower-case and separators are kept: "hello world_foo" gives "hello World_Foo". A
		// non-letter keeps the upper-casing pending, so "a 1b" gives "a 1B".
		final char[] array = text.toLowerCase().toCharArray();

		boolean capitalize = true;

		for (int i = 0; i < array.length; i++) {

			if (!capitalize && Character.isLetter(array[i])) {
				array[i] = Character.toUpperCase(array[i]);
				capitalize = true;
			} else if (Character.isWhitespace(array[i]) || array[i] == '.' || array[i] == '_') {
				capitalize = false;
			}

		}

		return String.valueOf(array);
	}

	/**
	 * Read a resource and return its contents encoded in base64.
	 *
	 * @param resourceName
	 * @return base64 contents of resource or null
	 */
	public static String readResourceToBase64String(final String resourceName) {
		String s = null;

		try {
			// Returns null when the resource cannot be read or encoded.
			s = new BASE64Encoder().encode(readResourceToBytes(resourceName));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return s;
	}

	/**
	 * Read a resource and return its contents decoded as UTF-8.
	 *
	 * @param resourceName
	 * @return contents of resource or null
	 */
	public static String readResourceToString(final String resourceName) {
		String s = null;

		try {
			// A missing resource makes new String throw NullPointerException, which is caught, so
			// null is returned.
			s = new String(readResourceToBytes(resourceName), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return s;
	}

	/**
	 * @param resourceName
	 * @return byte[] or null
	 */
	public static byte[] readResourceToBytes(final String resourceName) {
		byte[] bytes = null;

		try {
			// The class loader resolves names from the classpath root, so resourceName takes no
			// leading "/". A missing resource leaves bytes null.
			final ClassLoader loader = DRStringUtil.class.getClassLoader();

			if (loader != null) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				if (baos != null) {
					try {
						final InputStream inputStream = loader.getResourceAsStream(resourceName);
						if (inputStream != null) {
							try {
								FileUtil.copyStreamToStream(inputStream, baos);
								bytes = baos.toByteArray();
							} finally {
								inputStream.close();
							}
						}
					} finally {
						baos.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bytes;
	}
}
