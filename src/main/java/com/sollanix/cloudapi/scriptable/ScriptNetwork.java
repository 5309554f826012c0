/*
 * Declares a class in the scripting package with no members.
 */
package com.sollanix.cloudapi.scriptable;

public class ScriptNetwork {
}
