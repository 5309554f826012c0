/*
 * Empty class with only a no-argument constructor and no state.
 */
package com.sollanix.cloudapi.js.global;

public class Projects{

	public Projects(){
		
	}
}
