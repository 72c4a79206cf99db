/*
 * Group access scope: either every group or only selected groups.
 */
package com.valleto.common.enums;

public enum GroupAccessType {
	ALL,
	SELECTED
}
