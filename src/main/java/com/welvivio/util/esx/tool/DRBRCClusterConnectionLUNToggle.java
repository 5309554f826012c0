/*
 * Powers off, cluster by cluster, each virtual machine named in the CSV configuration that the
 * cluster's connection finds. executeTool loads the configured names, builds one daemon thread per
 * cluster connection, starts the threads two seconds apart and joins them all. Each thread looks
 * up the names on its connection, wraps each found machine in a HostedVirtualMachine and queues
 * it. processVM handles one queued wrapper, waits for its power-off task and stores the resulting
 * task info on it.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxClusterQueueConnection;
import com.welvivio.util.esx.EsxQueueConnection;
import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.configuration.impl.EsxCSVConfiguration;
import com.welvivio.util.esx.environment.DREsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.welvivio.util.esx.model.HostedVirtualMachine;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DRBRCClusterConnectionLUNToggle extends EsxClusterQueueConnection<HostedVirtualMachine> implements EsxTool  {

	public DRBRCClusterConnectionLUNToggle() {
		super(new EsxSdkUser(), new DREsxEnvironment());
	}

	@Override
	protected void processVM(HostedVirtualMachine vm) {
				
		// Null wrappers and wrappers without a VM are skipped silently; any exception while
		// powering off is printed and swallowed, so one failing machine does not stop the others.
		if (vm != null) {
			VirtualMachine ourVM = vm.getVm();
			if (ourVM != null) {
				try {
					System.out.println( "Process:" + ourVM.getName());
					Thread.sleep(500);
					Task poweroffTask = ourVM.powerOffVM_Task();
					if (poweroffTask != null) {
						// Blocks until the power-off task finishes, so the task info read next
						// holds its final state rather than a running one.
						poweroffTask.waitForTask();
						TaskInfo taskInfo = poweroffTask.getTaskInfo();
						if (taskInfo != null) {
							String taskStateMessage = "";
							// Any state other than error is logged with the task description; the
							// error state logs the fault's localized message instead.
							if (taskInfo.getState() != TaskInfoState.error) {
								if (taskInfo.getDescription() != null)
									taskStateMessage = taskInfo.getDescription().getMessage();
								System.out.println( "Stopping[" + Thread.currentThread().getName() + "]:" + ourVM.getName() + ":"  + taskInfo.getState().toString() + ":" + taskStateMessage);
							} else {
								if (taskInfo.getError() != null) {
									taskStateMessage = taskInfo.getError().getLocalizedMessage();
								}
								System.out.println( "FAILED Stopping [" + Thread.currentThread().getName() + "]:" + ourVM.getName() + ":TASK:"  + taskInfo.getState().toString() + ":" + taskStateMessage);
								
							}
							// Stored for success and failure alike, so the last outcome stays on
							// the wrapper.
							vm.setLastTaskInfo(taskInfo);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	public static void main(String[] args) {

		try {
			new DRBRCClusterConnectionLUNToggle().executeTool(args);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	public void executeTool(String[] args) {
		
		List<Thread> vmQueueThreadManagers = new ArrayList<Thread>();
		
		Map<String, EsxQueueConnection<HostedVirtualMachine>> clusterConnections = getClusterConnections();
		// If there are no cluster names or no configured VMs, the method returns without starting
		// any thread.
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
								// Every cluster is searched for the full configured name list.
								// Entries with a null machine are logged as MISSING and not
								// queued, but count still advances, so the printed index is the
								// entry's position in the map.
								Map<String, VirtualMachine> vms = connection.getVirtualMachines(finalClusterName, definedVMs.keySet().toArray(new String[definedVMs.keySet().size()]),true);
								if (vms != null) {
									int count = 1;
									for (String vmname: vms.keySet()) {
										VirtualMachine curVM = vms.get(vmname);
										if (curVM != null) {
											System.out.println(finalClusterName + "[" + count + "] [" + vmname + "]:" + curVM.getName());
											HostedVirtualMachine hostedVm = new HostedVirtualMachine(curVM);
											connection.addVMToQueue(hostedVm);
										} else {
											System.out.println(finalClusterName + "[" + count + "] [" + vmname + "]:MISSING");
										}
										count++;
									}
								}
								// Called after all found machines are queued, so the join in
								// executeTool does not return before this call does.
								connection.waitForQueue();
							}
						};
						vmQueueThread.setName("Processor-" + clusterName);
						vmQueueThread.setDaemon(true);
						vmQueueThreadManagers.add(vmQueueThread);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				for (Thread vmQueueManager : vmQueueThreadManagers) {
					try {
						vmQueueManager.start();
						// Starts are staggered by two seconds, and a thread that fails to start is
						// printed while the loop moves on to the rest.
						Thread.sleep(2000); 					
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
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
