/*
 * Parses a bot JSON object and keeps its id; null, empty or unparsable text, or a missing id,
 * leaves getId returning null.
 */
package com.sollanix.util.mattermost.model;

import com.sollanix.util.network.RESTUtil;

import java.util.Map;

public class MMBot {
	private String id = null;

	public MMBot( String pJson ) { 
		if ( pJson != null && pJson.length() > 0 ) {
			Map aBot = RESTUtil.jsonToObjectMap( pJson );
			if ( aBot != null ) {
				this.id = (String)aBot.get( "id" );
			}
		}
	}
	public String getId() {
		return id;
	}
}
