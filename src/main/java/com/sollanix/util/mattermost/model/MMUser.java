/*
 * Fills id, username and email by reflection from an attribute map, matching keys against this
 * class's declared field names; keys with no such field are ignored.
 */
package com.sollanix.util.mattermost.model;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MMUser {
	private String id = null;
	private String username = null;
	private String email = null;

	// copies each map entry whose key matches a declared field name into that field as a string
	public MMUser( Map<String,Object> pUser ) { 
		if ( pUser != null && pUser.size() > 0 ) {
			// Private fields of this class can be set without setAccessible because reflection
			// checks access against the calling class, which is this one.
			Field[] aFieldArray = this.getClass().getDeclaredFields();
			Set<String> aFieldNames = new HashSet<String>();
			for ( Field aField : aFieldArray ) {
				aFieldNames.add( aField.getName() );
			}
			for ( String aKey : pUser.keySet() ) {
				try {
					if ( aFieldNames.contains( aKey ) ) {						
						Object aObject = pUser.get( aKey );
						if ( aObject != null ) {
							// A non-string value such as the number 42 is stored as "42"; a null
							// value sets the field to null.
							this.getClass().getDeclaredField( aKey ).set( this, aObject.toString() );
						} else {
							this.getClass().getDeclaredField( aKey ).set( this, aObject );
						}
					}
				} catch ( Exception pException ) {
					pException.printStackTrace();
				}
			}  
		}
	}
	public String getId() {
		return id;
	}
	public String getUsername() {
		return username;
	}
	public String getEmail() {
		return email;
	}
}
