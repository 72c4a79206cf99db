/*
 * Describes one scheduled preset run. CommonEventSchedulerService.startJob turns it into a Quartz
 * job and trigger.
 */
package com.valleto.common.domains;

import java.util.Set;

/**
 * A scheduled preset run: on which days, at what time or every how many minutes.
 */
public class PresetEvent {
	/**
	 * startJob uses it as the Quartz job name in group "presetEvent". Two events with the same id
	 * cannot be scheduled at once.
	 */
	private long id;
	private String name;
	private String presetName;
	/**
	 * Passed to Quartz onDaysOfTheWeek, which takes java.util.Calendar day numbers, 1 for Sunday
	 * through 7 for Saturday.
	 */
	private Set<Integer> days;
	/**
	 * When interval is true it holds minutes as digits, such as "15". Otherwise it holds a clock
	 * time such as "08:30". Any other text makes startJob return null.
	 */
	private String time;
	private boolean interval;
	private boolean onStartup;
	private boolean state;
	/**
	 * Becomes the Quartz trigger priority.
	 */
	private int priority;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPresetName() {
		return presetName;
	}

	public void setPresetName(String presetName) {
		this.presetName = presetName;
	}

	public Set<Integer> getDays() {
		return days;
	}

	public void setDays(Set<Integer> days) {
		this.days = days;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isInterval() {
		return interval;
	}

	public void setInterval(boolean interval) {
		this.interval = interval;
	}

	public boolean isOnStartup() {
		return onStartup;
	}

	public void setOnStartup(boolean onStartup) {
		this.onStartup = onStartup;
	}

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
