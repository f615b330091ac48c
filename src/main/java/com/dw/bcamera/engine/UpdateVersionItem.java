/*
 * Plain bean of get/set pairs with no logic except in setLastVersionCode; until a setter runs, the
 * fields hold 0, false or null.
 */
package com.dw.bcamera.engine;

/**
 * What the last app version check found (kept by Config).
 */
public class UpdateVersionItem {

	private long updateTime;
	private int lastVersionCode;
	private boolean hasNewVersion;
	private String title;
	private String des;
	private String downloadUrl;

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public int getLastVersionCode() {
		return lastVersionCode;
	}

	/**
	 * Takes a boxed Integer so a missing value can be passed: null is stored as 0 instead of
	 * failing on unboxing.
	 */
	public void setLastVersionCode(Integer lastVersionCode) {
		this.lastVersionCode = lastVersionCode == null ? 0 : lastVersionCode;
	}

	public boolean isHasNewVersion() {
		return hasNewVersion;
	}

	public void setHasNewVersion(boolean hasNewVersion) {
		this.hasNewVersion = hasNewVersion;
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
