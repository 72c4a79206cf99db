/*
 * Holds one saved listener setup as plain mutable fields with getters and setters. ListenerManager
 * builds these from "set listener" tokens, turns them back into command strings, and stores lists
 * of them in the listener file through Jackson.
 */
package com.valleto.common.domains;

public class ActiveListener {
	/**
	 * The parser fills this only for the non-TCP layout, and it is null for TCP; getCmd puts it
	 * first in the command only for UDP.
	 */
	String notifyAddress;
	String ipAddress;
	String protocol;
	String condition;
	String preset;
	String state;
	int port;
	int devicePort;
	int delay;
	/**
	 * Starts false and is set once a command has been sent. It is saved along with the other
	 * fields, so a reload keeps the last result.
	 */
	boolean isListening = false;

	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public boolean isListening() {
		return isListening;
	}
	public void setListening(boolean isListening) {
		this.isListening = isListening;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public String getCondition() {
		return condition;
	}
	public String getNotifyAddress() {
		return notifyAddress;
	}
	public void setNotifyAddress(String notifyAddress) {
		this.notifyAddress = notifyAddress;
	}
	public void setCondition(String condition) {
		this.condition = condition;
	}
	public String getPreset() {
		return preset;
	}
	public void setPreset(String preset) {
		this.preset = preset;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public int getDevicePort() {
		return devicePort;
	}
	public void setDevicePort(int devicePort) {
		this.devicePort = devicePort;
	}
	public int getDelay() {
		return delay;
	}
	public void setDelay(int delay) {
		this.delay = delay;
	}


}
