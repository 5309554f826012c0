/*
 * Reads lines from the directory named by the webapp.root system property, or the working
 * directory, keeping them in file order under "Line:" plus a running count.
 */
package com.welvivio.util.configuration.impl;

import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleLineConfiguration extends CSVConfiguration<String> {

	private Map<String, String> lines = new LinkedHashMap<String, String>();
	private int lineNumber = 0;
	
	public SimpleLineConfiguration(String fileName) {
		super(fileName);
	}

	@Override
	protected void init(String rootDir, String fileName) {
		// NOP
	}

	@Override
	protected String getConfigurationRoot() {
		return System.getProperty("webapp.root");
	}

	/**
	 * Stores every non-empty line that is not a "#" comment, keyed by its running line number.
	 */
	@Override
	protected void processLine(String line) {
		System.out.println( "SimpleLineConfiguration::Line:" + line );
		if (line != null) {
			if (line.length() > 0 && !line.trim().startsWith("#")) {
				// Counts kept lines only: "a", "#x", "", "b" gives Line:1=a and Line:2=b; a second
				// load continues at Line:3.
				lineNumber++;
				lines.put("Line:" + lineNumber, line);
			}
		}
	}

	@Override
	public Map<String, String> getLineItems() {

		return lines;
	}


}
