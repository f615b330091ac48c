/*
 * Stand-in for the maker's server API model V2DirectoryDataRes (reply of /v2resource: the root directory).
 * Plain Gson class.
 */
package com.btime.baopai.resource.model;

import com.btime.webser.commons.api.CommonRes;

public class V2DirectoryDataRes extends CommonRes {
	private V2DirectoryData data;

	public V2DirectoryData getData() {
		return data;
	}

	public void setData(V2DirectoryData data) {
		this.data = data;
	}
}
