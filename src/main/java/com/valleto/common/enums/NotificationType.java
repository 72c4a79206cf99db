/*
 * Lists the eleven event kinds that can raise a notification, from device connects to preset
 * errors.
 */
package com.valleto.common.enums;

public enum NotificationType {
	DEVICE_CONNECTED,
	DEVICE_DISCONNECTED,
	PRESET_EXECUTE,
	VIDEO_LOSS,
	TEMPERATURE_CHANGE,
	SYSTEM_ERROR,
	LOGIN_FAILURE,
	SYSTEM_START,
	INVALID_SECURITY_KEY,
	DISPLAY_LOSS,
	PRESET_ERROR
}
