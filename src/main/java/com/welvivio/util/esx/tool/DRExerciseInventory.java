/*
 * Collects an inventory of selected DR virtual machines and saves it to a dated binary file. It
 * connects through DRRecoveryScan and queries storage device info on every host of each eligible
 * cluster. It loads the CSV VM configuration and a Windows server list, then keeps only the
 * configured VMs named in a text file. For each matching VM it prints guest, adapter, network,
 * datastore/LUN and disk-file details and records them in an InventoryVMImpl keyed by lower-cased
 * VM name. For powered-on VMs it probes a port on the guest. Two caches map network and datastore
 * names to the VMs on them. Any command-line arguments are treated as network names, and the VMs
 * found on each are listed at the end.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxConnection;
import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.configuration.impl.EsxCSVConfiguration;
import com.welvivio.util.esx.configuration.impl.WindowsServerConfiguration;
import com.welvivio.util.esx.inventory.InventoryVMImpl;
import com.welvivio.util.esx.model.DefinedVM;
import com.welvivio.util.esx.model.WindowsServerMap;
import com.sollanix.util.file.FileUtil;
import com.sollanix.util.network.NetUtil;
import com.sollanix.util.serialization.SerializeUtil;
import com.sollanix.util.string.DRStringUtil;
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
import java.util.Set;

public class DRExerciseInventory implements EsxTool
{
	public DRExerciseInventory()
	{
	}

	/**
	 * The keys of definedVMs become the name array passed to getVirtualMachines, and the second
	 * argument is always false. executeTool looks the returned keys up in the configured-VM and
	 * server maps, so it relies on them being the names passed in.
	 */
	public static Map<String, VirtualMachine> getAllVirtualMachines(EsxConnection connection, Map<String, DefinedVM> definedVMs)
	{
		return connection.getVirtualMachines(definedVMs.keySet().toArray(new String[definedVMs.keySet().size()]), false);
	}

	public void executeTool(String[] args)
	{
		// Maps a network name to the VMs seen on it, keyed by VM name. The datastore cache below
		// has the same shape, keyed by datastore name.
		Map<String, Map<String, VirtualMachine>> networkFilterCache = new HashMap<String, Map<String, VirtualMachine>>();
		Map<String, Map<String, VirtualMachine>> datastoreFliterCache = new HashMap<String, Map<String, VirtualMachine>>();

		Map<String, InventoryVMImpl> inventoryMap = null;

		try
		{
			inventoryMap = new HashMap<String, InventoryVMImpl>();

			Calendar calendar = GregorianCalendar.getInstance();
			// Calendar.MONTH is zero-based, hence the +1. On the fifth of March this gives month 3
			// and day 5, and the output file is named inventory.3.5.brc.bin.
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			DRRecoveryScan connection = new DRRecoveryScan();
			if (connection != null)
			{
				String[] targets = connection.getEligibleClusters();

				for (String clusterTarget: targets)
				{
					HostSystem[] hosts = connection.getClusterHosts(clusterTarget);
					for (HostSystem hostSystem: hosts)
					{
						// The return value is not used here. The call is made once for every host
						// in every eligible cluster before any VM is read.
						connection.getHostStorageDeviceInfo(hostSystem);
					}
				}

				EsxCSVConfiguration vmConfiguration = new EsxCSVConfiguration();
				if (vmConfiguration != null)
				{
					vmConfiguration.load();

					Map<String, DefinedVM> configuredVMs = vmConfiguration.getConfiguredVMs();
					if (configuredVMs != null)
					{
						// Its line items are looked up later by configured-VM key, but only for
						// VMs whose folder name contains "windows".
						WindowsServerConfiguration windowsConfiguration = new WindowsServerConfiguration("DREMasterServerList.csv");
						windowsConfiguration.load();

						Map<String, WindowsServerMap> serverMap = windowsConfiguration.getLineItems();

						System.out.println("=============================");
						Map<String, DefinedVM> filter = new HashMap<String, DefinedVM>();
						// If no lines come back, filter stays empty, the VM loop gets an empty
						// name array, and an empty inventory is still saved.
						String[] exerciseServers = FileUtil.readFileLines(new File("c:\\downloads\\exerciseservers.txt"));
						if (exerciseServers != null)
						{
							// asUniqueLines returns a raw Map whose keys are the only part used.
							// The key set is cast to Set<String> below.
							Map uniqueServers = DRStringUtil.asUniqueLines(exerciseServers);
							System.out.println("LINE SIZE:" + uniqueServers.size());
							Iterator<String> iterator = configuredVMs.keySet().iterator();
							while (iterator.hasNext())
							{
								String key = iterator.next();
								if (uniqueServers.containsKey(key))
								{
									filter.put(key, configuredVMs.get(key));
								}
							}
							// This is the reverse check: names listed in the file that have no
							// entry in the CSV configuration.
							for (String dr: (Set<String>) uniqueServers.keySet())
							{
								if (configuredVMs.containsKey(dr) == false)
								{
									System.out.println("\tVM MISSING:" + dr);
								}
							}
						}

						System.out.println("FILTER SIZE:" + filter.size());
						System.out.println("=============================");

						Map<String, VirtualMachine> definedVMs = getAllVirtualMachines(connection, filter);

						Iterator<String> iterator = definedVMs.keySet().iterator();
						while (iterator.hasNext())
						{
							String key = iterator.next();
							System.out.println("VMKEY:" + key + " @ " + connection.getConnectionName());
							System.out.println("=============================");

							VirtualMachine machine = definedVMs.get(key);
							if (machine != null)
							{
								InventoryVMImpl vmImpl = new InventoryVMImpl(machine.getName(), machine.getMOR().getVal());
								// The key is lower-cased, so two VMs whose names differ only in
								// case leave just the later one in the saved map.
								inventoryMap.put(machine.getName().toLowerCase(), vmImpl);

								VirtualMachineConfigInfo config = null;

								ManagedObjectReference mor = machine.getMOR();
								GuestInfo guest = machine.getGuest();
								VirtualMachineFileLayout layout = machine.getLayout();
								machine.getLayoutEx();
								Calendar bootTime = machine.getRuntime().getBootTime();
								Datastore[] datastores = machine.getDatastores();
								Network[] networks = machine.getNetworks();

								ManagedEntityStatus status = machine.getGuestHeartbeatStatus();

								if (bootTime != null)
								{
									// Fields are not zero-padded, so seven minutes past the hour
									// prints as ":7".
									System.out.println("\tNAME: " + machine.getName() + " Boot: "
											+ (bootTime.get(Calendar.MONTH) + 1) + "/" + bootTime.get(Calendar.DAY_OF_MONTH) + "/" + bootTime.get(Calendar.YEAR)
											+ " - " + bootTime.get(Calendar.HOUR_OF_DAY) + ":" + bootTime.get(Calendar.MINUTE));
								}
								else
								{
									System.out.println("\tNAME:" + machine.getName());
								}
								System.out.println("\tMOR:" + mor.getVal());

								config = machine.getConfig();
								if (config != null)
								{
									System.out.println("\tDEV:");

									VirtualDevice[] deviceArray = config.getHardware().getDevice();
									// Only VMXNET3 and E1000 adapters are recorded, each as
									// "label:mac". Every other device type is skipped.
									for (VirtualDevice device: deviceArray)
									{
										if ((device instanceof VirtualVmxnet3) == true)
										{
											VirtualVmxnet3 vmxnet = (VirtualVmxnet3) device;
											System.out.println("\t\t" + device.getDeviceInfo().getLabel() + ":" + vmxnet.getMacAddress());
											vmImpl.addNetworkAdapter(device.getDeviceInfo().getLabel() + ":" + vmxnet.getMacAddress());
										}
										if ((device instanceof VirtualE1000) == true)
										{
											VirtualE1000 e1000 = (VirtualE1000) device;
											System.out.println("\t\t" + device.getDeviceInfo().getLabel() + ":" + e1000.getMacAddress());
											vmImpl.addNetworkAdapter(device.getDeviceInfo().getLabel() + ":" + e1000.getMacAddress());
										}
									}
								}
								System.out.println("\tGUEST HOST :" + guest.getHostName() + ":" + status);

								System.out.println("\tGUEST TOOLS:" + guest.getToolsRunningStatus());
								System.out.println("\tGUEST IP   :" + guest.getIpAddress());
								// The IP addresses recorded in the inventory come from each
								// stack's DNS configuration. guest.getIpAddress above is only
								// printed.
								if (guest.getIpStack() != null)
								{
									GuestStackInfo[] stackInfo = guest.getIpStack();
									if ((stackInfo.length > 0))
									{
										System.out.println("\tGUEST IP STACK:");
										for (GuestStackInfo stack: stackInfo)
										{
											if ((stack.getIpRouteConfig() != null) && (stack.getIpRouteConfig().getIpRoute() != null))
											{
												NetIpRouteConfigInfoIpRoute[] routeInfo = stack.getIpRouteConfig().getIpRoute();
												if ((routeInfo.length > 0))
												{
													for (NetIpRouteConfigInfoIpRoute route: routeInfo)
													{
														System.out
																.println("\t\tGUEST IP ROUTE:" + route.getNetwork() + ":" + route.getGateway().getIpAddress());
													}
												}
											}
											if (stack.getDnsConfig() != null)
											{
												NetDnsConfigInfo dnsConfig = stack.getDnsConfig();
												if ((dnsConfig.getIpAddress() != null))
												{
													String[] ip = dnsConfig.getIpAddress();
													if ((ip.length > 0))
													{
														for (String i: ip)
														{
															System.out.println("\t\t" + i);
															vmImpl.addIPAddress(i);
														}
													}
												}
											}
										}
									}
								}
								System.out.println("\tGUEST ID  :" + guest.getGuestId());
								System.out.println("\tGUEST FAM :" + guest.getGuestFamily());
								System.out.println("\tGUEST NAME:" + guest.getGuestFullName());
								vmImpl.setGuestHost(guest.getHostName());
								vmImpl.setGuestOSName(guest.getGuestFullName());
								vmImpl.setGuestID(guest.getGuestId());

								// FOR EACH NETWORK ADD This VM
								System.out.println("\tNETWORK (" + networks.length + ")");
								for (Network network: networks)
								{
									System.out.println("\t\t" + network.getName());
									vmImpl.addNetwork(network.getName());
									// Each network's inner map is created on first use. Because it
									// is keyed by VM name, a VM with several adapters on the same
									// network appears once.
									Map<String, VirtualMachine> networkMap = networkFilterCache.get(network.getName());
									if (networkMap == null)
									{
										networkMap = new HashMap<String, VirtualMachine>();
										networkFilterCache.put(network.getName(), networkMap);
									}
									networkMap.put(machine.getName(), machine);
								}

								System.out.println("\tDATASTORE (" + datastores.length + ")");

								if (datastores.length > 1)
								{
									System.out.println();
								}
								// Each datastore is recorded as "name:morValue" followed by
								// ":vendor!canonicalName" for each LUN, both trimmed. For example,
								// datastore "ds1" with one LUN of vendor "V" and canonical name
								// "c" gives "ds1:<mor>:V!c". With no LUNs the suffix is empty.
								for (Datastore datastore: datastores)
								{
									String luns = "";

									ScsiLun[] lunArray = connection.getDatastoreLUN(machine, datastore);
									if ((lunArray != null) && (lunArray.length > 0))
									{
										luns = luns + "";
										for (ScsiLun lun: lunArray)
										{
											luns = luns + ":" + lun.getVendor().trim() + "!" + lun.getCanonicalName().trim();
										}
									}

									System.out.println("\t\t" + datastore.getName() + " : " + datastore.getInfo().getUrl());
									vmImpl.addDatastore(datastore.getName() + ":" + datastore.getMOR().getVal() + luns);

									Map<String, VirtualMachine> datastoreMap = datastoreFliterCache.get(datastore.getName());
									if (datastoreMap == null)
									{
										datastoreMap = new HashMap<String, VirtualMachine>();
										datastoreFliterCache.put(datastore.getName(), datastoreMap);
									}
									datastoreMap.put(machine.getName(), machine);
								}
								// Each disk layout can list several files, and every one is added
								// in order.
								if (layout.getDisk() != null)
								{
									System.out.println("\tLAYOUT:");
									VirtualMachineFileLayoutDiskLayout[] diskLayout = layout.getDisk();
									for (VirtualMachineFileLayoutDiskLayout disk: diskLayout)
									{
										for (String diskFile: disk.getDiskFile())
										{
											System.out.println("\t\t" + diskFile);
											vmImpl.addDatastoreLayout(diskFile);
										}
									}
								}
								// Probing happens only for powered-on VMs. A VM with no
								// configuration entry keeps active at false.
								if (machine.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOn)
								{
									// Check whether the replication network reaches the VM
									boolean active = false;
									DefinedVM vm = configuredVMs.get(key);
									if (vm != null)
									{
										// Case-insensitive folder match. Windows VMs are probed by
										// their server-list name. Others use the VM name with
										// every ".dr" removed, and both get ".m.internal.example"
										// appended when missing. For example, "app01.dr" becomes
										// "app01.m.internal.example".
										if (vm.getFolderName().toLowerCase().indexOf("windows") >= 0)
										{
											// Windows server - check the RDP port
											WindowsServerMap serverConfiguration = serverMap.get(key);
											// A Windows VM with no server-list entry is reported
											// as not active.
											if (serverConfiguration != null)
											{
												String server = serverConfiguration.getServerName();
												if (server.endsWith(".m.internal.example") == false)
												{
													server = server + ".m.internal.example";
												}

												active = NetUtil.serverListening(server, 3389, true);
											}
										}
										else
										{
											// Linux/Unix VM - check the SSH port on the VM name
											String server = vm.getName().replace(".dr", "");
											if (server.endsWith(".m.internal.example") == false)
											{
												server = server + ".m.internal.example";
											}
											active = NetUtil.serverListening(server, 22, true);
										}
									}
									System.out.println("\tREPNET[" + vm.getFolderName() + ":" + guest.getGuestFamily() + "] ACTIVE:" + active);
								}
								System.out.println();
							}
						}
					}
				}
				// Each argument is treated as a network name and looked up in networkFilterCache.
				// A name with no VMs prints only its header and a blank line.
				if ((args != null) && (args.length > 0))
				{
					for (String network: args)
					{
						System.out.println("VMS in NETWORK:" + network);
						System.out.println("=====================================");

						Map<String, VirtualMachine> networkFilterMap = networkFilterCache.get(network);
						if (networkFilterMap != null)
						{
							Iterator<String> iterator = networkFilterMap.keySet().iterator();
							while (iterator.hasNext())
							{
								String key = iterator.next();
								System.out.println("\t\t" + key);
							}
						}
						System.out.println();
					}
				}
			}

			// The save runs even when no VMs matched. Any exception thrown earlier in the try
			// block skips it, so no file is written on failure.
			SerializeUtil.saveMapToFile(new File("c:\\downloads\\inventory." + month + "." + day + ".brc.bin"), inventoryMap);
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The arguments are passed through unchanged and act as the network names listed after the
	 * inventory.
	 */
	public static void main(String[] args)
	{
		try
		{
			EsxTool tool = new DRExerciseInventory();
			tool.executeTool(args);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns "Unknown" when the VM has no networks, otherwise the names wrapped in parentheses,
	 * for example "(A)(B)". If getting a name throws, the stack trace is printed and the partly
	 * built string is returned.
	 */
	protected static String getNetwork(VirtualMachine machine)
	{
		String network = "Unknown";

		try
		{
			if ((machine.getNetworks() != null) && (machine.getNetworks().length > 0))
			{
				network = "";
				for (Network n: machine.getNetworks())
				{
					network = network + "(" + n.getName() + ")";
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return network;
	}
}
