/*
 * Unregisters from inventory each virtual machine named in the CSV configuration that a cluster
 * connection finds. executeTool runs one daemon thread per cluster that looks the names up and
 * queues each found VirtualMachine directly, without a wrapper, and processVM unregisters one
 * queued machine. The threads start two seconds apart, and all of them are joined before the
 * method returns.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxClusterQueueConnection;
import com.welvivio.util.esx.EsxQueueConnection;
import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.configuration.impl.EsxCSVConfiguration;
import com.welvivio.util.esx.environment.DREsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DRBRCClusterRemoveVM extends EsxClusterQueueConnection<VirtualMachine> implements EsxTool  {

	public DRBRCClusterRemoveVM() {
		super(new EsxSdkUser(), new DREsxEnvironment());
	}

	@Override
	protected void processVM(VirtualMachine ourVM) {
				
		if (ourVM != null) {
			if (ourVM != null) {
				try {
					System.out.println( "Unregister: " + ourVM.getName());
					// Unregistering removes the machine from inventory and leaves its files in
					// place. Failures are printed and swallowed, so the rest of the queue still
					// runs.
					ourVM.unregisterVM();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	public static void main(String[] args) {

		try {
			new DRBRCClusterRemoveVM().executeTool(args);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	public void executeTool(String[] args) {
		
		List<Thread> vmQueueThreadManagers = new ArrayList<Thread>();
		
		Map<String, EsxQueueConnection<VirtualMachine>> clusterConnections = getClusterConnections();
		// If the cluster names or the configured VMs are null, the method returns without doing
		// any work.
		if (this.clusterNames != null) {
			EsxCSVConfiguration esxCSVConfiguration = new EsxCSVConfiguration();
			esxCSVConfiguration.load();
			Map<String, ?> definedVMs = esxCSVConfiguration.getConfiguredVMs();
			if (definedVMs != null) {
				for(String clusterName : clusterConnections.keySet()) {
					
					final EsxQueueConnection connection = clusterConnections.get(clusterName);
					final String finalClusterName = clusterName;
					try {
						System.out.println( "Starting Thread:" + clusterName);
						Thread vmQueueThread = new Thread() {
							
							public void run() {
								// Every cluster is searched for the complete configured name list.
								// Null entries in the result are printed as MISSING and skipped,
								// while count still advances.
								Map<String, VirtualMachine> vms = connection.getVirtualMachines(finalClusterName, definedVMs.keySet().toArray(new String[definedVMs.keySet().size()]),true);
								if (vms != null) {
									int count = 1;
									for (String vmname: vms.keySet()) {
										VirtualMachine curVM = vms.get(vmname);
										if (curVM != null) {
											System.out.println(finalClusterName + "[" + count + "] [" + vmname + "]:" + curVM.getName());
											
											connection.addVMToQueue(curVM);
										} else {
											System.out.println(finalClusterName + "[" + count + "] [" + vmname + "]:MISSING");
										}
										count++;
									}
								}
								// Waits on the connection's queue after queuing, so each thread,
								// and the join loop below, lasts at least until this call returns.
								connection.waitForQueue();
							}
						};
						vmQueueThread.setName("DRBRCClusterRemoveVM-" + clusterName);
						vmQueueThread.setDaemon(true);
						vmQueueThreadManagers.add(vmQueueThread);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				for (Thread vmQueueManager : vmQueueThreadManagers) {
					try {
						vmQueueManager.start();
						Thread.sleep(2000); 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Joining each thread keeps main from exiting while the daemon threads still work,
				// since daemon threads alone would not keep the JVM running.
				for (Thread vmQueueManager : vmQueueThreadManagers) {
					try {
						vmQueueManager.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}			
		}
}
