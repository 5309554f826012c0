/*
 * Attaches the unmounted, unrestricted SCSI LUNs on every host of one fixed cluster, capping each
 * host at 20 new attachments. executeTool gets the cluster's hosts, builds each host's
 * restricted-datastore map and walks the storage device's LUN list, calling attach only for LUNs
 * that isLunMounted reports as not mounted. The mode is fixed to attach, so the detach branch is
 * never taken, and no rescan follows. The private helpers query a host for unresolved VMFS volumes
 * and print them.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxConnection;
import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.environment.EsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostUnresolvedVmfsResolutionResult;
import com.vmware.vim25.HostUnresolvedVmfsVolume;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreSystem;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *<p>Attaches the unrestricted LUNs on the hosts of the DR cluster, at most 20 per host.</p>
 */
public class DRClusterScan extends EsxConnection implements EsxTool{

	private final static int LUN_ATTACH=0;
	private final static int LUN_DETACH=1;	


	HashMap<String,Folder> folderRef=new HashMap<String,Folder>();

	public DRClusterScan() throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException {
		super();
	}

	@Override
	protected EsxSdkUser getSDKUser() {
		return null;
	}

	@Override
	protected void connected(Folder rootFolder) {

	}

	public static void main(String[] args) {
		try {
			new DRClusterScan().executeTool(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void executeTool(String[] args) {
		int mode=LUN_ATTACH;
		// Only this one cluster is processed, whatever args holds.
		String[] targetClusters= new String[]{"DSSRVDR"};		
		for(String clusterName:targetClusters){
			System.out.println("AVAIL Clusters:"+clusterName);
			HostSystem[] clusterHosts=getClusterHosts(clusterName);
			if(clusterHosts!=null && clusterHosts.length>0){
				for(HostSystem cluster:clusterHosts){
					System.out.println(clusterName+"/"+cluster.getName());
					try{
						// LUNs whose canonical name is a key of this map are skipped and do not
						// count against the cap.
						Map<String,?> restricedDatastores=getRestricedDatastores(cluster);
						HostStorageSystem hs=cluster.getHostStorageSystem();
						if(hs!=null){							
							HostStorageDeviceInfo info=hs.getStorageDeviceInfo();
							if(info!=null){
								// Per-host cap, reset for each host. Example: with 25 unmounted
								// eligible LUNs, 20 are attached, the counter reaches 0 and the
								// loop breaks, leaving 5 for a later run.
								int maxLuns=20;
								// LUNs are handled in the order the device info lists them, so
								// which ones fall past the cap depends on that order.
								for(ScsiLun lun:info.getScsiLun()){
									boolean canSkip=false;
									canSkip=restricedDatastores.containsKey(lun.getCanonicalName());
									if(!canSkip){								
										
										if(mode==LUN_ATTACH){
											System.out.println("MOUNTING:"+lun.getCanonicalName());
											try{
												boolean mounted=isLunMounted(lun);
												if(!mounted){
													hs.attachScsiLun(lun.getUuid());
													// Counted only after attachScsiLun returns without
													// throwing; already-mounted LUNs and failed calls
													// leave the counter unchanged.
													--maxLuns;
													System.out.println("MOUNTED:"+lun.getCanonicalName());
												}else{
													System.out.println("ALREADY MOUNTED:"+lun.getCanonicalName());
												}	
											}catch(Exception e){
												e.printStackTrace();
											}
										}else if(mode==LUN_DETACH){
											System.out.println("UNMOUNTING:"+lun.getCanonicalName());
											try{
												boolean mounted=isLunMounted(lun);
												if(mounted){
													hs.detachScsiLun(lun.getUuid());
													--maxLuns;
													System.out.println("UNMOUNTED:"+lun.getCanonicalName());
												}else{
													System.out.println("ALREADY UNMOUNTED:"+lun.getCanonicalName());
												}	
											}catch(Exception e){
												e.printStackTrace();
											}
										}
										// Checked after each eligible LUN, so the break comes
										// right after the twentieth successful attach.
										if(maxLuns<1){
											System.out.println("*** MAX LUNS REACHED ***");
											break;
										}

									}else{
										System.out.println("*** SKIPPING ***:"+lun.getCanonicalName());
									}
								}								
							}
						}
					}catch(Exception e){
						// A failure while reading a host's storage info is printed and the next
						// host is processed.
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Prints each unresolved volume's VMFS UUID and label, or one line when the array is null or
	 * empty; any exception is printed.
	 */
	private void registerUnknownLUNs(String clusterName,HostSystem cluster,HostUnresolvedVmfsVolume[] results){
		try{
			List<String> foundLuns=new ArrayList<String>();
			HostStorageSystem hss=cluster.getHostStorageSystem();
			HostUnresolvedVmfsResolutionResult[] resolution=new HostUnresolvedVmfsResolutionResult[0];
			if(results!=null && results.length>0){
				for(HostUnresolvedVmfsVolume volume:results){
					System.out.println(clusterName+": VMFS UUID/label: "+volume.getVmfsUuid()+"/"+volume.getVmfsLabel()+" : ");
				}
			}else{
				System.out.println(clusterName+": No unresolved volumes found");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the host's unresolved VMFS volumes, or null when the host has no datastore system or
	 * the query throws, in which case the error is printed.
	 */
	private HostUnresolvedVmfsVolume[] searchForUnknownLUNS(String clusterName,HostSystem cluster){
		System.out.println(clusterName+": Starting resignatures");
		HostUnresolvedVmfsVolume[] result=null;		
		try{
			HostDatastoreSystem hds=cluster.getHostDatastoreSystem();
			if(hds!=null){									
				System.out.println(clusterName+": Querying "+cluster.getName()+" for unresolved VMFS Volumes");
				result=hds.queryUnresolvedVmfsVolumes();
				System.out.println(clusterName+": Found on "+cluster.getName()+":"+result.length+" unresolved VMFS Volumes");	
			}
		}catch(Exception e){
			System.out.println("Error Querying Unrsolved Volumes in "+clusterName+":");
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected EsxEnvironment getEnvironment() {
		return null;
	}
}
