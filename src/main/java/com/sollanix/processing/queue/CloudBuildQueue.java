package com.sollanix.processing.queue;

import com.sollanix.processing.CloudBuildProcessor;

public class CloudBuildQueue implements CloudBuildProcessor {


    /**
     * No-op that always returns 0.
     */
    public int startQueue() {
        return 0;
    }

    /**
     * No-op that always returns 0.
     */
    public int stopQueue() {
        return 0;
    }
}
