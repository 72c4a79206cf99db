/*
 * Which devices apply: all, all encoders, all decoders, or individually chosen.
 */
package com.valleto.common.enums;

public enum DeviceSelectionType {
	ALL,
	ALL_ENCODERS,
	ALL_DECODERS,
	INDIVIDUAL
}
