/*
 * VirtualMachineTaskTemplate that also carries a VirtualMachineRelocateSpec, set separately after
 * construction; the one-argument constructor leaves the host null.
 */
package com.welvivio.util.esx.model;

import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.VirtualMachine;

public class HostedVirtualMachine extends VirtualMachineTaskTemplate {


	/**
	 * Null until setRelocateSpec is called; neither constructor sets it.
	 */
	private VirtualMachineRelocateSpec relocateSpec;
	
	public HostedVirtualMachine(HostSystem host, VirtualMachine vm) {
		super(host, vm);
	}

	
	public HostedVirtualMachine(VirtualMachine vm) {
		super(vm);
	}

	
	


	public VirtualMachineRelocateSpec getRelocateSpec() {
		return relocateSpec;
	}

	public void setRelocateSpec(VirtualMachineRelocateSpec relocateSpec) {
		this.relocateSpec = relocateSpec;
	}

	
	
}
