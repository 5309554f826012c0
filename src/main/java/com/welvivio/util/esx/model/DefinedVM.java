/*
 * Describes a virtual machine from a 12-value row: its name, two DefinedVLAN settings (prod and
 * repnet) and a folder name. The row is split by position. Each VLAN takes a five-value slice,
 * which DefinedVLAN then reads starting at index 0.
 */
package com.welvivio.util.esx.model;

import java.util.Arrays;

public class DefinedVM {
	
	private String name;	
	private DefinedVLAN prodVLan;
	private DefinedVLAN repnetVLan;
	private String folderName;
	
	
	/**
	 * Column 0 is the name, 1 to 5 the prod VLAN, 6 to 10 the repnet VLAN, and 11 the folder.
	 */
	static final int INDEX_CONFIG_NAME = 0;
	static final int INDEX_CONFIG_PROD_VLANNAME = 1;
	static final int INDEX_CONFIG_PROD_NIC = 2;
	static final int INDEX_CONFIG_PROD_VLANFOLDER = 3;
	static final int INDEX_CONFIG_PROD_MAC = 4;
	static final int INDEX_CONFIG_PROD_IP = 5;
	static final int INDEX_CONFIG_RNET_VLANNAME = 6;
	static final int INDEX_CONFIG_RNET_NIC = 7;
	static final int INDEX_CONFIG_RNET_VLANFOLDER = 8;
	static final int INDEX_CONFIG_RNET_MAC = 9;
	static final int INDEX_CONFIG_RNET_IP = 10;
	static final int INDEX_CONFIG_FOLDER_NAME = 11;

	
	public DefinedVM(String[] line) {
		// copyOfRange's end index is exclusive, hence IP+1: prod copies indexes 1 to 5 and repnet
		// 6 to 10. Reading line[INDEX_CONFIG_FOLDER_NAME] throws for rows with fewer than 12
		// values.
		this(line[INDEX_CONFIG_NAME], 
				new DefinedVLAN(Arrays.copyOfRange(line, INDEX_CONFIG_PROD_VLANNAME,INDEX_CONFIG_PROD_IP+1)),
				new DefinedVLAN(Arrays.copyOfRange(line, INDEX_CONFIG_RNET_VLANNAME,INDEX_CONFIG_RNET_IP+1)),
				line[INDEX_CONFIG_FOLDER_NAME]);
	}
	
	public DefinedVM(String name, DefinedVLAN prodVLan, DefinedVLAN repnetVLan, String folderName) {
		this.name = name;
		this.prodVLan = prodVLan;
		this.repnetVLan = repnetVLan;
		this.folderName = folderName;
	}

	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DefinedVLAN getProdVLan() {
		return prodVLan;
	}

	public void setProdVLan(DefinedVLAN prodVLan) {
		this.prodVLan = prodVLan;
	}

	public DefinedVLAN getRepnetVLan() {
		return repnetVLan;
	}

	public void setRepnetVLan(DefinedVLAN repnetVLan) {
		this.repnetVLan = repnetVLan;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	

	

}
