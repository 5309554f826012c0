package com.welvivio.dr.db;

import com.sollanix.util.db.SQLUtil;
import com.welvivio.util.configuration.SystemAndFileProperties;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Records the latest DR status of each server in the DRServer table; the database is named by
 * database.host/user/password/url in the db.properties file of the folder that -Ddb.root names.
 */
public class DRServerDataFactory {

	public static final String DB_CONFIG_FILE = "db.properties";

	private static DRServerDataFactory instance = null;

	private SQLUtil sqlUtil = null;

	private DRServerDataFactory() {
		SystemAndFileProperties props = new SystemAndFileProperties("db.root", DB_CONFIG_FILE);
		sqlUtil = new SQLUtil(props.getConfigurationProperty("database.host"), props.getConfigurationProperty("database.user"),
				props.getConfigurationProperty("database.password"), props.getConfigurationProperty("database.url"));
	}

	public static synchronized DRServerDataFactory getInstance() {
		if (instance == null) {
			instance = new DRServerDataFactory();
		}
		return instance;
	}

	public void updateServerStatus(String server, String status, String detail) {
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		parameters.put("DR_SERVER_NAME", server);
		parameters.put("DR_SERVER_STATUS", status);
		parameters.put("DR_SERVER_DETAIL", detail);
		sqlUtil.executeBoundSQL("REPLACE INTO DRServer (DR_SERVER_NAME,DR_SERVER_STATUS,DR_SERVER_DETAIL,DR_SERVER_UPDATED) VALUES (?,?,?,NOW())", parameters);
	}
}
