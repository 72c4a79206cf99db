/*
 * Holds a saved listener device: where to reach it and how it is labelled. The class only stores
 * these values.
 */
package com.valleto.common.domains;

/**
 * A saved listener device, kept under savedList in the listener file.
 */
public class Listener {
	/**
	 * The device's MAC address, kept as text.
	 */
	private String mac;
	private String ip;
	/**
	 * An Integer, so an unknown port stays null rather than 0.
	 */
	private Integer port;
	/**
	 * A free-text type. Its allowed values are not checked here.
	 */
	private String type;
	private String alias;
	private String description;

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
