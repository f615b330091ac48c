/*
 * Stand-in for the maker's server API model UserContentData (body of /user/content/create). Plain Gson class.
 */
package com.btime.baopai.common.model;

public class UserContentData {
	private String wenku;
	private Integer type;

	public String getWenku() {
		return wenku;
	}

	public void setWenku(String wenku) {
		this.wenku = wenku;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}
}
