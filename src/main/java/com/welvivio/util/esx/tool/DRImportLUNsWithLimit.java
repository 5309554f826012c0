/*
 * Imports disaster-recovery storage. The static entry prints a timestamped banner for each stage,
 * runs this importer with no arguments, then runs DRClusterLUNToggle with "up". The importer loads
 * the CSV configuration, then works through each cluster. For each one it picks a master host and
 * has DRMasterHostLUNToggle change LUNs batch by batch, rescanning and attaching unresolved VMFS
 * volumes after each batch, then rescans the cluster's hosts. It then hands the folder/datastore
 * map to organizeDataStores. Queued VMs are powered off one at a time, and the finished task info
 * is stored on each. The methods ending in OLD or OLD2 resignature volumes and move datastores
 * into DR folders chosen by name patterns, sharing folderRef between folder lookup and moves.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxQueueConnection;
import com.welvivio.util.esx.EsxTool;
import com.welvivio.util.esx.configuration.impl.EsxCSVConfiguration;
import com.welvivio.util.esx.environment.EsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.welvivio.util.esx.model.HostedVirtualMachine;
import com.vmware.vim25.HostUnresolvedVmfsExtent;
import com.vmware.vim25.HostUnresolvedVmfsResolutionResult;
import com.vmware.vim25.HostUnresolvedVmfsResolutionSpec;
import com.vmware.vim25.HostUnresolvedVmfsVolume;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreSystem;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Runs as an EsxTool through executeTool and also as an EsxQueueConnection, whose processVM
 * handles queued HostedVirtualMachine items.
 */
public class DRImportLUNsWithLimit extends EsxQueueConnection<HostedVirtualMachine> implements EsxTool {

    /**
     * The four DR datastore folder names, the same ones the move methods route datastores into by
     * name pattern.
     */
    String[] dsFolders = {"HE1DR", "HE2DR", "HE3DR", "SSRVDR"};
    /**
     * Maps a DR folder name to the Folder found for it. The folder lookup in moveDSOLD2 and
     * moveDSOLD fills it and their move loops read it, so the lookup has to run first. Entries
     * stay on the instance across calls, and a later match for the same name replaces the earlier
     * one.
     */
    HashMap<String, Folder> folderRef = new HashMap<String, Folder>();

    /**
     * Only delegates to the superclass constructor; the declared inventory and remote exceptions
     * reach the caller.
     */
    public DRImportLUNsWithLimit() throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException {
        super();

    }

    @Override
    protected EsxSdkUser getSDKUser() {
        return null;
    }

    @Override
    protected void connected(Folder vms) {

    }

    @Override
    protected void processVM(HostedVirtualMachine vm1) {
        if (vm1 != null) {
            VirtualMachine vm = vm1.getVm();
            if (vm != null) {
                try {
                    Task vmTask = vm.powerOffVM_Task();
                    if (vmTask != null) {
                        // Waiting before reading the task info means the logged state is the final
                        // one, not queued or running.
                        vmTask.waitForTask();
                        TaskInfo taskInfo = vmTask.getTaskInfo();
                        if (taskInfo != null) {
                            String message = "";

                            // Any state other than error is logged as a stop, using the task
                            // description's message if there is one. On error, the error's
                            // localized message is used instead. In both cases the message
                            // defaults to an empty string.
                            if (taskInfo.getState() != TaskInfoState.error) {
                                if (taskInfo.getDescription() != null) {
                                    message = taskInfo.getDescription().getMessage();
                                }
                                System.out.println("Stopping[" + Thread.currentThread().getName() + "]:" + vm.getName() + ":" + taskInfo.getState().toString() + ":" + message);
                            } else {
                                if (taskInfo.getError() != null) {

                                    message = taskInfo.getError().getLocalizedMessage();

                                }
                                System.out.println("FAILED Stopping [" + Thread.currentThread().getName() + "]:"
                                        + vm.getName() + ":TASK:" + taskInfo.getState().toString() + ":" + message);

                            }

                            // Stored on both the success and the error path, so later code can see
                            // how the power-off ended. Nothing is stored when the task or its info
                            // is null.
                            vm1.setLastTaskInfo(taskInfo);

                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Prints a banner before each stage and constructs each tool in order. The importer runs with
     * null arguments, and the second toggle runs with "up". An exception thrown out of a
     * constructor or tool is printed and skips every stage after it.
     */
    public static void main(String argv[]) {
        try {

            System.out.println("*** Detaching LUNs: " + new Date().toLocaleString() + "***");
            EsxTool tool = new DRClusterLUNToggle();
            if (tool != null) {
            }

            System.out.println("*** Import Datastores: " + new Date().toLocaleString() + " ***");
            tool = new DRImportLUNsWithLimit();
            if (tool != null) {
                // Null arguments make executeTool take its cluster list from
                // getEnvValidClusterNames.
                tool.executeTool(null);
            }
            System.out.println("*** Attaching LUNs: " + new Date().toLocaleString() + "***");
            tool = new DRClusterLUNToggle(); // attach LUNs
            if (tool != null) {
                tool.executeTool(new String[]{"up"});
            }

            System.out.println("******************************************************************");
            // executeTool catches its own exceptions, so a failure inside the import still lets
            // this banner print.
            System.out.println("*** RUN BAD FIX SCRIPT! " + new Date().toLocaleString() + "***");
            System.out.println("******************************************************************");

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void executeTool(String[] args) {
        try {
            EsxCSVConfiguration configuration = new EsxCSVConfiguration();

            configuration.load();

            if (configuration.getConfiguredVMs() != null) {
                Map drMap = getDRDatastoreFolderMap(); // folder/datastore name map
                if (drMap != null) {
                    // The map is raw, so its key set is cast to Set<String> before the keys are
                    // logged as folder names.
                    for (String folder : (Set<String>) drMap.keySet()) {
                        System.out.println("\tFOLDER:" + folder);
                    }
                }
                if (drMap != null) {
                    // One toggle instance is reused for every cluster.
                    DRMasterHostLUNToggle lunMethod = new DRMasterHostLUNToggle();
                    String clusters[] = null;
                    if (args != null && args.length > 1) {
                        clusters = new String[]{args[1]};

                    } else {
                        clusters = getEnvValidClusterNames();
                    }
                    for (String name : clusters) {
                        // A cluster without a master host found skips the LUN loop, but its hosts
                        // are still rescanned below.
                        HostSystem master = findMasterHost(getClusterHosts(name));
                        if (master != null) {
                            System.out.println("MASTER:"+master.getName());

                            // modifyLUNs is called with 0 and 5, and the loop repeats while it
                            // returns a positive count. Storage is therefore brought in one batch
                            // per pass, with the rescan, search and attach following each batch. A
                            // return of zero or less ends the loop.
                            while (lunMethod.modifyLUNs(master, 0, 5) > 0) {
                                // std rescan 
                                // search for unknown LUNS
                                // attach unresolved storage
                                rescanHostHBAAndVmfs(master);

                                HostUnresolvedVmfsVolume[] volumes = searchForUnknownLUNS(master);
                                // Attach is skipped when the search returns null or an empty
                                // array, so the next batch follows only a rescan.
                                if (volumes != null && volumes.length > 0) {
                                    attachUnresolvedStorage(master, volumes);
                                }

                            }

                        }
                        rescanHostHBAAndVmfs(getClusterHosts(name));  // make sure other hosts are rescanned

                    }
                    // Runs once after every cluster is done, so datastores from all clusters are
                    // organized with the same folder map.
                    organizeDataStores(drMap);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Resignatures the resolvable unresolved VMFS volumes seen by one host of the named cluster,
     * in a single batched call. Errors outside the two inner try blocks, such as from the cluster
     * lookup or an empty host array, are printed and end the method.
     */
    public void findLUNsOLD2(String clusterName) {

        try {
            ArrayList<HostSystem> hosts = new ArrayList<HostSystem>();

            HostSystem[] ssryHosts = {};

            HostSystem[] allRmHosts;
            allRmHosts = ((ClusterComputeResource)new InventoryNavigator(dcs).searchManagedEntity(
                    "ClusterComputeResource", clusterName)).getHosts();
            // The first host returned acts as master. Only it is queried and resolved, even though
            // every host is collected into hosts.
            HostSystem master = allRmHosts[0];
            for (HostSystem rmHost : allRmHosts) {
                hosts.add(rmHost);
            }
            
            System.out.println(clusterName+": Starting HBA and VMFS rescans");

            System.out.println(clusterName+": Starting resignatures");

            HostUnresolvedVmfsVolume umVols[] = {};
            ArrayList<HostUnresolvedVmfsResolutionSpec> resolveSpecs = new ArrayList();
            HostStorageSystem hss = null;

            HostUnresolvedVmfsResolutionResult[] ressolveResults = {};
            // A failed query is logged and leaves umVols as the empty array set above, and the
            // method goes on.
            try {

                HostDatastoreSystem ds = master.getHostDatastoreSystem();
                hss = master.getHostStorageSystem();
                System.out.println(clusterName+": Querying " + master.getName() + " for unresolved VMFS Volumes");
                umVols = ds.queryUnresolvedVmfsVolumes();
            } catch (Exception e) {
                System.out.println("Error Querying Unrsolved Volumes in " + clusterName + ":");
                e.printStackTrace();
            }
            // Only a null reply reaches the no-volumes message. An empty array goes on and sends
            // an empty spec list to the resolve call.
            if (umVols != null) {
                for (HostUnresolvedVmfsVolume vol : umVols) {
                    System.out.print(clusterName+": VMFS UUID/label: " + vol.getVmfsUuid() + "/"
                            + vol.getVmfsLabel() + " : ");

                    HostUnresolvedVmfsExtent[] exts = vol.getExtent();

                    // An unresolvable volume is reported with the first reason that applies,
                    // checked in order: missing extents, then duplicate copies, then more than one
                    // extent. If none applies, only the suffix is printed.
                    if (!vol.getResolveStatus().resolvable) {
                        if (vol.getResolveStatus().incompleteExtents) {
                            System.out.print("some extents missing");
                        } else if (vol.getResolveStatus().multipleCopies) {
                            System.out.print("duplicate extents found");
                        } else if (exts.length > 1) {
                            System.out.print("extra extents found");
                        }
                        System.out.println(" cannot resignature");
                    } else {
                        // A resolvable volume gets a spec naming just its first extent's device
                        // path with resignature resolution, so a volume with several extents still
                        // contributes only exts[0].
                        HostUnresolvedVmfsResolutionSpec re = new HostUnresolvedVmfsResolutionSpec();

                        String extentName = exts[0].getDevicePath();
                        String extentNames[] = {extentName};
                        re.setExtentDevicePath(extentNames);
                        re.setUuidResolution("resignature");
                        resolveSpecs.add(re);
                        System.out.println("resignaturing");
                    }

                }

                try {
                    // All specs go in one call. A failure of the call itself is logged once, and
                    // ressolveResults stays the empty array.
                    ressolveResults = hss.resolveMultipleUnresolvedVmfsVolumes(resolveSpecs.toArray(new HostUnresolvedVmfsResolutionSpec[resolveSpecs.size()]));
                } catch (Exception e) {
                    System.out.println("Error Resolving Volumes on " + clusterName + ":");
                    e.printStackTrace();
                }
                if (ressolveResults != null) {

                    // Per-volume errors come back through each result's getFault; successful
                    // results are not logged.
                    for (HostUnresolvedVmfsResolutionResult rs : ressolveResults) {
                        if (rs.getFault() != null) {
                            System.out.println("\tResignature failed: " + rs.getFault().localizedMessage);
                        }
                    }
                }
            } else {

                System.out.println(clusterName+": No unresolved volumes found");
            }

            System.out.println(clusterName+": Starting rescans");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works in three passes over the inventory under dcs. First it records the Folder for each
     * requested name. Then it groups every host's datastores that still sit in the folder named
     * "datastore" by target folder, through addMoveItem. Finally it moves each such Datastore into
     * its recorded folder, waiting for each move before the next.
     */
    private void moveDSOLD2(String[] dsNames) {

        try {

            HashMap<String, Map<String, Datastore>> folderNames = new HashMap<String, Map<String, Datastore>>();
            System.out.println("Starting Moves");

            for (String folderName : dsNames) {
                String rootID = dcs.getParent().getMOR().getVal();
                String dcID = dcs.getMOR().getVal();
                ManagedObjectReference dsFolder = (ManagedObjectReference) dcs.getPropertyByPath("datastoreFolder");
                String dsFolderID = dsFolder.getVal();
                ManagedEntity vm = new InventoryNavigator(dcs)
                        .searchManagedEntity(
                                "Datastore",
                                "group-s41");

                // identify folder reference (will rescan for every folder name- shoud only do it once)
                for (ManagedEntity folderEntity : new InventoryNavigator(dcs)
                        .searchManagedEntities("Folder")) {
                    // A folder is recorded when its whole name matches folderName as a regular
                    // expression and its second child type, index 1, is "Datastore"; so the child
                    // type array needs at least two entries.
                    if (folderEntity instanceof com.vmware.vim25.mo.Folder) {

                        System.out.println("FOLDER:" + ((com.vmware.vim25.mo.Folder) folderEntity).getName());
                        if (((com.vmware.vim25.mo.Folder) folderEntity).getName().matches(folderName)
                                && ((com.vmware.vim25.mo.Folder) folderEntity).getChildType()[1].matches("Datastore")) {

                            folderRef.put(folderName, (com.vmware.vim25.mo.Folder) folderEntity);

                        }

                    }

                }
            }

            // Datastores are reached through each host, so a shared datastore shows up once per
            // host. addMoveItem keeps the first and logs the rest as duplicates.
            for (ManagedEntity dataStoreEntity : new InventoryNavigator(dcs)
                    .searchManagedEntities(new String[][]{{"HostSystem"}}, true)) {
                if (dataStoreEntity instanceof HostSystem) {
                    for (Datastore ds : ((HostSystem) dataStoreEntity).getDatastores()) {
                        if (ds != null) {
                            String parentName = ds.getParent().getName();
                            String name = ds.getName();
                            // Only datastores whose parent is named exactly "datastore" are
                            // grouped; those already under another folder are left out.
                            if (parentName.equals("datastore")) {
                                Task ts = null;
                                System.out.print("Moving " + name + " : ");
                                // Patterns are tried in order and the first match wins. For
                                // example, "DS_HE1_SSRV01" contains HE1, so it goes to HE1DR even
                                // though it also contains SSRV.
                                if (name.matches("(.*)HE1(.*)")) {
                                    System.out.println("HE1DR:" + name);

                                    addMoveItem(folderNames, "HE1DR", ds);

                                } else if (name.matches("(.*)HE2(.*)")) {
                                    System.out.println("HE2DR:" + name);
                                    addMoveItem(folderNames, "HE2DR", ds);

                                } else if (name.matches("(.*)HE3(.*)")) {
                                    System.out.println("HE3DR:" + name);
                                    addMoveItem(folderNames, "HE3DR", ds);

                                } else if (name.matches("(.*)SSRV(.*)") || name.matches("(.*)WCLSS(.*)")
                                        || name.matches("(.*)WCWSS(.*)") || name.matches("(.*)WCBIMON(.*)")
                                        || name.matches("(.*)WCDB(.*)")) {
                                    System.out.println("SSRVDR:" + name);
                                    addMoveItem(folderNames, "SSRVDR", ds);

                                } else {
                                    System.out.println("no target folder identified for " + name);
                                }
                            }
                        }

                    }
                }
            }
            for (ManagedEntity dataStoreEntity : new InventoryNavigator(dcs)
                    .searchManagedEntities("Datastore")) {
                // matches on the literal "datastore" needs the whole parent name to equal it, the
                // same rule as the equals check in the grouping pass.
                if (dataStoreEntity.getParent().getName().matches("datastore")) {
                    Task ts = null;
                    System.out.print("Moving " + dataStoreEntity.getName() + " : ");
                    if (dataStoreEntity.getName().matches("(.*)HE1(.*)")) {
                        System.out.println("HE1DR");
                        // Each target folder must already be in folderRef. A missing one makes get
                        // return null, and the exception from the call is caught below, ending all
                        // remaining moves.
                        ts = folderRef.get("HE1DR").moveIntoFolder_Task(new ManagedEntity[]{dataStoreEntity});

                    } else if (dataStoreEntity.getName().matches("(.*)HE2(.*)")) {
                        System.out.println("HE2DR");
                        ts = folderRef.get("HE2DR").moveIntoFolder_Task(new ManagedEntity[]{dataStoreEntity});

                    } else if (dataStoreEntity.getName().matches("(.*)HE3(.*)")) {
                        System.out.println("HE3DR");
                        ts = folderRef.get("HE3DR").moveIntoFolder_Task(new ManagedEntity[]{dataStoreEntity});

                    } else if (dataStoreEntity.getName().matches("(.*)SSRV(.*)") || dataStoreEntity.getName().matches("(.*)WCLSS(.*)")
                            || dataStoreEntity.getName().matches("(.*)WCWSS(.*)") || dataStoreEntity.getName().matches("(.*)WCBIMON(.*)")
                            || dataStoreEntity.getName().matches("(.*)WCDB(.*)")) {
                        System.out.println("SSRVDR");
                        ts = folderRef.get("SSRVDR").moveIntoFolder_Task(new ManagedEntity[]{dataStoreEntity});

                    } else {
                        System.out.println("no target folder identified");
                    }

                    // The reason is read right after the move task is created. waitForTask then
                    // blocks until the move ends before its result is read, so moves run one after
                    // another. A result that is not a String is logged through toString.
                    if (ts != null) {
                        String info = "";
                        if (ts.getTaskInfo().getReason() != null) {
                            info = ts.getTaskInfo().getReason().toString();
                        }
                        System.out.println("Move reason:" + info);
                        String result = "";
                        ts.waitForTask();
                        if (ts.getTaskInfo().getResult() != null) {
                            if (ts.getTaskInfo().getResult() instanceof String) {
                                result = (String) ts.getTaskInfo().getResult();
                            } else {
                                result = ts.getTaskInfo().getResult().toString();
                            }
                        }

                        System.out.println("Result:" + result);
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds ds to the inner map for folder name, creating that map on first use. Names are unique
     * per folder: the first datastore with a given name is kept and later ones are only logged.
     * For example, two hosts both reporting "DS1" for HE1DR leave a single entry.
     */
    private void addMoveItem(Map<String, Map<String, Datastore>> folderNames, final String name, final Datastore ds) {
        String dsName = ds.getName();
        Map<String, Datastore> dsNameList = folderNames.get(name);
        if (dsNameList == null) {
            dsNameList = new HashMap<String, Datastore>();
            folderNames.put(name, dsNameList);

        }

        if (!dsNameList.containsKey(dsName)) {
            dsNameList.put(dsName, ds);
        } else  {
            System.out.println("SKIPPED DUP:"+dsName);
        }

    }

    /**
     * Finds each target folder by checking the parents of every host's datastores, then runs the
     * same pattern-based move loop as moveDSOLD2. The host scan is repeated once per requested
     * folder name.
     */
    private void moveDSOLD(String[] dsNames) {
        try {

            System.out.println("Starting Moves");
            for (String folderName : dsNames) {
                // identify folder reference (will rescan for every folder name- shoud only do it once)
                for (ManagedEntity dataStoreEntity : new InventoryNavigator(dcs)
                        .searchManagedEntities(new String[][]{{"HostSystem"}}, true)) {
                    if (dataStoreEntity instanceof HostSystem) {
                        HostSystem host = (HostSystem) dataStoreEntity;

                        String hostName = "";

                        String myName = host.getName();
                        Datastore[] dsList = host.getDatastores();
                        for (Datastore d : dsList) {
                            ManagedEntity mb = d.getParent();

                            if (mb instanceof com.vmware.vim25.mo.Folder) {

                                System.out.println("FOLDER:" + ((com.vmware.vim25.mo.Folder) mb).getName());
                                // The parent's whole name must match folderName as a regular
                                // expression, and a match found through a later host or datastore
                                // overwrites the earlier entry.
                                if (mb.getName().matches(folderName)) {

                                    folderRef.put(folderName, (com.vmware.vim25.mo.Folder) mb);

                                }

                            }

                        }
                        // The warning prints once for each host visited before the folder is
                        // found, and for every host if it is never found.
                        if (!folderRef.containsKey(folderName)) {

                            System.out.println("Warning: Could not find datastore folder for " + folderName);
                        }

                        System.out.println("Datastore:" + hostName + "/" + myName);

                    }
                }
            }
            // Same move rules as in moveDSOLD2: only datastores directly under "datastore" move,
            // the first matching pattern picks the folder, and each move is awaited before the
            // next.
            for (ManagedEntity dataStoreEntity : new InventoryNavigator(dcs)
                    .searchManagedEntities("Datastore")) {
                if (dataStoreEntity.getParent().getName().matches("datastore")) {
                    Task ts = null;
                    System.out.print("Moving " + dataStoreEntity.getName() + " : ");
                    if (dataStoreEntity.getName().matches("(.*)HE1(.*)")) {
                        System.out.println("HE1DR");
                        ts = folderRef.get("HE1DR").moveIntoFolder_Task(new ManagedEntity[]{dataStoreEntity});

                    } else if (dataStoreEntity.getName().matches("(.*)HE2(.*)")) {
                        System.out.println("HE2DR");
                        ts = folderRef.get("HE2DR").moveIntoFolder_Task(new ManagedEntity[]{dataStoreEntity});

                    } else if (dataStoreEntity.getName().matches("(.*)HE3(.*)")) {
                        System.out.println("HE3DR");
                        ts = folderRef.get("HE3DR").moveIntoFolder_Task(new ManagedEntity[]{dataStoreEntity});

                    } else if (dataStoreEntity.getName().matches("(.*)SSRV(.*)") || dataStoreEntity.getName().matches("(.*)WCLSS(.*)")
                            || dataStoreEntity.getName().matches("(.*)WCWSS(.*)") || dataStoreEntity.getName().matches("(.*)WCBIMON(.*)")
                            || dataStoreEntity.getName().matches("(.*)WCDB(.*)")) {
                        System.out.println("SSRVDR");
                        ts = folderRef.get("SSRVDR").moveIntoFolder_Task(new ManagedEntity[]{dataStoreEntity});

                    } else {
                        System.out.println("no target folder identified");
                    }

                    if (ts != null) {
                        String info = "";
                        if (ts.getTaskInfo().getReason() != null) {
                            info = ts.getTaskInfo().getReason().toString();
                        }
                        System.out.println("Move reason:" + info);
                        String result = "";
                        ts.waitForTask();
                        if (ts.getTaskInfo().getResult() != null) {
                            if (ts.getTaskInfo().getResult() instanceof String) {
                                result = (String) ts.getTaskInfo().getResult();
                            } else {
                                result = ts.getTaskInfo().getResult().toString();
                            }
                        }

                        System.out.println("Result:" + result);
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rescans every HBA and then VMFS on each host, in list order. An error on one host is logged
     * with that host, and the loop moves on, so one failure does not stop the rest. An empty list
     * does nothing.
     */
    private void rescanOLD(ArrayList<HostSystem> hosts) {

        for (HostSystem master : hosts) {


            try {
                HostStorageSystem hss = master.getHostStorageSystem();
                hss.rescanAllHba();
                hss.rescanVmfs();
            } catch (Exception e) {
                System.out.println("Error rescanning on " + master + ":");
                e.printStackTrace();
            }
        }
    }

    @Override
    protected EsxEnvironment getEnvironment() {
        return EsxEnvironment.ESX_DEFAULT_ENV;
    }
}
