/*
 * Moves each configured VM onto one named datastore through a work queue. executeTool loads the
 * CSV configuration from args[0] and reads the target datastore name from args[1]. For every
 * configured VM found under its exact name, ignoring case, and not already on that datastore, it
 * queues a HostedVirtualMachine whose relocate spec sets only the datastore. It then calls
 * waitForQueue. processVM relocates one queued item, waits for the task, logs the result with the
 * thread name and keeps the TaskInfo on the item.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxQueueConnection;
import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.configuration.impl.EsxCSVConfiguration;
import com.welvivio.util.esx.environment.EsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.welvivio.util.esx.model.DefinedVM;
import com.welvivio.util.esx.model.HostedVirtualMachine;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.Map;

public class DRMigrateDCs extends EsxQueueConnection<HostedVirtualMachine> implements EsxTool {

	public DRMigrateDCs() throws IllegalArgumentException, 
				        InvalidProperty, RuntimeFault, RemoteException {
		super();
	}
	
	

	



	@Override
	protected EsxSdkUser getSDKUser() {
		return null;
	}

	@Override
	protected void connected(Folder rootFolder) {

	}

	@Override
	protected EsxEnvironment getEnvironment() {
		return null;
	}

	
	/**
	 * Items that are null, hold no VirtualMachine, or carry a spec without a datastore are left
	 * untouched.
	 */
	@Override
	protected void processVM(HostedVirtualMachine vm) {

		if (vm != null) {
			
			VirtualMachine v = vm.getVm();
			
			if (v != null) {	
			
			try {
				
				VirtualMachineRelocateSpec spec = vm.getRelocateSpec();
				if (spec.getDatastore() != null) {
					// The spec carries only the datastore, as built in executeTool, so no host or
					// pool is named in the move.
					Task t = v.relocateVM_Task(spec);
					if (t != null) {
						// Waits for the relocation to finish so the TaskInfo below holds its final
						// state.
						t.waitForTask();
						TaskInfo info = t.getTaskInfo();
						if (info != null) {
							String taskStatus = "";
							if (info.getState()!=TaskInfoState.error) {
							
								if (info.getDescription()!=null)
									taskStatus = info.getDescription().getMessage();

								System.out.println("Stopping[" + 
													Thread.currentThread().getName() +"]:" +
													v.getName() + ":" +
													info.getState().toString() + ":" +
													taskStatus);			
							}
							else {
								
								if (info.getError()!=null)
									taskStatus = info.getError().getLocalizedMessage();
								
								System.out.println("FAILED Stopping [" + 
										Thread.currentThread().getName() +"]:" +
										v.getName() + ":" +
										"TASK:" + info.getState().toString() + ":" +
										taskStatus);	
								
							}
							// Kept on the item so the result is available after the queue has
							// processed it.
							vm.setLastTaskInfo(info);
						}
					}
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			}
		}
		
		
		
	}

	public static void main(String[] args) {
		DRMigrateDCs migrator;
		try {
			migrator = new DRMigrateDCs();
			migrator.executeTool(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void executeTool(String[] args) {

		VirtualMachine v = null;
		Datastore datastore = null;
		
		// Both args[0], the CSV path, and args[1], the target datastore name, must be present.
		EsxCSVConfiguration configuration = 
			new EsxCSVConfiguration(args[0]);
		configuration.load();
		
		@SuppressWarnings("unchecked")
		Map<String,DefinedVM> definedVMs = configuration.getConfiguredVMs();
		
		
		String dsName = args[1];
		
		if (definedVMs != null  && definedVMs.size() > 0) {
			
			for (String watName:definedVMs.keySet()) {
				
				DefinedVM definedVM = definedVMs.get(watName);
				
				if (definedVM != null) {
					
					
					// The lookup uses the DefinedVM's own name, not the map key.
					String vmName = definedVM.getName();
					
					if (vmName != null && dsName != null) {
						v = this.getVirtualMachine(vmName);
						// The returned VM is used only when its name equals the configured name
						// ignoring case; other results are skipped.
						if (v != null && v.getName().toLowerCase().equals(vmName.toLowerCase())) {
							
							System.out.println("VM:" + v.getName());
							
							try {
								datastore = this.getDatastore(dsName);
								
								
								// The same case-insensitive name check applies to the datastore
								// returned for dsName.
								if (datastore.getName().toLowerCase().equals(dsName.toLowerCase())) {
								
									boolean alreadyInDS =false;
									
									// If any attached datastore has the target's name, ignoring
									// case, the VM is only logged and not queued.
									for (Datastore vmDatastore:v.getDatastores()) {
										if (vmDatastore != null) {
											System.out.println("VM:" + v.getName() + " attached to:" + vmDatastore.getName());
											String sourceDS = vmDatastore.getName().toLowerCase();
											if (datastore.getName().toLowerCase().equals(sourceDS)) {
												datastore = null;
												alreadyInDS =true;
												System.out.println("VM:" + v.getName() + " already in DS:" + sourceDS);
												break;
											}
										}	
									}
									
									if (alreadyInDS) 
										;
									else {
										
										if (datastore != null) {
										
										HostedVirtualMachine vmHosted = new HostedVirtualMachine(v);
										VirtualMachineRelocateSpec relocateSpec = 
											new VirtualMachineRelocateSpec();
										
										System.out.println("VM:" + v.getName() + " moving to:" + datastore.getName());
										relocateSpec.setDatastore(datastore.getMOR());
									
										vmHosted.setRelocateSpec(relocateSpec);
										
										addVMToQueue(vmHosted);
									}
								}
							}
							} catch (InvalidProperty e) {
								e.printStackTrace();
							} catch (RuntimeFault e) {
								e.printStackTrace();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						} 
					}
				}
		
			}
			// Called only after every VM has been queued.
			this.waitForQueue();
		}
		
		
	}

	
}
