/*
 * Holds one device as the common services see it: a name, a MAC address, an alias, an icon and the
 * groups it belongs to. It only stores values and does no checking.
 */
package com.valleto.common.domains;

import java.util.ArrayList;
import java.util.List;

/**
 * A device of the device controller, as the common services see it.
 */
public class CommonDevice {
	private String name;
	private String macAddress;
	private String alias;
	private String icon;
	/**
	 * Starts as an empty list, so a new device returns an empty list rather than null. Each Group
	 * carries its own id and tracking dates from AbstractDomain.
	 */
	private List<Group> groups = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public List<Group> getGroups() {
		return groups;
	}

	public void setGroups(List<Group> groups) {
		this.groups = groups;
	}
}
