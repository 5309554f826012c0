/*
 * Parses a JSON array of teams and keeps the id and display_name of its first element; null, empty
 * or unparsable text, or an empty array, leaves both null.
 */
package com.sollanix.util.mattermost.model;

import com.sollanix.util.network.RESTUtil;

import java.util.List;
import java.util.Map;

public class MMTeam {
	private String id = null;
	private String display_name = null;

	// pJson is the user's team list: the first team is taken
	public MMTeam( String pJson ) { 
		if ( pJson != null && pJson.length() > 0 ) {
			List<Map<String, Object>> aTeams = RESTUtil.jsonArrayToMapList( pJson );
			if ( aTeams.size() > 0 ) {
				this.id = (String)aTeams.get( 0 ).get( "id" );
				this.display_name = (String)aTeams.get( 0 ).get( "display_name" );
			}
		}
	}
	public String getId() {
		return id;
	}
	public String getDisplayname() {
		return display_name;
	}
}
