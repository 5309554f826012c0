/*
 * Moves one named virtual machine onto a named datastore through the queue inherited from
 * EsxQueueConnection. executeTool resolves both names and skips the move when the VM already sits
 * on that datastore. Otherwise it queues a HostedVirtualMachine carrying a relocate spec, then
 * blocks in waitForQueue. processVM takes such an item, starts the relocation task, waits for it
 * and records the final TaskInfo on the item.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxQueueConnection;
import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.environment.EsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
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

public class DRMigrateVM extends EsxQueueConnection<HostedVirtualMachine> implements
		EsxTool {

	public DRMigrateVM() throws IllegalArgumentException, InvalidProperty,
			RuntimeFault, RemoteException {
		super();
	}

	@Override
	protected EsxEnvironment getEnvironment() {
		return null;
	}

	@Override
	protected EsxSdkUser getSDKUser() {
		return null;
	}

	@Override
	protected void connected(Folder folder) {
	}

	@Override
	protected void processVM(HostedVirtualMachine hostedVM) {
		if (hostedVM == null) {
			return;
		}

		VirtualMachine vm = hostedVM.getVm();

		if (vm == null) {
			return;
		}

		try {
			VirtualMachineRelocateSpec vmrs = hostedVM.getRelocateSpec();

			if (vmrs.getDatastore() != null) {

				Task task = vm.relocateVM_Task(vmrs);

				if (task != null) {
					// Blocks until the server reports the task finished, so the TaskInfo read next
					// reflects the final state rather than a running one.
					task.waitForTask();
				} else {
					return;
				}

				TaskInfo taskInfo = task.getTaskInfo();

				if (taskInfo != null) {
					String msg = "";
					// Any state other than error is logged with the task description; the error
					// branch logs the fault's localized message instead, and both leave msg empty
					// when that part is absent.
					if (taskInfo.getState() != TaskInfoState.error) {
						if (taskInfo.getDescription() != null)
							msg = taskInfo.getDescription().getMessage();
						System.out.println("Stopping["
								+ Thread.currentThread().getName() + "]:"
								+ vm.getName() + ":"
								+ taskInfo.getState().toString() + ":" + msg);
					} else {
						if (taskInfo.getError() != null)
							msg = taskInfo.getError().getLocalizedMessage();

						System.out.println("FAILED Stopping ["
								+ Thread.currentThread().getName() + "]:"
								+ vm.getName() + ":TASK:"
								+ taskInfo.getState().toString() + ":" + msg);
					}

					// Stored for both success and failure, so the outcome stays available on the
					// item after the task ends.
					hostedVM.setLastTaskInfo(taskInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		try {
			new DRMigrateVM().executeTool(args);
		} catch (Exception re) {
			re.printStackTrace();
		}
	}

	public void executeTool(String[] args) {
		String vmName = null;
		String dsName = null;
		Datastore ds = null;

		// Needs at least two arguments, VM name first and datastore name second. Extra arguments
		// are ignored, and fewer end the tool before any lookup or queue wait.
		if (args != null && args.length > 1) {
			vmName = args[0];
			dsName = args[1];
		}

		if (vmName == null || dsName == null) {
			return;
		}

		VirtualMachine vm = getVirtualMachine(vmName);

		// The lookup result is used only when its name equals the requested one ignoring case. A
		// different match skips the move, though waitForQueue still runs.
		if (vm != null && vm.getName().toLowerCase().equals(vmName.toLowerCase())) {
			System.out.println("VM:" + vm.getName());

			try {
				ds = getDatastore(dsName);

				if (ds.getName().toLowerCase().equals(dsName.toLowerCase())) {
					Datastore[] d = vm.getDatastores();

					for (Datastore td : d) {
						if (td != null) {
							System.out.println("VM:" + vm.getName() + " attached to:"
									+ td.getName());
							String tName = td.getName().toLowerCase();

							// Clearing ds marks that the VM already uses the target datastore,
							// which suppresses the queueing step below.
							if (ds.getName().toLowerCase().equals(tName)) {
								ds = null;
								System.out.println("VM:" + vm.getName()
										+ " already in DS:" + tName);
								break;
							}
						}
					}

					if (ds != null) {
						HostedVirtualMachine hv = new HostedVirtualMachine(vm);
						// The spec sets only the target datastore's reference before the item is
						// queued for processVM.
						VirtualMachineRelocateSpec vmrs = new VirtualMachineRelocateSpec();
						System.out.println("VM:" + vm.getName() + " moving to:" + ds.getName());
						vmrs.setDatastore(ds.getMOR());
						hv.setRelocateSpec(vmrs);
						addVMToQueue(hv);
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

		waitForQueue();
	}
}
