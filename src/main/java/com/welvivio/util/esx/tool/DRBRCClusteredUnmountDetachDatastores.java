/*
 * Unmounts and removes snapshot datastores across every cluster connection, recording per-VM
 * progress in the server database when one is configured. executeTool builds one daemon thread per
 * cluster connection. Each thread lists the datastores seen by that cluster's master host, keeps
 * those in the allowed parent folders whose names lack a restricted prefix, and queues each as a
 * HostedDatastore carrying the cluster host map, UUID and LUN. The thread then waits for the queue
 * and rescans HBAs and VMFS on every environment-valid cluster. processVM handles one such entry:
 * it unmounts the volume on each mounted host, then removes the datastore through the first host
 * that succeeds. Status writes from all threads go through updateStatus, which serialises them on
 * the shared factory.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.dr.db.DRServerDataFactory;
import com.welvivio.util.esx.EsxClusterQueueConnection;
import com.welvivio.util.esx.EsxQueueConnection;
import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.configuration.impl.EsxCSVConfiguration;
import com.welvivio.util.esx.environment.DREsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.welvivio.util.esx.model.HostedDatastore;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DRBRCClusteredUnmountDetachDatastores extends EsxClusterQueueConnection<HostedDatastore> implements EsxTool {
	
	/**
	 * Compared with the datastore's parent folder name exactly, so folder matching is
	 * case-sensitive.
	 */
	private static final String dsFolders[] = new String[]{"HE1DR","HE2DR","HE3DR","SSRVDR"}; //Only detach datastores from these folders
	/**
	 * Checked with a case-sensitive startsWith on the datastore name; a match excludes the
	 * datastore even when its folder is allowed.
	 */
	private static final String[] restrictedDSPrefix = new String[]{"IC-"}; //Do not detach anything that starts with these prefixes.
	
	/**
	 * Stays null unless the db.root system property is set, and in that case every updateStatus
	 * call does nothing.
	 */
	DRServerDataFactory serverFactory = null;
	

	public DRBRCClusteredUnmountDetachDatastores(){
		super(new EsxSdkUser(),new DREsxEnvironment());
		
		if(System.getProperty("db.root") != null)
			serverFactory = DRServerDataFactory.getInstance();
	}

	/**
	 * Only datastores whose name starts with "snap" in any case, and that report host mounts, are
	 * changed. Any exception is printed, not rethrown.
	 */
	protected void processVM(HostedDatastore hostedDatastore) {
		if (hostedDatastore != null){
			try{
				
				Datastore ds = hostedDatastore.getDatastore();
				String dsName = ds.getName();
				
				System.out.println("DATASTORE DELETE[" + Thread.currentThread().getName()  + "]:" + ds.getName());
						
				DatastoreHostMount[] mounts = ds.getHost();

				
				if(dsName.toLowerCase().startsWith("snap") && mounts != null){
					
					VirtualMachine vms[] = ds.getVms();
					
					if(vms != null && vms.length > 0){
						for(VirtualMachine vm : vms){
							// Every VM on the datastore is marked UNMOUNT before any host is
							// touched.
							updateStatus(vm, "UNMOUNT");
						}
					}
					
					String uuid = hostedDatastore.getUuid();
					String lun = hostedDatastore.getLun();
					
					System.out.println("\tUUID:" + uuid + " LUN:" + lun);
					
					for(DatastoreHostMount mount : mounts){
						
						System.out.println("\tMount Point[" + mount.getMountInfo().getMounted() + "]:" + mount.getMountInfo().getPath());
					
						// With no UUID the unmount step is skipped for all hosts, but the detach
						// step below still runs.
						if(uuid != null){
							// Host mounts are matched to cluster hosts through the mount key's
							// managed-object value. A mount on a host outside this cluster gives
							// null and is skipped.
							HostSystem host = hostedDatastore.getClusterHosts().get(mount.getKey().getVal());
							
							// UNMOUNT
							if(host != null){
								
								try{
									System.out.println("\tHOST[" + ds.getName() + "]:" + host.getName());
									
									// Hosts that already report the volume as unmounted are not
									// asked to unmount it again.
									if(mount.getMountInfo().getMounted()){	
										host.getHostStorageSystem().unmountVmfsVolume(uuid);
									
										if(vms != null && vms.length > 0){
											for(VirtualMachine vm : vms){
												updateStatus(vm, "UNMOUNTED");
											}
										}
									}
								}catch(Exception e){
									// A failure on one host marks the VMs ERROR, then the loop
									// moves on to the remaining hosts.
									e.printStackTrace();
									
									if(vms != null && vms.length > 0){
										for(VirtualMachine vm : vms){
											updateStatus(vm, "ERROR", e.getLocalizedMessage());
										}
									}
								}
							}
						}
					}
					
					// DETACH
					try{
						for(DatastoreHostMount mount : mounts) {
													
							HostSystem host = hostedDatastore.getClusterHosts().get(mount.getKey().getVal());
							
							if(mount != null && host != null) {

								try{
									
									if(host != null){
										
										host.getHostDatastoreSystem().removeDatastore(ds);
										
										if(vms != null && vms.length > 0){
											for(VirtualMachine vm : vms){
												updateStatus(vm, "DETACHED");
											}
										}
										// Removal through one host is enough, so the method stops
										// after the first success. If removal fails, the next host
										// is tried, and each failure marks the VMs ERROR again.
										return;
									}
									
								}catch(Exception e){
									e.printStackTrace();
									
									if(vms != null && vms.length > 0){
										for(VirtualMachine vm : vms){
											updateStatus(vm, "ERROR", e.getLocalizedMessage());
										}
									}
								}
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {
		try {
			new DRBRCClusteredUnmountDetachDatastores().executeTool(args);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the presence of configured VMs in the CSV configuration gates the run. Threads are
	 * built first, then started, then joined.
	 */
	public void executeTool(String[] args) {
		
		List<Thread> threads = new ArrayList<Thread>();
		Map<String,EsxQueueConnection<HostedDatastore>> clusterCons = this.getClusterConnections();
			
		if(clusterNames != null){
			
			final EsxCSVConfiguration config = new EsxCSVConfiguration();
			config.load();
			
			if(config.getConfiguredVMs() != null){
				
				for(String clusterName : clusterCons.keySet()){
					
					EsxQueueConnection con = clusterCons.get(clusterName);
					
					try {
						System.out.println("Starting Thread:" + clusterName);
	
						// Obtained once per cluster, outside the worker thread. Each queued
						// HostedDatastore receives this map, and processVM uses it to resolve
						// mount keys to hosts.
						Map clusterMORs = con.getClusterHostsAsMORMap(clusterName);
						
						Thread t = new Thread(){
							public void run(){
								
								// Only process 'these' folders
								Set<String> validDSFolders = new HashSet<String>(Arrays.asList(dsFolders));
								Set<String> restrictedPrefix = new HashSet<String>(Arrays.asList(restrictedDSPrefix));
								
								HostSystem[] esxClusterHosts = con.getClusterHosts(clusterName);
								// Datastores are listed from this single host, so a datastore not
								// mounted there is not considered.
								HostSystem esxHost = con.findMasterHost(esxClusterHosts);
								
								if(esxHost != null){
									
									Map<String,Datastore> mounts = con.getHostDataStores(esxHost);
									
									if(mounts != null){
										
										for(String key : mounts.keySet()){
											
											if(key != null){
												
												Datastore ds = mounts.get(key);
												
												if(ds != null){
												
													try{
														
														boolean match = false;
														
														for(String prefix : restrictedPrefix){
															if(ds.getName().startsWith(prefix)){
																match = true;
																break;
															}
														}
														
														// Only process 'these' folders
														if(validDSFolders.contains(ds.getParent().getName()) && match == false){
															
															System.out.println("DETACHING[" + clusterName + "]: " + ds.getParent().getName() + "/" + ds.getName());
															
															HostedDatastore dsh = new HostedDatastore(ds,clusterMORs,con.getDatastoreUUID(ds),con.getDatastoreLUNId(ds));
															con.addVMToQueue(dsh);
															
														}else{
															System.out.println("IGNORING[" + clusterName + "]:" + ds.getName() + "/" + ds);
														}
													}catch(Exception e){
														e.printStackTrace();
													}
												}
											}						
										}
										
									}	
								}
								
								// The rescan waits until this connection's queue has drained. It
								// covers every environment-valid cluster, not only the one this
								// thread handled.
								con.waitForQueue();
								System.out.println("RESCAN CLUSTERS");
								for(String eligCluster : con.getEnvValidClusterNames()){
									con.rescanHostHBAAndVmfs(con.getClusterHosts(eligCluster));
								}
							}
						};
						
						t.setName("DRBRCClusteredUnmountDetachDatastores-" + clusterName);
						// Daemon threads cannot keep the JVM alive by themselves; the joins below
						// keep executeTool waiting until all of them finish.
						t.setDaemon(true);
						
						threads.add(t);	
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				for(Thread t : threads){
					try {
						t.start();
						// Starts are spaced two seconds apart, so n clusters take about 2×(n−1)
						// seconds to all begin.
						Thread.currentThread().sleep(2000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
					
				for(Thread t : threads){
				   	try {
						t.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}	
	}
	
	protected void updateStatus(VirtualMachine vm,String status){
		updateStatus(vm,status,"");
	}
	
	/**
	 * The status key is the lower-cased VM name with ".dr" removed. For example, "App01.DR"
	 * becomes "app01". A non-empty detail is appended after a colon, as in "VM Detach
	 * Datastore:timeout". The update is synchronized on the factory because worker threads call it
	 * at the same time.
	 */
	protected void updateStatus(VirtualMachine vm,String status,String details){
		if(serverFactory != null){
			if(details == null)
				details = "";
			
			if(details.length() > 0)
				details = ":" + details;
			
			synchronized (serverFactory){
				serverFactory.updateServerStatus(vm.getName().toLowerCase().replace(".dr", ""), status, "VM Detach Datastore" + details);
			}
		}
	}
}
