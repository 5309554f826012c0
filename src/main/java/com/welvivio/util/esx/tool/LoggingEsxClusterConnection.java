/*
 * Base for cluster connection tools that write a status line per VM to a server-status store. The
 * store is fetched once at construction, and only when the db.root system property is set;
 * otherwise every status update is skipped.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.dr.db.DRServerDataFactory;
import com.welvivio.util.esx.EsxClusterConnection;
import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.environment.EsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.vmware.vim25.mo.VirtualMachine;

public abstract class LoggingEsxClusterConnection extends EsxClusterConnection implements EsxTool
{
    private DRServerDataFactory serverFactory = null;
    private String loggingText = "";

    /**
     * db.root must already be set when this runs, because the factory is never looked up later.
     */
    public LoggingEsxClusterConnection(EsxSdkUser user, EsxEnvironment env, String text)
    {
        super(user,env);
        this.loggingText = text;
            if (System.getProperty( "db.root") != null)
            {
                serverFactory = DRServerDataFactory.getInstance();
            }
    }


    protected void updateStatus(VirtualMachine vm, String status) 
    { 
        updateStatus(vm,status,""); 
    }
    
    
    /**
     * The store key is the VM name in lower case with every ".dr" removed, so "App01.DR" becomes
     * "app01". A non-empty detail is appended after a colon: text "Failover" and detail "done"
     * give "Failover:done". Calls are serialized on the shared factory.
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
}
