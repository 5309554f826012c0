/*
 * Unregisters every configured VM that exists in the inventory. executeTool looks up all
 * configured names, queues each VM found, prints the missing ones and then waits on the queue.
 * processVM unregisters each queued VM and records REMOVE, then REMOVED or ERROR.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.configuration.impl.EsxCSVConfiguration;
import com.welvivio.util.esx.environment.EsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.welvivio.util.esx.model.DefinedVM;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.Map;

public class DRRemoveVM extends LoggingEsxQueueConnection<VirtualMachine> implements EsxTool {

	public DRRemoveVM()	throws IllegalArgumentException, InvalidProperty,RuntimeFault, RemoteException {
		super("Remove VM");
	}
	
	@Override
	protected EsxSdkUser getSDKUser() {
		return null;
	}
	
	@Override
	protected EsxEnvironment getEnvironment() {
		return null;
	}
	
	@Override
	protected void connected(Folder m_rootFolder) {
		
	}
	
	@Override
	protected void processVM(VirtualMachine virtualMachine) {
		if (virtualMachine!=null){
			VirtualMachine vm = virtualMachine;
			if (vm!=null){
				try {
					updateStatus(vm,"REMOVE");
					System.out.println("Unregister: " + vm.getName());
					String name = vm.getName();
					vm.unregisterVM();
					// Pauses one second after each unregister, before the REMOVED status is
					// written.
					Thread.sleep(1000);
					updateStatus(name,"REMOVED","");
				} catch (Exception e) {
					updateStatus(vm,"ERROR",e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void main(String[] args) {
		try {
			DRRemoveVM tool = new DRRemoveVM();
			tool.executeTool(args);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void executeTool(String[] args) {
		EsxCSVConfiguration config = new EsxCSVConfiguration();
		config.load();
		
		Map<String,DefinedVM> cfgMap = config.getConfiguredVMs();
		if (cfgMap!=null){
			int vmxCntr = 1;
			
			// Looks up all configured names at once; a null value marks a name with no VM in the
			// inventory.
			Map<String,VirtualMachine> feedbackMap = getVirtualMachines(cfgMap.keySet().toArray(new String[cfgMap.keySet().size()]));
			if (feedbackMap!=null){
				// 1-based position in the lookup result, used only in the printed lines.
				int cntr = 1;
				for(String vm: feedbackMap.keySet()){
					VirtualMachine vm2 = feedbackMap.get(vm);
					if (vm2!=null){
						System.out.println("VM[" + cntr +"] ["+vm+"]:" + vm2.getName());
						this.addVMToQueue(vm2);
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
