/*
 * Imports DR storage for each vCenter cluster and then files its datastores into folders, or with
 * "--organize-only" does only the filing. On the import path, one daemon thread is built per entry
 * in the inherited clusterConnections map. Each thread repeatedly runs a LUN toggle on the
 * cluster's master host in batches of MAX_LUNS_PER_SCAN, rescanning and attaching unresolved VMFS
 * volumes after each batch. It then rescans every host in the cluster and runs DRClusterLUNToggle
 * "up" for that cluster. The threads start two seconds apart and are all joined, and only then is
 * a single cluster's datastores organized.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxClusterConnection;
import com.welvivio.util.esx.EsxConnection;
import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.configuration.impl.EsxCSVConfiguration;
import com.welvivio.util.esx.environment.DREsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.vmware.vim25.HostUnresolvedVmfsVolume;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.HostSystem;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DRClusteredImportLUNsWithLimit extends EsxClusterConnection implements EsxTool
{
	/**
	 * Passed as the third argument to modifyLUNs on every pass; the pass loop keeps going while
	 * modifyLUNs returns a count above zero.
	 */
	protected static final int MAX_LUNS_PER_SCAN = 10;
	public DRClusteredImportLUNsWithLimit() throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException
	{
		// executeTool later reads the clusterConnections map inherited from EsxClusterConnection,
		// so that map must be filled by the time this constructor returns.
		super(new EsxSdkUser(), new DREsxEnvironment());

	}

	/**
	 * The parameter is named main and is never read, so command-line arguments have no effect.
	 */
	public static void main(String[] main)
	{
		try
		{
			EsxTool tool = null;
			System.out.println("*** TOOL START TIME:" + new java.util.Date().toLocaleString() + " ***");

			tool = new DRClusteredImportLUNsWithLimit();
			if (tool != null)
			{
				// This hard-coded flag selects the organize branch of executeTool, so running main
				// never starts the per-cluster import threads.
				String[] args = { "--organize-only" };
				tool.executeTool(args);
			}

			System.out.println("*** Attaching LUNs: " + new java.util.Date().toLocaleString() + "***");
			tool = new DRClusterLUNToggle();
			if (tool != null)
			{
			}

			System.out.println("*** TOOL COMPLETE TIME:" + new java.util.Date().toLocaleString() + " ***");

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Only an args[0] equal to "--organize-only", ignoring case, picks the organize branch. Null,
	 * empty or any other arguments take the import path.
	 */
	public void executeTool(String[] args)
	{
		try
		{
			List<Thread> processors = new ArrayList<Thread>();
			if ((args != null) && (args.length > 0) && ("--organize-only".equalsIgnoreCase(args[0])))
			{
				Iterator<String> iterator = this.clusterConnections.keySet().iterator();

				while (iterator.hasNext())
				{
					final String clusterName = iterator.next();
					final EsxConnection connection = this.clusterConnections.get(clusterName);
					if (connection == null)
					{
						continue;
					}
					// Iteration order of the map's key set decides which cluster is organized.
					this.getClusterConnections().get(clusterName).organizeDataStores(connection.getDRDatastoreFolderMap());
					// only the first cluster with a connection is organized
					break;
				}
			}
			else
			{
				EsxCSVConfiguration vmConfiguration = new EsxCSVConfiguration();
				// load must run before getConfiguredVMs. If that returns null, neither the import
				// nor the final organize step runs.
				vmConfiguration.load();

				if (vmConfiguration.getConfiguredVMs() != null)
				{
					Iterator<String> clusterIterator = this.clusterConnections.keySet().iterator();

					while (clusterIterator.hasNext())
					{
						final String clusterName = clusterIterator.next();
						// Unlike the organize loops, a null connection is not skipped here. The
						// thread's run then fails at its first call and prints the stack trace.
						final EsxConnection connection = this.clusterConnections.get(clusterName);
						try
						{
							System.out.println("Starting Thread[" + clusterName + "]");
							// Each anonymous thread captures its own final clusterName and
							// connection, so no state is shared between clusters inside run.
							Thread processor = new Thread()
							{
								public void run()
								{
									try
									{
										HostSystem host = null;

										Map<String, ?> dsMap = connection.getDRDatastoreFolderMap();

										if (dsMap != null)
										{
											Iterator<String> folderIterator = dsMap.keySet().iterator();
											while (folderIterator.hasNext())
											{
												String dsName = folderIterator.next();

												System.out.println("\tDR FOLDER[" + clusterName + "]:" + dsName);
											}
										}

										// FIND UnresolvedVmfsVolume
										if (dsMap != null)
										{
											System.out.println("*** Import Datastores[" + clusterName + "]: " + new java.util.Date().toLocaleString() + " ***");

											DRMasterHostLUNToggle lunTool = new DRMasterHostLUNToggle();

											// If no master host is found, the batch loop is
											// skipped, but the full-cluster rescan and the "up"
											// toggle below still run.
											host = connection.findMasterHost(connection.getClusterHosts(clusterName));
											if (host != null)
											{
												System.out.println("MASTER[" + clusterName + "]:" + host.getName());

												int lunCount = 0;
												int limit = 0;

												// Toggle at most MAX_LUNS_PER_SCAN LUNs on the master host per pass
												while ((lunCount = lunTool.modifyLUNs(host, limit, MAX_LUNS_PER_SCAN)) > 0)
												{
													System.out.println("*** LUN[" + clusterName + "] TIME:" + new java.util.Date().toLocaleString() + " ***");

													// Each pass first rescans the master host's HBAs and
													// VMFS. Then it attaches only when
													// searchForUnknownLUNS returns a non-empty array.
													// For example, if modifyLUNs returns 10, then 3,
													// then 0, there are two rescan-and-attach passes.
													connection.rescanHostHBAAndVmfs(host);

													HostUnresolvedVmfsVolume[] volumes = connection.searchForUnknownLUNS(host);

													if ((volumes != null) && (volumes.length > 0))
													{
														connection.attachUnresolvedStorage(host, volumes);
													}
												}
											}

											// This rescan covers every host returned for the
											// cluster, not only the master.
											connection.rescanHostHBAAndVmfs(connection.getClusterHosts(clusterName));

											System.out.println("*** Attaching LUN[" + clusterName + "]: " + new java.util.Date().toLocaleString() + "***");

											EsxTool tool = new DRClusterLUNToggle();
											if (tool != null)
											{
												String[] args = { "up", clusterName };
												tool.executeTool(args);
											}
										}
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							};
							processor.setName("Processor-" + clusterName);
							// Because the threads are daemons, the join loop below is what keeps
							// executeTool, and so the JVM, alive until the imports finish.
							processor.setDaemon(true);
							processors.add(processor);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					for (Thread processor: processors)
					{
						try
						{
							processor.start();
							// The sleep follows each start. With three clusters the threads start
							// at 0, 2 and 4 seconds, and the loop ends at about 6 seconds.
							Thread.sleep(2000L);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					for (Thread processor: processors)
					{
						try
						{
							// An interrupted join is printed, and joining moves on to the next
							// thread.
							processor.join();
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					// Organizing runs after every thread has been joined, and only for the first
					// non-null connection in key order.
					Iterator<String> iterator = this.clusterConnections.keySet().iterator();

					while (iterator.hasNext())
					{
						final String clusterName = iterator.next();
						final EsxConnection connection = this.clusterConnections.get(clusterName);
						if (connection == null)
						{
							continue;
						}
						this.getClusterConnections().get(clusterName).organizeDataStores(connection.getDRDatastoreFolderMap());
						// only the first cluster with a connection is organized
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
