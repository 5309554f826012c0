package com.sollanix.util.gitlab;

import java.util.Map;

/**
 * Schedule info data class.
 * 
 * 
 */
public class GitlabSchedule extends GitlabObject {

    /**
     * 
     * @param attrs Object attributes.
     */
    public GitlabSchedule(Map attrs) {
        // No API is bound here, so getAPI() always returns null.
        super(attrs);
    }   
    
}
