package com.sollanix.util.gitlab;

import com.sollanix.util.git.GitlabAPI;

import java.util.Map;

/**
 * Holds the attributes returned by a Gitlab call, optionally bound to an API.
 */
public class GitlabReturn extends GitlabObject {

    public GitlabReturn(Map attrs) {
        this(attrs, null);
    }

    /**
     * 
     * @param attrs The attributes returned by Git. 
     */
    public GitlabReturn(Map attrs, GitlabAPI api) {
        super(attrs, api);
    }

}
