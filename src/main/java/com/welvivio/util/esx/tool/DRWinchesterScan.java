/*
 * Connection subclass that supplies the default SDK user and a WCEsxEnvironment; its connected
 * callback does nothing, and it has no main or executeTool.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxConnection;
import com.welvivio.util.esx.environment.EsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.welvivio.util.esx.environment.WCEsxEnvironment;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.Folder;

import java.rmi.RemoteException;

public class DRWinchesterScan extends EsxConnection {
		
	public DRWinchesterScan() throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException {

	}
	
	@Override
	protected EsxSdkUser getSDKUser() {
		return EsxSdkUser.ESX_DEFAULT_SDKUSER;
	}	

	@Override
	protected EsxEnvironment getEnvironment() {
		// A new environment object is created on each call.
		return new WCEsxEnvironment();
	}
	
	@Override
	protected void connected(Folder dataCenterFolder) {
	}
}
