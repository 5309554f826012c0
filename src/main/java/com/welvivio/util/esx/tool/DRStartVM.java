/*
 * Powers on configured VMs that are not already powered on. executeTool looks up the configured
 * names and queues each VM found whose state is not poweredOn, wrapped in a HostedVirtualMachine.
 * processVM starts the VM, waits for the task and records STARTED or ERROR. On failure it prints
 * the fault messages, the disk backing files and the network adapters.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.configuration.impl.EsxCSVConfiguration;
import com.welvivio.util.esx.environment.EsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.welvivio.util.esx.model.DefinedVM;
import com.welvivio.util.esx.model.HostedVirtualMachine;
import com.vmware.vim25.Description;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.LocalizableMessage;
import com.vmware.vim25.MethodFault;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public class DRStartVM extends LoggingEsxQueueConnection<HostedVirtualMachine> implements EsxTool {

	public DRStartVM()	throws IllegalArgumentException, InvalidProperty,RuntimeFault, RemoteException {
		super(4,"VM Start");
	}
	
	@Override
	protected EsxSdkUser getSDKUser() {
		return EsxSdkUser.ESX_DEFAULT_SDKUSER;
	}
	
	@Override
	protected void connected(Folder m_rootFolder) {
		
	}
	
	@Override
	protected void processVM(HostedVirtualMachine hVM) {
		if (hVM!=null){
			VirtualMachine vm = hVM.getVm();
			if (vm!=null){
				try {
					System.out.println("Starting:" + vm.getName());
					updateStatus(vm,"STARTING");
					// Passing null names no target host, so vSphere uses the VM's current host.
					Task task = vm.powerOnVM_Task(null);
					if (task!=null){
						task.waitForTask();
						TaskInfo taskInfo = task.getTaskInfo();
						if (taskInfo!=null){
							String log = "";
							
							// Any state other than error counts as started, with the task
							// description as the status text.
							if (taskInfo.getState()!=TaskInfoState.error){
								if (taskInfo.getDescription()!=null){
									log = taskInfo.getDescription().getMessage();
								}
								System.out.println("Started["+Thread.currentThread().getName()+"]:" + vm.getName() + ":" + taskInfo.getState().toString() + ":" + log);
								updateStatus(vm,"STARTED",log);
							} else {
								if (taskInfo.getError()!=null){
									// The printed log starts with the localized error message and
									// gains one line per fault message, disk and NIC.
									log = taskInfo.getError().getLocalizedMessage();
									
									// append fault messages, disk files and NICs for diagnosis
									if (taskInfo.getError().getFault()!=null){
										MethodFault fault = taskInfo.getError().getFault();
										LocalizableMessage[] messages = fault.getFaultMessage();
										if (messages!=null){
											for(LocalizableMessage message: messages){
												log += "\n\t"+message.getMessage();
											}
										}
										List<VirtualDisk> disks = getVMVirtualDisks(vm);
										
										if (disks!=null){
											for(VirtualDisk disk: disks){
												String diskName = "";
												if (disk.getBacking()!=null){
													// The disk backing is read as a file backing to show
													// each disk key with its file path.
													VirtualDeviceFileBackingInfo diskBackingInfo = (VirtualDeviceFileBackingInfo)disk.getBacking();
													diskName = diskBackingInfo.getFileName();
												}
												log+= "\n\tDISK("+disk.getKey()+"):" + diskName; 
											}
										}
										List<VirtualEthernetCard> nics = getVMVirtualNetworkAdapters(vm);
										
										if (nics!=null){
											for(VirtualEthernetCard nic: nics){
												String deviceInfo = "";
												if (nic.getBacking()!=null){
													
													Description info = nic.getDeviceInfo();
													// Printed as label(MAC):summary; a NIC with no
													// backing gets an empty description.
													deviceInfo = info.getLabel()+"("+nic.getMacAddress()+"):"+info.getSummary();
												}
												log+= "\n\tNIC("+nic.getKey()+"):" + deviceInfo; 
											}
										}
									}
								}
								System.out.println("FAILED Starting ["+Thread.currentThread().getName()+"]:" + vm.getName() + ":TASK:" + taskInfo.getState().toString() + ":" + log);
								// The status holds only the state and the localized message, not
								// the extended diagnostics printed above.
								updateStatus(vm,"ERROR",taskInfo.getState().toString()+":"+taskInfo.getError().getLocalizedMessage());
							}
							hVM.setLastTaskInfo(taskInfo);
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
			DRStartVM tool = new DRStartVM();
			tool.executeTool(args);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected EsxEnvironment getEnvironment() {
		return EsxEnvironment.ESX_DEFAULT_ENV;
	}
	
	@Override
	public void executeTool(String[] args) {
		EsxCSVConfiguration config = new EsxCSVConfiguration();
		config.load();
		
		Map<String,DefinedVM> cfgMap = config.getConfiguredVMs();
		if (cfgMap!=null){
			int vmxCntr = 1;
			
			Map<String,VirtualMachine> feedbackMap = getVirtualMachines(cfgMap.keySet().toArray(new String[cfgMap.keySet().size()]));
			if (feedbackMap!=null){
				int cntr = 1;
				for(String vm: feedbackMap.keySet()){
					VirtualMachine vm2 = feedbackMap.get(vm);
					if (vm2!=null){
						// Every state other than poweredOn is queued, so both poweredOff and
						// suspended VMs are started.
						if (vm2.getRuntime().getPowerState() != VirtualMachinePowerState.poweredOn){
							System.out.println("VM[" + cntr +"] ["+vm+"]:" + vm2.getName());
							// Wrapped so processVM can store the task info on the entry.
							this.addVMToQueue(new HostedVirtualMachine(vm2));
						} else System.out.println("VM[" + cntr +"] ["+vm+"]:ALREADY ON");
						
					} else {
						System.out.println("VM[" + cntr +"] ["+vm+"]:MISSING");
					}
					cntr++;
				}
			}
			waitForQueue();
		}
		
	}

}
