/*
 * Loads a server list from CSV into WindowsServerMap entries keyed by lower-cased server name; the
 * no-argument constructor uses a fixed default file name. Each line is first passed through the
 * quoted-section parser, then filtered for blanks and '#' comments, checked with
 * WindowsServerMap.isValid and stored only if it yields a server name. The map stays null until
 * the first entry is stored.
 */
package com.welvivio.util.esx.configuration.impl;

import com.welvivio.util.configuration.impl.CSVConfiguration;
import com.welvivio.util.esx.model.WindowsServerMap;
import com.sollanix.util.string.DRStringUtil;

import java.util.HashMap;
import java.util.Map;

public class WindowsServerCSVConfiguration extends CSVConfiguration<WindowsServerMap>{

	/**
	 * Descriptor from WindowsServerMap, applied to every line before any filtering.
	 */
	private DRStringUtil.QuotedSection quotedSection =  WindowsServerMap.quotedSection();
	private Map<String,WindowsServerMap> items;
	
	public WindowsServerCSVConfiguration(){
		this("DREMasterServerList.csv");
	}
	/**
	 * @param fileName
	 */
	public WindowsServerCSVConfiguration(String fileName) {
		super(fileName);
		items = null;
	}
	
	/* (non-Javadoc)
	 * @see com.welvivio.util.configuration.impl.CSVConfiguration#init(java.lang.String, java.lang.String)
	 */
	@Override
	protected void init(String configurationRoot, String fileName) {
		
	}
	
	/* (non-Javadoc)
	 * @see com.welvivio.util.configuration.impl.CSVConfiguration#getConfigurationRoot()
	 */
	@Override
	protected String getConfigurationRoot(){
		return "C:\\downloads\\";
	}
	
	/**
	 * processes a single line from the server list file
	 * @param line
	 */
	@Override
	protected void processLine(String line){
		// Every raw line is echoed, including comments and lines that are later rejected.
		System.out.println(line);
		line = DRStringUtil.parseStringForQuotedSections(line, quotedSection);
		// The null, empty and comment checks apply to the line returned by the parser, not the raw
		// input.
		if (line !=null && line.length()>0 && !line.trim().startsWith("#")){
			// A trailing comma gets a space appended so the text after the last comma is
			// non-empty, e.g. "a,b," becomes "a,b, ".
			if (line.endsWith(",")){
				line = line + " ";
			}
			// Lines that fail validation are printed with a prefix and not stored.
			if (WindowsServerMap.isValid(line)){
				WindowsServerMap item = new WindowsServerMap(line);
				if (item!=null && item.getServerName()!=null){
					if (items==null){
						items = new HashMap<String, WindowsServerMap>();
					}
					// Entries without a server name are skipped; names differing only in case
					// share one key, and the last line wins.
					items.put(item.getServerName().toLowerCase(), item);
				}
			} else {
				System.out.println("FAILED TO LOAD:" + line);
			}
		}
	}
	
	/**
	 * returns the Map of WindowsServerMaps configured
	 * @return
	 */
	@Override
	public Map<String,WindowsServerMap> getLineItems(){
		return this.items;
	}
}
