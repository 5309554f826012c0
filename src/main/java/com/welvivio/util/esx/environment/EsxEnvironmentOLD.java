package com.welvivio.util.esx.environment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Does not implement EsxEnvironment and has no URL or datacenter settings. It only holds the name
 * lists.
 */
public class EsxEnvironmentOLD {

	private String[] validFolderNames = {
			"HE1DR",
			"HE2DR",
			"HE3DR",
			"SSRVDR" };

	/**
	 * Built from the default array while fields initialize, before any constructor body runs.
	 * Neither constructor arguments nor setters update this set or validClusterNamesList.
	 */
	private Set<String> validFolderNamesList = new HashSet<String>(Arrays.asList(validFolderNames));

	private String[] validClusterNames = {
			"DSHE1DR",
			"DSHE2DR",
			"DSHE3DR",
			"DSSRVDR" };

	private Set<String> validClusterNamesList = new HashSet<String>(Arrays.asList(validClusterNames));

	private String[] restrictedPrefix = null;

	public EsxEnvironmentOLD() {}
	/**
	 * Creates an environment with the resources listed.
	 *
	 * @param validClusterNames names of clusters to act on.
	 * @param validFolderNames names of folders to act on.
	 */

	public EsxEnvironmentOLD(String[] validClusterNames, String[] validFolderNames) {
		this(validClusterNames, validFolderNames, null);
	}

	/**
	 * Creates an environment with the resources listed.
	 *
	 * @param validClusterNames names of clusters to act on.
	 * @param validFolderNames names of folders to act on.
	 * @param restrictedPrefix restricted name prefixes.
	 */

	public EsxEnvironmentOLD(String[] validClusterNames, String[] validFolderNames, String[] restrictedPrefix) {
		// Arrays are stored as given, without copying, so later edits by the caller show through.
		this.validClusterNames = validClusterNames;
		this.validFolderNames = validFolderNames;
		this.restrictedPrefix = restrictedPrefix;
	}



	public String[] getValidClusterNames() {
		return validClusterNames;
	}


	public HashSet<String> getValidClusterNamesList() {
		// Built from the current array on each call, so it reflects constructor arguments and
		// setters. A null array makes it throw NullPointerException.
		return new HashSet<String>(Arrays.asList(validClusterNames));
	}

	public void setValidClusterNames(String[] validClusterNames) {
		this.validClusterNames = validClusterNames;
	}

	public String[] getValidFolderNames() {
		return validFolderNames;
	}

	public Set<String> getValidFolderNamesList() {
		return new HashSet<String>(Arrays.asList(validFolderNames));
	}

	public void setValidFolderNames(String[] validFolderNames) {
		this.validFolderNames = validFolderNames;
	}

	public String[] getRestrictedPrefix() {
		return restrictedPrefix;
	}

	public void setRestrictedPrefix(String[] restrictedPrefix) {
		this.restrictedPrefix = restrictedPrefix;
	}
}
