/*
 * Sticker resource record, built empty, around a TSticker, or from a StaticPasterNewData item;
 * thumbnail URL and path are inherited from ResourceData.
 */
package com.dw.bcamera.template;

import com.btime.baopai.resource.model.StaticPasterNewData;
import com.dw.bcap.videoengine.TSticker;

public class StickerData extends ResourceData{
	public long spId;
	public String title;
	public String author;
	public String des;
	public int order;
	public String zipUrl;
	public String ttList;
	public int status;
	public String svg;
	public int subtype;
	public int type;
	public String series;
	public String example;
	public long updateTime;
	public String secret;
	public boolean isLocal;

	public long dirId;
	public long id;
    public boolean needUpdateThumb;

	public boolean isPreset;

    public String identification;

    @Deprecated
    public TSticker tSticker;
	
	public StickerData() {    
	}
	
	public StickerData(TSticker tSticker) {
		this.tSticker = tSticker;
	}
	
	/**
	 * Copies the server item field by field. The picture goes into the inherited thumbUrl, the URL
	 * into zipUrl, and the update time is flattened to a long through getTime(). The dirId, id,
	 * isLocal, isPreset and identification fields keep their defaults.
	 */
	public StickerData(StaticPasterNewData data){
		this.author = data.getAuthor();
		this.des = data.getDes();
		this.example = data.getExample();
		this.order = data.getOrder();
		this.thumbUrl = data.getPicture();
		this.secret = data.getSecret();
		this.series = data.getSeries();
		this.spId = data.getSpId();
		this.status = data.getStatus();
		this.subtype = data.getSubtype();
		this.title = data.getTitle();
		this.type = data.getType();
		this.updateTime = data.getUpdateTime().getTime();
		this.zipUrl = data.getUrl();
	}
}
