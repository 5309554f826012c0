package com.sollanix.util.gitlab;

import java.util.Map;

/**
 * Group info class.
 * 
 *
 */
public class GitlabGroup extends GitlabObject {

    /**
     * Create group with attributes list.
     * @param attrs Object attributes.
     */
    public GitlabGroup(Map attrs) {
        super(attrs);
    }
    
    /**
     * 
     * @return Group path with its parents.
     */
    public String getPath() {
        return (String)get("full_path");
    }  
}
