/*
 * Powers off the VMs named in the CSV configuration. executeTool loads the configuration, looks up
 * each configured name as a VirtualMachine, queues a HostedVirtualMachine for each one found and
 * then calls waitForQueue. processVM handles one queued entry at a time: it records a STOPPING
 * status, starts a power-off task and blocks until the task ends, then records STOPPED or ERROR
 * with the task's text and keeps the TaskInfo on the entry. Exceptions in processVM and main are
 * printed and not rethrown.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.dr.db.DRServerDataFactory;
import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.configuration.impl.EsxCSVConfiguration;
import com.welvivio.util.esx.environment.EsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.welvivio.util.esx.model.HostedVirtualMachine;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.Map;

/***
 * This tool stops configured VMs  
 *
 */
public class DRStopVM extends LoggingEsxQueueConnection<HostedVirtualMachine> implements EsxTool {
	
	DRServerDataFactory serverFactory = null; 
			
	public DRStopVM() throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException {
		// Hands the label "Stop VM" to the logging queue superclass constructor.
		super("Stop VM");
	}
	
	@Override
	protected EsxSdkUser getSDKUser() {
		return null;
	}	

	@Override
	protected void connected(Folder dataCenterFolder) {
		
	}

	@Override
	protected void processVM(HostedVirtualMachine vm) {
		if (vm != null) {
			VirtualMachine mVM = vm.getVm();
			if (mVM != null) {				
				try {
					// The status is written before the task starts, so if powerOffVM_Task or the
					// wait throws, the VM keeps STOPPING, because the catch below only prints.
					updateStatus(mVM,"STOPPING","Teardown Stop VM");
					Task task = mVM.powerOffVM_Task();
					if (task != null) {
						// Blocks until the power-off task ends, so getTaskInfo then reports the
						// final state rather than a running one.
						task.waitForTask();						
						TaskInfo tinfo = task.getTaskInfo();
						if (tinfo != null) {
							String errStr = "";
							// Any final state other than error counts as stopped; errStr is the
							// description message, or empty when there is no description.
							if (tinfo.getState() != TaskInfoState.error) {
								if(tinfo.getDescription() !=null) {
									errStr = tinfo.getDescription().getMessage();
								}
								System.out.println("Stopping["+Thread.currentThread().getName()+"]:"+mVM.getName()+":"+tinfo.getState().toString()+":"+errStr);
								updateStatus(mVM,"STOPPED",errStr);
							} else {
								// When the task reports no error object, errStr stays empty and
								// ERROR is recorded with blank text.
								if (tinfo.getError()!=null) {
									errStr = tinfo.getError().getLocalizedMessage();
								} 
									
								System.out.println("FAILED Stopping ["+Thread.currentThread().getName()+"]:"+mVM.getName()+":TASK:"+tinfo.getState().toString()+":"+errStr);					
								updateStatus(mVM,"ERROR",errStr);	
								
							}
							// Stored for both outcomes, success and error.
							vm.setLastTaskInfo(tinfo);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	public static void main(String[] args) {
		try {
			DRStopVM tool = new DRStopVM();
			tool.executeTool(args);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
	
	@Override
	public void executeTool(String[] args) {
		EsxCSVConfiguration config = new EsxCSVConfiguration();
		config.load();
		Map<String,?> configuredVirtualMachines = config.getConfiguredVMs();
		
		if (configuredVirtualMachines!=null) {
			int count = 1;
			// Only the configuration's keys (the VM names) are passed to the lookup; the map
			// values are not used here.
			Map<String,VirtualMachine> retrievedVirtualMachines = getVirtualMachines(configuredVirtualMachines.keySet().toArray(new String[configuredVirtualMachines.keySet().size()]));
			if (retrievedVirtualMachines!=null) {
				count = 1;
				// count numbers the printed lines from 1 in the iteration order of the returned
				// map, including names that were not found.
				for (String vm: retrievedVirtualMachines.keySet()) {
					VirtualMachine machine = retrievedVirtualMachines.get(vm);
					if (machine != null) {
						System.out.println("VM["+count+"] ["+vm+"]:"+machine.getName());
						addVMToQueue(new HostedVirtualMachine(machine));
					} else {
						// A name that maps to null is reported as MISSING and is not queued.
						System.out.println("VM["+count+"] ["+vm+"]:MISSING");
					}
					count = count + 1;					
				}
			}
			// Called whenever the configuration map exists, even when the lookup returned null and
			// nothing was queued.
			waitForQueue();
		}
	}

	@Override
	protected EsxEnvironment getEnvironment() {
		return null;
	}
}
