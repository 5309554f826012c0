/*
 * Destroys datastores whose parent folder is one of the DR datastore folders, unless the
 * datastore's name starts with a restricted prefix. executeTool collects the existing datastores,
 * filters them by folder name and prefix, and queues each match before waiting on the queue.
 * processVM runs a destroy task per datastore, waits for it and prints the outcome. When the
 * failure says the datastore is in use, it also lists the host mounts.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxQueueConnection;
import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.environment.EsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.Task;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DRRemoveDatastore extends EsxQueueConnection<Datastore> implements EsxTool {
	private static final String[] clusters = {"DSHE1DR","DSHE2DR","DSHE3DR","DSSRVDR"};
	/**
	 * Exact parent folder names that mark a datastore for removal.
	 */
	private static final String[] dsFolders = {"HE1DR","HE2DR","HE3DR","SSRVDR"};
	/**
	 * Name prefixes that exempt a datastore even inside those folders, e.g. "IC-ds01" is kept.
	 */
	private static final String[] restrictedDSPrefix = {"IC-"};
	
	HashMap<String,Folder> folderRef;
	
	public DRRemoveDatastore() throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException {
		super();
		folderRef = new HashMap<String,Folder>();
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
	protected void processVM(Datastore datastore) {
		if (datastore!=null){
			String name = datastore.getName();
			try {
				System.out.println("DATASTORE DELETE[" + Thread.currentThread().getName() + "]:" + datastore.getName());
					Task task = datastore.destroy_Task();
					if (task!=null){
						task.waitForTask();
						String log = "";
						TaskInfo taskInfo = task.getTaskInfo();
						if (taskInfo!=null){
							String msg = "";
							if (taskInfo.getDescription()!=null){
								msg = taskInfo.getDescription().getMessage();
							}
							// A state line is logged for every finished task; an error line is
							// appended only for the error state.
							log = log + "PROCESSING[" + Thread.currentThread().getName() + "]:" + name + ":TASK:" + taskInfo.getState().toString()+":" + msg +"\n";
							
							if (taskInfo.getState()==TaskInfoState.error){
								if (taskInfo.getError()!=null){
									msg = taskInfo.getError().getLocalizedMessage();
								}
								log = log + "PROCESSING ERROR[" + Thread.currentThread().getName() + "]:" + name + ":TASK:" + taskInfo.getState().toString()+":" + msg + "\n";
								
								// list the host mounts that still hold the datastore
								if (msg!=null && msg.contains("is in use")){
									// The mount lines print before the collected log, which is
									// printed last.
									DatastoreHostMount[] mounts = datastore.getHost();
									if (mounts!=null){
										for(DatastoreHostMount mount:mounts){
											System.out.println("\tMount Point[" + mount.getMountInfo().getMounted() + "]:" + mount.getMountInfo().getPath() + " " + mount.getMountInfo().getInaccessibleReason());
										}
									}
								}
								
							}
							System.out.println(log);
						}
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void main(String[] args) {
		try {
			DRRemoveDatastore tool = new DRRemoveDatastore();
			tool.executeTool(args);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void executeTool(String[] args) {
		Map<String,Datastore> feedbackMap = new HashMap<String,Datastore>();
		
		Map<String,Datastore> dsmap = new HashMap<String,Datastore>();
		// Fills dsmap with the existing datastores keyed by name; only dsmap is read below.
		getExistingDataStores(dsmap,feedbackMap);
		
		Set<String> dsFoldersSet = new HashSet<String>(Arrays.asList(dsFolders));
		Set<String> dsRestricted = new HashSet<String>(Arrays.asList(restrictedDSPrefix));
		
		for(String dsname: dsmap.keySet()){
			if (dsname!=null){
				Datastore ds = dsmap.get(dsname);
				if (ds!=null){
				try {
					boolean restricted = false;
					// Prefix match on the datastore's own name: "IC-x" is restricted, "x-IC-" is
					// not.
					for(String rds: dsRestricted){
						if (ds.getName().startsWith(rds)){
							restricted = true;
							break;
						}
					}
					
					// The parent folder name must match exactly, e.g. a datastore directly in
					// "HE1DR" is queued, while one in any other folder is ignored.
					if (dsFoldersSet.contains(ds.getParent().getName()) && !restricted){
						System.out.println("DETACHING: " + ds.getParent().getName() + "/" + ds.getName());
						this.addVMToQueue(ds);
					} else {
						System.out.println("IGNORING:" + ds.getName() + "/" + ds);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				}
			}
		}
		
		this.waitForQueue();
	}
	
}
