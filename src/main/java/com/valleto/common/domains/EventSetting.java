/*
 * Pairs the list of device events with a flag for repeated connections. Both are only stored here.
 */
package com.valleto.common.domains;

import java.util.ArrayList;
import java.util.List;

/**
 * The device events and whether connections are repeated.
 */
public class EventSetting {
	/**
	 * Starts empty, so the getter never returns null unless the setter was given null.
	 */
	private List<Event> eventList = new ArrayList<>();
	/**
	 * A Boolean wrapper, so "not set" (null) differs from false.
	 */
	private Boolean repeatConnect;

	public List<Event> getEventList() {
		return eventList;
	}

	public void setEventList(List<Event> eventList) {
		this.eventList = eventList;
	}

	public Boolean getRepeatConnect() {
		return repeatConnect;
	}

	public void setRepeatConnect(Boolean repeatConnect) {
		this.repeatConnect = repeatConnect;
	}
}
