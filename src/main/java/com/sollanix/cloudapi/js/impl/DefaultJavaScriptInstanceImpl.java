package com.sollanix.cloudapi.js.impl;

import com.sollanix.util.script.javascript.JavaScriptInstance;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Holds one Rhino context and one top-level scope for the life of the object. Every script,
 * function call and constant shares that scope, so names defined by one evaluation stay visible to
 * later ones.
 */
public class DefaultJavaScriptInstanceImpl implements JavaScriptInstance {
	private String script = null;
	private Object result = null;
	private Context ctx = null;
	private Scriptable scope = null;
	private boolean deferLoading = false;

	/**
	 * Constructor doesn't defer apply.
	 * 
	 * @param script (jsScript) - The script to apply against Javascript instance.
	 */
	public DefaultJavaScriptInstanceImpl(String script) {
		this.script = script;
		
		initJSContext(this.script, false);
	}
	
	/**
	 * Constructor will defer apply of script based on flag passed in.<br/>  
	 * If defValue is 'true, defer execution of script until executeScript is called.
	 * 
	 * @param script (jsScript) - The script to apply against Javascript instance.
	 * @param defValue (boolean) - Flag allowing for deferred execution of script.
	 */
	public DefaultJavaScriptInstanceImpl(String script, boolean defValue) {
		this.script = script;
		
		initJSContext(this.script, defValue);
	}

	/**
	 * Execute JavaScript if it was instantiated with deferred attribute, otherwise, do nothing.
	 */
	@Override
	public void executeScript() {
		if (deferLoading) {
			deferLoading = false;
			// The flag is cleared before evaluating, so a second call does nothing, even if this
			// evaluation throws.
			result = ctx.evaluateString(scope, script, this.toString(), 1, null);
		}
	}

	/**
	 * Handle initialization of standard Javascript object set.  If the property
	 * deferLoading, is set to false, evaluate the script passed in.
	 * 
	 */
	private void initJSContext(String jsScript, boolean defValue) {
		deferLoading = defValue;
		// Context.enter binds the context to the calling thread. Every later call reuses the
		// stored ctx.
		ctx = Context.enter();
		if (ctx != null) {
			scope = ctx.initStandardObjects();
			
			if (scope != null && !defValue) {
				// Keeps the value of the last evaluated expression for getLoadResult. The source
				// name is this object's toString and line numbering starts at 1.
				result = ctx.evaluateString(scope, jsScript, this.toString(), 1, null);
			}
		}
	}
	
	@Override
	public String unwrap() {
		return script;
	}

	@Override
	public String wrap(String jsScript) {
		// Evaluates into the same scope, so definitions from the previous script remain unless the
		// new one overwrites them. Returns the previous script text.
		String nscript = script;
		script = jsScript;
		
		result = ctx.evaluateString(scope, script, this.toString(), 1, null);
		
		return nscript;
	}

	@Override
	public Object getLoadResult() {
		return result;
	}
	
	/**
	 * Execute JavaScript function and returns result as type string
	 * @param fName - String name of function object to execute.
	 */
	@Override
	public String executeFunctionAsString(String fName, Object[] args) {
		String jsResult = null;
		// Returns null when the name is undefined, is not a function, or the function returns
		// null.
		Object fObj = scope.get(fName, scope);
		
		if (fObj != null && fObj instanceof Function) {
			Object fResult = ((Function)fObj).call(ctx, scope, scope, args);
			if (fResult != null) {
				jsResult = Context.toString(fResult);
			}
		}
		return jsResult;
	}

	/**
	 * Execute JavaScript function passing in fName - name of function and args the parameters.
	 * 
	 * @param fName - A string property name which references a JS function property.
	 * @param args - Parameters to pass along to JS function.
	 */
	@Override
	public Object executeFunction(String fName, Object[] args) {
		Object result = null;
		Object fObj = scope.get(fName, scope);
		
		if (fObj != null && fObj instanceof Function) {
			Object fResult = ((Function)fObj).call(ctx, scope, scope, args);
			if (fResult != null) {
				// Java objects returned by the script are unwrapped to the underlying Java
				// instance. Other values are returned as Rhino produced them.
				if (fResult instanceof NativeJavaObject) {
					result = ((NativeJavaObject)fResult).unwrap();
				}
				else {
					result = fResult;
				}
			}
		}
		return result;
	}

	@Override
	public void addConstObject(Object object, String refName) {
		// Does nothing for a null object. Otherwise refName becomes a top-level property,
		// replacing any existing binding with that name.
		if ((ctx != null) && (object != null)) {
			Object jsObj = Context.javaToJS(object, scope);
       
			if (jsObj != null) { 
				ScriptableObject.putProperty(scope, refName, jsObj);
			}
		}
	}

	@Override
	public Object getContext() {
		return ctx;
	}

	@Override
	public Object getScope() {
		return scope;
	}

}
