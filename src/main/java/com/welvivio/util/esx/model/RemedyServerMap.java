/*
 * Holds one row of a nine-column, comma-separated mapping and exposes its fields to scripts by
 * upper-case variable name. quotedSection() supplies a callback that turns a comma inside a quoted
 * section into a placeholder char. The constructors split a line on commas, pick the fields by
 * fixed index and turn each placeholder back into a comma. isValid tells whether a row has enough
 * columns for that.
 */
package com.welvivio.util.esx.model;

import com.sollanix.util.script.Scriptable;
import com.sollanix.util.string.DRStringUtil;

import java.util.HashMap;
import java.util.Map;

public class RemedyServerMap implements Scriptable {

	private String segment;
	private String division;
	private String applicationName;
	private String applicationId;
	private String applicationOwner;
	private String ownerId;
	private String hostingPlatform;
	private String applicationType;
	private String appCategory;
	
	
	
	/*
	 *  Indexes into server to groups mapping 
	 */
	private static final int INDEX_SEGMENT = 0;
	private static final int INDEX_DIVISION = 1;
	private static final int INDEX_APPLICATION_NAME = 2;
	private static final int INDEX_APPLICATION_ID = 3;
	private static final int INDEX_APPLICATION_OWNER = 4;
	private static final int INDEX_OWNER_ID = 5;
	private static final int INDEX_HOSTING_PLATFORM = 6;
	private static final int INDEX_APPLICATION_TYPE = 7;
	private static final int INDEX_APP_CATEGORY = 8;
	
	
	
	
	
	/*
	 * Used to replace delimiters within quoted strings when reading from CSV  
	 */
	private static final char EMBEDDED_DELIMITER_REPLACEMENT = 7;
		
	/*
	 * Default delimiter to use when reading from CSV
	 */
	private static final char DELIMITER = ',';

	
	public static DRStringUtil.QuotedSection quotedSection() {
		// A comma maps to the placeholder, so the comma no longer splits the quoted text across
		// columns. Every other char is returned unchanged.
		return new DRStringUtil.QuotedSection(){
		@Override
		public char inQuoted(char c) {
			char ret = c;
			if (ret == DELIMITER) {
				ret = EMBEDDED_DELIMITER_REPLACEMENT;
			}
			return ret;
		}
		};

	}

	
	/**
	 * Returns false for null or fewer than nine entries. Extra entries pass, and the constructor
	 * ignores them.
	 */
	public static boolean isValid(String[] line) {
		boolean ret = false;	
		if (line != null) {
			if (line.length >= 9) {
				ret = true;
			}
		}
		return ret;
	}

	
	public static boolean isValid(String line) {
		boolean ret = false;	
		if (line != null) {
			// String.split drops trailing empty strings. So "a,b,c,d,e,f,g,h," splits to 8 values
			// and fails, even though it has nine columns with the last one empty.
			String[] values = line
					.split(String.valueOf(DELIMITER));
			ret = isValid(values);
		}
		return ret;
	}
	
	
	
	/**
	 * Splits plainly on commas with no quote handling. A null line throws NullPointerException,
	 * and fewer than nine values throw ArrayIndexOutOfBoundsException in the array constructor.
	 */
	public RemedyServerMap(String line) {
		this(line.split(String.valueOf(DELIMITER)));
		
	}

	/**
	 * Column order is fixed by the INDEX constants 0 to 8.
	 */
	public RemedyServerMap(String[] values) {
		this(values[INDEX_SEGMENT], values[INDEX_DIVISION], values[INDEX_APPLICATION_NAME], 
				values[INDEX_APPLICATION_ID], values[INDEX_APPLICATION_OWNER], values[INDEX_OWNER_ID], values[INDEX_HOSTING_PLATFORM]
					, values[INDEX_APPLICATION_TYPE], values[INDEX_APP_CATEGORY]);
		
	}

	
	public RemedyServerMap(String segment, String division,
			String applicationName, String applicationId,
			String applicationOwner, String ownerId,
			String hostingPlatform, String applicationType,
			String appCategory) {
		
		// A null argument throws NullPointerException. Each replace restores commas hidden inside
		// quoted sections.
		this.segment = segment.replace(EMBEDDED_DELIMITER_REPLACEMENT, DELIMITER);
		this.division = division.replace(EMBEDDED_DELIMITER_REPLACEMENT, DELIMITER);
		this.applicationName = applicationName.replace(EMBEDDED_DELIMITER_REPLACEMENT, DELIMITER);
		this.applicationId = applicationId.replace(EMBEDDED_DELIMITER_REPLACEMENT, DELIMITER);
		this.applicationOwner = applicationOwner.replace(EMBEDDED_DELIMITER_REPLACEMENT, DELIMITER);
		this.ownerId = ownerId.replace(EMBEDDED_DELIMITER_REPLACEMENT, DELIMITER);
		this.hostingPlatform = hostingPlatform.replace(EMBEDDED_DELIMITER_REPLACEMENT, DELIMITER);
		this.applicationType = applicationType.replace(EMBEDDED_DELIMITER_REPLACEMENT, DELIMITER);
		this.appCategory = appCategory.replace(EMBEDDED_DELIMITER_REPLACEMENT, DELIMITER);
	}


	/**
	 * Builds a new map on every call, so editing the returned map does not change this object,
	 * while values from the setters show up on the next call. The setters store values as given,
	 * without turning placeholders into commas.
	 */
	@Override
	public Map<String, String> getVariables() {
		Map<String,String> vars = new HashMap<String,String>();
		vars.put("SEGMENT", getSegment());
		vars.put("DIVISION", getDivision());
		vars.put("APPLICATION_NAME", getApplicationName());
		vars.put("APPLICATION_ID", getApplicationId());
		vars.put("APPLICATION_OWNER", getApplicationOwner());
		vars.put("OWNER_ID", getOwnerId());
		vars.put("HOSTING_PLATFORM", getHostingPlatform());
		vars.put("APPLICATION_TYPE", getApplicationType());
		vars.put("APP_CATEGORY", getAppCategory());
		return vars;
	}

	@Override
	public String getVariable(String key) {
		// The key is upper-cased, so "segment" finds SEGMENT. An unknown key gives null, and a
		// null key throws NullPointerException.
		return getVariables().get(key.toUpperCase());
	}

	
	
	
	
	
	public String getSegment() {
		return segment;
	}
	public void setSegment(String segment) {
		this.segment = segment;
	}
	public String getDivision() {
		return division;
	}
	public void setDivision(String division) {
		this.division = division;
	}
	public String getApplicationName() {
		return applicationName;
	}
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	public String getApplicationId() {
		return applicationId;
	}
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}
	public String getApplicationOwner() {
		return applicationOwner;
	}
	public void setApplicationOwner(String applicationOwner) {
		this.applicationOwner = applicationOwner;
	}
	public String getOwnerId() {
		return ownerId;
	}
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}
	public String getHostingPlatform() {
		return hostingPlatform;
	}
	public void setHostingPlatform(String hostingPlatform) {
		this.hostingPlatform = hostingPlatform;
	}
	public String getApplicationType() {
		return applicationType;
	}
	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}
	public String getAppCategory() {
		return appCategory;
	}
	public void setAppCategory(String appCategory) {
		this.appCategory = appCategory;
	}


	@Override
	public Object getVariableObject(String key) {
		// Same lookup as getVariable; the String value is returned as an Object.
		return getVariables().get(key.toUpperCase());
	}
	
	
	
	
	
	
	
}
