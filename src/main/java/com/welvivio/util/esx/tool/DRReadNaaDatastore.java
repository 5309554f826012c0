/*
 * Prints a file listing for selected datastores. executeTool gathers the existing datastores and
 * queues each one whose parent folder is one of the DR folder names and whose name does not start
 * with a restricted prefix. It calls waitForQueue only after all of them are queued. processVM
 * takes one queued datastore, searches its root folder through the datastore browser, and prints
 * the file paths under a "DATASTORE:" header. Which files are printed depends on the shape of the
 * search result.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxQueueConnection;
import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.environment.EsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.vmware.vim25.ArrayOfHostDatastoreBrowserSearchResults;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.FileQueryFlags;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreBrowser;
import com.vmware.vim25.mo.Task;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DRReadNaaDatastore extends EsxQueueConnection<Datastore> implements EsxTool {
	private static final String[] clusters = {"DSHE1DR","DSHE2DR","DSHE3DR","DSSRVDR"};
	/**
	 * Parent-folder names whose datastores are listed; executeTool matches them exactly and
	 * case-sensitively.
	 */
	private static final String[] dsFolders = {"HE1DR","HE2DR","HE3DR","SSRVDR"};
	/**
	 * Datastore name prefixes that exclude a datastore even when its folder is allowed.
	 */
	private static final String[] restrictedDSPrefix = {"IC-"};
	HashMap<String,Folder> folderRef = new HashMap<String,Folder>();

	public DRReadNaaDatastore() throws IllegalArgumentException,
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
	protected void processVM(Datastore ds) {
		if ( ds != null ) {
			String dsName = ds.getName();
			try {
				// With no browser the datastore is skipped silently and nothing is printed for it.
				HostDatastoreBrowser browser = ds.getBrowser();
				if ( browser != null ) {
					String matchPattern[] = new String[1];
					// A single "*" pattern matches every entry in the searched folder; the query
					// flags add the type and size details to each result.
					matchPattern[0] = "*";
					HostDatastoreBrowserSearchSpec spec = new HostDatastoreBrowserSearchSpec();
					FileQueryFlags queryFlags = new FileQueryFlags();
					queryFlags.setFileOwner(false);
					queryFlags.setFileType(true);
					queryFlags.setFileSize(true);
					spec.setDetails(queryFlags);
					spec.setSearchCaseInsensitive(false);
					spec.setMatchPattern(matchPattern);
					// A path of only "[name]" is the datastore's root, so for a datastore DS1 the
					// search covers "[DS1]" and does not descend into subfolders.
					Task searchTask = browser.searchDatastore_Task("["+dsName+"]", spec);
					// The result is read only after waitForTask returns, so the task info holds
					// the finished search.
					searchTask.waitForTask();
					TaskInfo info = searchTask.getTaskInfo();
					if ( info != null ) {
						Object taskResult = info.getResult();
						// The array form carries one result set per folder, and every non-null
						// file in each set is printed without filtering.
						if ( taskResult instanceof ArrayOfHostDatastoreBrowserSearchResults ) {
							ArrayOfHostDatastoreBrowserSearchResults arrSearchResults = (ArrayOfHostDatastoreBrowserSearchResults) info.getResult();
							if ( arrSearchResults != null ) {
								System.out.println("DATASTORE:" + dsName );
								for ( HostDatastoreBrowserSearchResults searchResults : arrSearchResults.getHostDatastoreBrowserSearchResults() ) {
									if ( searchResults != null ) {
										searchResults.getFolderPath();
										FileInfo[] infoArr = searchResults.getFile();
										if ( infoArr != null ) {
											for ( FileInfo file : infoArr ) {
												if ( file != null ) {
													System.out.println("\t" + file.getPath());	
												}
											}
										}
									}
								}
							}						
						} else if ( taskResult instanceof HostDatastoreBrowserSearchResults ) {
							HostDatastoreBrowserSearchResults searchResults = (HostDatastoreBrowserSearchResults) taskResult;
							if ( searchResults != null ) {
								searchResults.getFolderPath();
								System.out.println("DATASTORE:" + dsName );
								FileInfo[] infoArr = searchResults.getFile();
								if ( infoArr != null ) {
									// only the ".naa." entries are listed here
									for ( FileInfo file : infoArr ) {
										if ( file != null && file.getPath().startsWith(".naa.")) {
											System.out.println("\t" + file.getPath());	
										}
									}
								}
							}
						}
					}
				}
				

			} catch ( Exception e ) {
				// A failure on one datastore is printed and this call returns, so the remaining
				// queued datastores are still listed.
				e.printStackTrace();
			}
		}
	}
	
	public static void main( String[] args ) {
		try {
			// Arguments are passed through, but executeTool does not read them.
			new DRReadNaaDatastore().executeTool(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void executeTool(String[] args) {
		Map<String, Datastore> existingDatastores = new HashMap<String, Datastore>();
		// Only the first map is used afterwards; the second is filled by the call and never read.
		getExistingDataStores(existingDatastores,new HashMap<String, Datastore>());
		Set<String> allowedFolders = new HashSet<String>(Arrays.asList(dsFolders));
		Set<String> restrictedPrefixes = new HashSet<String>(Arrays.asList(restrictedDSPrefix));

		for ( String nameOfDS : existingDatastores.keySet() ) {
			if ( nameOfDS != null ) {
				Datastore ds = existingDatastores.get(nameOfDS);
				if ( ds != null ) {
					try {
						boolean skipDatastore = false;
						// The prefix test is case-sensitive: "IC-01" is skipped, but "ic-01" would
						// pass.
						for ( String dsRestrict : restrictedPrefixes ) {
							if ( ds.getName().startsWith(dsRestrict) ) {
								skipDatastore = true;
								break;
							}
						}
						// Both conditions must hold. For example, "LUN7" in folder HE2DR is
						// queued, while "IC-7" in HE2DR or "LUN7" in any other folder is only
						// reported as ignored.
						if  ( allowedFolders.contains(ds.getParent().getName()) 
								&& !skipDatastore ) {
							System.out.println("DETACHING: " + ds.getParent().getName() + "/" +  ds.getName());
							addVMToQueue(ds);
						} else {
							System.out.println("IGNORING:"+ds.getName()+"/"+ds);
						}
					} catch (Exception e) {
						// An error while reading one datastore's name or parent skips just that
						// datastore.
						e.printStackTrace();
					}
				}
			}
		}
		waitForQueue();
	}


	@Override
	protected EsxEnvironment getEnvironment() {
		return null;
	}

}
