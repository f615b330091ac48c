/*
 * Stand-in for the maker's server API model FeedbackData (body of /feedback). Plain Gson class.
 */
package com.btime.baopai.common.model;

import java.util.Date;

public class FeedbackData {
	private String text;
	private Date createtime;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
}
