/*
 * Stand-in for the maker's server API model V2DirectoryData (a directory of served resources, with its
 * resources and sub-directories). Plain Gson class.
 */
package com.btime.baopai.resource.model;

import java.util.Date;
import java.util.List;

public class V2DirectoryData {
	private Long dirId;
	private Integer orderId;
	private Integer status;
	private Date createTime;
	private Date updateTime;
	private String avatar;
	private String name;
	private String desc;
	private List<V2ResourceData> childrenResource;
	private List<V2DirectoryData> childrenDirectories;

	public Long getDirId() {
		return dirId;
	}

	public void setDirId(Long dirId) {
		this.dirId = dirId;
	}

	public Integer getOrderId() {
		return orderId;
	}

	public void setOrderId(Integer orderId) {
		this.orderId = orderId;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public List<V2ResourceData> getChildrenResource() {
		return childrenResource;
	}

	public void setChildrenResource(List<V2ResourceData> childrenResource) {
		this.childrenResource = childrenResource;
	}

	public List<V2DirectoryData> getChildrenDirectories() {
		return childrenDirectories;
	}

	public void setChildrenDirectories(List<V2DirectoryData> childrenDirectories) {
		this.childrenDirectories = childrenDirectories;
	}
}
