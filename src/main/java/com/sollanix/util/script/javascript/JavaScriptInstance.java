/*
 * Holds one loaded JavaScript program and lets callers swap its source, run its global functions
 * and expose Java objects to it by name.
 */
package com.sollanix.util.script.javascript;

public interface JavaScriptInstance {

    public Object getContext();
    
    public Object getScope();

    public String unwrap();

    public String wrap(String str);

    public Object getLoadResult();
    
    public Object executeFunction(String functionName, Object[] params);

    public String executeFunctionAsString(String functionName, Object[] params);
    
    public void executeScript();
    
    public void addConstObject(Object obj, String name);
    
}
