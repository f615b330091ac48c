/*
 * Stand-in for the maker's server API model RemindModUpdateData (one module's update time in /remind-update).
 * Plain Gson class.
 */
package com.btime.baopai.resource.model;

import java.util.Date;

public class RemindModUpdateData {
	private Integer modId;
	private String name;
	private Byte status;
	private Date updateTime;

	public Integer getModId() {
		return modId;
	}

	public void setModId(Integer modId) {
		this.modId = modId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Byte getStatus() {
		return status;
	}

	public void setStatus(Byte status) {
		this.status = status;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
