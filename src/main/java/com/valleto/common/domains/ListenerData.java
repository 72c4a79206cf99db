/*
 * Tracks one live listener at runtime: target device, preset, on/off state, delay, UDP flag,
 * running flag, and two Futures for scheduled work. Each new instance takes its id from a static
 * counter.
 */
package com.valleto.common.domains;

import java.util.concurrent.Future;

/**
 * Domain for active listeners.
 */
public class ListenerData {

	
	/**
	 * Shared by every instance and incremented in the constructor, so ids run 1, 2, 3 in creation
	 * order; nothing here resets it.
	 */
	private static int nextId = 1;
	private int id;
	/**
	 * Starts true, so a fresh instance reports running until setRunning(false) is called.
	 */
	private boolean running = true;
	private boolean isUdp;
	private String preset = "";	// preset to be applied to the listener on event generation
	private String state = ""; // On or Off state of the preset.
	private String deviceIp; // Selected device Ip address
	/**
	 * Stays -1 until setDevicePort is called.
	 */
	int devicePort = -1;	// Selected device port for Listner.
	double delay = 0;
	/**
	 * Kept as raw Futures so a holder can reach the scheduled task, for example to cancel it.
	 */
	private Future future;
	private Future presetFuture;

	public ListenerData() {
		setId(nextId++);
	}
	
	
	public int getDevicePort() {
		return devicePort;
	}

	public void setDevicePort(int devicePort) {
		this.devicePort = devicePort;
	}

	public boolean isRunning() {
		return running;
	}

	public void setUdp(boolean isUdp) {
		this.isUdp = isUdp;
	}

	public boolean isUdp() {
		return isUdp;
	}

	@Override
	public String toString() {
		// The trailing value comes from Object.hashCode, since hashCode is not overridden, and it
		// separates instances that have equal fields; the id is not printed.
		return "state:"+state+" preset:"+preset+" running:"+running+" delay:"+delay+" : "+hashCode();
	}

	public void setRunning(boolean running) {
		this.running = running;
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

	public double getDelay() {
		return delay;
	}

	public void setDelay(double delay) {
		this.delay = delay;
	}

	public Future getFuture() {
		return future;
	}

	public void setFuture(Future fut) {
		this.future = fut;
	}

	public Future getPresetFuture() {
		return presetFuture;
	}

	public void setPresetFuture(Future fut) {
		this.presetFuture = fut;
	}


	public String getDeviceIp() {
		return deviceIp;
	}



	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}



	public int getId() {
		return id;
	}



	public void setId(int id) {
		this.id = id;
	}
	
	
	

}
