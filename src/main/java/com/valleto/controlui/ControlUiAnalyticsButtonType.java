/*
 * Lists the four categories an analytics button may fall under: source, power, control or other.
 */
package com.valleto.controlui;

public enum ControlUiAnalyticsButtonType {
	SOURCE,
	POWER,
	CONTROL,
	OTHER
}
