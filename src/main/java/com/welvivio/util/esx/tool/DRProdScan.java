/*
 * Reports configured virtual machines that are found on the DRWinchesterScan connection but not
 * through DRRecoveryScan. For each such VM it prints the datastores with their LUN ids and fields
 * parsed from them. executeTool first prints a fixed table of numbers, then loads the CSV
 * configuration, fetches VMs from both connections and compares them by configured name.
 * getArrayFromName splits a LUN id string into two hex fields and flags when they differ. mainX2
 * prints a full per-VM listing of the configured VMs on the first connection.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxConnection;
import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.configuration.impl.EsxCSVConfiguration;
import com.welvivio.util.esx.model.DefinedVM;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualE1000;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineFileLayout;
import com.vmware.vim25.VirtualMachineFileLayoutDiskLayout;
import com.vmware.vim25.VirtualVmxnet3;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;

public class DRProdScan implements EsxTool {

	public DRProdScan() {
	}

	public static void main(String[] args) {
		try {
			DRProdScan drt = new DRProdScan();
			drt.executeTool(args);
		} catch (Exception re) {
			re.printStackTrace();
		}
	}

	/**
	 * Returns the VM's network names, each in parentheses, such as "(A)(B)". It returns "Unknown"
	 * when there are none, and a partial string if a lookup throws.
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
		// Converts the configured names to an array for the connection's lookup; the keys of the
		// result come from the connection.
		return tool.getVirtualMachines(
				allVMs.keySet().toArray(new String[allVMs.keySet().size()]),
				false);
	}

	public void executeTool(String[] args) {
		try {
			
			printConversionKey();
			
			DRWinchesterScan winchesterTool = new DRWinchesterScan();
			DRRecoveryScan recoveryTool = new DRRecoveryScan();
			EsxCSVConfiguration config = null;
			
			if (args != null && args.length > 0) {
				// The first argument, when present, is passed to the EsxCSVConfiguration
				// constructor; otherwise the no-argument constructor is used.
				config = new EsxCSVConfiguration(args[0]);
			} else {
				config = new EsxCSVConfiguration();
			}
			
			if (config != null) {
				config.load();

				Map<String, DefinedVM> allVMs = config.getConfiguredVMs();

				if (allVMs != null) {
					// pVM holds every VM the first connection returns, while mVM holds only the
					// configured names found through the second. Both are read with the
					// configuration key, so a VM matches only when its map key equals that key
					// exactly.
					Map<String, VirtualMachine> pVM = winchesterTool.getVirtualMachines();
					Map<String, VirtualMachine> mVM = recoveryTool.getAllVirtualMachines(allVMs);

					Set<String> allVMKeys = allVMs.keySet();
					for (String tKey : allVMKeys) {
						DefinedVM tVM = allVMs.get(tKey);
						
						if (tVM != null) {
							VirtualMachine pProdVM = pVM.get(tKey);
							VirtualMachine pMirrorVM = mVM.get(tKey);

							String pProdVMName = "Unknown";
							String pMirrorVMName = "Unknown";
							
							String pProdVMDatastores = "Unknown";
							String pMirrorVMDatastores = "Unknown";
							String pProdVMNetworks = "Unknown";
							String pMirrorVMNetworks = "Unknown";
							
							String pProdVMLayout = "Unknown";
							String pMirrorVMLayout = "Unknown";

							if (pProdVM != null) {
								pProdVMName = pProdVM.getName();
								
								// Datastores are joined one per line with a tab indent. Each entry
								// shows the name and LUN id, followed by the fields
								// getArrayFromName parses from that id.
								if (pProdVM.getDatastores() != null && pProdVM.getDatastores().length > 0) {
									pProdVMDatastores = "";
									
									for (Datastore tDS : pProdVM.getDatastores()) {
										String tDLI = winchesterTool.getDatastoreLUNId(tDS);
										
										if (pProdVMDatastores.length() != 0) {
											pProdVMDatastores += "\n\t\t";
										}
										
										pProdVMDatastores += "(" + tDS.getName() + ":" + tDLI + ")";
										
										pProdVMDatastores += getArrayFromName(tDLI);
									}
								}
								pProdVMNetworks = getNetwork(pProdVM);
							}
							
							if (pMirrorVM != null) {
								pMirrorVMName = pMirrorVM.getName();
								
								if (pMirrorVM.getDatastores() != null && pMirrorVM.getDatastores().length > 0) {
									pMirrorVMDatastores = "";
									
									for (Datastore tDS : pMirrorVM.getDatastores()) {
										if (pMirrorVMDatastores.length() != 0) {
											pMirrorVMDatastores += "\n\t\t";
										}
										
										pMirrorVMDatastores += "(" + tDS.getName() + ")";
									}
									pMirrorVMNetworks = getNetwork(pMirrorVM);
								}
							}

							// A VM is printed only when it is found on the first connection and
							// missing on the second. Absence is detected by the "Unknown"
							// placeholder, so a VM actually named unknown, in any case, counts as
							// missing.
							if (pMirrorVMName.equalsIgnoreCase("unknown") &&
								(!pProdVMName.equalsIgnoreCase("unknown"))) {
								System.out.println("[" + tKey + "]:" + pProdVMName + "\n\t" + pProdVMDatastores);
							}
						}						
					}
				}
			}
		} catch (Exception re) {
			re.printStackTrace();
		}
	}
	
	/**
	 * Prints each listed number next to its hexadecimal form under two labelled groups; nothing
	 * else reads these arrays.
	 */
	private static void printConversionKey() {
		long[] wdcArrays = {
			93013007,
			87042318,
			87042348,
			87013746,
			56357,
			56812,
			93042496,
			66642,
			93043031
				
		};
		
		long[] brcArrays = {
			87042311,
			87042344,
			56970,
			93042454,
			54791
		};
		
		System.out.println("Hitachi WDC:");
		for (long tArray : wdcArrays) {
			System.out.println("Array:" + tArray + " = " + Long.toHexString(tArray));
		}
		
		System.out.println("Hitachi BRC:");
		for (long tArray : brcArrays) {
			System.out.println("Array:" + tArray + " = " + Long.toHexString(tArray));
		}
	}
	
	/**
	 * Instance overload that returns every VM the connection reports, without filtering by
	 * configuration.
	 */
	public Map<String, VirtualMachine> getAllVirtualMachines(EsxConnection c) {
		return c.getVirtualMachines();
	}
	
	/**
	 * Reads four characters from offset 24 as one hex field and five characters from offset 23 as
	 * another, so the second is the first plus the character before it. If characters 23 to 27 are
	 * "0ABCD", both parse to 43981 and no "**" is added; a non-zero character at 23 makes them
	 * differ and appends "**". The last four characters are shown as they are. A null id yields an
	 * empty string. Ids shorter than 28 characters, or with non-hex characters in those places,
	 * throw.
	 */
	protected static String getArrayFromName(String tDLI) {
		String ret = "";
		
		if (tDLI != null) {
			int sLen = 4;
			int lLen = 5;
			
			int sPos = 24;
			int lPos = 23;
			
			String arrayStr = tDLI.substring(sPos, sPos + sLen);
			String lunStr = tDLI.substring(lPos, lPos + lLen);
			
			String arrayDecIDStr = Long.toString(Long.parseLong(arrayStr, 16));
			String lunDecIDStr = Long.toString(Long.parseLong(lunStr, 16));
			
			String serialStr = tDLI.substring(tDLI.length() - 4);
			
			ret += "->[S:" + arrayStr + "=" + arrayDecIDStr + "]";
			ret += "[L:" + lunStr + "=" + lunDecIDStr + "]";
			ret += "(" + serialStr + ")";
			
			if (!arrayDecIDStr.equalsIgnoreCase(lunDecIDStr)) {
				ret += "**";
			}
		}
		
		return ret;
	}
	
	/**
	 * For each configured VM found on the DRWinchesterScan connection, prints its boot time, MOR,
	 * adapter MACs, guest details, networks, datastores with URLs and disk files, without
	 * recording anything.
	 */
	public static void mainX2(String[] args) {

		try {
			DRWinchesterScan winchesterTool = new DRWinchesterScan();
			if (winchesterTool != null) {
				EsxCSVConfiguration config = new EsxCSVConfiguration();
				if (config != null) {
					config.load();

					Map<String, DefinedVM> allVMs = config.getConfiguredVMs();

					if (allVMs != null) {
						Map<String, VirtualMachine> allVM = getAllVirtualMachines(winchesterTool, allVMs);

						Set<String> allVMKeys = allVM.keySet();
						for (String tKey : allVMKeys) {
							System.out.println("VMKEY:" + tKey + " @ "
									+ winchesterTool.getConnectionName());
							System.out.println("=============================");

							VirtualMachine tVM = allVM.get(tKey);

							if (tVM != null) {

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

									// MONTH is zero-based, so the +1 gives the calendar month;
									// hour and minute are printed without padding.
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

									for (VirtualDevice dev : vmci.getHardware().getDevice()) {
										if (dev instanceof VirtualVmxnet3) {
											VirtualVmxnet3 vmxNet3 = (VirtualVmxnet3) dev;
											System.out.println("\t\t" + dev.getDeviceInfo().getLabel() + ":" + vmxNet3.getMacAddress());
										}

										if (dev instanceof VirtualE1000) {
											VirtualE1000 vmxNet1 = (VirtualE1000) dev;
											System.out.println("\t\t" + dev.getDeviceInfo().getLabel() + ":" + vmxNet1.getMacAddress());
										}
									}
								}
								
								System.out.println("\tGUEST HOST :"
										+ tGuest.getHostName() + ":" + tStatus);
								System.out.println("\tGUEST TOOLS:"
										+ tGuest.getToolsRunningStatus());
								System.out.println("\tGUEST IP   :"
										+ tGuest.getIpAddress());
								System.out.println("\tGUEST ID  :"
										+ tGuest.getGuestId());
								System.out.println("\tGUEST FAM :"
										+ tGuest.getGuestFamily());
								System.out.println("\tGUEST NAME:"
										+ tGuest.getGuestFullName());

								System.out.println("\tNETWORK ("
										+ tNW.length + ")");
								for (Network n : tNW) {
									System.out.println("\t\t"
											+ n.getName());
								}
								System.out.println("\tDATASTORE ("
										+ tDS.length + ")");
								
								for (Datastore ds : tDS) {
									System.out.println("\t\t"
											+ ds.getName()
											+ " : "
											+ ds.getInfo().getUrl());
								}
																
								// Disk files are printed only when the layout reports disks, and
								// each disk may list several files.
								if (tLayout.getDisk() != null) {
									System.out.println("\tLAYOUT:");
									VirtualMachineFileLayoutDiskLayout[] layout = tLayout.getDisk();
									for (VirtualMachineFileLayoutDiskLayout tFL : layout) {
										String[] files = tFL.getDiskFile();
										for (String file : files) {
											System.out.println("\t\t" + file);
										}
									}
								}
								
								
								
								System.out.println();
							}
						}
					}
				}
			}
		} catch (Exception re) {
			re.printStackTrace();
		}
	}
}
