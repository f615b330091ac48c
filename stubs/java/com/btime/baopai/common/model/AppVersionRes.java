/*
 * Stand-in for the maker's server API model AppVersionRes (reply of /version-update). Plain Gson class, members
 * the code calls.
 */
package com.btime.baopai.common.model;

import com.btime.webser.commons.api.CommonRes;

public class AppVersionRes extends CommonRes {
	private Boolean newVersion;
	private Integer versionCode;
	private String title;
	private String des;
	private String downloadUrl;

	public Boolean getNewVersion() {
		return newVersion;
	}

	public void setNewVersion(Boolean newVersion) {
		this.newVersion = newVersion;
	}

	public Integer getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(Integer versionCode) {
		this.versionCode = versionCode;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
}
