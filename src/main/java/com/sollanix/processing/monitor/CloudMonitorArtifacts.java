package com.sollanix.processing.monitor;

import com.sollanix.cloudapi.ManagedCloudUtil;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class CloudMonitorArtifacts {

    private ManagedCloudUtil mcu = null;
    private List<Integer> availableIds = null;
    private boolean running = true;
    private Thread threadRead;
    private LinkedBlockingQueue<Integer> processQueue = new LinkedBlockingQueue<Integer>();

    public CloudMonitorArtifacts () {
        this(ManagedCloudUtil.getInstance());
    }

    /**
     * A null argument leaves mcu null, and every later call through it then throws.
     */
    public CloudMonitorArtifacts (ManagedCloudUtil mcu) {
        if (mcu != null) {
            this.mcu = mcu;
        }
    }

    /**
     * Each call starts a new reader thread and keeps only the latest in threadRead.
     */
    synchronized public void beginMonitoring () {
        threadRead = new Thread () {
            public void run() {

                while (running) {

                    try {

                        // The queue is refilled only once drained, so queued ids are handed out
                        // before a new fetch.
                        if (processQueue.size() == 0) {
                            System.out.println("CloudMonitorArtifacts::processQueue::EMPTY");
                            List<Integer> list = mcu.unlockedArtifacts("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                            if (list != null && list.size() > 0) {

                                // Holding processQueue keeps getNextId from polling between the
                                // clear and the refill.
                                synchronized (processQueue) {
                                    processQueue.clear();
                                    for (Integer i: list) {
                                        try {
                                            processQueue.put(i);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                if (list != null) {
                                    for (Integer id : list) {
                                        System.out.println("CloudMonitorArtifacts::id: " + id);
                                    }

                                    System.out.println("CloudMonitorArtifacts::availableIds side:" + list.size());
                                }
                            }
                        }

                        System.out.println("CloudMonitorArtifacts::processQueue:" + processQueue.size());

                        try {
                            // The loop waits 5 s per pass, whether or not it fetched.
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                System.out.println("CloudMonitorArtifacts::Thread::exiting....");
            }
        };

        // As a daemon, the reader never keeps the JVM alive on its own.
        threadRead.setDaemon(true);
        threadRead.start();
    }

    synchronized public int stopMonitoring () {
        System.out.println("CloudMonitorArtifacts::stopMonitoring....");
        // The reader stops only at its next check of running, so it may finish its current sleep
        // first.
        running = false;
        return 0;
    }

    /**
     * Returns a new UUID that locks the next artifact, or null if the queue is empty, the lock is
     * refused or a call throws.
     */
    public String getNextId () {
        String uuid = null;

        synchronized (processQueue) {
            Integer id = null;
            try {
                // The id leaves the queue even if the lock then fails.
                id = processQueue.poll();
                if (id != null) {
                    uuid = UUID.randomUUID().toString();
                    if (uuid != null) {
                        if (!mcu.lockArtifact(id, uuid)) {
                            uuid = null;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return uuid;
    }

}
