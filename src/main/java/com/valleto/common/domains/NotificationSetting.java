/*
 * Holds which notifications are on and which presets and devices they watch. Each list starts
 * empty, so a new instance serializes as empty lists rather than nulls.
 */
package com.valleto.common.domains;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Which notifications are on (label, value, customSub entries) and the presets and devices they watch.
 */
public class NotificationSetting {
	/**
	 * Each map is one notification entry with loosely typed values. Readers must cast each value
	 * to the type they expect.
	 */
	private List<Map<String, Object>> notifications = new ArrayList<>();
	private List<String> presets = new ArrayList<>();
	/**
	 * Preset names kept apart from those in presets. Nothing here stops one name from appearing in
	 * both lists.
	 */
	private List<String> errorPresets = new ArrayList<>();
	private List<String> encoders = new ArrayList<>();
	private List<String> decoders = new ArrayList<>();

	public List<Map<String, Object>> getNotifications() {
		return notifications;
	}

	public void setNotifications(List<Map<String, Object>> notifications) {
		this.notifications = notifications;
	}

	public List<String> getPresets() {
		return presets;
	}

	public void setPresets(List<String> presets) {
		this.presets = presets;
	}

	public List<String> getErrorPresets() {
		return errorPresets;
	}

	public void setErrorPresets(List<String> errorPresets) {
		this.errorPresets = errorPresets;
	}

	public List<String> getEncoders() {
		return encoders;
	}

	public void setEncoders(List<String> encoders) {
		this.encoders = encoders;
	}

	public List<String> getDecoders() {
		return decoders;
	}

	public void setDecoders(List<String> decoders) {
		this.decoders = decoders;
	}
}
