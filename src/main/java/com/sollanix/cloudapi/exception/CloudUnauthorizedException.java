/*
 * Checked exception that carries only a message and no cause.
 */
package com.sollanix.cloudapi.exception;

public class CloudUnauthorizedException extends Exception {

	public CloudUnauthorizedException(String msg) {
		super(msg);
	}

}
