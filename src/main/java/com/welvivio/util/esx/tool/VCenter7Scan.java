/*
 * Connection tool that targets a VC7EsxEnvironment with a fixed SDK login and does nothing once
 * connected. Its constructor implicitly runs the superclass no-argument constructor.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxConnection;
import com.welvivio.util.esx.environment.EsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.welvivio.util.esx.environment.VC7EsxEnvironment;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.Folder;

import java.rmi.RemoteException;

public class VCenter7Scan extends EsxConnection
{

    public VCenter7Scan() throws IllegalArgumentException, InvalidProperty,  RuntimeFault, RemoteException
    {
    }
    
    /**
     * A new user object with the same fixed name and password is built on each call.
     */
    @Override
    protected EsxSdkUser getSDKUser()
    {
        return new EsxSdkUser("administrator@vsphere.local","PASSWORD");
    }

    @Override
    protected EsxEnvironment getEnvironment()
    {
        // A new environment object is built on each call.
        return new VC7EsxEnvironment();
    }

    @Override
    protected void connected( Folder root )
    {
    }

}
