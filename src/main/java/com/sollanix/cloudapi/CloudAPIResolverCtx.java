/*
 * Key-value context with separate string and object slots, consulted during template resolution.
 */
package com.sollanix.cloudapi;

public interface CloudAPIResolverCtx {
	
	public String getContextValue(String key);

	public void setContextValue(String key, String value);
	public Object getContextObject(String key);

	public void setContextObject(String key, Object value);

}
