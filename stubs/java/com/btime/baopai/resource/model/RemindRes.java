/*
 * Stand-in for the maker's server API model RemindRes (reply of /remind-update): modUpdate is the JSON text of a
 * list of RemindModUpdateData, modSwitch the JSON text of a name -> int map. Plain Gson class.
 */
package com.btime.baopai.resource.model;

import com.btime.webser.commons.api.CommonRes;

public class RemindRes extends CommonRes {
	private String modUpdate;
	private String modSwitch;

	public String getModUpdate() {
		return modUpdate;
	}

	public void setModUpdate(String modUpdate) {
		this.modUpdate = modUpdate;
	}

	public String getModSwitch() {
		return modSwitch;
	}

	public void setModSwitch(String modSwitch) {
		this.modSwitch = modSwitch;
	}
}
