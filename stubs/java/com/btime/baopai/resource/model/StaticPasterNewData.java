/*
 * Stand-in for the maker's server API model StaticPasterNewData (an older sticker record; the code only maps it
 * into StickerData). Plain Gson class with the getters the code calls.
 */
package com.btime.baopai.resource.model;

import java.util.Date;

public class StaticPasterNewData {
	private Long spId;
	private String title;
	private String author;
	private String des;
	private String example;
	private Integer order;
	private String picture;
	private String secret;
	private String series;
	private Integer status;
	private Integer subtype;
	private Integer type;
	private Date updateTime;
	private String url;

	public Long getSpId() {
		return spId;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getDes() {
		return des;
	}

	public String getExample() {
		return example;
	}

	public Integer getOrder() {
		return order;
	}

	public String getPicture() {
		return picture;
	}

	public String getSecret() {
		return secret;
	}

	public String getSeries() {
		return series;
	}

	public Integer getStatus() {
		return status;
	}

	public Integer getSubtype() {
		return subtype;
	}

	public Integer getType() {
		return type;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public String getUrl() {
		return url;
	}
}
