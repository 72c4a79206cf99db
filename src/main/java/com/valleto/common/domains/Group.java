/*
 * A named device group that inherits an id and created and updated dates from AbstractDomain. Call
 * populateTrackingInfo before saving to fill those dates.
 */
package com.valleto.common.domains;

import com.valleto.common.enums.DeviceSelectionType;

/**
 * A named group of devices.
 */
public class Group extends AbstractDomain {
	private String name;
	/**
	 * False unless set.
	 */
	private boolean joinAllowInGroupOnly;
	/**
	 * Stays null until a selection type is assigned.
	 */
	private DeviceSelectionType deviceSelectionType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isJoinAllowInGroupOnly() {
		return joinAllowInGroupOnly;
	}

	public void setJoinAllowInGroupOnly(boolean joinAllowInGroupOnly) {
		this.joinAllowInGroupOnly = joinAllowInGroupOnly;
	}

	public DeviceSelectionType getDeviceSelectionType() {
		return deviceSelectionType;
	}

	public void setDeviceSelectionType(DeviceSelectionType deviceSelectionType) {
		this.deviceSelectionType = deviceSelectionType;
	}
}
