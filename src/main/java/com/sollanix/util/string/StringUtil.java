package com.sollanix.util.string;

import java.util.Map;

/**
 * Project's specific String utility class
 */
public class StringUtil extends DRStringUtil {

	/**
	 * Blocks instances; the static methods, inherited ones too, are called on the class.
	 */
	private StringUtil() {
		 
	}
	
	/**
	 * @param map
	 * @return always null
	 */
	public static String mapToString(Map<String, String> map) {

		return null;
	}
}
