/*
 * Abstract EsxConnection subtype that adds no members; its empty constructor declares the vim25
 * and remote exceptions so they can pass to callers.
 */
package com.welvivio.util.esx;

import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;

import java.rmi.RemoteException;

public abstract class DREsxConnection extends EsxConnection {

	public DREsxConnection() throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException {
		
	}

}
