/*
 * Runs one JavaScript source in a Rhino context, entered on the constructing thread, with a scope
 * of standard built-in objects. The source is evaluated in the constructor unless deferredEval is
 * set, in which case executeScript evaluates it once. Java objects added with addConstObject
 * before that call are visible to the top-level code. Later calls look up global functions in the
 * same scope and call them, returning either the Java object inside a wrapped result or the raw
 * value.
 */
package com.sollanix.util.script.javascript.impl;

import com.sollanix.util.script.javascript.JavaScriptInstance;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class DefaultJavaScriptInstanceImpl implements JavaScriptInstance {

    private String script = null;
    /**
     * Value of the last evaluation of the whole script, null until the script has been evaluated.
     */
    private Object result = null;
    private Context ctx = null;
    private Scriptable scope = null;
    private boolean deferredEval = false;
    
    public DefaultJavaScriptInstanceImpl(String javaScriptContent)
    {
        script = javaScriptContent;
        initJSContext(script, false);
    }
    
    public DefaultJavaScriptInstanceImpl(String javaScriptContent, boolean deferredEval)
    {
        script = javaScriptContent;
        initJSContext(script, deferredEval);
    }
    
    public void executeScript()
    {
        // The flag is cleared first, so only the first call evaluates; later calls, and calls on
        // an instance built without deferral, do nothing.
        if (deferredEval)
        {
            deferredEval = false;
            result = ctx.evaluateString(scope, script, toString(), 1, null);
        }
    }
    
    private void initJSContext(String javaScriptContent, boolean deferredEval)
    {
        this.deferredEval = deferredEval;
        // Context.enter attaches the context to the current thread.
        ctx = Context.enter();
        if (ctx != null)
        {
            scope = ctx.initStandardObjects();
            if (scope != null && !deferredEval)
            {
                // This instance's toString() is the source name Rhino reports in errors, with line
                // numbering starting at 1.
                result = ctx.evaluateString(scope,javaScriptContent, toString(), 1, null);
            }
        }
    }

    public String unwrap() {
        return script;
    }

    public String wrap(String javascriptContent) {
        String old = script;
        script = javascriptContent;
        // The new source runs in the existing scope, so globals from earlier scripts stay defined
        // unless it redefines them; the previous source is returned.
        result = ctx.evaluateString(scope,script, toString(), 1, null);
        return old;
    }
    
    public Object getLoadResult()
    {
        return result;
    }
    
    public String executeFunctionAsString(String functionName, Object[] params) {
        String outcome = null;
        // Returns null when the name is not a function or the call returns null; other values go
        // through Context.toString, so the JS number 3 becomes "3".
        Object obj = scope.get(functionName,scope);
        if (obj instanceof Function)
        {
            Function f = (Function) obj;
            obj = f.call(ctx, scope, scope, params);
            if (obj != null) {
                outcome = Context.toString(obj);
            }
        }
        return outcome;
        
    }

    public Object executeFunction(String functionName, Object[] params) {
        Object outcome = null;
        Object obj = scope.get(functionName,scope);
        if (obj != null)
        {
            if (obj instanceof Function) {
                Function f = (Function) obj;
                obj = f.call(ctx, scope, scope, params);
                if (obj != null) {
                    // Java objects returned by the script arrive wrapped, and unwrap gives back
                    // the original Java object; other values are returned as Rhino produced them.
                    if (obj instanceof org.mozilla.javascript.NativeJavaObject) {
                        NativeJavaObject y = (NativeJavaObject) obj;
                        outcome = y.unwrap();
                    } else {
                        outcome = obj;
                    }
                }
            }
        }
        return outcome;
    }
    
    public void addConstObject(Object var, String name) {
        Object jsObj = null;
        if (ctx != null && var != null) {
            // javaToJS wraps var for use from script, and putProperty makes it a global under
            // name, replacing any earlier value of that name; a null var or context is ignored.
            jsObj = org.mozilla.javascript.Context.javaToJS(var,  scope);
            if (jsObj != null) {
                org.mozilla.javascript.ScriptableObject.putProperty(scope, name, jsObj);
            }
        }
    }

    public Object getContext() {
        return ctx;
    }

    public Object getScope() {
        return scope;
    }
}
