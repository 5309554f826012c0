package com.welvivio.util.esx.model;

import com.sollanix.util.script.Scriptable;
import com.sollanix.util.string.DRStringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of a comma-delimited server list. Column positions are fixed by the INDEX_ constants,
 * and getVariables exposes every field to scripts under an upper-case key.
 */
public class WindowsServerMap implements Scriptable {
 private String serverName;
private String notes;
private String lastDre;
private String apps;
private String recoveryTime;
private String client;
private String vlookup;
private String os;
private String datastore;
private String domain;
private String prodId;
private String renetId;
private String prodGateway;
private String prodSubnet;
private String renetGateway;
private String renetSubnet;
private String primaryDNS;
private String secondaryDNS;
private String prodVlan;

/**
 * These indexes must match the column order of the input line. isValid assumes INDEX_PROD_VLAN is
 * the highest index, so a new column added past it must also update isValid.
 */
private static final int INDEX_SERVERNAME = 0;
private static final int INDEX_NOTES = 1;
private static final int INDEX_LAST_DRE = 2;
private static final int INDEX_APPS = 3;
private static final int INDEX_RECOVERY_TIME = 4;
private static final int INDEX_CLIENT = 5;
private static final int INDEX_VLOOKUP = 6;
private static final int INDEX_OS = 7;
private static final int INDEX_DATASTORE = 8;
private static final int INDEX_DOMAIN = 9;
private static final int INDEX_PROD_ID = 10;
private static final int INDEX_REPNET_IP = 11;
private static final int INDEX_PROD_GATEWAY = 12;
private static final int INDEX_PROD_SUBNET = 13;
private static final int INDEX_REPNET_GATEWAY = 14;
private static final int INDEX_REPNET_SUBNET = 15;
private static final int INDEX_PRIMARY_DNS = 16;
private static final int INDEX_SECONDARY_DNS = 17;
private static final int INDEX_PROD_VLAN = 18;
/**
 * Stands in for a delimiter found inside a quoted section, so that splitting on DELIMITER keeps a
 * quoted field such as "a,b" as one token. The field keeps this character where its comma was.
 */
private static final char EMBEDDED_DELIMITER_REPLACEMENT = (char)7; 
/**
 * Comma.
 */
private static final char DELIMITER = (char)44;

/**
 * Callback for DRStringUtil. Each character passed to inQuoted comes back unchanged, except that
 * the delimiter becomes EMBEDDED_DELIMITER_REPLACEMENT.
 */
public static DRStringUtil.QuotedSection quotedSection() {
	return new DRStringUtil.QuotedSection() {
		public char inQuoted(char c) {
			if (c == DELIMITER)
				c = EMBEDDED_DELIMITER_REPLACEMENT;
			return c;
		}
	};

}

/**
 * A row is valid when it has at least INDEX_PROD_VLAN + 1 = 19 tokens; any extra tokens are
 * ignored. A null array is invalid.
 */
public static boolean isValid(String[] tokens) {
	boolean isValid = false;
	if (tokens != null) {
		if (tokens.length > INDEX_PROD_VLAN) {
			isValid = true;
		}
	}
	return isValid;
}

/**
 * String.split drops trailing empty strings. A 19-column line ending in an empty PROD_VLAN column
 * gives only 18 tokens and is therefore invalid. A null line is invalid.
 */
public static boolean isValid(String line) {
	boolean isValid = false;
	if (line != null) {
		isValid = isValid(line.split(String.valueOf(DELIMITER)));
	}
	return isValid;
}	
	/**
	 * There is no length check here: fewer than 19 tokens throws ArrayIndexOutOfBoundsException,
	 * and a null line throws NullPointerException. Call isValid first.
	 */
	public WindowsServerMap (String line) {
	  this( line.split(String.valueOf(DELIMITER)));	
	}
	
	public WindowsServerMap (String[] tokens) {
	 // The argument order must follow the INDEX_ constants, because the field constructor takes
	 // its values by position.
	 this( tokens[INDEX_SERVERNAME], tokens[INDEX_NOTES], 
			       tokens[INDEX_LAST_DRE], tokens[INDEX_APPS], tokens[INDEX_RECOVERY_TIME],tokens[INDEX_CLIENT],
			       tokens[INDEX_VLOOKUP],tokens[INDEX_OS],tokens[INDEX_DATASTORE],tokens[INDEX_DOMAIN],
			       tokens[INDEX_PROD_ID],tokens[INDEX_REPNET_IP],tokens[INDEX_PROD_GATEWAY],tokens[INDEX_PROD_SUBNET],
			       tokens[INDEX_REPNET_GATEWAY],tokens[INDEX_REPNET_SUBNET],tokens[INDEX_PRIMARY_DNS],tokens[INDEX_SECONDARY_DNS],
						tokens[INDEX_PROD_VLAN]);
	}
	
	public WindowsServerMap(String servername, String notes, String lastDre,
			String apps, String recoveryTime, String client,
			String vlookup, String os, String datastore, String domain,
			String prodId, String renetId, String prodGateway,
			String prodSubnet, String renetGateway, String renetSubnet,
			String primaryDNS, String secondaryDNS, String prodVlan) {
		super();
		// Only the server name is trimmed, and a null name throws here. All other values are
		// stored as given, including null and surrounding whitespace.
		this.serverName = servername.trim();
		this.notes = notes;
		this.lastDre = lastDre;
		this.apps = apps;
		this.recoveryTime = recoveryTime;
		this.client = client;
		this.vlookup = vlookup;
		this.os = os;
		this.datastore = datastore;
		this.domain = domain;
		this.prodId = prodId;
		this.renetId = renetId;
		this.prodGateway = prodGateway;
		this.prodSubnet = prodSubnet;
		this.renetGateway = renetGateway;
		this.renetSubnet = renetSubnet;
		this.primaryDNS = primaryDNS;
		this.secondaryDNS = secondaryDNS;
		this.prodVlan = prodVlan;
	}

	
	/**
	 * A new map is built on every call, so changes to it do not reach this object. renetId appears
	 * under the key REPNET_IP, and values may be null.
	 */
	public Map<String,String> getVariables() {
		Map<String, String> map = new HashMap<String, String>();
		
		map.put("SERVERNAME",getServerName());
		map.put("NOTES",getNotes());
		map.put("LAST_DRE",getLastDre());
		map.put("APPS",getApps());
		map.put("RECOVERY_TIME",getRecoveryTime());
		map.put("CLIENT",getClient());
		map.put("VLOOKUP",getVlookup());
		map.put("OS",getOs());
		map.put("DATASTORE",getDatastore());
		map.put("DOMAIN",getDomain());
		map.put("PROD_ID",getProdId());
		map.put("REPNET_IP",getRenetId());
		map.put("PROD_GATEWAY",getProdGateway());
		map.put("PROD_SUBNET",getProdSubnet());
		map.put("REPNET_GATEWAY",getRenetGateway());
		map.put("REPNET_SUBNET",getRenetSubnet());
		map.put("PRIMARY_DNS",getPrimaryDNS());
		map.put("SECONDARY_DNS",getSecondaryDNS());
		map.put("PROD_VLAN",getProdVlan());
		
		return map;
	}
	
	/**
	 * The key is upper-cased, so lookups ignore case. A null key throws, and an unknown key
	 * returns null.
	 */
	public String getVariable(String key) {
		return getVariables().get(key.toUpperCase());
	}

	/**
	 * @return the serverName
	 */
	public String getServerName() {
		return serverName;
	}

	/**
	 * @param serverName the serverName to set
	 */
	public void setServerName(String serverName) {
		// Unlike the constructor, this setter does not trim.
		this.serverName = serverName;
	}

	/**
	 * @return the notes
	 */
	public String getNotes() {
		return notes;
	}

	/**
	 * @param notes the notes to set
	 */
	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
	 * @return the lastDre
	 */
	public String getLastDre() {
		return lastDre;
	}

	/**
	 * @param lastDre the lastDre to set
	 */
	public void setLastDre(String lastDre) {
		this.lastDre = lastDre;
	}

	/**
	 * @return the apps
	 */
	public String getApps() {
		return apps;
	}

	/**
	 * @param apps the apps to set
	 */
	public void setApps(String apps) {
		this.apps = apps;
	}

	/**
	 * @return the recoveryTime
	 */
	public String getRecoveryTime() {
		return recoveryTime;
	}

	/**
	 * @param recoveryTime the recoveryTime to set
	 */
	public void setRecoveryTime(String recoveryTime) {
		this.recoveryTime = recoveryTime;
	}

	/**
	 * @return the client
	 */
	public String getClient() {
		return client;
	}

	/**
	 * @param client the client to set
	 */
	public void setClient(String client) {
		this.client = client;
	}

	/**
	 * @return the vlookup
	 */
	public String getVlookup() {
		return vlookup;
	}

	/**
	 * @param vlookup the vlookup to set
	 */
	public void setVlookup(String vlookup) {
		this.vlookup = vlookup;
	}

	/**
	 * @return the os
	 */
	public String getOs() {
		return os;
	}

	/**
	 * @param os the os to set
	 */
	public void setOs(String os) {
		this.os = os;
	}

	/**
	 * @return the datastore
	 */
	public String getDatastore() {
		return datastore;
	}

	/**
	 * @param datastore the datastore to set
	 */
	public void setDatastore(String datastore) {
		this.datastore = datastore;
	}

	/**
	 * @return the domain
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * @param domain the domain to set
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * @return the prodId
	 */
	public String getProdId() {
		return prodId;
	}

	/**
	 * @param prodId the prodId to set
	 */
	public void setProdId(String prodId) {
		this.prodId = prodId;
	}

	/**
	 * @return the renetId
	 */
	public String getRenetId() {
		return renetId;
	}

	/**
	 * @param renetId the renetId to set
	 */
	public void setRenetId(String renetId) {
		this.renetId = renetId;
	}

	/**
	 * @return the prodGateway
	 */
	public String getProdGateway() {
		return prodGateway;
	}

	/**
	 * @param prodGateway the prodGateway to set
	 */
	public void setProdGateway(String prodGateway) {
		this.prodGateway = prodGateway;
	}

	/**
	 * @return the prodSubnet
	 */
	public String getProdSubnet() {
		return prodSubnet;
	}

	/**
	 * @param prodSubnet the prodSubnet to set
	 */
	public void setProdSubnet(String prodSubnet) {
		this.prodSubnet = prodSubnet;
	}

	/**
	 * @return the renetGateway
	 */
	public String getRenetGateway() {
		return renetGateway;
	}

	/**
	 * @param renetGateway the renetGateway to set
	 */
	public void setRenetGateway(String renetGateway) {
		this.renetGateway = renetGateway;
	}

	/**
	 * @return the renetSubnet
	 */
	public String getRenetSubnet() {
		return renetSubnet;
	}

	/**
	 * @param renetSubnet the renetSubnet to set
	 */
	public void setRenetSubnet(String renetSubnet) {
		this.renetSubnet = renetSubnet;
	}

	/**
	 * @return the primaryDNS
	 */
	public String getPrimaryDNS() {
		return primaryDNS;
	}

	/**
	 * @param primaryDNS the primaryDNS to set
	 */
	public void setPrimaryDNS(String primaryDNS) {
		this.primaryDNS = primaryDNS;
	}

	/**
	 * @return the secondaryDNS
	 */
	public String getSecondaryDNS() {
		return secondaryDNS;
	}

	/**
	 * @param secondaryDNS the secondaryDNS to set
	 */
	public void setSecondaryDNS(String secondaryDNS) {
		this.secondaryDNS = secondaryDNS;
	}

	/**
	 * @return the prodVlan
	 */
	public String getProdVlan() {
		return prodVlan;
	}

	/**
	 * @param prodVlan the prodVlan to set
	 */
	public void setProdVlan(String prodVlan) {
		this.prodVlan = prodVlan;
	}
	
	/**
	 * Does the same lookup as getVariable, with an Object return type.
	 */
	public Object getVariableObject(String key) {
		return getVariables().get(key.toUpperCase());
	}

	
	
	
	
	
}
