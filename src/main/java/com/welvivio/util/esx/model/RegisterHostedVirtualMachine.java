package com.welvivio.util.esx.model;

import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ResourcePool;

/**
 * Holds the arguments for registering a VM from its file, in the form shown in the example below.
 */
public class RegisterHostedVirtualMachine extends VirtualMachineTaskTemplate {

	/*
	 * 
	 * EXAMPLE:
	 *   service.registerVM_Task(hostSystem.getParent().getVmFolder(), 
	 *    "[" + dsHost.getName() + "] " + vmName + "/" + vmName + ".vmx",
	 *    vmName, true, hostSystem.getParent().getResourcePool(), hostSystem)
	 *  
	 *  
	 *  NOTE:
	 *  folder -		VMs: For hosts, the host's root folder. For resource pools, the VM parent folder.
	 *  resource -	The resource pool to set under the virtual machine. Pass null if the registering virtual machine 					
	 *  			is still running.
	 */
	private ResourcePool resource;
	private String fileName;
	private String vmName;
	private Folder folder;
	
	
	
	/**
	 * Only the host is passed up, so getVm() returns null until setVm is called.
	 */
	public RegisterHostedVirtualMachine(Folder folder, HostSystem host,
			ResourcePool resource, String fileName, String vmName) {
		super(host);
		this.folder = folder;
		this.resource = resource;
		this.fileName = fileName;
		this.vmName = vmName;
	}
	
	
	public ResourcePool getResource() {
		return resource;
	}
	public void setResource(ResourcePool resource) {
		this.resource = resource;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getVmName() {
		return vmName;
	}
	public void setVmName(String vmName) {
		this.vmName = vmName;
	}
	public Folder getFolder() {
		return folder;
	}
	public void setFolder(Folder folder) {
		this.folder = folder;
	}
	
	
	
}
