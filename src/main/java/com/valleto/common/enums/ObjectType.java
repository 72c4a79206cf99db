/*
 * Kinds of object a record can refer to: group, device or preset.
 */
package com.valleto.common.enums;

public enum ObjectType {
	GROUP,
	DEVICE,
	PRESET
}
