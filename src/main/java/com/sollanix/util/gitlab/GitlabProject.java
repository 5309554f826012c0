package com.sollanix.util.gitlab;

import com.sollanix.util.git.GitlabAPI;

import java.util.Map;

/**
 * Project info class.
 * 
 *
 */
public class GitlabProject extends GitlabObject {

    /**
     * Create project with attributes list.
     * @param attrs Object attributes.
     */
    public GitlabProject(Map attrs) {
        this(attrs, null);
    }
    
    /**
     * Create object with attributes and API reference.
     * @param attrs Object attributes.
     * @param api API reference to call API functions.
     */
    public GitlabProject(Map attrs, GitlabAPI api) {
        super(attrs, api);
    }
    
    /**
     * 
     * @return Project name (short).
     */
    public String getName() {
        return (String)get("name");
    }
    
    /**
     * 
     * @return Project path.
     */
    public String getPath() {
        // This is the namespace-qualified path, not the short project path.
        return (String)get("path_with_namespace");
    }  
    
    /**
     * Unprotect branch of project in repository.
     * 
     * @param branch Branch for unprotecting.
     * @return If the unprotect request was made through a bound API.
     */
    boolean unprotectBranch(String branch) {
        // Without a bound API no request is made and false is returned.
        boolean res = false;
        if (getAPI() != null) {
            getAPI().unprotectBranch(null, getId(), branch);
            // True only means the call was made through the API; it does not report whether the
            // branch was unprotected.
            res = true;
        }
        return res;
    }
}
