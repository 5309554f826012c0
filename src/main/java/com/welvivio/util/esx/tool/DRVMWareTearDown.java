/*
 * Runs the teardown in a fixed order: stop VMs, remove VMs, unmount and detach clustered
 * datastores, then set cluster LUNs "down". The first three stages get the caller's args. An
 * exception that reaches this method skips all later stages, because a single catch wraps the
 * whole chain.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxTool;

public class DRVMWareTearDown implements EsxTool {
	public DRVMWareTearDown() throws IllegalArgumentException {		

	}	
	
	public static void main(String[] args) {
		try {
			DRVMWareTearDown tool = new DRVMWareTearDown();
			tool.executeTool(args);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void executeTool(String[] args) {
		try {
			System.out.println("*** Stopping VMs ***");
			EsxTool tool = new DRStopVM();
			
			if (tool!=null) {
				tool.executeTool(args);
				
				System.out.println("*** Removing VMs ***");
				tool = new DRRemoveVM();
				if (tool!=null) {
					tool.executeTool(args);
					System.out.println("*** Removing Datastores ***");
					tool = new DRBRCClusteredUnmountDetachDatastores();
					if (tool!=null) {
						tool.executeTool(args);
						System.out.println("*** Detching LUNs ***");
						tool = new DRClusterLUNToggle();
						if (tool!=null) {
							// The last stage ignores the caller's args and always gets the single
							// argument "down".
							String[] subargs = new String[] { "down" };
							tool.executeTool(subargs);
						}
					}
				}
			}		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
