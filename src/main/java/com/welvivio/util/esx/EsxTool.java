package com.welvivio.util.esx;

/**
 * Contract for a tool run with an array of string arguments.
 */
public interface EsxTool {

	public void executeTool(String[] args);
	
}
