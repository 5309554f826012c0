/*
 * Holds the default CloudAPI, fetched whenever an instance is created.
 */
package com.sollanix.cloudapi.scriptable;

import com.sollanix.cloudapi.CloudAPI;

public class ScriptInstance {
	CloudAPI capi = CloudAPI.getDefault(false);
}
