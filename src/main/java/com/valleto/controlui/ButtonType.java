/*
 * Lists the two kinds a control button can have: momentary or toggle.
 */
package com.valleto.controlui;

public enum ButtonType {
	MOMENTARY,
	TOGGLE
}
