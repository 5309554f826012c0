/*
 * Starts a program inside a named guest virtual machine through the VMware guest operations API
 * and prints what the guest reports about the started process. A VMProcess carries the command,
 * its argument string, the VM name and the guest login. runGuestProcess looks the VM up by name,
 * checks the guest tools status, authenticates with that login, asks the VM's guest process
 * manager to start the program, then lists the process by its pid and prints it. The connection
 * hooks return null and connected does nothing, so this class supplies no connection settings of
 * its own.
 */
package com.welvivio.util.esx.tool;

import com.welvivio.util.esx.EsxConnection;
import com.welvivio.util.esx.environment.EsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestOperationsFault;
import com.vmware.vim25.GuestProcessInfo;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.VirtualMachineToolsStatus;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.GuestProcessManager;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;

public class GetVMInfo extends EsxConnection
{

    public GetVMInfo() throws IllegalArgumentException, InvalidProperty,  RuntimeFault, RemoteException
    {
        super();
    }

    @Override
    protected void connected(Folder root)
    {
    }

    /**
     * Starts the process in a non-interactive session and returns the guest pid, or 0 when nothing
     * was started.
     */
    public long runGuestProcess( VMProcess proc)
    {
        return runGuestProcess( proc, false );
    }
    
    /**
     * Returns 0 in each of these cases: proc is null, no VM has that name, the tools status is
     * neither ok nor old, the process manager is null, or the start call throws. isInteractive
     * only sets the interactiveSession flag of the guest login.
     */
    public long runGuestProcess( VMProcess proc, boolean isInteractive)
    {
        long pid = 0;
        if (proc != null)
        {
            VirtualMachine vm = this.getVirtualMachine( proc.getVmName() );
            if (vm != null)
            {                
                vm.getName();
                GuestInfo info = vm.getGuest();
                
                // Guest operations go through VMware Tools, so an old but running tools install is
                // accepted as well as an up-to-date one; any other status skips the start and the
                // method returns 0.
                if ( (info.getToolsStatus() == VirtualMachineToolsStatus.toolsOk) || 
                     (info.getToolsStatus() == VirtualMachineToolsStatus.toolsOld) )                 
                {
                    // The login is built per call from proc, so each VMProcess can use its own
                    // guest account.
                    NamePasswordAuthentication npa = new NamePasswordAuthentication();
                    npa.username = proc.getUser();
                    npa.password = proc.getPassword();
                    npa.interactiveSession = isInteractive;

                    GuestProcessManager pm = si.getGuestOperationsManager().getProcessManager( vm );
                    if (pm != null)
                    {
                        try
                        {
                            // SETUP PROGRAM
                            GuestProgramSpec spec = new GuestProgramSpec();
                            spec.setProgramPath(proc.getCommand());
                            // The arguments are passed as a single string, exactly as stored in
                            // proc.
                            spec.setArguments( proc.getCommandArgs() );
                            // SETUP ENV VARS IF NEEDED
                            if ( proc.getEnvVars() != null )
                            {                                
                            }                            
                            // The pid is assigned only when the call returns, so a thrown fault
                            // leaves it at 0.
                            pid = pm.startProgramInGuest(npa, spec);
                            if (pid > 0) // if > 0 then it worked!
                            {
                                // CHECK LIST FROM PID
                                long[] pids = { pid };
                                // Passing just this pid limits the listing to the started process.
                                // The process may still be running, so the printed exit code is
                                // its state at this moment.
                                GuestProcessInfo[] infos = pm.listProcessesInGuest( npa, pids );
    
                                if (infos != null)
                                {
                                    for (GuestProcessInfo procinfo : infos)
                                    {
                                        procinfo.getDynamicProperty();
                                        System.out.println( procinfo.getName() + "("+procinfo.getOwner()+"):"+procinfo.getCmdLine() + " Code:"+procinfo.getExitCode() );
                                    }
                                    
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // A failure while listing happens after pid was set, so the caller
                            // still gets the pid of a program that did start.
                            e.printStackTrace();
                        }

                    }
                }
            }
        }
        
        return pid;
    }
    
    /**
     * Uses a fixed guest login and prints the guest's environment variables before and after
     * building a GuestProgramSpec for mkdir.
     */
    private void runGuestProcess( VirtualMachine vm, String program)
    {
        try
        {
            NamePasswordAuthentication npa = new NamePasswordAuthentication();
            npa.username = "USER";
            npa.password = "PASSWORD";
            npa.interactiveSession = false;
            
            GuestProcessManager pm = si.getGuestOperationsManager().getProcessManager( vm );
            if (pm != null)
            {
                // A null names array asks the guest for all of its environment variables.
                String[] variables = pm.readEnvironmentVariableInGuest( npa, null );
                if (variables != null)
                {
                    for (String s : variables)
                    {
                        System.out.println("ENV:"+s);
                    }
                }
                // CREATE SPEC
                GuestProgramSpec spec = new GuestProgramSpec();
                spec.setProgramPath( "/bin/mkdir" );
                spec.setArguments( "./testing" );
                variables = pm.readEnvironmentVariableInGuest( npa, null );
                if (variables != null)
                {
                    for (String s : variables)
                    {
                        System.out.println("ENV:"+s);
                    }
                }
            }            
        }
        catch (GuestOperationsFault e)
        {
            // Each fault is printed and swallowed, so this method never throws to its caller.
            e.printStackTrace();
        }
        catch (InvalidState e)
        {
            e.printStackTrace();
        }
        catch (TaskInProgress e)
        {
            e.printStackTrace();
        }
        catch (RuntimeFault e)
        {
            e.printStackTrace();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Mutable holder for one guest run. runGuestProcess reads the command, arguments, VM name,
     * user and password from it on each call.
     */
    public static class VMProcess
    {
        private String command;
        private String commandArgs;
        private String vmName;
        private String user;
        private String password;
        private String[] envVars;

        public VMProcess(String command, String commandArgs, String vmName, String user, String password, String[] envVars)
        {
            this.command = command;
            this.commandArgs = commandArgs;
            this.vmName = vmName;
            this.user = user;
            this.password = password;
            this.envVars = envVars;
        }
        
        public String getCommand()
        {
            return command;
        }
        
        public void setCommand(String command)
        {
            this.command = command;
        }
        
        public String getCommandArgs()
        {
            return commandArgs;
        }
        
        public void setCommandArgs(String commandArgs)
        {
            this.commandArgs = commandArgs;
        }
        
        public String getVmName()
        {
            return vmName;
        }
        
        public void setVmName(String vmName)
        {
            this.vmName = vmName;
        }
        
        public String getUser()
        {
            return user;
        }
        
        public void setUser(String user)
        {
            this.user = user;
        }
        
        public String getPassword()
        {
            return password;
        }
        
        public void setPassword(String password)
        {
            this.password = password;
        }
        
        public String[] getEnvVars()
        {
            return envVars;
        }
        
        public void setEnvVars(String[] envVars)
        {
            this.envVars = envVars;
        }
        
        
    }

    /**
     * Returning null leaves the environment to the superclass.
     */
    @Override
    protected EsxEnvironment getEnvironment()
    {
        return null;
    }

    /**
     * Returning null leaves the SDK user to the superclass.
     */
    @Override
    protected EsxSdkUser getSDKUser()
    {
        return null;
    }
}
