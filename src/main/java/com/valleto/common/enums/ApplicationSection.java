/*
 * Enumerates the eleven application sections, from global settings to a control UI.
 */
package com.valleto.common.enums;

public enum ApplicationSection {
	
	GLOBAL_SETTINGS,
	DEVICE_SETTINGS,
	STATUS,
	TOOLS,
	MATRIX,
	VIDEO_WALL,
	MULTIVIEW,
	TRANSLATOR,
	PRESENTER,
	CONTROL_UI,
	GLOBAL_CACHE_ASSISTANT
}
