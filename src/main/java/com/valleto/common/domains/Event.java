/*
 * Plain data holder for one event: id, name, encoder, trigger, preset, on and off delays, and a
 * boolean state. Each has a getter and setter, and the class extends the empty AllEvents type.
 */
package com.valleto.common.domains;

/**
 * To store event Object.
 */
public class Event extends AllEvents {

	private String eventId;
	private String eventName;
	private String encoder;
	private String eventTrigger;
	private String eventPreset;
	/**
	 * eventDelay and offDelay are separate ints, so the two sides of an event can wait different
	 * amounts; nothing here limits their range.
	 */
	private int eventDelay;
	private int offDelay;
	/**
	 * ActiveListener and ListenerData keep state as a string, but this class keeps it as a
	 * boolean.
	 */
	private boolean state;

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getEncoder() {
		return encoder;
	}

	public void setEncoder(String encoder) {
		this.encoder = encoder;
	}

	public String getEventTrigger() {
		return eventTrigger;
	}

	public void setEventTrigger(String eventTrigger) {
		this.eventTrigger = eventTrigger;
	}

	public String getEventPreset() {
		return eventPreset;
	}

	public void setEventPreset(String eventPreset) {
		this.eventPreset = eventPreset;
	}

	public int getEventDelay() {
		return eventDelay;
	}

	public void setEventDelay(int eventDelay) {
		this.eventDelay = eventDelay;
	}

	public int getOffDelay() {
		return offDelay;
	}

	public void setOffDelay(int offDelay) {
		this.offDelay = offDelay;
	}

}
