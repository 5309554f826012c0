/*
 * Attaches or detaches the SCSI LUNs of each cluster's master host, skipping any LUN whose
 * canonical name is a key in the host's restricted-datastore map. executeTool takes the mode from
 * args[0], where "down" in any case means detach and anything else means attach. It takes one
 * cluster from args[1] or falls back to the environment's valid cluster names. A LUN is changed
 * only when its mount state differs from the target state. modifyLUNs does the same for one host
 * and mode, stops after maxLUNS changes and returns how many it made. searchForUnknownLUNS queries
 * a host for unresolved VMFS volumes, and registerUnknownLUNs prints those volumes.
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

public class DRMasterHostLUNToggle extends EsxConnection implements EsxTool {

	
	HashMap<String,Folder> folderRef = new HashMap<String,Folder>();
	/**
	 * Mode codes shared by executeTool and modifyLUNs; in modifyLUNs any other value matches
	 * neither branch, so no LUN changes.
	 */
	public static final int LUN_ATTACH = 0;
	public static final int LUN_DETACH = 1;
	
	public DRMasterHostLUNToggle() throws IllegalArgumentException, 
				        InvalidProperty, RuntimeFault, RemoteException {
		super();
	}
	
	@Override
	protected EsxSdkUser getSDKUser() {
		return EsxSdkUser.ESX_DEFAULT_SDKUSER;
	}

	@Override
	protected void connected(Folder rootFolder) {
		
	}

	public static void main(String[] args) {
		DRMasterHostLUNToggle mountUmount;
		try {
			mountUmount = new DRMasterHostLUNToggle();
			mountUmount.executeTool(args);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void executeTool(String[] args) {

		int toggleMode = LUN_ATTACH; //default is UP
		
		String[] validClusters = null;

		// A second argument limits the run to that single cluster; without it every valid cluster
		// in the environment is processed.
		if (args!= null && args.length > 1)
			validClusters = new String[]{args[1]};
		else
			validClusters = this.getEnvValidClusterNames();
		
		
		
		for (String validCluster:validClusters) {
			
			// Clusters where no master host is found are skipped silently.
			HostSystem host = this.findMasterHost(this.getClusterHosts(validCluster));
			
			if (host != null) {

				System.out.println("MASTER:" + validCluster + "/" +host.getName());
				
				try {
					
	
					//Key: canonical LUN name
					Map restrictedLUNs = 
						this.getRestricedDatastores(host);
				
					
					
					HostStorageSystem sys = host.getHostStorageSystem();
					if (sys != null) {
						HostStorageDeviceInfo ds = sys.getStorageDeviceInfo();
						if (ds!=null) {
						
							ScsiLun[] luns = ds.getScsiLun();
										// Starting at Integer.MAX_VALUE means the limit check
										// below does not stop the loop in practice, so every
										// allowed LUN is visited.
										int counter = Integer.MAX_VALUE;
										for (ScsiLun lun : luns) {
											
											//only LUNs that are not restricted are toggled
											boolean isAllowed = false;
											boolean isRestricted = restrictedLUNs.containsKey(lun.getCanonicalName());
											isAllowed = !isRestricted;
										
											
											if (isAllowed) {
												// The mode is re-read for each allowed LUN. Once
												// "down" is seen it stays LUN_DETACH, and with no
												// arguments it stays the attach default.
												if (args != null) {
													if (args!= null && args.length >0 ) 
														if ("down".equalsIgnoreCase(args[0]))
															 toggleMode = LUN_DETACH; //toggle to down
												}
												if (toggleMode == LUN_ATTACH) {
													
													System.out.println("MOUNTING:" + lun.getCanonicalName());
													
													try {
															
															// Attaching only unmounted LUNs makes repeated runs
															// harmless, and only real attaches lower the
															// counter.
															if (!this.isLunMounted(lun)) {
																sys.attachScsiLun(lun.getUuid());
																System.out.println("MOUNTED:" + lun.getCanonicalName());
																counter--;
															}
															else
																System.out.println("ALREADY MOUNTED:" + lun.getCanonicalName());
															
													} catch (Exception e) {
														e.printStackTrace();
													}
												} 
												else if (toggleMode == LUN_DETACH) {
													
													System.out.println("UNMOUNTING:" + lun.getCanonicalName() );
														try {
															if (this.isLunMounted(lun)) {
																sys.detachScsiLun(lun.getUuid());
																System.out.println("UNMOUNTED:" + lun.getCanonicalName() );
																counter--;
															}
															else
																System.out.println("ALREADY UNMOUNTED:" + lun.getCanonicalName() );
																
														} catch (Exception e) {
															e.printStackTrace();
														}
												}
													
												if (counter < 1) {
													System.out.println("*** MAX LUNS REACHED ***");
													break;
												}
											} else
												System.out.println("*** SKIPPING ***:" +lun.getCanonicalName());
										}				
						}
					}
					
					
				} catch (Exception esxEx) {
					esxEx.printStackTrace();
				}
						
			}
		}
		
	}
	
	/**
	 * Prints the VMFS UUID and label of each given volume, or a single message when the array is
	 * null or empty.
	 */
	private void registerUnknownLUNs(String cluster,HostSystem host, HostUnresolvedVmfsVolume[] vols) {
		
		try {
			List<String> uuidsToResignature = new ArrayList<String>();
			HostStorageSystem sys = host.getHostStorageSystem();
			
			HostUnresolvedVmfsResolutionResult[] results = new HostUnresolvedVmfsResolutionResult[]{};
			if (vols!=null && vols.length > 0 ) {
				for (HostUnresolvedVmfsVolume vol:vols) {
					System.out.println(cluster + ": VMFS UUID/label: " + vol.getVmfsUuid() + "/" + vol.getVmfsLabel() + " : ");
				}
			} else
				System.out.println(cluster + ": No unresolved volumes found");			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Query a particular host system for VMFS volumes that require resolution.
	 * 
	 * return the unresolved volumes, or null if the query could not be made
	 */
	private HostUnresolvedVmfsVolume[] searchForUnknownLUNS(String cluster,HostSystem host) {
		System.out.println(cluster + ": Starting resignatures");
		HostUnresolvedVmfsVolume[] vols = null;
		try {
			HostDatastoreSystem sys = host.getHostDatastoreSystem();
			if (sys != null) {
				System.out.println(cluster + ": Querying " + host.getName() + " for unresolved VMFS Volumes");
				vols = sys.queryUnresolvedVmfsVolumes();				
				System.out.println(cluster + ": Found on " + host.getName() + ":" + vols.length + " unresolved VMFS Volumes");
				}
			} catch (Exception esxEx) {
				System.out.println("Error Querying Unrsolved Volumes in " + cluster + ":");
				esxEx.printStackTrace();
			}
		return vols;
	}
	@Override
	protected EsxEnvironment getEnvironment() {
		return null;
	}
	

	/**
	 * Returns the number of attach or detach calls that completed. For example, maxLUNS 2 in
	 * attach mode with three unmounted allowed LUNs attaches two and stops at counter 0, returning
	 * 2. With maxLUNS 0 or below, the loop stops right after the first allowed LUN, so at most one
	 * change is made.
	 */
	public int modifyLUNs(HostSystem host,int mode,int maxLUNS) {
		
		int changes=0;
		
		try {
			
			//Key: canonical LUN name
			Map restrictedLUNs = 
				this.getRestricedDatastores(host);
		

			
			HostStorageSystem sys = host.getHostStorageSystem();
			if (sys != null) {
				HostStorageDeviceInfo ds = sys.getStorageDeviceInfo();
				if (ds!=null) {
				
					ScsiLun[] luns = ds.getScsiLun();
								int counter = maxLUNS;
								for (ScsiLun lun : luns) {
									
									//only LUNs that are not restricted are toggled
									boolean isAllowed = false;
									// Restricted LUNs are only logged as skipped and never count
									// toward the limit.
									boolean isRestricted = restrictedLUNs.containsKey(lun.getCanonicalName());
									isAllowed = !isRestricted;
								
									
									if (isAllowed) {
										
										if (mode == this.LUN_ATTACH) {
											
											System.out.println("MOUNTING:" + lun.getCanonicalName());
											
											try {
													
													if (!this.isLunMounted(lun)) {
														sys.attachScsiLun(lun.getUuid());
														// Counted after the attach call returns, so a call
														// that throws adds nothing to changes or the
														// counter.
														changes++;
														System.out.println("MOUNTED:" + lun.getCanonicalName());
														counter--;
													}
													else
														System.out.println("ALREADY MOUNTED:" + lun.getCanonicalName());
													
											} catch (Exception e) {
												e.printStackTrace();
											}

										} 
										else if ( mode == this.LUN_DETACH) {
											
											System.out.println("UNMOUNTING:" + lun.getCanonicalName() );
												try {
													if (this.isLunMounted(lun)) {
														sys.detachScsiLun(lun.getUuid());
														changes++;
														System.out.println("UNMOUNTED:" + lun.getCanonicalName() );
														counter--;
													}
													else
														System.out.println("ALREADY UNMOUNTED:" + lun.getCanonicalName() );
														
												} catch (Exception e) {
													e.printStackTrace();
												}
										}
											
										// Checked after every allowed LUN, whether or not it
										// changed, so a LUN that was already in the target state
										// still reaches this test.
										if (counter < 1) {
											System.out.println("*** MAX LUNS REACHED ***");
											break;
										}
									} else
										System.out.println("*** SKIPPING ***:" +lun.getCanonicalName());
								}				
				}
			}
			
			
		} catch (Exception esxEx) {
			// A failure before or during the loop is printed, and the changes counted so far are
			// still returned.
			esxEx.printStackTrace();
		}
		
		return changes;
	}
}
