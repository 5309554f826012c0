/*
 * Wraps a chat channel record built from either raw JSON text or an already parsed map. The JSON
 * constructor keeps the raw text and pulls out only the id, while the map constructor fills each
 * field whose name equals a map key.
 */
package com.sollanix.util.mattermost.model;

import com.sollanix.util.network.RESTUtil;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MMChannel {
	private String id = null;
	private String name = null;
	private String display_name = null;
	private String json = null;

	
	/**
	 * Name and display_name stay null on this path; a null or empty string leaves id null as well.
	 */
	public MMChannel( String pJson ) { 
		this.json = pJson;
		if ( pJson != null && pJson.length() > 0 ) {
			Map aChannel = RESTUtil.jsonToObjectMap( pJson );
			if ( aChannel != null ) {
				this.id = (String)aChannel.get( "id" );
			}
		}
	}
		
	// copies each map entry whose key matches a declared field name into that field as a string
	public MMChannel( Map<String,Object> pPost ) { 
		if ( pPost != null && pPost.size() > 0 ) {
			// Field names are snake_case so they equal the JSON keys directly, e.g. key
			// "display_name" fills display_name; a "json" key would overwrite the json field.
			Field[] aFieldArray = this.getClass().getDeclaredFields();
			Set<String> aFieldNames = new HashSet<String>();
			for ( Field aField : aFieldArray ) {
				aFieldNames.add( aField.getName() );
			}
			for ( String aKey : pPost.keySet() ) {
				try {
					if ( aFieldNames.contains( aKey ) ) {						
						Object aObject = pPost.get( aKey );
						if ( aObject != null ) {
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
	public void setId(String id) {
		this.id = id;
	}
	public String getJson() {
		return json;
	}
	public void setJson(String json) {
		this.json = json;
	}

	public String getName() { 
		return name;
	}
	
	public String getDisplayName() { 
		return display_name;
	}
}
