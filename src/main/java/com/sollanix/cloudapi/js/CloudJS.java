/*
 * Runs a JavaScript string after prepending string-valued global variables taken from a map, plus
 * two helper functions, _getValue and _getValues, that read them back. Before the run it binds
 * System.out as "out", a Cloud wrapper over the CloudAPI as "cloud", and a ScriptProject as
 * "project". After the run it reads nodeIndex and nodeName back through _getValue. main sets the
 * global database connections first and then runs a demo script.
 */
package com.sollanix.cloudapi.js;

import com.sollanix.cloudapi.CloudAPI;
import com.sollanix.cloudapi.ManagedCloudUtil;
import com.sollanix.cloudapi.js.global.Cloud;
import com.sollanix.cloudapi.scriptable.ScriptProject;
import com.sollanix.util.script.javascript.JavaScriptInstance;
import com.sollanix.util.script.javascript.JavaScriptLoader;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class CloudJS {
	
	private  CloudAPI	capi	=	null;
	
	private CloudJS() {
		this(null);
	}
	
	/**
	 * A null argument falls back to CloudAPI.getDefault(false), so the Cloud wrapper built later
	 * always gets the default API when none is given.
	 */
	private CloudJS(CloudAPI capi) {
		if(capi != null){
			this.capi = capi;
		}
		else{
			this.capi = CloudAPI.getDefault(false);
		}
	}
	
	public static CloudJS getInstance(){
		return new CloudJS();
	}
	
	public static void main(String[] args){
		setupDatabase();

		String script = 
			"out.println('hello world!');\n" +
			"out.println('href:' + cloud.href);\n" +
			"out.println('accountid:' + cloud.accountid);\n" +
			"out.println(cloud.getName());\n" +
			"var copy = cloud.copyProject('project-7479d8b3-6d57-44f9-b906-a44c68d573f7','AA-COPY-13',false);" +
			"out.println(copy);\n" +
			""
		;
		System.out.println("Script:"+script);
		Map<String,String>vars = new HashMap<String,String>();
		vars.put("nodeName", "BOB");
		vars.put("nodeIndex", "1");
		CloudJS.getInstance().doScripts(script, vars,"user01");

	}
	
	/**
	 * When vars is null no declarations or helpers are generated. When script is null nothing is
	 * executed. The shown code returns null in every case.
	 */
	public String doScripts(String script, Map<String,String> vars, String username){
		String fullScript = "";
		if(vars != null){
			String varDeclarations = "";
			String varNameList = "function _getValue(varName){";
			String varNameArr = "function _getValues(){var map = new Object();";
			for(String key : vars.keySet()){
				// Keys are spliced into the script as bare variable names, so any key that is not
				// a valid identifier is dropped instead of breaking the generated code.
				if(!isIdentifier(key)){
					continue;
				}
				// For key nodeName with value BOB this emits var nodeName="BOB"; and a matching
				// line in _getValue: if(varName == 'nodeName') return nodeName;
				varDeclarations += "var " + key + "=\""+jsString(vars.get(key))+"\";\n";
				varNameList +="if(varName == '"+jsString(key)+"') return "+key+";\n";
				varNameArr += "map['"+jsString(key)+"'] = "+key+";";
			}
			// _getValue returns null for any name it was not built with.
			varNameList += "return null;}\n";
			varNameArr += "return map;}\n";
			
			fullScript = varDeclarations + varNameList + varNameArr + "\n";
		}
		if(script != null){
			fullScript += "\n\n" + script;
			System.out.println("fullScript:\n" + fullScript);

			JavaScriptInstance jsi = JavaScriptLoader.loadScriptString(fullScript, true);
			// Cloud is given the same scope as the script, so the objects it returns are converted
			// into that scope and the script can use them.
			Object cloud = Context.javaToJS(new Cloud(this.capi, (Scriptable)jsi.getScope()), (Scriptable)jsi.getScope());
			// The constants are bound after loading but before executeScript, so the script sees
			// out, cloud and project when its top level runs.
			jsi.addConstObject(System.out, "out");		
			jsi.addConstObject(cloud, "cloud");		
			jsi.addConstObject(new ScriptProject(jsi), "project");
			String code = null;
			
			//execute the script main method
			jsi.executeScript();

			// These calls return null unless vars contained nodeIndex and nodeName.
			Object initOb = jsi.executeFunction("_getValue", new String[]{"nodeIndex"});
			System.out.println("init returned nodeIndex:"+initOb);
			Object allocObj = jsi.executeFunction("_getValue", new String[]{"nodeName"});
			System.out.println("init returned nodeName:"+allocObj);
		}
		return null;
	}


	/**
	 * Applies Java identifier rules and also rejects identifier-ignorable characters. For example,
	 * "node-1" fails at '-'.
	 */
	private static boolean isIdentifier(String name){
		if(name == null || name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))){
			return false;
		}
		for(int i = 0; i < name.length(); i++){
			char c = name.charAt(i);
			if(!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)){
				return false;
			}
		}
		return true;
	}

	private static String jsString(String value){
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch(c){
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default:
					if(c < 0x20 || c == '\u2028' || c == '\u2029'){
						sb.append(String.format("\\u%04x", (int)c));
					}
					else{
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	protected static void setupDatabase(){
		ManagedCloudUtil.setGlobalDataConnection("jdbc:mysql://appdb.example:3306/builddb", "tomcat", "PASSWORD");
		ManagedCloudUtil.setGlobalCloudDataConnection("jdbc:mysql://clouddb.example:3306/db", "cloud_reader", "PASSWORD");
	}


}
