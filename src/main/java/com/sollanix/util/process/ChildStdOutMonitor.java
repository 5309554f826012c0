/*
 * Runs as a daemon thread that copies a child process's standard output into the given stream
 * until the child closes it, so the JVM can exit while the copy is still blocked.
 */
package com.sollanix.util.process;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//Simple ChildStdOutMonitor class that copies everything from the child to the given output stream 
public class ChildStdOutMonitor extends Thread {
  private Process p = null;
  private OutputStream  out = null;
  
  public ChildStdOutMonitor (Process p, OutputStream out) {
      this.p = p;
      this.out = out;
      setDaemon(true);
  }
  public void run () {
      InputStream in = new BufferedInputStream(p.getInputStream());
      if (in != null) {
          byte[] buffer = new byte[8 * 1024];//8K buffer should be ample!
          try {
              int count = 0;
              new ByteArrayOutputStream();
              // read blocks until data arrives and returns -1 only at end of stream; out is
              // flushed afterwards but not closed.
              while ((count = in.read(buffer, 0, buffer.length)) > -1) {
                  out.write(buffer, 0, count);
              }
              out.flush();
          } catch (IOException e) {
              e.printStackTrace();
          }
      }
  }
}
