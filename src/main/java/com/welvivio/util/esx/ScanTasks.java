/*
 * Command-line program that connects to a vSphere SDK endpoint using credentials from VI_USERNAME
 * and VI_PASSWORD, and requires a datacenter named IC. main loads VM definitions from a CSV
 * configuration. It then repeatedly lists running or failed tasks whose entity matches a
 * configured VM, clearing the terminal and rescanning every five seconds. The loop stops when a
 * pass sees no tasks at all, and then the session is logged out. Also offers an unfiltered task
 * listing and a name-keyed lookup of the datacenter's datastores.
 */
package com.welvivio.util.esx;

import com.welvivio.util.esx.configuration.impl.EsxCSVConfiguration;
import com.welvivio.util.esx.model.DefinedVM;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.FileFault;
import com.vmware.vim25.InvalidDatastore;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskFilterSpec;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.TaskReasonSchedule;
import com.vmware.vim25.TaskReasonUser;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.TaskHistoryCollector;
import com.vmware.vim25.mo.TaskManager;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ScanTasks {
	/**
	 * The single endpoint getServiceInstance connects to, also quoted in the constructor's failure
	 * message.
	 */
	private static final String sdkURL  = "https://vc-primary.example/sdk";
	private static final String[] clusters = { "DSHE1DR","DSHE2DR","DSHE3DR","DSSRVDR" };
	private static final String[] dsFolders = { "HE1DR","HE2DR","HE3DR","SSRVDR" };
	HashMap<String,Folder> folderRef = new HashMap<String,Folder>();
	protected ServiceInstance si = null;
	protected ManagedEntity dcs = null;
	
	public static void main(String[] args) throws FileFault, InvalidDatastore, RuntimeFault, RemoteException {

		ScanTasks dsTool = new ScanTasks();
		
		System.out.println("Scanning tasks...");
		
		try {
		
			EsxCSVConfiguration conf = new EsxCSVConfiguration();
			conf.load();
			// Keys must be lowercase VM names without ".dr" to match the lookup in
			// readDefinedTasks.
			Map vms = conf.getConfiguredVMs();
			
			// A pass returns true when the collector delivered any non-empty page, even if no task
			// matched a configured VM. It returns false on an exception, which also ends the loop.
			while(dsTool.readDefinedTasks(vms)){
				Thread.sleep(5000);
				clearConsole();
				System.out.println("Rescanning tasks...");
			}
		
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Reached both after the loop ends and after a caught exception, so the session is logged
		// out either way.
		dsTool.closeConnection();
		
	}
	
	private static void clearConsole()
	{
	    // ANSI escape codes that erase the screen and move the cursor to the top-left corner on
	    // terminals that honor them.
	    System.out.print("\033[2J\033[H");
	    System.out.flush(); 
	}

	
	public ScanTasks() throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException {
		System.out.println("ScanDS::ScanDS()...");
		// Exits before any connection is attempted if either variable is missing.
		if( (System.getenv("VI_USERNAME") == null) || (System.getenv("VI_PASSWORD") == null ) ) {
			System.err.println("Set the VI_USERNAME and VI_PASSWORD environment variables before use");
			System.exit(1);
		}
		
		// getServiceInstance returns null instead of throwing on failure, hence the null check
		// below.
		si = getServiceInstance(System.getenv("VI_USERNAME"),System.getenv("VI_PASSWORD"));
		if(si != null) {
			Folder rootFolder = si.getRootFolder();
			// Searches the inventory from the root for an entity of type Datacenter named IC, and
			// gets null when none exists.
			dcs = new InventoryNavigator(rootFolder).searchManagedEntity("Datacenter","IC");
			if(dcs == null) {
				throw new IllegalArgumentException("No DataCenter Found in IC");
			}
		} else {
			throw new IllegalArgumentException("Service connection failed to " + sdkURL);
		}
	}
	
	/**
	 * Prints every running or failed task the collector returns, with whichever optional fields
	 * are present. Returns whether any page held tasks.
	 */
	private boolean readTasks() {
		
		TaskManager taskManager = null;
		boolean foundTasks = false;
		
		try {
		
			taskManager = si.getTaskManager();
			
			TaskFilterSpec filterSpec = new TaskFilterSpec();
			// Restricts the collector to tasks in the error or running state.
			filterSpec.setState(new TaskInfoState[]{TaskInfoState.error,TaskInfoState.running});
			
			TaskHistoryCollector taskCollector = taskManager.createCollectorForTasks(filterSpec);
			
			if(taskCollector != null) {
				TaskInfo[] list;
				list = null;
				taskCollector.resetCollector();
				// Reads pages of up to 250 tasks; the loop depends on readNextTasks returning null
				// once nothing is left.
				while((list = taskCollector.readNextTasks(250)) != null) {
					if((list != null) && (list.length > 0)) {
						foundTasks = true;
						for(TaskInfo task : list) {
							
							System.out.print("ScanDS::ScanDS:task:" + task.getName() + " [" + task.getState().toString() + "]");
							if(task.getCompleteTime() != null) {
								System.out.print("[" + (new Date(task.getCompleteTime().getTimeInMillis())).toLocaleString() + "]");
							}
							if(task.getDescription() != null) {
								System.out.print(":" + task.getDescription().getMessage());
							}
							if(task.getEntityName() != null) {
								System.out.print("(Entity:" + task.getEntityName() + ")");
							}
							if(task.getReason() != null) {
								if(task.getReason() instanceof TaskReasonUser) {
									System.out.print("(User:" + ((TaskReasonUser)task.getReason()).getUserName() + ")");
								} else if(task.getReason() instanceof TaskReasonSchedule) {
									// A scheduled task's schedule name is printed under the same
									// "User:" label.
									System.out.print("(User:" + ((TaskReasonSchedule)task.getReason()).getName() + ")");
								}
							}
							if(task.getError() != null) {
								System.out.print("(ERROR:" + task.getError().getLocalizedMessage() + ")");
							}
							if(task.getResult() != null){
								System.out.print(" RESULT:" + task.getResult());
							}
							System.out.println();
						}
					}
				}
				// Releases the server-side collector created above.
				taskCollector.destroyCollector();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return foundTasks;
	}
	
	
	/**
	 * Like readTasks, but prints only tasks whose entity name, lowercased with every ".dr"
	 * removed, is a key in vms. For example, "Web01.DR" becomes "web01". Returns true if any page
	 * held tasks, matched or not.
	 */
	private boolean readDefinedTasks(Map<String,DefinedVM> vms) {

		TaskManager taskManager = null;
		boolean foundTasks = false;
		
		try {
		
			taskManager = si.getTaskManager();
					
			TaskFilterSpec filterSpec = new TaskFilterSpec();
			filterSpec.setState(new TaskInfoState[]{TaskInfoState.error,TaskInfoState.running});
			
			TaskHistoryCollector taskCollector = taskManager.createCollectorForTasks(filterSpec);
			
			if(taskCollector != null) {
				TaskInfo[] list;
				list = null;
				HashMap<String,Task> taskMap = new HashMap<String,Task>();
				
				taskCollector.resetCollector();
				while((list = taskCollector.readNextTasks(250)) != null) {
					if((list != null) && (list.length > 0)) {
						foundTasks = true;
						for(TaskInfo task : list) {
							if((task.getEntityName() == null) || (!vms.containsKey(task.getEntityName().toLowerCase().replace(".dr","")))) {
								continue;
							}
							DefinedVM vm = vms.get(task.getEntityName().toLowerCase().replace(".dr", ""));
							// Empty defaults let missing fields print as blanks instead of "null".
							String err = "";
							String completeDate = "";
							String completeInfo = "";
							String taskName = "Unnamed Task";
							
							if(task.getName() != null) {
								taskName = task.getName();
							}
							if(task.getError() != null) {
								err = task.getError().getLocalizedMessage();
							}
							if(task.getCompleteTime() != null) {
								completeDate = " @ " + (new Date(task.getCompleteTime().getTimeInMillis())).toLocaleString();
							}
							if(task.getDescription() != null) {
								completeInfo = ":" + task.getDescription().getMessage();
							}
							
							// Prints lines like "VM:web01" then a tab-indented "Clone
							// [error]:message", adding " @ date" when a completion time exists.
							System.out.println("VM:" + vm.getName() + "\n\t" + taskName + completeDate + " [" + task.getState().toString() + "]:" + err);
							
						}
					}
				}
				taskCollector.destroyCollector();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return foundTasks;
		
	}

	public Datacenter getDataCenter() {
		// dcs came from a search by type Datacenter, so the cast matches the entity the
		// constructor found.
		return((Datacenter)this.dcs);
	}
	
	/**
	 * Logs and returns null on any connection failure rather than throwing.
	 */
	public static ServiceInstance getServiceInstance(String username,String password) {
		ServiceInstance si = null;
		
		try {
			si = new ServiceInstance(new URL(sdkURL) , username , password , false);
		} catch(Exception e) {
			System.out.println("Error while establishing VMWare session:");
			e.printStackTrace();
		}
		
		return si;
	}
	
	public void closeConnection() {
		if(si != null) {
			// Ends the server session opened in the constructor.
			si.getServerConnection().logout();
		}
	}

	public Map<String, Datastore> getExistingDataStores() {
		return getExistingDataStores(dcs);
	}

	private Map<String, Datastore> getExistingDataStores(ManagedEntity dataCenter) {
		Map<String, Datastore> mapDS = null;
		
		// Returns null unless the entity's managed object type is Datacenter.
		if("Datacenter".equals(dataCenter.getMOR().getType())) {
			mapDS = this.getExistingDataStores((Datacenter)dataCenter);
		}

		return mapDS;
	}
	
	/**
	 * Maps each datastore by name; for duplicate names the first datastore listed is kept. A null
	 * datacenter gives an empty map.
	 */
	private Map<String, Datastore> getExistingDataStores(Datacenter dataCenter) {
		Map<String, Datastore> mapDS = new HashMap<String, Datastore>();
		
		if(dataCenter != null) {
			Datastore[] dataStoreList = dataCenter.getDatastores();
			
			if(dataStoreList != null) {
				for(Datastore ds : dataStoreList) {
					
					DatastoreHostMount[] dsHosts = ds.getHost();
					
					if(dsHosts != null) {
						for(DatastoreHostMount dsHost : dsHosts) {
							dsHost.getKey().getVal();
						}
					}
					
					if(!mapDS.containsKey(ds.getName())){
						mapDS.put(ds.getName(), ds);
					}
					
				}
			}
			System.out.println();
		}
		
		return(mapDS);
	}
	
}
