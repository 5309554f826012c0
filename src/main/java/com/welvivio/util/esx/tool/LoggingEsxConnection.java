/*
 * Base for single-connection tools that write a status line per VM, given as a VirtualMachine or
 * as a plain name, to a server-status store. Nothing is written unless the db.root system property
 * was set at construction. Any exception from the store is swallowed, so a status update never
 * interrupts the caller.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.dr.db.DRServerDataFactory;
import com.welvivio.util.esx.EsxConnection;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;

public abstract class LoggingEsxConnection extends EsxConnection  
                                        
{
    private DRServerDataFactory serverFactory = null;
    private String loggingText = "";
   
    /**
     * An empty logging text means the stored message is just ":detail", or empty when no detail is
     * given.
     */
    public LoggingEsxConnection() throws IllegalArgumentException, InvalidProperty,  RuntimeFault, RemoteException
    {
        this("");
    }
    
    public LoggingEsxConnection(String s) throws IllegalArgumentException, InvalidProperty,  RuntimeFault, RemoteException
    {
        super();
        this.loggingText = s;
        
        // The factory is looked up only here, so setting db.root after construction has no effect.
        if (System.getProperty( "db.root" ) != null)
        {
            serverFactory = DRServerDataFactory.getInstance();
        }
    }

    protected void updateStatus(VirtualMachine vm, String status) 
    { 
        updateStatus(vm,status,""); 
    }
    
    /**
     * The key is the VM name in lower case with ".dr" removed, for example "Web02.dr" becomes
     * "web02". The message is the logging text plus ":" and the detail when the detail is
     * non-empty. Updates are serialized on the shared factory.
     */
    protected void updateStatus(VirtualMachine vm, String status, String detail)
    {
        if (serverFactory != null)
        {
            if (detail.length() > 0)
            {
                detail = ":"+detail;
            }

            synchronized( serverFactory )
            {
                try
                {
                    serverFactory.updateServerStatus( vm.getName().toLowerCase().replace(".dr",""), status, this.loggingText+detail );
                }
                catch (Exception e)
                {
                }
            }
        }      
    }
    
    /**
     * Same rule as above for callers that hold only a name, so "DB1.DR" is stored as "db1".
     */
    protected void updateStatus(String vm, String status,  String detail)
    {
        if (serverFactory != null)
        {
            if (detail.length() > 0)
            {
                detail = ":"+detail;
            }

            synchronized( serverFactory )
            {
                try
                {
                    serverFactory.updateServerStatus( vm.toLowerCase().replace(".dr",""), status, this.loggingText+detail );
                }
                catch (Exception e)
                {
                }
            }
        }      
    }
}
