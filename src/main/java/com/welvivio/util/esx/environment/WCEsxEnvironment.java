package com.welvivio.util.esx.environment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Fixed connection settings for the WC datacenter. Only the cluster, folder and prefix lists can
 * change after construction.
 */
public class WCEsxEnvironment implements EsxEnvironment {


	private static final String DEFAULT_DATACENTER_NAME = "WC";
	private static final String DEFAULT_BASE_URL = "https://vcsrv5.example";
	private static final String DEFAULT_SDK_URL = "/sdk";
	private static final String DEFAULT_ROOT_DS_FOLDER = "WC-Datastores";
	private static final String DEFAULT_ROOT_NET_FOLDER = "WC-Networks";

	/**
	 * Getters return this same array, not a copy, so a caller that edits it changes this
	 * environment.
	 */
	private String[] validFolderNames = {
			"WCHE1",
			"WCHE2",
			"WCHE3",
			"WCLSS" };

	private String[] validClusterNames = {
			"WCHE1", 
			"WCLHE2",
			"WCLHE3",
			"WCLSS"};

	/**
	 * No constructor or setter replaces this list, so every instance keeps these defaults.
	 */
	private String[] validNetworkFolderNames = {
			"DSHE1DR",
			"DSHE2DR",
			"DSHE3DR",
			"DSSRVDR"
	};

	/**
	 * Null until the three-argument constructor or the setter supplies prefixes.
	 */
	private String[] restrictedPrefix = null;


	public WCEsxEnvironment() {}
	/**
	 * Creates an environment with the resources listed.
	 *
	 * @param validClusterNames names of clusters to act on.
	 * @param validFolderNames names of folders to act on.
	 */

	public WCEsxEnvironment(String[] validClusterNames, String[] validFolderNames) {
		this(validClusterNames, validFolderNames, null);
	}

	/**
	 * Creates an environment with the resources listed.
	 *
	 * @param validClusterNames names of clusters to act on.
	 * @param validFolderNames names of folders to act on.
	 * @param restrictedPrefix restricted name prefixes.
	 */

	public WCEsxEnvironment(String[] validClusterNames, String[] validFolderNames, String[] restrictedPrefix) {
		// Arguments are stored as given. A null array is kept and makes the matching set getter
		// throw NullPointerException.
		this.validClusterNames = validClusterNames;
		this.validFolderNames = validFolderNames;
		this.restrictedPrefix = restrictedPrefix;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.welvivio.util.esx.environment.EsxEnvironment#getBaseUrl()
	 */
	@Override
	public String getBaseUrl() {
		return DEFAULT_BASE_URL;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.welvivio.util.esx.environment.EsxEnvironment#getSdkBase()
	 */
	@Override
	public String getSdkBase() {
		return DEFAULT_SDK_URL;
	}
	
	@Override
	public String getDataCenterName() {
		return DEFAULT_DATACENTER_NAME;
	}


	/*
	 *  (non-Javadoc)
	 * @see com.welvivio.util.esx.environment.EsxEnvironment#getValidClusterNames()
	 */

	@Override
	public String[] getValidClusterNames() {
		return validClusterNames;
	}


	@Override
	public HashSet<String> getValidClusterNamesList() {
		// A new set on every call. Duplicates collapse, order is lost, and edits to the set never
		// reach the array.
		return new HashSet<>(Arrays.asList(getValidClusterNames()));
	}

	/*
	 *  (non-Javadoc)
	 * @see com.welvivio.util.esx.environment.EsxEnvironment#setValidClusterNames(java.lang.String[])
	 */
	@Override
	public void setValidClusterNames(String[] validClusterNames) {
		this.validClusterNames = validClusterNames;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.welvivio.util.esx.environment.EsxEnvironment#getValidFolderNames()
	 */
	@Override
	public String[] getValidFolderNames() {
		return validFolderNames;
	}


	/**
	 * The raw HashSet makes this cast unchecked. The annotation only silences that warning.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Set<String> getValidFolderNamesList() {
		return (Set<String>) new HashSet(Arrays.asList(getValidFolderNames()));
	}

	/*
	 *  (non-Javadoc)
	 * @see com.welvivio.util.esx.environment.EsxEnvironment#setValidFolderNames(java.lang.String[])
	 */

	@Override
	public void setValidFolderNames(String[] validFolderNames) {
		this.validFolderNames = validFolderNames;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.welvivio.util.esx.environment.EsxEnvironment#getRestrictedPrefix()
	 */

	@Override
	public String[] getRestrictedPrefix() {
		return restrictedPrefix;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.welvivio.util.esx.environment.EsxEnvironment#setRestrictedPrefix(java.lang.String[])
	 */

	@Override
	public void setRestrictedPrefix(String[] restrictedPrefix) {
		this.restrictedPrefix = restrictedPrefix;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.welvivio.util.esx.environment.EsxEnvironment#getValidNetworkFolderNames()
	 */

	@Override
	public String[] getValidNetworkFolderNames() {
		return validNetworkFolderNames;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.welvivio.util.esx.environment.EsxEnvironment#getValidNetworkFolderNamesList()
	 */
	@Override
	public  Set<String> getValidNetworkFolderNamesList() {
		return new HashSet<>(Arrays.asList(getValidNetworkFolderNames()));
	}


	@Override
	public String getDCRootDataStoreFolderName() {
		return DEFAULT_ROOT_DS_FOLDER;
	}


	@Override
	public String getDCRootNetworkFolderName() {
		return DEFAULT_ROOT_NET_FOLDER;
	}
}
