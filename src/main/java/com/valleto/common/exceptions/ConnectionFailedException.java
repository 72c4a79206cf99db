/*
 * IOException subtype whose message is always "Device connection failed".
 */
package com.valleto.common.exceptions;

import java.io.IOException;

public class ConnectionFailedException extends IOException {

	public ConnectionFailedException(){
		super("Device connection failed");
	}
}
