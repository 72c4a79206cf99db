/*
 * Final constants class that inherits CommonConstants and adds a one-minute offset plus a
 * read-only lookup from "module:port" strings to an overall port number, filled once in a static
 * initializer.
 */
package com.valleto.common.helpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Constants implements CommonConstants {	
	
	/*
	 * FOR GLOBAL CACHE
	 * Map containing "module : port" as key and the overall port number as value
	 */
	public static final Map<String, Integer> GLOBAL_CACHE_DEVICE_PORT_MAP;
	
	/**
	 * 60000 milliseconds is 60 seconds, one minute.
	 */
	public static final long ONE_MIN_TIME_OFFSET = 60000L;
	
	static {
		Map<String, Integer> devicePortMap = new HashMap<>();
		devicePortMap.put("4:1", 1);
		devicePortMap.put("4:2", 2);
		devicePortMap.put("4:3", 3);
		devicePortMap.put("5:1", 4);
		devicePortMap.put("5:2", 5);
		devicePortMap.put("5:3", 6);
		devicePortMap.put("2:1", 1);
		devicePortMap.put("2:2", 2);
		devicePortMap.put("2:3", 3);
		devicePortMap.put("2:4", 4);
		devicePortMap.put("1:1", 1);
		devicePortMap.put("1:2", 2);
		devicePortMap.put("1:3", 3);
		// Wrapped as unmodifiable, so put on the public map throws UnsupportedOperationException;
		// for example get("5:2") gives 5 and an unlisted key gives null.
		GLOBAL_CACHE_DEVICE_PORT_MAP = Collections.unmodifiableMap(devicePortMap);
	}
}
