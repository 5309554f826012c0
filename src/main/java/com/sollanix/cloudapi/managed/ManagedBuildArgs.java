package com.sollanix.cloudapi.managed;

import java.util.Map;

/**
 * 
 * Standard build commands available when constructing a managed build.
 * This file contains properties that are used to represent standardized extended build arguments against a managed build.  These arguments are used when executing a managed build against an environment.
 *
 *
 */
public class ManagedBuildArgs {
	/**
	 * Specifies the cloud name to build the instance.
	 */
	public String cloudName = null;
	/**
	 * Specifies a short version of the cloudName.
	 */
	public String cloudShortName = null;
	/**
	 * Specifies the node t-shirt size when building an instance.
	 */
    public String cloudSize = null;
    /**
     * Specifies the node CPU size when building an instance.
     */
    public String cloudCpu = null;
	/**
	 * Specifies the node Memory size when building an instance.
	 */
    public String cloudMemory = null;
	/**
	 * Specifies the site to build the instance.
	 */
    public String cloudSite = null;
	/**
	 * Specifies the image of the instance you want to build.
	 */
    public String cloudImage = null;
	/**
	 * Specifies the project name to assign to the cloud instance.
	 */
    public String cloudProject = null;
	/**
	 * Specifies the project identifier to assign to the cloud instance.
	 */
    public String cloudProjectId = null;
	/**
	 * Specifies the subproject name to assign to the cloud instance.
	 */
    public String cloudSubproject = null;
	/**
	 * Specifies the subproject identifier to assign to the cloud instance.
	 */
    public String cloudSubprojectId = null;
	/**
	 * Specifies the environment type to assign to the cloud instance.
	 */
    public String cloudEnvironment = null;
	/**
	 * The app tier associated to the instance.
	 */
    public String cloudTier = null;
	/**
	 * The id associated to the cloudTier type.
	 */
    public String cloudTierId = null;
	/**
	 * Associated compliance categorization within the environment. Defaults to nonprod.
	 */
    public String cloudCompliance = "nonprod";
	/**
	 * Entitlement Role required to access the instance.
	 */
    public String cloudRole = null;
	/**
	 * Specify the user on the instance that will have access.
	 */
    public String cloudUser = null;
	/**
	 * Associated application identifier
	 */
    public String cloudAppId = null;
	/**
	 * Domain to be associated to the instance host name when creating.
	 */
    public String cloudDomain = null;
	/**
	 * Entitlement active directory group required to access the instance.
	 */
    public String cloudActiveDirectory = null;
	/**
	 * cloud-init string to pass alongside the build of the instance
	 */
    public String cloudInit = null;
	/**
	 * Targeted api key.
	 */
    public String apiKey;
	/**
	 * Targeted environment host (environment URL).
	 */
    public String apiHost;
	/**
	 * Tags to assign to node when building an instance.
	 */
    public Map<String, String> cloudTags = null;
	/**
	 * A comma-separated list of tag=value.
	 */
    public String cloudTag = null;
	/**
	 * The dns alias a user can supply when creating an instance.
	 */
    public String cloudDnsAlias = null;
	/**
	 * Flag that indicates if processing a build.
	 */
    public boolean cloudBuild = false;
	/**
	 * Flag that indicates if we're requesting instance information from the cloud.
	 */
    public boolean cloudInstances = false;
	/**
	 * Flag that instructs to retrieve list of projects.
	 */
    public boolean cloudProjects = false;
	/**
	 * Flag that instructs to retrieve list of subprojects.
	 */
    public boolean cloudSubprojects = false;
	/**
	 * Flag that instructs to retrieve list of tiers.
	 */
    public boolean cloudTiers = false;
	/**
	 * Flag that instructs to retrieve list of users.
	 */
    public boolean cloudUsers = false;
	/**
	 * Flag that instructs to retrieve list of roles.
	 */
    public boolean cloudRoles = false;
	/**
	 * Flag that indicates whether we're applying or changing cloud requests.
	 */
    public boolean cloudAdd = false;
	/**
	 * Flag that indicates whether we delete an instance from the cloud.
	 */
    public boolean cloudDelete = false;
	/**
	 * Flag that indicates whether to retrieve the cloud identify for subobjects.
	 */
    public boolean getCloudId = false;
	/**
	 * Name of volume being build
	 */
	public String cloudVolName = null;
	/**
	 * Volume site to build
	 */
	public String cloudVolSite = null;
	/**
	 * Size of volume being built
	 */
	public String cloudVolSize = null;
}
