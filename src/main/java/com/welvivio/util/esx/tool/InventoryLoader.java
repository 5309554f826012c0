/*
 * Reads a serialized map of VM inventory records from a fixed file and prints SQL INSERT
 * statements for virtual machines, datastores and the links between them, without executing them.
 * Each VM gets a fresh UUID, and the VM template's %NAME% placeholders are filled from the
 * record's Scriptable variables. Then each datastore string of that VM is split into fields,
 * giving a datastore insert and a VM-to-datastore insert, each with its own new UUID. The ENV_ID
 * column is fixed in the templates.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.inventory.InventoryVM;
import com.sollanix.util.script.Scriptable;
import com.sollanix.util.serialization.SerializeUtil;
import com.sollanix.util.string.DRStringUtil;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InventoryLoader implements EsxTool
{

    /**
     * Placeholders are filled with plain String.replace, so any placeholder with no matching
     * variable stays in the printed SQL as literal text.
     */
    static final String insert = "INSERT INTO dstauto.ESXVirtualMachine (VM_ID,ENV_ID,VM_MOR_ID,VM_NAME,VM_COMMON_NAME,VM_HOST,VM_GUEST_ID,VM_GUEST_NAME) " + 
                                                               "VALUES ('%VM_ID%','2','%VM_MOR_ID%','%VM_NAME%','%VM_COMMON_NAME%','%VM_HOST%','%VM_GUEST_ID%','%VM_GUEST_NAME%')";
    static final String insertDS = "INSERT INTO dstauto.ESXDatastore(DS_ID,ENV_ID,DS_MOR_ID,DS_NAME,DS_VENDOR_NAME,DS_DEV_ID)"+
                                                                       "VALUES('%DS_ID%','2','%DS_MOR_ID%','%DS_NAME%','%DS_VENDOR_NAME%','%DS_DEV_ID%')";
    
    static final String insertVMtoDS = "INSERT INTO dstauto.ESXVMtoDS(VMDS_ID,VM_ID,DS_ID)VALUES('%VMDS_ID%','%VM_ID%','%DS_ID%')";
    
    @SuppressWarnings( "unchecked" )
    @Override
    public void executeTool(String[] args)
    {
        try
        {
            // The cast is unchecked: a map holding other value types fails later at the get below,
            // inside the catch.
            Map<String,InventoryVM> inventory = (Map<String, InventoryVM>) SerializeUtil.loadMapFromFile( new File( "c:\\downloads\\inventory.10.5.brc.bin" ));
            if (inventory != null)
            {
                for ( String key : inventory.keySet() )
                {
                    InventoryVM vm = inventory.get( key );
                    // Records that are not Scriptable have no variables to fill the template from,
                    // so they are skipped.
                    if (vm != null && vm instanceof Scriptable)
                    {
                        String vmid = DRStringUtil.getUuid();
                        String sql = insert.replace( "%VM_ID%",vmid );
                        Map<String,String> vars = ((Scriptable)vm).getVariables();
                        for (String k : vars.keySet())
                        {
                            // Null values become empty strings because String.replace throws on a
                            // null replacement.
                            String value = vars.get( k ) != null ? vars.get( k ) : "";
                            sql = sql.replace( "%"+k+"%",value );
                        }
                        System.out.println(sql);
                        // A null datastore list throws here and the outer catch ends the whole
                        // run.
                        List<String> ds = vm.getDatastores();
                        if (ds.size() > 1)
                        {
                            System.out.println();   
                        }
                        for (String d : ds)
                        {
                            String dvarid = DRStringUtil.getUuid();
                            String dvars = insertDS.replace( "%DS_ID%",dvarid );
                            // Expected form is name:morId:vendor!devId. For example
                            // "ds1:ds-12:VEND!abc" gives DS_NAME ds1, DS_MOR_ID ds-12, vendor VEND
                            // and device id abc. A third part without '!' makes substring throw,
                            // which ends the run.
                            String[] parts = d.split(":");   
                            if (parts.length > 2)
                            {
                                dvars = dvars.replace( "%DS_MOR_ID%", parts[1]).
                                              replace( "%DS_NAME%",parts[0]).
                                              replace("%DS_VENDOR_NAME%",parts[2].substring( 0,parts[2].indexOf( "!" ) )).
                                              replace("%DS_DEV_ID%",parts[2].substring( parts[2].indexOf("!")+1) );
                            }
                            System.out.println(dvars);
                            
                            // Add VMDS
                            String vmdsql = insertVMtoDS.replace("%VMDS_ID%",DRStringUtil.getUuid());
                            // The link insert is filled only when the datastore was parsed, so its
                            // ids match the datastore insert printed just above.
                            if (parts.length > 2)
                            {
                                vmdsql = vmdsql.replace("%VM_ID%",vmid).replace("%DS_ID%",dvarid);
                            }
                            System.out.println(vmdsql);
                            System.out.println();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs the loader directly; args are passed through but not read.
     */
    public static void main( String[] args )
    {
        try
        {
            new InventoryLoader().executeTool( args );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

}
