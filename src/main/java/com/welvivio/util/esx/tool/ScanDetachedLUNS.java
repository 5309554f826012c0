/*
 * Prints every SCSI LUN of each host system found by getExistingHostSystems: its vendor, canonical
 * name, device type and display name. For LUNs whose trimmed vendor equals hitachi in any case, it
 * also cuts two hex fields from the canonical name at fixed offsets and prints them with their
 * decimal values and the name's last four characters. It flags MISMATCH when the two decimals
 * differ. A failure on one host is printed and the scan goes on with the next host.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxConnection;
import com.welvivio.util.esx.environment.EsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

public class ScanDetachedLUNS extends EsxConnection
{
    public ScanDetachedLUNS() throws IllegalArgumentException, InvalidProperty,  RuntimeFault, RemoteException
    {
    }

    @Override
    protected void connected( Folder root )
    {
    }

    /**
     * Reads the hosts once, then walks each host's storage system, device info and LUN list,
     * skipping any level that is null.
     */
    public void findDeatchedLuns()
    {
        Map<String,HostSystem> hosts = new HashMap<String,HostSystem>();
        // Only the host map is kept; the other two maps are filled and then dropped.
        getExistingHostSystems( hosts, new HashMap<>(), new HashMap<>() );

        for (String host : hosts.keySet())
        {
            try
            {
                HostSystem hostsys = hosts.get(host);
                System.out.println("Host:"+host+":"+hostsys.getName());
        
                HostStorageSystem ss = hostsys.getHostStorageSystem();
                if (ss != null)
                {
                    HostStorageDeviceInfo hsdi = ss.getStorageDeviceInfo();
                    if (hsdi != null)
                    {
                        ScsiLun[] luns = hsdi.getScsiLun();
                        if (luns != null)
                        {
                            for (ScsiLun lun : luns)
                            {
                                String cano = lun.getCanonicalName();
                                String disp = lun.getDisplayName();
                                lun.getUuid();
                                lun.getKey();
                                lun.getDescriptor();
                                lun.getOperationalState();
                                
                                System.out.println("LUN["+lun.getVendor()+"][" + cano+"]["+lun.getDeviceType()+"]:"+disp);
                                
                                // A LUN with a null vendor throws here, which ends the scan of
                                // that host's remaining LUNs.
                                if ("hitachi".equalsIgnoreCase( lun.getVendor().trim()) )
                                {
                                    // S is the four characters at indexes 24 to 27; L is the five
                                    // at 23 to 27, so L covers S plus the character before it. If
                                    // those five are "01A2B", both give 6699; "11A2B" gives 72235
                                    // for L and a mismatch. A canonical name shorter than 28
                                    // characters throws and skips the rest of that host.
                                    int startS = 24;
                                    int sLen = 4;
                                    int startL = 23;
                                    int lLen = 5;
                                    
                                    String sHex = cano.substring( startS , startS + sLen );
                                    String lHex = cano.substring( startL , startL + lLen );
                                
                                    // Convert to Decimal
                                    String sDec = Long.toString(Long.parseLong(sHex, 16));
                                    String lDec = Long.toString(Long.parseLong(lHex, 16));
                                
                                    String localFlag = cano.substring( cano.length() - 4);
                                    
                                    
                                    String output = "->[S:"+sHex+"="+sDec+"]";
                                    output += "["+"L:"+lHex+"="+lDec+"]";
                                    output += "("+localFlag+")";
                                    
                                    // The warning is printed on the line before the field output
                                    // it refers to.
                                    if (!sDec.equalsIgnoreCase( lDec ))
                                    {
                                        System.out.println("\t\tMISMATCH!");
                                    }
                                    
                                    System.out.println("\t\t"+output);
                                }
                                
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
    }

    @Override
    protected EsxEnvironment getEnvironment()
    {
        return null;
    }

    @Override
    protected EsxSdkUser getSDKUser()
    {
        return null;
    }
    
    
}
