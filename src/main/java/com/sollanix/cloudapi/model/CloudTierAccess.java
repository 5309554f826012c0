/*
 * Value holder for one network access entry: a tier id, a name, user-requested and resolved source
 * and destination, a port and a protocol. Instances are built either from explicit strings or from
 * a decoded map whose keys the second constructor maps onto the fields.
 */
package com.sollanix.cloudapi.model;

import java.util.Map;

public class CloudTierAccess {
	private String id = null;
	private String tierId = null;
	private String name = null;
	private String userSrc = null;
	private String cloudSrc = null;
	private String userDest = null;
	private String cloudDest = null;
	private String port = null;
	private String protocol = null;

	public CloudTierAccess(final String id, final String tierId, final String name, final String userSrc,
			final String cloudSrc, final String userDest, final String cloudDest, final String port,
			final String protocol) {
		super();
		this.id = id;
		this.tierId = tierId;
		this.name = name;
		this.userSrc = userSrc;
		this.cloudSrc = cloudSrc;
		this.userDest = userDest;
		this.cloudDest = cloudDest;
		this.port = port;
		this.protocol = protocol;
	}

	public CloudTierAccess(Map<String, Object> map) {
		this((String) map.get("id"),
				((String) map.get("user_requested_source")).startsWith("tier")
						? (String) map.get("user_requested_source") : (String) map.get("user_requested_destination"),
				(String) map.get("name"), (String) map.get("user_requested_source"), (String) map.get("source"),
				(String) map.get("user_requested_destination"), (String) map.get("destination"),
				(String) map.get("from_port"), (String) map.get("protocol"));
	}

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public String getTierId() {
		return tierId;
	}

	public void setTierId(final String tierId) {
		this.tierId = tierId;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getUserSrc() {
		return userSrc;
	}

	public void setUserSrc(final String userSrc) {
		this.userSrc = userSrc;
	}

	public String getCloudSrc() {
		return cloudSrc;
	}

	public void setCloudSrc(final String cloudSrc) {
		this.cloudSrc = cloudSrc;
	}

	public String getUserDest() {
		return userDest;
	}

	public void setUserDest(final String userDest) {
		this.userDest = userDest;
	}

	public String getCloudDest() {
		return cloudDest;
	}

	public void setCloudDest(final String cloudDest) {
		this.cloudDest = cloudDest;
	}

	public String getPort() {
		return port;
	}

	public void setPort(final String port) {
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(final String protocol) {
		this.protocol = protocol;
	}

}
