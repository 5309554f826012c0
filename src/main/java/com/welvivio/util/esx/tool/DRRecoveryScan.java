/*
 * Prints a diagnostic report for every VM named in the CSV configuration; all of the work runs in
 * main, and executeTool is empty. main loads the configuration with its no-argument constructor
 * and resolves the configured names to live VMs through getAllVirtualMachines. For each VM found,
 * it prints the boot time and name, the managed object id, the vmxnet3 and E1000 adapter MAC
 * addresses, guest details and heartbeat, attached networks, datastores with their URLs, and the
 * disk files from the file layout.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxConnection;
import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.configuration.impl.EsxCSVConfiguration;
import com.welvivio.util.esx.environment.EsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.welvivio.util.esx.model.DefinedVM;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualE1000;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineFileLayout;
import com.vmware.vim25.VirtualMachineFileLayoutDiskLayout;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualVmxnet3;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DRRecoveryScan extends EsxConnection implements EsxTool {
	HashMap<String,Folder> folderRef = new HashMap<String,Folder>();

	public DRRecoveryScan() throws IllegalArgumentException,
			InvalidProperty, RuntimeFault, RemoteException {
		super();
	}



	@Override
	protected EsxSdkUser getSDKUser() {
		return null;
	}



	@Override
	protected void connected(Folder rootFolder) {
	}


	
	@Override
	protected EsxEnvironment getEnvironment() {
		return null;
	}


	/**
	 * The configuration's keys are turned into an array of names for getVirtualMachines, and the
	 * map it returns is passed back unchanged.
	 */
	public Map<String, VirtualMachine> getAllVirtualMachines( Map<String, DefinedVM> definedVMs ) {
		Map<String, VirtualMachine> vms = getVirtualMachines(definedVMs.keySet().toArray(new String[definedVMs.keySet().size()]),false);
		return vms;
	}
	
	@Override
	public void executeTool(String[] args) {
		

	}

	public static void main( String[] args ) {
		try {
			DRRecoveryScan scanner = new DRRecoveryScan();
			if ( scanner != null ) {
				EsxCSVConfiguration config = new EsxCSVConfiguration();
				if ( config != null ) {
					config.load();
					Map<String,DefinedVM> definedVMs = config.getConfiguredVMs();
					if ( definedVMs != null ) {
						Map<String,VirtualMachine> mapDefinedVMs = scanner.getAllVirtualMachines(definedVMs);
						// Each block is headed by the key of the returned map and the connection
						// name, then an underline.
						for ( String vmName: mapDefinedVMs.keySet() ) {
							System.out.println("VMKEY:"+vmName+" @ " + scanner.getConnectionName());
							System.out.println("=============================");
							VirtualMachine vm = mapDefinedVMs.get(vmName);
							if ( vm != null ) {
								ManagedObjectReference ref = vm.getMOR();
								GuestInfo guest = vm.getGuest();
								VirtualMachineFileLayout layout = vm.getLayout();
								vm.getLayoutEx();
								VirtualMachineRuntimeInfo runtime = vm.getRuntime();
								int size = 0;
	
								
								// Boot time is optional; without it the name is printed without
								// the bracketed timestamp.
								Calendar bootTime = runtime.getBootTime();
								Datastore[] vmDatastores = vm.getDatastores();
								Network[] networks = vm.getNetworks();
								ManagedEntityStatus guestHeartbeat = vm.getGuestHeartbeatStatus();
								
								if ( bootTime != null ) {
									// Calendar.MONTH counts from zero, so 1 is added. Minutes are
									// not zero-padded, so 14:07 prints as "14:7".
									System.out.println("\tNAME[" + (bootTime.get(Calendar.MONTH)+1) + "/" 
																					+ bootTime.get(Calendar.DAY_OF_MONTH) + "/"
																					+ bootTime.get(Calendar.YEAR) + " - "
																					+ bootTime.get(Calendar.HOUR_OF_DAY) + ":"
																					+ bootTime.get(Calendar.MINUTE) + "]:"+vm.getName());
								} else {
									System.out.println("\tNAME:"+vm.getName());
								}
								System.out.println("\tMOR:"+ref.getVal());
								VirtualMachineConfigInfo info = vm.getConfig();
								// When the VM has no config info, the DEV section is left out
								// entirely.
								if ( info != null )  {
									System.out.println("\tDEV:");
									for ( VirtualDevice dev : info.getHardware().getDevice() ) {
										// These are two separate type checks, and a device can
										// match at most one of the two classes. Other adapter
										// classes, such as VirtualE1000e, are not listed.
										if ( dev instanceof VirtualVmxnet3 ) {
											VirtualVmxnet3 vNetDev = (VirtualVmxnet3) dev;
											System.out.println("\t\t" + dev.getDeviceInfo().getLabel() + ":" + vNetDev.getMacAddress());
										}
										if ( dev instanceof VirtualE1000 ) {
											VirtualE1000 vNetDev = (VirtualE1000) dev;
											System.out.println("\t\t" + dev.getDeviceInfo().getLabel() + ":" + vNetDev.getMacAddress());
										}
									}
								}
								
								// The guest heartbeat status is printed after the guest host name
								// on the same line.
								System.out.println("\tGUEST HOST :"+guest.getHostName() + ":" + guestHeartbeat);
								System.out.println("\tGUEST TOOLS:"+guest.getToolsRunningStatus());
								System.out.println("\tGUEST IP   :"+guest.getIpAddress());
								System.out.println("\tGUEST ID  :"+guest.getGuestId());
								System.out.println("\tGUEST FAM :"+guest.getGuestFamily());
								System.out.println("\tGUEST NAME:"+guest.getGuestFullName());
								System.out.println("\tNETWORK ("+networks.length+")");
								for ( Network network : networks ) {
									System.out.println("\t\t"+network.getName());
								}
								System.out.println("\tDATASTORE ("+vmDatastores.length+")");
								for ( Datastore ds : vmDatastores ) {
									System.out.println("\t\t"+ds.getName()+ " : " + ds.getInfo().getUrl());
								}
								// Each disk layout lists the files that make up that disk, and
								// they are printed one per line.
								if ( layout.getDisk() != null ) {
									System.out.println("\tLAYOUT:");
									for ( VirtualMachineFileLayoutDiskLayout layoutDisk : layout.getDisk()) {
										for ( String x : layoutDisk.getDiskFile()) {
											System.out.println("\t\t"+x);
										}
									}	
								}
								
								// A blank line separates the report of one VM from the next.
								System.out.println();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// The try covers the whole scan, so an exception on one VM stops the report, and VMs
			// after it are not printed.
			e.printStackTrace();
		}
	}
}
