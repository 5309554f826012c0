/*
 * Generic base for queue-driven tools that write a status line per VM, given as a VirtualMachine
 * or a name, to a server-status store. The store is fetched at construction only when the db.root
 * system property is set; without it, updates do nothing. Exceptions thrown by the store reach the
 * caller.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.dr.db.DRServerDataFactory;
import com.welvivio.util.esx.EsxQueueConnection;
import com.welvivio.util.esx.EsxTool;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;

public abstract class LoggingEsxQueueConnection<T> extends EsxQueueConnection<T> implements EsxTool
{
    private DRServerDataFactory serverFactory = null;
    private String loggingText = "";

    /**
     * The queue value goes to the superclass, and the logging text is prefixed to every status
     * message.
     */
    public LoggingEsxQueueConnection(int queue, String text) throws IllegalArgumentException, InvalidProperty,  RuntimeFault, RemoteException 
    {
        super(queue);
        this.loggingText = text;
        
        if (System.getProperty( "db.root" ) != null)
        {
            serverFactory = DRServerDataFactory.getInstance();
        }
    }
    
    /**
     * Has no explicit super call, so the superclass no-argument constructor runs first.
     */
    public LoggingEsxQueueConnection( String s ) throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException
    {
        this.loggingText = s;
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
     * Key is the lower-case VM name without ".dr". The message is the logging text plus ":detail"
     * when the detail is non-empty. Calls are serialized on the shared factory.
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
                serverFactory.updateServerStatus( vm.getName().toLowerCase().replace(".dr",""), status, this.loggingText+detail );
            }
        }      
    }
    
    /**
     * Same key and message rule for a VM given by name, for example "App.DR" with detail "x" gives
     * key "app" and text+":x".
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
                serverFactory.updateServerStatus( vm.toLowerCase().replace(".dr",""), status, this.loggingText+detail );
            }
        }      
    }
}
