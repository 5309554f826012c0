/*
 * Prints an inventory of every configured VM found on the recovery connection and saves a per-VM
 * summary to a serialized file. executeTool first reads storage device info for each host of each
 * eligible cluster. It then loads the VM CSV and the server list, fetches the matching VMs, and
 * for each one prints devices, guest details, networks, datastores with their LUNs, and disk
 * files, recording the same data in an InventoryVMImpl. For powered-on VMs it probes a port to
 * report whether the guest is reachable. Command-line arguments name networks whose member VMs are
 * listed at the end. The summaries, keyed by lower-cased VM name, are written to a file named by
 * month and day.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxConnection;
import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.configuration.impl.EsxCSVConfiguration;
import com.welvivio.util.esx.configuration.impl.WindowsServerConfiguration;
import com.welvivio.util.esx.inventory.InventoryVMImpl;
import com.welvivio.util.esx.model.DefinedVM;
import com.welvivio.util.esx.model.WindowsServerMap;
import com.sollanix.util.network.NetUtil;
import com.sollanix.util.serialization.SerializeUtil;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestStackInfo;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NetDnsConfigInfo;
import com.vmware.vim25.NetIpRouteConfigInfoIpRoute;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualE1000;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineFileLayout;
import com.vmware.vim25.VirtualMachineFileLayoutDiskLayout;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualVmxnet3;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DRBRCInventory implements EsxTool{

	public static Map<String,VirtualMachine> getAllVirtualMachines(EsxConnection clusterCon,Map<String,DefinedVM> vms){
		// The configured VM names are passed as an array, and the result is keyed by name.
		return clusterCon.getVirtualMachines(vms.keySet().toArray(new String[vms.keySet().size()]),false);
	}
	
	public void executeTool(String[] args){
		
		// Keyed by network name, then by VM name. This map is filled while VMs are inventoried and
		// read back for the network names given as arguments.
		Map<String,Map<String,VirtualMachine>> nwVMs = new HashMap<String,Map<String,VirtualMachine>>();
		Map<String,Map<String,VirtualMachine>> dsVMs = new HashMap<String,Map<String,VirtualMachine>>();
		
		try{
		
			Map<String,InventoryVMImpl> interHash = new HashMap<String,InventoryVMImpl>();
			
			Calendar cal = GregorianCalendar.getInstance();
			// Calendar.MONTH is zero-based, so one is added: March gives 3. These values name the
			// output file.
			int month = cal.get(cal.MONTH) + 1;
			int day = cal.get(cal.DAY_OF_MONTH);
			
			DRRecoveryScan con = new DRRecoveryScan();
			
			if(con != null){
				
				String[] drClusters = con.getEligibleClusters();
				
				for(String cluster : drClusters){
					
					HostSystem[] esxClusterHosts = con.getClusterHosts(cluster);
					for(HostSystem host : esxClusterHosts){
						con.getHostStorageDeviceInfo(host);
					}
				}
			
				EsxCSVConfiguration config = new EsxCSVConfiguration();
				
				if(config != null){
					
					config.load();
					Map<String,DefinedVM> configuredVMs = config.getConfiguredVMs();
					
					if(configuredVMs != null){
						
						WindowsServerConfiguration windowsConfig = new WindowsServerConfiguration("DREMasterServerList.csv");
						windowsConfig.load();
						
						Map<String,WindowsServerMap> servers = windowsConfig.getLineItems();
						
						Map<String,VirtualMachine> virtMachines = getAllVirtualMachines(con,configuredVMs);
						
						Iterator<String> vmKeys = virtMachines.keySet().iterator();
						
						while(vmKeys.hasNext()){
							String key = vmKeys.next();
						
							System.out.println("VMKEY:" + key + " @ " + con.getConnectionName());
							System.out.println("=============================");
							
							VirtualMachine virtMachine = virtMachines.get(key);
							
							if(virtMachine != null){
								
								InventoryVMImpl mine = new InventoryVMImpl(virtMachine.getName(),virtMachine.getMOR().getVal());
								// The lower-cased name is the key in the saved map, so VMs whose
								// names differ only in case overwrite each other.
								interHash.put(virtMachine.getName().toLowerCase(), mine);
								
								ManagedObjectReference vmMor = virtMachine.getMOR();
								GuestInfo guestInfo = virtMachine.getGuest();

								VirtualMachineFileLayout layout = virtMachine.getLayout();
								virtMachine.getLayoutEx();
								
								Calendar cal2 = virtMachine.getRuntime().getBootTime();

								Datastore[] dsMounts = virtMachine.getDatastores();
										
								Network[] networks = virtMachine.getNetworks();
								
								ManagedEntityStatus memoryStatus = virtMachine.getGuestHeartbeatStatus();

								if(cal2 != null){
									// The boot time is printed as month/day/year - hour:minute,
									// with the zero-based month shifted by one. Minutes are not
									// zero-padded.
									System.out.println("\tNAME: " + virtMachine.getName() + " Boot: " + (cal2.get(cal2.MONTH) + 1) + "/" + cal2.get(cal2.DAY_OF_MONTH) + "/" + cal2.get(cal2.YEAR) + " - " + cal2.get(cal2.HOUR_OF_DAY) + ":" + cal2.get(cal2.MINUTE));
								}else{
									System.out.println("\tNAME:" + virtMachine.getName());	
								}
								
								System.out.println("\tMOR:" + vmMor.getVal());
								
								VirtualMachineConfigInfo vmConfig = virtMachine.getConfig();
								
								if(vmConfig != null){
									System.out.println("\tDEV:");
									
									for(VirtualDevice dev : vmConfig.getHardware().getDevice()) {
										   
										// Only vmxnet3 and E1000 adapters are recorded, each as
										// "label:MAC". Other device types are skipped.
										if (dev instanceof VirtualVmxnet3) {
										
											VirtualVmxnet3 vxnet  = (VirtualVmxnet3) dev;
											
									    	System.out.println("\t\t" + dev.getDeviceInfo().getLabel() + ":" + vxnet.getMacAddress());
									    	mine.addNetworkAdapter(dev.getDeviceInfo().getLabel() + ":" + vxnet.getMacAddress());
										}
										
										 if (dev instanceof VirtualE1000) {
											
											 VirtualE1000 vif  = (VirtualE1000) dev;
											 
											 System.out.println("\t\t" + dev.getDeviceInfo().getLabel() + ":" + vif.getMacAddress());
											 mine.addNetworkAdapter(dev.getDeviceInfo().getLabel() + ":" + vif.getMacAddress());
										 }
									}
								}
								
								System.out.println("\tGUEST HOST :" + guestInfo.getHostName() + ":" + memoryStatus);
								System.out.println("\tGUEST TOOLS:" + guestInfo.getToolsRunningStatus());
								System.out.println("\tGUEST IP   :" + guestInfo.getIpAddress());
								
								if(guestInfo.getIpStack() != null){
									
									GuestStackInfo stack[] = guestInfo.getIpStack();
									
									if(stack.length > 0){
									
										System.out.println("\tGUEST IP STACK:");
										
										for(GuestStackInfo asset : stack){
											
											if(asset.getIpRouteConfig() != null && asset.getIpRouteConfig().getIpRoute() != null){
												
												for(NetIpRouteConfigInfoIpRoute route : asset.getIpRouteConfig().getIpRoute()){
													System.out.println("\t\tGUEST IP ROUTE:" + route.getNetwork() + ":" + route.getGateway().getIpAddress());
												}
											}
											
											if(asset.getDnsConfig() != null){
												NetDnsConfigInfo dnsConfig = asset.getDnsConfig();
												
												if(dnsConfig.getIpAddress() != null){
													// The recorded addresses come from each stack's DNS
													// configuration; routes are printed only.
													for(String addy : dnsConfig.getIpAddress()){
														System.out.println("\t\t" + addy);
														mine.addIPAddress(addy);
													}
												}
											}
										}
									}
								}
								
								System.out.println("\tGUEST ID  :" + guestInfo.getGuestId());
								System.out.println("\tGUEST FAM :" + guestInfo.getGuestFamily());
								System.out.println("\tGUEST NAME:" + guestInfo.getGuestFullName());
								
								mine.setGuestHost(guestInfo.getHostName());
								mine.setGuestOSName(guestInfo.getGuestFullName());
								mine.setGuestID(guestInfo.getGuestId());
								
								System.out.println("\tNETWORK (" + networks.length + ")");
								for(Network nw : networks){
									System.out.println("\t\t" + nw.getName());
									mine.addNetwork(nw.getName());
									
									Map<String,VirtualMachine> map = nwVMs.get(nw.getName());
									
									if(map == null){
										map = new HashMap<String,VirtualMachine>();
										nwVMs.put(nw.getName(), map);
									}
									
									map.put(virtMachine.getName(), virtMachine);
								}
								
								System.out.println("\tDATASTORE (" + dsMounts.length + ")");
								// An extra blank line is printed when the VM spans more than one
								// datastore.
								if(dsMounts.length > 1)
									System.out.println();
								for(Datastore ds : dsMounts){
									
									String mountInfo = "";
									
									ScsiLun[] luns = con.getDatastoreLUN(virtMachine, ds);
									
									if(luns != null && luns.length > 0){
										mountInfo += "";
										
										for(ScsiLun lun : luns){
											// Each LUN adds ":vendor!canonicalName" with both
											// parts trimmed. For example, datastore DS1 with MOR
											// value datastore-12 and one LUN (vendor X, name
											// naa.1) is recorded as "DS1:datastore-12:X!naa.1".
											mountInfo += ":" + lun.getVendor().trim() + "!" + lun.getCanonicalName().trim();
										}
									}
										
									System.out.println("\t\t" + ds.getName() + " : " + ds.getInfo().getUrl());
									mine.addDatastore(ds.getName() + ":" + ds.getMOR().getVal() + mountInfo);
									
									Map<String,VirtualMachine> map = dsVMs.get(ds.getName());
									
									if(map == null){
										map = new HashMap<String,VirtualMachine>();
										dsVMs.put(ds.getName(), map);
									}
									
									map.put(virtMachine.getName(), virtMachine);
								}
								
								if(layout.getDisk() != null){
									System.out.println("\tLAYOUT:");
									for(VirtualMachineFileLayoutDiskLayout disk : layout.getDisk()){
										// Every file of every disk is printed and recorded in the
										// order the layout lists them.
										for(String file : disk.getDiskFile()){
											System.out.println("\t\t" + file);
											mine.addDatastoreLayout(file);
										}
									}
								}
								
								// CHECK REPNET STATUS!!!
								if(virtMachine.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOn){

									boolean isReplicating = false;
									
									DefinedVM definedVM = configuredVMs.get(key);

									if(definedVM != null){
										
										// A folder name containing "windows" (any case) selects
										// the server-list lookup and port 3389. Any other folder
										// probes port 22 on the VM name with ".dr" removed.
										if(!definedVM.getFolderName().toLowerCase().contains("windows")){
										
											String server = definedVM.getName().replace(".dr", "");
																								
											// The domain suffix is appended only when it is
											// missing, so names that already carry it are probed
											// unchanged.
											if(!server.endsWith(".m.corp.example"))
												server += ".m.corp.example";
											
											isReplicating = NetUtil.serverListening(server, 22,true);
										}else{
											
											// The Windows server list is looked up with the same
											// key as the configured VM. With no entry,
											// isReplicating stays false.
											WindowsServerMap computer = servers.get(key);
											
											if(computer != null){
												String ip = computer.getServerName();
												
												if(!ip.endsWith(".m.corp.example")){
													ip = ip + ".m.corp.example";
												}
												
												isReplicating = NetUtil.serverListening(ip, 3389,true);
											}
										}
									}

									System.out.println("\tREPNET[" +  definedVM.getFolderName() + ":" + guestInfo.getGuestFamily() + "] ACTIVE:" + isReplicating);
								}
								
								System.out.println();
							}
						}
					}
				}
				
				// PRINT VMS on NETWORK
				if(args != null && args.length > 0){
					
					// Each argument is treated as a network name. A network with no inventoried
					// VMs prints only its header and a blank line.
					for(String nw : args){
						System.out.println("VMS in NETWORK:" + nw);
						System.out.println("=====================================");
						
						Map<String,VirtualMachine> map = nwVMs.get(nw);
						
						if(map != null){
							for(String key : map.keySet()){
								
								System.out.println("\t\t" + key);
							}
						}
						System.out.println();
					}
				}
			}
			
			// The file is written even when no configured VMs were found, in which case the map is
			// empty. For example, a run on March 5 writes inventory.3.5.brc.bin.
			SerializeUtil.saveMapToFile(new File("c:\\downloads\\inventory." + month + "." + day + ".brc.bin"),interHash);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args){
		
		try{
			new DRBRCInventory().executeTool(args);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns "Unknown" when the VM reports no networks. Otherwise it returns each network name in
	 * parentheses, as "(A)(B)". On an exception it returns whatever was built up to that point.
	 */
	protected static String getNetwork(VirtualMachine vm){
		String network = "Unknown";
				
		try{
			if(vm.getNetworks() != null && vm.getNetworks().length > 0){
				network = "";
				
				for(Network nw : vm.getNetworks()){
					network += "(" + nw.getName() + ")";
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return network;
	}
}
