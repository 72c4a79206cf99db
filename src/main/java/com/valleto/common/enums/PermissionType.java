/*
 * Outcome of a permission entry: ALLOW grants access, DENY refuses it.
 */
package com.valleto.common.enums;

public enum PermissionType {
	ALLOW,
	DENY
}
