/*
 * Holds the five settings of one VLAN assignment as strings: VLAN name, NIC number, VLAN folder
 * name, MAC and IP address. The array constructor reads them from positions 0 to 4 without
 * trimming or checks. DefinedVM builds two of these from slices of its own row.
 */
package com.welvivio.util.esx.model;

public class DefinedVLAN {
	
	private String vlanName;
	private String nicNumber;
	private String vlanFolderName;
	private String macAddress;
	private String ipAddress;
	
	/**
	 * Positions within the five-value slice. An array shorter than five makes the array
	 * constructor throw ArrayIndexOutOfBoundsException; extra values are ignored.
	 */
	static final int INDEX_CONFIG_VLANNAME = 0;
	static final int INDEX_CONFIG_NIC = 1;
	static final int INDEX_CONFIG_VLANFOLDER = 2;
	static final int INDEX_CONFIG_MAC = 3;
	static final int INDEX_CONFIG_IP = 4;
	

	
	public DefinedVLAN(String[] line) {
		this(line[INDEX_CONFIG_VLANNAME], line[INDEX_CONFIG_NIC],
				line[INDEX_CONFIG_VLANFOLDER], line[INDEX_CONFIG_MAC],
				line[INDEX_CONFIG_IP]);
	}
	
	
	public DefinedVLAN(String vlanName, String nicNumber, String vlanFolderName,
			String macAddress, String ipAddress) {
		super();
		this.vlanName = vlanName;
		this.nicNumber = nicNumber;
		this.vlanFolderName = vlanFolderName;
		this.macAddress = macAddress;
		this.ipAddress = ipAddress;
	}
	
	
	public String getVlanName() {
		return vlanName;
	}
	public void setVlanName(String vlanName) {
		this.vlanName = vlanName;
	}
	public String getNicNumber() {
		return nicNumber;
	}
	public void setNicNumber(String nicNumber) {
		this.nicNumber = nicNumber;
	}
	public String getVlanFolderName() {
		return vlanFolderName;
	}
	public void setVlanFolderName(String vlanFolderName) {
		this.vlanFolderName = vlanFolderName;
	}
	public String getMacAddress() {
		return macAddress;
	}
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	
	

}
