/*
 * Powers off the virtual machines named in the CSV configuration, running one daemon thread per
 * cluster connection. executeTool loads the configured names, and each thread looks them up in its
 * cluster, wraps each VM found in a HostedVirtualMachine, adds it to that cluster's queue
 * connection and then waits on the queue. processVM overrides the base class's per-VM hook: it
 * requests a power-off, waits for the task to finish, logs the outcome and keeps the task info on
 * the wrapper. The main thread starts the threads two seconds apart and then joins each one, so
 * the tool returns only after every cluster's thread has ended.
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
import java.util.Set;

/**
 *Pushes cluster specific VM's onto their own separate queue, one processing thread per cluster,
 *and powers the queued machines off.
 *
 */
public class DRBRCQueueCluster extends EsxClusterQueueConnection<HostedVirtualMachine> implements EsxTool{

	/**
	 *Uses the DR Environment
	 */
	public DRBRCQueueCluster(){
		super(new EsxSdkUser(),new DREsxEnvironment());
	}

	@Override
	protected void processVM(HostedVirtualMachine vm) {
		// Null wrappers and wrappers without a VM object are ignored, and any exception from the
		// power-off or the task wait is printed and swallowed, so processing of other VMs carries
		// on.
		if(vm!=null && vm.getVm()!=null){
			try{
				VirtualMachine vmo=vm.getVm();
				System.out.println("Process:"+vmo.getName());
				Thread.sleep(500);
				Task powerOff=vmo.powerOffVM_Task();
				if(powerOff!=null){
					powerOff.waitForTask();
					TaskInfo task2=powerOff.getTaskInfo();
					if(task2!=null){
						String message="";
						// Any state other than error takes the description message, and an error
						// takes the localized error message; either stays an empty string when its
						// source is null.
						if(task2.getState()!=TaskInfoState.error){
							if(task2.getDescription()!=null)
								message=task2.getDescription().getMessage();
							System.out.println("Stopping["+Thread.currentThread().getName()+"]:"+vmo.getName()+":"+task2.getState().toString()+":"+message);
						}else{
							if(task2.getError()!=null){
								message=task2.getError().getLocalizedMessage();
							}
							System.out.println("FAILED Stopping ["+Thread.currentThread().getName()+"]:"+vmo.getName()+":TASK:"+task2.getState().toString()+":"+message);
						}
						// Set only when task info came back, so a VM whose task info is null keeps
						// its earlier value.
						vm.setLastTaskInfo(task2);
					}					
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}		
	}

	public static void main(String[] args) {
		try {
			DRBRCQueueCluster connection = new DRBRCQueueCluster();	
			connection.executeTool(args);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void executeTool(String[] args) {
		List<Thread> threadWrappers=new ArrayList<Thread>();
		final Map<String,EsxQueueConnection<HostedVirtualMachine>> connections=getClusterConnections();
		// clusterNames is inherited state; when it is null no threads are created and nothing is
		// powered off, and the same holds when the configured VM map below is null.
		if(clusterNames!=null){
			final EsxCSVConfiguration vmCSVConfiguration=new EsxCSVConfiguration();
			vmCSVConfiguration.load();
			final Map<String,?> definedVMs=vmCSVConfiguration.getConfiguredVMs();
			if(definedVMs!=null){
				for(final String clusterName:connections.keySet()){
					final EsxQueueConnection<HostedVirtualMachine> connection=connections.get(clusterName); 
					try{
						System.out.println("Starting Thread:"+clusterName);
						// The anonymous thread captures clusterName, connection and definedVMs,
						// which is why they are declared final.
						Thread subThread=new Thread(){
							public void run(){
								Map<String,VirtualMachine> clusterVMs=connection.getVirtualMachines(clusterName,definedVMs.keySet().toArray(new String[definedVMs.keySet().size()]),true);
								if(clusterVMs!=null){
									// Counts every entry from 1, found or missing, so the log
									// shows each name's position in the returned map.
									int idx=1;
									for(String found:clusterVMs.keySet()){
										VirtualMachine vm=clusterVMs.get(found);
										if(vm!=null){
											System.out.println(clusterName+"["+idx+"] ["+found+"]:"+vm.getName());
											HostedVirtualMachine hostedVm=new HostedVirtualMachine(vm);
											connection.addVMToQueue(hostedVm);
										}else{
											System.out.println(clusterName+"["+idx+"] ["+found+"]:"+"MISSING");											
										}
										++idx;										
									}
								}
								connection.waitForQueue();
							}
						};
						subThread.setName("Processor-"+clusterName);
						// Daemon status would let the JVM exit without these threads, but the
						// joins below keep the main thread waiting for each one.
						subThread.setDaemon(true);
						threadWrappers.add(subThread);
					}catch(Exception e){
						e.printStackTrace();
					}
				}


				for(Thread threadWrapper:threadWrappers){
					try{
						threadWrapper.start();
						// Staggers each cluster's start by two seconds; an interrupt here is
						// printed and the loop goes on to the next thread.
						Thread.sleep(2000);
					}catch(Exception me){
						me.printStackTrace();
					}
				}
				for(Thread threadWrapper:threadWrappers){
					try {
						threadWrapper.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}		
	}
}
