/*
 * Builds an inventory of the virtual machines named in the CSV configuration, printing a detailed
 * report for each and saving the collected records to a dated binary file. executeTool reads the
 * configured names and fetches those VMs through a DRWinchesterScan connection. For each VM it
 * fills an InventoryVMImpl with adapters, DNS addresses, networks, datastores and disk files,
 * while also indexing VMs by network and by datastore name. Command-line arguments are network
 * names whose member VMs are listed afterwards from that index.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxConnection;
import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.configuration.impl.EsxCSVConfiguration;
import com.welvivio.util.esx.inventory.InventoryVMImpl;
import com.welvivio.util.esx.model.DefinedVM;
import com.sollanix.util.serialization.SerializeUtil;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestStackInfo;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NetDnsConfigInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualE1000;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineFileLayout;
import com.vmware.vim25.VirtualMachineFileLayoutDiskLayout;
import com.vmware.vim25.VirtualVmxnet3;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DRProdInventory implements EsxTool {

	public static void main(String[] args) {

		try {
			DRProdInventory drt = new DRProdInventory();
			drt.executeTool(args);
		} catch (Exception re) {
			re.printStackTrace();
		}
	}

	/**
	 * Returns the VM's network names, each wrapped in parentheses: networks A and B give "(A)(B)".
	 * With no networks the result stays "Unknown". If a lookup throws, the trace is printed and
	 * whatever was built so far is returned.
	 */
	protected static String getNetwork(VirtualMachine vm) {
		String vNetworks = "Unknown";

		try {
			if (vm.getNetworks() != null && vm.getNetworks().length > 0) {
				vNetworks = "";
				for (Network net : vm.getNetworks()) {
					vNetworks = vNetworks + "(" + net.getName() + ")";
				}
			}
		} catch (Exception re) {
			re.printStackTrace();
		}

		return vNetworks;
	}

	public static Map<String, VirtualMachine> getAllVirtualMachines(
			EsxConnection tool, Map<String, DefinedVM> allVMs) {
		// Turns the configured names into an array for the connection lookup; the keys of the
		// returned map come from getVirtualMachines, not from the configuration.
		return tool.getVirtualMachines(
				allVMs.keySet().toArray(new String[allVMs.keySet().size()]),
				false);
	}

	public void executeTool(String[] args) {
		// Reverse indexes filled while scanning: a network or datastore name maps to the VMs on
		// it, keyed by VM name, so a VM is stored once per network or datastore.
		Map<String, Map<String, VirtualMachine>> networks = new HashMap<String, Map<String, VirtualMachine>>();
		Map<String, Map<String, VirtualMachine>> datastores = new HashMap<String, Map<String, VirtualMachine>>();

		try {

			Map<String, InventoryVMImpl> vms = new HashMap<String, InventoryVMImpl>();
			int month = 0;
			int day = 0;
			Calendar cal = GregorianCalendar.getInstance();
			// Calendar.MONTH counts from zero, hence the +1. A run on March 5 gives month 3 and
			// day 5, which name the output file inventory.3.5.wc.bin.
			month = cal.get(Calendar.MONTH) + 1;
			day = cal.get(Calendar.DAY_OF_MONTH);

			DRWinchesterScan winchesterTool = new DRWinchesterScan();
			if (winchesterTool != null) {
				EsxCSVConfiguration config = new EsxCSVConfiguration();
				if (config != null) {
					config.load();

					Map<String, DefinedVM> allVMs = config.getConfiguredVMs();

					if (allVMs != null) {
						Map<String, VirtualMachine> allVM = getAllVirtualMachines(
								winchesterTool, allVMs);

						Set<String> allVMKeys = allVM.keySet();
						for (String tKey : allVMKeys) {
							System.out.println("VMKEY:" + tKey + " @ "
									+ winchesterTool.getConnectionName());
							System.out.println("=============================");
							VirtualMachine tVM = allVM.get(tKey);
							if (tVM != null) {
								
								// The record keeps the VM name and the raw MOR value. It is keyed
								// by the lower-cased name, so two VMs whose names differ only in
								// case leave just the later one.
								InventoryVMImpl iVM = new InventoryVMImpl(tVM.getName(), tVM.getMOR().getVal());
								
								vms.put(tVM.getName().toLowerCase(), iVM);
								
								ManagedObjectReference tMOR = tVM.getMOR();
								GuestInfo tGuest = tVM.getGuest();
								VirtualMachineFileLayout tLayout = tVM
										.getLayout();
								tVM.getLayoutEx();
								Calendar tCal = tVM.getRuntime().getBootTime();
								Datastore[] tDS = tVM.getDatastores();
								Network[] tNW = tVM.getNetworks();
								ManagedEntityStatus tStatus = tVM
										.getGuestHeartbeatStatus();

								if (tCal != null) {
									int tMonth = 0;
									int tDay = 0;
									int tYear = 0;
									int tHour = 0;
									int tMinute = 0;

									// Same zero-based month correction for the boot time; the
									// printed minute is not zero-padded, so 9:05 appears as 9:5.
									tMonth = tCal.get(Calendar.MONTH) + 1;
									tDay = tCal.get(Calendar.DAY_OF_MONTH);
									tYear = tCal.get(Calendar.YEAR);
									tHour = tCal.get(Calendar.HOUR_OF_DAY);
									tMinute = tCal.get(Calendar.MINUTE);

									System.out.println("\tNAME: "
											+ tVM.getName() + " Boot: " + tMonth
											+ "/" + tDay + "/" + tYear + " - "
											+ tHour + ":" + tMinute);
								} else {
									System.out.println("\tNAME:"
											+ tVM.getName());
								}
								System.out.println("\tMOR:" + tMOR.getVal());
								
								VirtualMachineConfigInfo vmci = tVM.getConfig();
								
								if (vmci != null) {
									System.out.println("\tDEV:");

									// Only vmxnet3 and E1000 adapters are recorded, each as
									// "label:MAC"; other device types are skipped.
									for (VirtualDevice dev : vmci.getHardware().getDevice()) {
										if (dev instanceof VirtualVmxnet3) {
											VirtualVmxnet3 vmxNet3 = (VirtualVmxnet3) dev;
											System.out.println("\t\t" + dev.getDeviceInfo().getLabel() + ":" + vmxNet3.getMacAddress());
											iVM.addNetworkAdapter(dev.getDeviceInfo().getLabel() + ":" + vmxNet3.getMacAddress());
										}

										if (dev instanceof VirtualE1000) {
											VirtualE1000 vmxNet1 = (VirtualE1000) dev;
											System.out.println("\t\t" + dev.getDeviceInfo().getLabel() + ":" + vmxNet1.getMacAddress());
											iVM.addNetworkAdapter(dev.getDeviceInfo().getLabel() + ":" + vmxNet1.getMacAddress());
										}
									}
								}
								
								System.out.println("\tGUEST HOST :"
										+ tGuest.getHostName() + ":" + tStatus);
								System.out.println("\tGUEST TOOLS:"
										+ tGuest.getToolsRunningStatus());
								System.out.println("\tGUEST IP   :"
										+ tGuest.getIpAddress());
								// Collects the DNS server addresses from every IP stack the guest
								// reports; a missing stack, DNS config or address list just adds
								// nothing.
								if (tGuest.getIpStack() != null) {
									GuestStackInfo[] tGSI = tGuest.getIpStack();
									if (tGSI.length > 0) {
										System.out.println("\tGUEST IP STACK:");
										for (GuestStackInfo tSI : tGSI) {
											if (tSI.getDnsConfig() != null) {
												NetDnsConfigInfo tNDC = tSI.getDnsConfig();
												if (tNDC.getIpAddress() != null) {
													for (String tIP : tNDC.getIpAddress()) {
														System.out.println("\t\t"
																+ tIP);
														iVM.addIPAddress(tIP);
													}
												}
											}
										}
									}
								}
								System.out.println("\tGUEST ID  :"
										+ tGuest.getGuestId());
								System.out.println("\tGUEST FAM :"
										+ tGuest.getGuestFamily());
								System.out.println("\tGUEST NAME:"
										+ tGuest.getGuestFullName());
								
								iVM.setGuestHost(tGuest.getHostName());
								iVM.setGuestOSName(tGuest.getGuestFullName());
								iVM.setGuestID(tGuest.getGuestId());

								System.out.println("\tNETWORK ("
										+ tNW.length + ")");
								for (Network n : tNW) {
									System.out.println("\t\t"
											+ n.getName());
									
									iVM.addNetwork(n.getName());
									
									
									// Creates the per-network VM map the first time a network name
									// is seen, then adds this VM to it.
									Map<String, VirtualMachine> nVMS = networks.get(n.getName());
									
									if (nVMS == null) {
										nVMS = new HashMap<String, VirtualMachine>();
										networks.put(n.getName(), nVMS);
									}
									
									nVMS.put(tVM.getName(), tVM);
								}
								System.out.println("\tDATASTORE ("
										+ tDS.length + ")");
								
								for (Datastore ds : tDS) {
									System.out.println("\t\t"
											+ ds.getName()
											+ " : "
											+ ds.getInfo().getUrl());
									// Each datastore is recorded as its name, managed object
									// reference and the LUN id the connection reports for it,
									// joined with colons.
									iVM.addDatastore(ds.getName() + ":" + ds.getMOR() + ":" + winchesterTool.getDatastoreLUNId(ds));
									
									Map<String, VirtualMachine> dVMS = datastores.get(ds.getName());
									
									if (dVMS == null) {
										dVMS = new HashMap<String, VirtualMachine>();
										datastores.put(ds.getName(), dVMS);
									}
									
									dVMS.put(tVM.getName(), tVM);
								}
																
								// Every file of every virtual disk is added to the record's layout
								// list.
								if (tLayout.getDisk() != null) {
									System.out.println("\tLAYOUT:");
									VirtualMachineFileLayoutDiskLayout[] layout = tLayout.getDisk();
									for (VirtualMachineFileLayoutDiskLayout tFL : layout) {
										String[] files = tFL.getDiskFile();
										for (String file : files) {
											System.out.println("\t\t" + file);
											
											iVM.addDatastoreLayout(file);
										}
									}
								}
								
								
								
								System.out.println();
							}
						}
					}
				}
								
				// Each argument is looked up as a network name in the index built above; a name
				// with no VMs prints just its header and a blank line.
				if (args != null && args.length > 0) {
					for (String tNetwork : args) {
						System.out.println("VMS in NETWORK:" + tNetwork);
						System.out.println("=====================================");
						
						Map<String, VirtualMachine> nVMS = networks.get(tNetwork);
						
						if (nVMS != null) {
							for (String tName : nVMS.keySet()) {
								System.out.println("\t\t" + tName);
							}
						}
						
						System.out.println();
					}
				}
			}
			
			// Written even when no VMs were found, giving a file with an empty map. Any exception
			// earlier in the body skips the write, because the whole body shares one catch.
			SerializeUtil.saveMapToFile(new File("c:\\downloads\\inventory." + month + "." + day + ".wc.bin"), vms);
		} catch (Exception re) {
			re.printStackTrace();
		}
	}
}
