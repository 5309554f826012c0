package com.sollanix.util.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;

/**
 * Holds both a sample child program (main) and helpers that launch a child with stderr merged into
 * stdout.
 */
public class StartupChild {
    
    /**
     * Echoes each stdin line. It stops when a line contains "!EXIT!" or input ends, and the daemon
     * heartbeat then dies with the JVM.
     */
    public static void main(String args[]) {
        //The heartbeat runs on it's own thread and shuts down when this process terminates
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        if (in != null) {
            System.out.println("StartupChild loaded...");
            Thread heartBeat = new Thread() {
                public void run() {
                    int i = 0;
                    while (true) {
                        try {
                            System.out.println("StartupChild::PROCESSING:" + i);
                            Thread.sleep(3 * 1000);//Adjust heartbeat to your needs
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        
                    }
                }
            };
            heartBeat.setDaemon(true);//Run in the background. The JVM exits once only daemon threads are left running
            heartBeat.start();
            
            
            boolean terminating = false;
            
            String str = null;
            while (!terminating) {
                try {
                    // terminating is tested first, so no further line is read once "!EXIT!" has
                    // been seen.
                    while (!terminating && (str = in.readLine()) != null) {
                        //each child can have it's own protocol for instructions
                        System.out.println("StartupChild READ:" + str);
                        if (str.contains("!EXIT!")) {
                            terminating = true;
                        }
                    }
                    // A null from readLine means the parent closed the pipe, which also ends the
                    // loop. An IOException instead leaves terminating false and reading is
                    // retried.
                    terminating = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //Construct the child process
    public static Process startChild(String cls, OutputStream out) {
        // Reusing this JVM's classpath lets the child load any class the parent can.
        return startChild(cls, System.getProperty("java.class.path"), out);
    }
    
    public static Process startChild(String cls, String cp,
            OutputStream out) {
        Process p = null;
        // The child runs on the same Java installation as the parent.
        String jvmPath = System.getProperty("java.home")
                + File.separator + "bin" + File.separator + "java";
        // cls must be a fully qualified class name that has a main method.
        ProcessBuilder pb = new ProcessBuilder(jvmPath, "-classpath", cp, cls);
        if (pb != null) {
            pb.redirectErrorStream(true);//This is important or else the child can lock because it's stuck on writing to it's stderr
            try {
                // If start fails, the exception is printed and null is returned, so callers must
                // check for null.
                p = pb.start();
                ChildStdOutMonitor csm = 
                    new ChildStdOutMonitor(p,out);
                if (csm != null) {
                    csm.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return p;
    }
    
    
    /**
     * args[0] is the program and the rest are its arguments, passed directly without a shell.
     */
    public static Process startChild(String[] args, OutputStream out) {
        Process p = null;
        
        ProcessBuilder pb = new ProcessBuilder(args);
        if (pb != null) {
            pb.redirectErrorStream(true);//This is important or else the child can lock because it's stuck on writing to it's stderr
            try {
                p = pb.start();
                ChildStdOutMonitor csm = 
                    new ChildStdOutMonitor(p,out);
                if (csm != null) {
                    csm.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return p;
    }
    
    /**
     * envp is a single NAME=value pair split at the first '=', so "A=b=c" sets A to "b=c". A
     * string with no '=', or one that starts with '=', is ignored.
     */
    public static Process startChild(String[] args, String envp, 
            OutputStream out) {
        Process p = null;
        
        ProcessBuilder pb = new ProcessBuilder(args);
        if (pb != null) {
            try {
                if (envp != null) {
                    int eq = envp.indexOf('=');
                    if (eq > 0) {
                        pb.environment().put(envp.substring(0, eq), envp.substring(eq + 1));
                    }
                }
                pb.redirectErrorStream(true);//This is important or else the child can lock because it's stuck on writing to it's stderr
                try {
                    p = pb.start();
                    ChildStdOutMonitor csm = 
                        new ChildStdOutMonitor(p,out);
                    if (csm != null) {
                        csm.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return p;
    }

    /**
     * Each entry is added to the environment inherited from this process, or overrides it.
     */
    public static Process startChild(String[] args, Map<String,String> env, 
            OutputStream out) {
        Process p = null;
        
        ProcessBuilder pb = new ProcessBuilder(args);
        if (pb != null) {
            if (env != null) {
                Map<String,String> envm = pb.environment();
                for (String k: env.keySet()) {
                    envm.put(k, env.get(k));
                }
            }
            pb.redirectErrorStream(true);//This is important or else the child can lock because it's stuck on writing to it's stderr
            try {
                p = pb.start();
                ChildStdOutMonitor csm
                        = new ChildStdOutMonitor(p, out);
                if (csm != null) {
                    csm.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return p;
        
    }
}
