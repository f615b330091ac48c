/*
 * Stand-in for the maker's server API model com.btime.webser.commons.api.CommonRes (the common reply of every
 * call to the maker's API server, which can't be had). Plain Gson class with the members the code calls;
 * com.btime.server.ApiServer (the server stand-in) sends it.
 */
package com.btime.webser.commons.api;

import java.util.Date;

public class CommonRes {
	private Integer rc;
	private Integer ccdVersion;
	private Date serverTime;
	private String redirect;
	private String redirectSign;

	public Integer getRc() {
		return rc;
	}

	public void setRc(Integer rc) {
		this.rc = rc;
	}

	public Integer getCcdVersion() {
		return ccdVersion;
	}

	public void setCcdVersion(Integer ccdVersion) {
		this.ccdVersion = ccdVersion;
	}

	public Date getServerTime() {
		return serverTime;
	}

	public void setServerTime(Date serverTime) {
		this.serverTime = serverTime;
	}

	public String getRedirect() {
		return redirect;
	}

	public void setRedirect(String redirect) {
		this.redirect = redirect;
	}

	public String getRedirectSign() {
		return redirectSign;
	}

	public void setRedirectSign(String redirectSign) {
		this.redirectSign = redirectSign;
	}
}
