/*
 * Carries the system clock settings to and from the API. Everything is text except the ntp flag.
 */
package com.valleto.common.domains;

/**
 * The system clock as shown and set through the API.
 */
public class RestSystemClockInfo {
	/**
	 * Kept as text. The date and time formats below describe how it is written.
	 */
	private String time;
	private String timeZone;
	/**
	 * A primitive, so it reads false when the field is absent.
	 */
	private boolean ntp;
	private String dateFormat;
	private String timeFormat;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public boolean isNtp() {
		return ntp;
	}

	public void setNtp(boolean ntp) {
		this.ntp = ntp;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getTimeFormat() {
		return timeFormat;
	}

	public void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}
}
