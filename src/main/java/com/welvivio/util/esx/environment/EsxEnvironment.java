/*
 * Declares the settings one site supplies: base URL, SDK path, datacenter name, root datastore and
 * network folder names, and allowed cluster, folder and network folder names, each also offered as
 * a set.
 */
package com.welvivio.util.esx.environment;

import java.util.HashSet;
import java.util.Set;

public interface EsxEnvironment {

	/**
	 * Holds null, so calling any method through it throws NullPointerException.
	 */
	public static final EsxEnvironment ESX_DEFAULT_ENV = null;

	public abstract String getBaseUrl();

	public abstract String getSdkBase();
	public abstract String getDataCenterName();


	public abstract String getDCRootDataStoreFolderName();

	public abstract String getDCRootNetworkFolderName();

	public abstract String[] getValidClusterNames();

	/**
	 * Implementations must return a HashSet or subclass here, unlike the other set views.
	 */
	public abstract HashSet<String> getValidClusterNamesList();

	public abstract void setValidClusterNames(String[] validClusterNames);

	public abstract String[] getValidFolderNames();

	public abstract Set<String> getValidFolderNamesList();

	public abstract void setValidFolderNames(String[] validFolderNames);

	public abstract String[] getRestrictedPrefix();

	public abstract void setRestrictedPrefix(String[] restrictedPrefix);

	public abstract String[] getValidNetworkFolderNames();

	public  abstract Set<String> getValidNetworkFolderNamesList();

}
