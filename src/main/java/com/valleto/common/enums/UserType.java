/*
 * Two account roles: an ADMIN and an ordinary USER.
 */
package com.valleto.common.enums;

public enum UserType {
	ADMIN,
	USER
}
