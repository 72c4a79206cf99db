/*
 * Email connection security: none, SSL/TLS from the start, or a STARTTLS upgrade.
 */
package com.valleto.common.enums;

public enum EmailAuthenticationType {
	NONE,
	SSL_TLS,
	STARTTLS
}
