/*
 * Music track record holding server metadata, a local file path and flags for preset, local, newly
 * downloaded and stale-thumbnail states.
 */
package com.dw.bcamera.template;

public class TMusicData {
	public long musicId;
	public String title;
	public String url;
	public int type;
	public long sequence;
	public String des;
	public String thumbUrl;
	public long updateTime;
	public String secret;
    public int itemType;
	
	public String localPath;
	
	public boolean isPreset;
    public boolean isLocal;
	public boolean isNewDownload; // 标识是否是刚刚下载完成

    public boolean needUpdateThumb;
	
	public TMusicData() {
	}
	
	/**
	 * Sets only itemType; every other field keeps its Java default (null, 0 or false).
	 */
	public TMusicData(int itemType) {
		this.itemType = itemType;
	}
}
