/*
 * Holds an ESX SDK user name and password; the no-argument constructor reads them from the
 * VI_USERNAME and VI_PASSWORD environment variables, giving null for an unset one.
 */
package com.welvivio.util.esx.environment;

public class EsxSdkUser {

	public static final EsxSdkUser ESX_DEFAULT_SDKUSER = null;

	private String user;
	private String password;

	public EsxSdkUser() {
		this(System.getenv("VI_USERNAME"), System.getenv("VI_PASSWORD"));
	}

	public EsxSdkUser(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
