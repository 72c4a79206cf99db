/*
 * Interface of shared constants: delay values, a UI command source code and a command index
 * prefix; Constants implements it, so all of these are reachable through Constants too.
 */
package com.valleto.common.helpers;

public interface CommonConstants {
	// common delays across whole application.
	int SMALL_DELAY= 100;
	int MEDIUM_DELAY = 500;
	int LONG_DELAY = 1000;
	int VERY_LONG_DELAY = 5 * 1000;
	int LONG_M_DELAY = 3000;
	long BROADCAST_DELAY = 200;
	long CONTROL_UI_BROADCAST_DELAY = 30;
	// string command source from UI
	int UI_SOURCE = 1;
	public static final String PRIVATE_KEY = "YOUR_PRIVATE_KEY";
	public static final int[] ENCRYPT_KEY = {0,0,0,0,0,0,0,0,0,0};
	public static final String COMMAND_INDEX = "commandIndex:";

}
