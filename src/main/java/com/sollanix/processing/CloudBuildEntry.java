package com.sollanix.processing;

/**
 * Declares no members, so implementing it imposes no methods.
 */
public interface CloudBuildEntry {

}
