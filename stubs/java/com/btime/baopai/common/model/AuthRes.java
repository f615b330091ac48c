/*
 * Stand-in for the maker's server API model AuthRes (reply of /auth). Plain Gson class, members the code calls.
 */
package com.btime.baopai.common.model;

import com.btime.webser.commons.api.CommonRes;

public class AuthRes extends CommonRes {
	private String token;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
