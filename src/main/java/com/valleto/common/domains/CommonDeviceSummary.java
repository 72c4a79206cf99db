package com.valleto.common.domains;

/**
 * Name, MAC address and role (sender or receiver) of a device, as listed for a device group.
 */
public class CommonDeviceSummary {
	private String name;
	private String macAddress;
	private String type;

	public CommonDeviceSummary(String name, String macAddress, String type) {
		this.name = name;
		this.macAddress = macAddress;
		this.type = type;
	}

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
