/*
 * A plain holder for an authorization result: token, expiry, user id, screen name and auth time.
 * It does no parsing or checking. Every field stays null, or zero for authTime, until a setter
 * fills it.
 */
package com.dw.bcamera.share;

public class SinaAuthInfo {
	private String token = null;
	private String expires = null;
	private String snsUid = null;
	private String screenName = null;

	private long authTime = 0;

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getSnsUid() {
		return snsUid;
	}

	public void setSnsUid(String snsUid) {
		this.snsUid = snsUid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * expires is kept as the raw string it was set with and is never converted to a time here.
	 */
	public String getExpires() {
		return expires;
	}

	public void setExpires(String expires) {
		this.expires = expires;
	}

	public long getAuthTime() {
		return authTime;
	}

	public void setAuthTime(long authTime) {
		this.authTime = authTime;
	}
}
