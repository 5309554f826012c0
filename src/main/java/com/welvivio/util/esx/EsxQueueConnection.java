/*
 * Feeds items through a bounded blocking queue to a pool of daemon worker threads, and each worker
 * calls processVM on every item it takes. The constructor only creates the workers and a
 * load-tracker thread. addVMToQueue starts them on first use and then enqueues. Every 60 seconds
 * the tracker checks whether the queue is empty and no worker is busy. After five such checks in a
 * row it sets isEmpty, which waitForQueue polls every ten seconds. Any queued item found at a
 * check clears that count.
 */
package com.welvivio.util.esx;

import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public abstract class EsxQueueConnection<T> extends EsxConnection {
	
	static final int MAX_PROCESS_THREADS = 4;
	/**
	 * Fixed capacity of 2048, so put blocks the caller while that many items are waiting.
	 */
	protected ArrayBlockingQueue<T> queue = new ArrayBlockingQueue<T>(2048);
	/**
	 * One slot is filled per idle check. All five filled means roughly five minutes with nothing
	 * queued or running.
	 */
	protected Boolean[] depthCheck = new Boolean[5];
	protected boolean isEmpty = false;
	protected int emptyCheck = 5;
	private List<BusyThread> workerList = new ArrayList<BusyThread>();
	private Thread loadTracker;
	
	/** Runs the default number of threads */
	public EsxQueueConnection() throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException {
	  this(MAX_PROCESS_THREADS);
	}
	
	/** Runs a configured number of threads */
	public EsxQueueConnection(int maxRunningThreads) throws IllegalArgumentException, InvalidProperty, RuntimeFault, RemoteException {
      for(int iThread = 0; iThread < maxRunningThreads; iThread++){
        BusyThread t = new BusyThread(){
          public void run() {
            System.out.println("STARTING[" + Thread.currentThread().getName() + "]");
            T queueItem = null;
            try {
              // take blocks until an item is available. Because the queue rejects nulls, the loop
              // ends only when an exception such as an interrupt escapes.
              while((queueItem = queue.take()) != null){
                // The busy flag stays set while an item is processed, so the tracker does not
                // count a worker mid-item as idle.
                setBusy(true);
                    // Catching here keeps one failing item from ending the worker, and lets
                    // setBusy(false) still run.
                    try {
                              processVM(queueItem);
                    } catch(Exception e){
                      e.printStackTrace();
                    }
                setBusy(false);
              }
            } catch(Exception e){
              e.printStackTrace();
            }
          }
        };
        t.setName("VMTaskWorker-" + iThread);
        // Daemon workers do not keep the JVM running once the main thread finishes.
        t.setDaemon(true);
        workerList.add(t);
      }
      
      // Marks the queue as empty once it has been idle for depthCheck.length consecutive checks
      loadTracker = new Thread() {
        public void run() {
          try {
            while(true){
              Thread.sleep(60000);
              if(queue.size() == 0){
                boolean alive = false;
                // The scan stops at the first busy worker; a single busy worker is enough to skip
                // this round.
                for(Thread vmScanner : workerList){
                  if(((BusyThread)vmScanner).isBusy()){
                      System.out.println("THREAD FOUND BUSY!");
                      alive = ((BusyThread)vmScanner).isBusy();
                    break;
                  }
                }

                if(!alive){
                  // Fills the first empty slot. Filling index 4 on the fifth idle check sets
                  // isEmpty. Later checks find no empty slot, so isEmpty stays true.
                  for(int iDepth = 0; iDepth < depthCheck.length; iDepth++){
                    if(depthCheck[iDepth] == null){
                      depthCheck[iDepth] = new Boolean(true);
                      if(iDepth >= (depthCheck.length - 1))
                        isEmpty = true;
                      break;
                    }
                  }
                }
              } else {
                // Any waiting item resets the idle count, so the five checks start over.
                for(int iDepth = 0; iDepth < depthCheck.length; iDepth++){
                  depthCheck[iDepth] = null;
                }
                isEmpty = false;
              }
            }
          } catch(Exception e){
            e.printStackTrace();
          }
        }
      };
      loadTracker.setName("LoadTrackerWorker");
      loadTracker.setDaemon(true);
	}
	
	public void waitForQueue(){
	  // Returns at once if no item was ever added, because the tracker starts only in
	  // addVMToQueue.
	  if(loadTracker == null){
	    return;
	  }
	    
	  if(!loadTracker.isAlive()){
	    return;
	  }
	  
      // After the last item finishes, this waits at least about five tracker checks, roughly five
      // minutes.
      while(!isEmpty){
        try{
          System.out.println("Waiting for queue...");
          Thread.sleep(10 * 1000);
        } catch(InterruptedException e){
          e.printStackTrace();
        }
      }
      System.out.println("Queue empty...");
	}
	
	public void addVMToQueue(T t){
	  // Only the first worker is checked, because all workers are started together on the first
	  // add.
	  if(!workerList.get(0).isAlive()){
	    for(Thread t1 : workerList){
	      t1.start();
	    }
	  }
	  
	  if(!loadTracker.isAlive()){
	    loadTracker.start();
	  }
	  
      try {
        queue.put(t);
      } catch(InterruptedException e){
        // Restores the interrupt status; the item is not queued.
        Thread.currentThread().interrupt();
        e.printStackTrace();
      }
	}
	
	protected abstract void processVM(T t);
  	
	/**
	 * Worker thread carrying a flag that the load tracker reads to tell idle workers from ones
	 * still processing.
	 */
	class BusyThread extends Thread {
		private boolean busy = false;

		public void setBusy(boolean busy) {
			this.busy = busy;
		}
		
		public boolean isBusy() {
			return busy;
		}
	}
}
