/*
 * Wraps a single chat post. One constructor keeps raw JSON text; the other copies values from a
 * parsed map into the snake_case fields whose names match its keys, which is how MMPosts builds
 * each post. Getters expose the fields under camelCase names, and the two date getters return the
 * create_at and update_at text as stored.
 */
package com.sollanix.util.mattermost.model;

import com.sollanix.util.network.RESTUtil;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MMPost {
	/**
	 * Field names must stay equal to the incoming map keys, since the map constructor matches by
	 * name; a renamed field is silently no longer filled.
	 */
	private String id=null;
	private String parent_id=null;
	private String user_id=null;
	private String root_id=null;
	private String original_id=null;
	private String reply_count=null;
	private String channel_id=null;
	private String message=null;
	private String create_at=null;
	private String update_at=null;
	
	private String json = null;
	
	public MMPost( String pJson ) { 
		this.json = pJson;
		if ( pJson != null && pJson.length() > 0 ) {
			Map aPost = RESTUtil.jsonToObjectMap( pJson );
			if ( aPost != null ) {
				
			}
		}
	}
		
	// copies each map entry whose key matches a declared field name into that field as a string
	public MMPost( Map<String,Object> pPost ) { 
		if ( pPost != null && pPost.size() > 0 ) {
			// Private fields can be set without setAccessible because the call comes from the
			// declaring class itself.
			Field[] aFieldArray = this.getClass().getDeclaredFields();
			Set<String> aFieldNames = new HashSet<String>();
			for ( Field aField : aFieldArray ) {
				aFieldNames.add( aField.getName() );
			}
			for ( String aKey : pPost.keySet() ) {
				try {
					if ( aFieldNames.contains( aKey ) ) {						
						Object aObject = pPost.get( aKey );
						// Non-null values are stored as their toString text, so a numeric
						// reply_count or create_at keeps whatever text the parser's number type
						// prints; a null value is written as null explicitly.
						if ( aObject != null ) {
							this.getClass().getDeclaredField( aKey ).set( this, aObject.toString() );
						} else {
							this.getClass().getDeclaredField( aKey ).set( this, aObject );
						}
					}
				} catch ( Exception pException ) {
					// A failure on one key is printed and skipped, so the remaining keys are still
					// copied.
					pException.printStackTrace();
				}
			}  //end for loop
		}
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getParentId() {
		return parent_id;
	}
	public void setParentId(String parent_id) {
		this.parent_id = parent_id;
	}
	public String getUserId() {
		return user_id;
	}
	public void setUserId(String user_id) {
		this.user_id = user_id;
	}
	public String getRootId() {
		return root_id;
	}
	public void setRootId(String root_id) {
		this.root_id = root_id;
	}
	public String getOriginalId() {
		return original_id;
	}
	public void setOriginalId(String original_id) {
		this.original_id = original_id;
	}
	public String getReplyCount() {
		return reply_count;
	}
	public void setReplyCount(String reply_count) {
		this.reply_count = reply_count;
	}
	public String getChannelId() {
		return channel_id;
	}
	public void setChannelId(String channel_id) {
		this.channel_id = channel_id;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getJson() {
		return json;
	}
	public void setJson(String json) {
		this.json = json;
	}
	public String getCreateDate() {
		return this.create_at;
	}
	public String getUpdateDate() {
		return this.update_at;
	}
}
