/*
 * Reads one comma-separated workbook row into a server record: business unit, support, server
 * name, service notes and task. It exposes these as the script variables HOST, UNIT, SERVICE,
 * SUPPORT and TASK. Columns come from fixed positions, so column 2 and columns 4 to 12 are
 * skipped. quotedSection turns commas inside quotes into a placeholder before the split, and the
 * constructor turns them back into commas.
 */
package com.welvivio.util.esx.model;

import com.sollanix.util.script.Scriptable;
import com.sollanix.util.string.DRStringUtil;

import java.util.HashMap;
import java.util.Map;

public class DREWorkbookServer implements Scriptable{

	private String businessUnit;
	private String support;
	private String serverName;
	private String serviceNotes;
	private String task;
	
	
	/*
	 *  Indexes into server to groups mapping 
	 */
	private static final int INDEX_BUSINESS_UNIT = 0;
	private static final int INDEX_SUPPORT_UNIT = 1;
	private static final int INDEX_SERVICE_NOTES = 3;
	private static final int INDEX_SERVICE_TASK = 13;
	/**
	 * Server name has the highest index read, so it sets the minimum row width at 15 values.
	 */
	private static final int INDEX_SERVER_NAME = 14;
	
	
	
	/*
	 * Used to replace delimiters within quoted strings when reading from CSV  
	 */
	private static final char EMBEDDED_DELIMITER_REPLACEMENT = 7;
		
	/*
	 * Default delimiter to use when reading from CSV
	 */
	private static final char DELIMITER = ',';

	
	public static DRStringUtil.QuotedSection quotedSection() {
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

	public static boolean isValid(String line) {
		boolean ret = false;	
		if (line != null) {
			String[] values = line
					.split(String.valueOf(DELIMITER));
			ret = isValid(values);
		}
		return ret;
	}

	
	
	public static boolean isValid(String[] values) {
		boolean ret = false;	
		if (values != null) {
			// A row needs more than 14 values: 15 pass, 14 fail. String.split drops trailing empty
			// strings, so a row whose last columns are blank can fail even when it has enough
			// commas.
			if (values.length > INDEX_SERVER_NAME) {
				ret = true;
			}
		}
		return ret;
	}
	
	
	public DREWorkbookServer(String line) {
		this(line.split(String.valueOf(DELIMITER)));
	}

	public DREWorkbookServer(String[] values) {
		// Argument order differs from column order. Server name (column 14) is passed third,
		// before notes (3) and task (13), to match the constructor's parameters.
		this(values[INDEX_BUSINESS_UNIT], values[INDEX_SUPPORT_UNIT], values[INDEX_SERVER_NAME], values[INDEX_SERVICE_NOTES], values[INDEX_SERVICE_TASK]);
	}

	public DREWorkbookServer(String businessUnit, String support,
			String serverName, String serviceNotes, String task) {
		// Only the first three values are trimmed; notes and task keep their surrounding spaces.
		// Quote characters are not removed here.
		this.businessUnit = businessUnit.trim().replace(EMBEDDED_DELIMITER_REPLACEMENT, DELIMITER); 
		this.support = support.trim().replace(EMBEDDED_DELIMITER_REPLACEMENT, DELIMITER); 
		this.serverName = serverName.trim().replace(EMBEDDED_DELIMITER_REPLACEMENT, DELIMITER);
		this.serviceNotes = serviceNotes.replace(EMBEDDED_DELIMITER_REPLACEMENT, DELIMITER);
		this.task = task.replace(EMBEDDED_DELIMITER_REPLACEMENT, DELIMITER);
	}

	public String getBusinessUnit() {
		return businessUnit;
	}
	
	public void setBusinessUnit(String businessUnit) {
		this.businessUnit = businessUnit;
	}
	
	public String getSupport() {
		return support;
	}
	
	public void setSupport(String support) {
		this.support = support;
	}
	
	public String getServerName() {
		return serverName;
	}
	
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	public String getServiceNotes() {
		return serviceNotes;
	}

	public void setServiceNotes(String serviceNotes) {
		this.serviceNotes = serviceNotes;
	}
	
	public String getTask() {
		return task;
	}

	public void setTask(String task) {
		this.task = task;
	}

	@Override
	public Map<String, String> getVariables() {
		Map<String,String> vars = new HashMap<String,String>();
		// HOST comes from serverName, UNIT from businessUnit and SERVICE from serviceNotes, so the
		// keys do not follow the field names.
		vars.put("HOST", getServerName());
		vars.put("UNIT", getBusinessUnit());
		vars.put("SERVICE", getServiceNotes());
		vars.put("SUPPORT", getSupport());
		vars.put("TASK", getTask());
		return vars;
	}

	@Override
	public String getVariable(String key) {
		return getVariables().get(key.toUpperCase());
	}

	@Override
	public Object getVariableObject(String key) {
		return getVariables().get(key.toUpperCase());
	}

	
	
	
	
	
}
