package com.sollanix.util.gitlab;

import com.sollanix.util.git.GitlabAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * Generic class for Gitlab API objects reperesentation.
 * 
 * 
 */
public class GitlabObject extends HashMap<String, Object> {
    
    /**
     * Null when built without an API, so callers check getAPI() before use.
     */
    private GitlabAPI gapi;
    
    /**
     * Create object with attributes list.
     * @param attrs Object attributes.
     */
    public GitlabObject(Map<String, Object> attrs) {
        this(attrs, null);
    }
    
    /**
     * Create object with attributes and API reference.
     * @param attrs Object attributes.
     * @param api API reference to call API functions.
     */
    public GitlabObject(Map<String, Object> attrs, GitlabAPI api) {
        // The attributes are copied into this map, so later changes to attrs do not show here; a
        // null attrs throws NullPointerException.
        super(attrs);
        gapi = api;
    }
    
    /**
     * Object id within Gitlab.
     * @return object id or null.
     */
    public String getId() {
        // The id may come back as a number, so toString gives its text form, e.g. 42 becomes "42".
        if (get("id") != null) {
            return get("id").toString();
        }
        return null;
    }
    
    /**
     * API object referece.
     * @return API object bound to current instance or null.
     */
    public GitlabAPI getAPI() {
        return gapi;
    }
}
