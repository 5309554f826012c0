/*
 * Base for line-oriented configuration files: a subclass supplies the root directory, per-line
 * parsing and the parsed items. The one-argument constructor resolves the root and calls init
 * during super construction, before subclass field initializers run, so those hooks must not rely
 * on subclass fields. The no-argument constructor leaves rootDirectory null, so load returns
 * false.
 */
package com.welvivio.util.configuration.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

public abstract class CSVConfiguration<T> {

	protected String configurationFile = null;
	protected String rootDirectory = null;

	
	public CSVConfiguration() {
	}
	
	public CSVConfiguration(String fileName) {
		initConfigurationFile( fileName );
	}
	

	public boolean load() {
		return readConfigurationFile(configurationFile);
	}	

	protected abstract void init(String root, String fileName);
	
	protected abstract String getConfigurationRoot();
	
	protected abstract void processLine(String line);
	
	public abstract Map<String, T> getLineItems();
	
	/**
	 * Falls back to the working directory when the subclass gives no root, then normalises it,
	 * e.g. "C:\app" becomes "C:/app/" and the file is read from there.
	 */
	private void initConfigurationFile(String fileName) {

		configurationFile = fileName;
		rootDirectory = getConfigurationRoot();
		
		if (rootDirectory == null) {
			rootDirectory = new File(".").getAbsolutePath();
		}
		
		if (rootDirectory != null) {
			System.out.println("Looking in " + rootDirectory + " for " + fileName);
			rootDirectory = rootDirectory.replace("\\", "/").trim();
			
			if ( ! rootDirectory.endsWith("/") ) {
				rootDirectory += "/";
			}
		}
		
		
		// Delegate the init of Child Classes
		init( rootDirectory, fileName );
	}

	
	/**
	 * Passes every line of the file to processLine; returns true once the whole file was read.
	 */
	private boolean readConfigurationFile(String fileName) {

		boolean loaded = false;
		
		if (rootDirectory != null) {
			File file = new File(rootDirectory + fileName);

			if (file.exists()) {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(file));
					if (br != null) {
						String line;

						while ((line = br.readLine()) != null) {
							
							// A line whose processing throws is printed and skipped, so the rest
							// still loads.
							try {
								processLine(line);
							} catch (Exception e1) {
								System.err.println("Configuration Line Failed to Load:\n" + line );
							}
						}
						loaded = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (br != null) {
						try {
							br.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		return loaded;
	}
}
