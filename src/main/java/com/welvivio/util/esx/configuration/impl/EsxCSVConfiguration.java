/*
 * Loads virtual machine definitions from a CSV file, turning each non-empty line that does not
 * start with '#' into a DefinedVM keyed by its lower-cased name. The map starts null and is only
 * created when the first line is stored, so both getters return null until then.
 */
package com.welvivio.util.esx.configuration.impl;

import com.welvivio.util.configuration.impl.CSVConfiguration;
import com.welvivio.util.esx.model.DefinedVM;

import java.util.HashMap;
import java.util.Map;

public class EsxCSVConfiguration extends CSVConfiguration<DefinedVM>{

	private static final String ESX_VIRTUAL_MACHINES_CSV = "esx_virtual_machines.csv";
	
	private Map<String,DefinedVM> definedVMs;
	
	public EsxCSVConfiguration(){
		this(ESX_VIRTUAL_MACHINES_CSV);
	}
	/**
	 * @param fileName
	 */
	public EsxCSVConfiguration(String fileName) {
		super(fileName);
		definedVMs = null;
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
		// Returns null when the esx.root system property is not set.
		return System.getProperty("esx.root");
	}
	
	/**
	 * processes a single line from the esx_virtual_machines file
	 * @param line
	 */
	@Override
	protected void processLine(String line){
		if (line !=null && line.length()>0 && !line.trim().startsWith("#")){
			// A plain split on commas drops trailing empty fields, so "vm1,host," yields two
			// elements, not three.
			String[] vms = line.split(",");
			DefinedVM vm = new DefinedVM(vms);
			if (vm!=null){
				if (definedVMs==null){
					definedVMs = new HashMap<String, DefinedVM>();
				}
				// Names are lower-cased, so "Web01" and "web01" share one key and the later line
				// replaces the earlier.
				definedVMs.put(vm.getName().toLowerCase(), vm);
			}
		}
	}
	
	/**
	 * returns the Map of DefinedVMs configured
	 * @return
	 */
	public Map<String,DefinedVM> getConfiguredVMs(){
		return this.getLineItems();
	}
	
	@Override
	public Map<String,DefinedVM> getLineItems(){
		return this.definedVMs;
	}
}
