/*
 * Font resource record: server metadata, a download URL, and flags marking preset or locally
 * available fonts.
 */
package com.dw.bcamera.template;

public class TFontData{
    public long resId;
    public String title;
    public String url;
    public int type;
    public int orderId;
    public String des;
    public String thumbUrl;
	public int status;
	public long updateTime;
	public long createTime;
	public String secret;
	public boolean isPreset;
	public boolean isLocal;
	public String name;
}
