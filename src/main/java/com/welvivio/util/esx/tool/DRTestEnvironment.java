/*
 * Prints parts of the datacenter folder tree to check a connection and its environment settings.
 * executeTool shows the network folder, its parent and children, then the root datastore and root
 * network folders named by the connected environment, then the datastore folder, then the folders
 * "vm", "Linux" and "Windows". Each block except the two root-folder lookups sits in its own try,
 * so a failure there prints a stack trace and the next block still runs. An exception in the
 * root-folder lookups is not caught here and ends the method.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxConnection;
import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.environment.EsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;

import java.rmi.RemoteException;

/***
 * Tool for testing VMWare SDK Environment  
 *  
 */
public class DRTestEnvironment extends EsxConnection implements EsxTool {
		
	public DRTestEnvironment() throws InvalidProperty, RuntimeFault, IllegalArgumentException, RemoteException {
		
	}
	
	@Override
	protected EsxSdkUser getSDKUser() {
		return null;
	}	

	@Override
	protected void connected(Folder dataCenterFolder) {		
	}

	public static void main(String[] args) {
		try {
			DRTestEnvironment tool = new DRTestEnvironment();
			tool.executeTool(args);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
	
	@Override
	public void executeTool(String[] args) {
		try {
			// Reads the network folder straight from the datacenter object, unlike the named
			// lookups further down.
			Folder dataCenterNetworkFolder = getDataCenter().getNetworkFolder();
			System.out.println("Folder(networkFolder):"+dataCenterNetworkFolder.getName());	
			System.out.println("Folder(Parent/networkFolder):"+dataCenterNetworkFolder.getParent().getName());	
			for (ManagedEntity ne: dataCenterNetworkFolder.getChildEntity()) {
				System.out.println("\t"+ne.getName()+"["+ne.getClass().getCanonicalName()+"]");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Folder names come from the connected environment; no try wraps these lookups, so a null
		// folder or exception stops the rest of executeTool.
		Folder dataCenterVMFolder = getFolder(getConnectedEnvironment().getDCRootDataStoreFolderName());
		System.out.println("Folder(rootDSFolder):"+dataCenterVMFolder.getName());	
		
		// The same variable is reused to hold the root network folder.
		dataCenterVMFolder = getNetworkFolder(getConnectedEnvironment().getDCRootNetworkFolderName());
		System.out.println("Folder(rootNetFolder):"+dataCenterVMFolder.getName());	

		try {
			Folder dataCenterDSFolder = getDataCenter().getDatastoreFolder();
			System.out.println("Folder(dataStoreFolder):"+dataCenterDSFolder.getName());	
			System.out.println("Folder(Parent/dataStoreFolder):"+dataCenterDSFolder.getParent().getName());	
			for (ManagedEntity dse: dataCenterDSFolder.getChildEntity()) {
				System.out.println("\t"+dse.getName()+"["+dse.getClass().getCanonicalName()+"]");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Each name is looked up with getFolder and listed with its parent and children.
		String[] hisValues = new String[] {"vm","Linux","Windows"};
		for (String his: hisValues) {
			// The try is per name, so a missing folder only skips that name and the loop goes on.
			try {
				Folder dataCenterVMTargetFolder = getFolder(his);
				System.out.println("Folder("+his+"):"+dataCenterVMTargetFolder.getName());	
				System.out.println("Folder(Parent/"+his+"):"+dataCenterVMTargetFolder.getParent().getName());	
				for (ManagedEntity ne: dataCenterVMTargetFolder.getChildEntity()) {
					System.out.println("\t"+ne.getName()+"["+ne.getClass().getCanonicalName()+"]");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected EsxEnvironment getEnvironment() {
		return null;
	}
}
