/*
 * Turns a Mattermost-style post list into MMPost objects keyed by post id, from either JSON text
 * or an already parsed map. Both constructors fill the same posts map, and size and the accessors
 * read it afterwards.
 */
package com.sollanix.util.mattermost.model;

import com.sollanix.util.network.RESTUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MMPosts {
	private List rawOrder = null;
	private Map rawPosts = null;
	private Map<String,MMPost> posts = new HashMap<String,MMPost>();
	private String json = null;

	
	// expects a JSON object with a "posts" map keyed by post id and an "order" list
	public MMPosts( String pJson ) { 
		this.json = pJson;
		// Null or empty text leaves posts empty and the raw fields null.
		if ( pJson != null && pJson.length() > 0 ) {
			Map aPosts = RESTUtil.jsonToObjectMap( pJson );
			if ( aPosts != null ) {
				this.rawPosts = (Map)aPosts.get( "posts" );
				if ( this.rawPosts != null ) {
					for ( Object aPostId : this.rawPosts.keySet() ) {
						this.posts.put( (String)aPostId, new MMPost( (Map)this.rawPosts.get( aPostId ) ) );
					}
				}
				// The order list is kept only in raw form, and the HashMap of posts does not
				// follow that order.
				this.rawOrder = (List)aPosts.get( "order" );
			}
		}
	}
		
	// copies each map entry whose key matches a declared field name into that field as a string; "posts" is read into MMPost objects
	public MMPosts( Map<String,Object> pPosts ) { 
		if ( pPosts != null && pPosts.size() > 0 ) {
			// Only keys that match one of the four declared fields are used.
			Field[] aFieldArray = this.getClass().getDeclaredFields();
			Set<String> aFieldNames = new HashSet<String>();
			for ( Field aField : aFieldArray ) {
				aFieldNames.add( aField.getName() );
			}
			for ( String aKey : pPosts.keySet() ) {
				try {
					if ( aFieldNames.contains( aKey ) ) {						
						Object aObject = pPosts.get( aKey );
						// Any matching key whose value is a map is read as the post map.
						if ( aObject instanceof Map ) {
							this.rawPosts = (Map)aObject;
							for ( Object aPostId : this.rawPosts.keySet() ) {
								this.posts.put( (String)aPostId, new MMPost( (Map)this.rawPosts.get( aPostId ) ) );
							}
						} else if ( aObject != null ) {
							// Non-map values are stored as their string form.
							this.getClass().getDeclaredField( aKey ).set( this, aObject.toString() );
						} else {
							this.getClass().getDeclaredField( aKey ).set( this, aObject );
						}
					}
				} catch ( Exception pException ) {
					// A failing key is printed and skipped, and the loop goes on with the next
					// key.
					pException.printStackTrace();
				}
			}  //end for loop
		}
	}
	public Map<String, MMPost> getPosts() {
		return posts;
	}
	public void setPosts(Map<String, MMPost> posts) {
		this.posts = posts;
	}
	public String getJson() {
		return json;
	}
	public void setJson(String json) {
		this.json = json;
	}
	/**
	 * Returns 0 when nothing was parsed.
	 */
	public int size() {
		return this.posts.size();
	}
}
