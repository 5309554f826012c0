/*
 * Creates script instances backed by the Rhino-based implementation; the deferredEval flag makes
 * evaluation wait until executeScript is called.
 */
package com.sollanix.util.script.javascript;

import com.sollanix.util.script.javascript.impl.DefaultJavaScriptInstanceImpl;

public class JavaScriptLoader {
	
	public static JavaScriptInstance loadScriptString(String javascriptSource)
	{
		return new DefaultJavaScriptInstanceImpl(javascriptSource);
	}
	
	public static JavaScriptInstance loadScriptString(String javascriptSource, boolean deferredEval)
	{
		return new DefaultJavaScriptInstanceImpl(javascriptSource, deferredEval);
	}
}
