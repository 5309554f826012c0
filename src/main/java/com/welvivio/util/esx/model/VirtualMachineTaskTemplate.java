/*
 * Base holder pairing a HostSystem with a VirtualMachine, plus the TaskInfo of the latest task;
 * each one-argument constructor leaves the other reference null.
 */
package com.welvivio.util.esx.model;

import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.VirtualMachine;

public class VirtualMachineTaskTemplate {


	private HostSystem host;
	private VirtualMachine vm;
	/**
	 * Null until setLastTaskInfo is called; nothing here updates it.
	 */
	private TaskInfo info;

	
	public VirtualMachineTaskTemplate(HostSystem host, VirtualMachine vm) {
		this.host = host;
		this.vm = vm;
	}
	
	
	public VirtualMachineTaskTemplate(VirtualMachine vm) {
		this(null, vm);
	}
	
	
	public VirtualMachineTaskTemplate(HostSystem host) {
		this(host, null);
	}
	
	
	public HostSystem getHost() {
		return host;
	}
	
	
	public void setHost(HostSystem host) {
		this.host = host;
	}
	
	
	public VirtualMachine getVm() {
		return vm;
	}
	
	
	public void setVm(VirtualMachine vm) {
		this.vm = vm;
	}
	
	
	public TaskInfo getLastTaskInfo() {
		return info;
	}
	
	
	public void setLastTaskInfo(TaskInfo info) {
		this.info = info;
	}
	
	
	
}
