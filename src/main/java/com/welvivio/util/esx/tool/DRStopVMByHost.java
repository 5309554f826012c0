/*
 * Lists the configured VMs with the reference value of the host each runs on and queues each found
 * VM for power-off. executeTool loads the CSV configuration, resolves the names, prints one
 * numbered line per name and queues a HostedVirtualMachine for each one found before calling
 * waitForQueue. processVM starts a power-off task, waits for it, prints the outcome and keeps the
 * TaskInfo on the entry; unlike DRStopVM it records no status. Exceptions in processVM and main
 * are printed only.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxQueueConnection;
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
 * Lists the configured VMs together with their hosts; processVM powers a VM off.
 * 
 */
public class DRStopVMByHost extends EsxQueueConnection<HostedVirtualMachine> implements EsxTool {
			
	public DRStopVMByHost() throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException {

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
					// No status is written before or after the task; the outcome only goes to
					// standard output and to the entry's TaskInfo.
					Task task = mVM.powerOffVM_Task();
					if (task != null) {
						// Waits for the task to finish so the TaskInfo read next holds its final
						// state.
						task.waitForTask();						
						TaskInfo tinfo = task.getTaskInfo();
						if (tinfo != null) {
							String errStr = "";
							// Any final state except error is printed as a normal stop, with the
							// description message or empty text.
							if (tinfo.getState() != TaskInfoState.error) {
								if(tinfo.getDescription() !=null) {
									errStr = tinfo.getDescription().getMessage();
								}
								System.out.println("Stopping["+Thread.currentThread().getName()+"]:"+mVM.getName()+":"+tinfo.getState().toString()+":"+errStr);
							} else {
								if (tinfo.getError()!=null) {
									errStr = tinfo.getError().getLocalizedMessage();
								} 
									
								System.out.println("FAILED Stopping ["+Thread.currentThread().getName()+"]:"+mVM.getName()+":TASK:"+tinfo.getState().toString()+":"+errStr);					
							}
							// Kept for both success and failure.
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
			DRStopVMByHost tool = new DRStopVMByHost();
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
			// The configured names (keys) are the lookup input; values are ignored.
			Map<String,VirtualMachine> retrievedVirtualMachines = getVirtualMachines(configuredVirtualMachines.keySet().toArray(new String[configuredVirtualMachines.keySet().size()]));
			if (retrievedVirtualMachines!=null) {
				count = 1;
				for (String vm: retrievedVirtualMachines.keySet()) {
					VirtualMachine machine = retrievedVirtualMachines.get(vm);
					if (machine != null) {
						// The host reference comes from the VM's runtime info; executeTool has no
						// catch, so an exception here ends it before waitForQueue is reached.
						System.out.println("VM["+count+"] ["+vm+"]["+machine.getRuntime().getHost().getVal()+"]:"+machine.getName());
						HostedVirtualMachine hostedVM = new HostedVirtualMachine(machine);
						addVMToQueue(hostedVM);
					} else {
						System.out.println("VM["+count+"] ["+vm+"]:MISSING");
					}
					// Incremented for missing names too, so numbers match positions in the
					// returned map.
					count = count + 1;					
				}
			}			
			waitForQueue();
		}
	}

	@Override
	protected EsxEnvironment getEnvironment() {
		return null;
	}
}
