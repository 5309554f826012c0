/*
 * Creates one queue-backed connection per cluster name from the environment, each running its own
 * pool of maxThreads workers. Every per-cluster connection forwards its processVM calls to this
 * class's abstract processVM. As a result, one subclass implementation handles items queued to any
 * cluster, and the worker threads of all clusters may call it at the same time. Clusters whose
 * connection cannot be built are logged and left out of the map.
 */
package com.welvivio.util.esx;

import com.welvivio.util.esx.environment.EsxEnvironment;
import com.welvivio.util.esx.environment.EsxSdkUser;
import com.vmware.vim25.mo.Folder;

import java.util.HashMap;
import java.util.Map;

public abstract class EsxClusterQueueConnection<T>{
	/**
	 * Default worker count for each cluster, so four clusters give sixteen worker threads.
	 */
	private static final int MAX_THREADS = 4;
	protected Map<String,EsxQueueConnection<T>> clusterConnections = new HashMap<String,EsxQueueConnection<T>>();
	protected String[] clusterNames;
	
	public EsxClusterQueueConnection(final EsxSdkUser user, final EsxEnvironment environment){
		this(user,environment,MAX_THREADS);
	}
	
	public EsxClusterQueueConnection(final EsxSdkUser user, final EsxEnvironment env, final int maxThreads){
		
	    clusterNames = env.getValidClusterNames();
	    for(String clusterName : clusterNames){
	      try {
	        clusterConnections.put(clusterName, 
	            new EsxQueueConnection<T>(maxThreads){

	              @Override
	              protected EsxSdkUser getSDKUser() {
	                return user;
	              }

	              @Override
	              protected EsxEnvironment getEnvironment() {
	                return env;
	              }

	              @Override
	              protected void connected(Folder folder) {
	              }

	              @Override
	              protected void processVM(T t) {
	                // The qualified this reaches the enclosing instance, because a plain processVM
	                // call would resolve to the anonymous class's own method and recurse.
	                EsxClusterQueueConnection.this.processVM(t);
	              }
	            
	        });
	      } catch (Exception e) {
	        // The failed cluster is left out of the map, while getClusters still lists it.
	        e.printStackTrace();
	      }
	    }
	  }
	  
	  public String[] getClusters() {
	    return clusterNames;
	  }
  
  public Map<String, EsxQueueConnection<T>> getClusterConnections() {
    return clusterConnections;
  }
  
  public EsxQueueConnection<T> getClusterConnection(String clusterName) {
    return clusterConnections.get(clusterName); 
  }

  /**
   * May be called concurrently by workers of several clusters, so implementations must tolerate
   * parallel calls.
   */
  protected abstract void processVM(T t);


}
