/*
 * Interface of string constants naming configuration properties: logging, licensing, console and
 * network defaults, TCP command timeouts and gaps, locale and clock settings, session timeout,
 * email, preview and analytics retention. Code reading or writing configuration uses these texts
 * as keys, so changing a value's text changes which stored property is looked up, while renaming a
 * constant does not.
 */
package com.valleto.common.helpers;

public interface CommonConfigType {
	/**
	 * Unlike the rest this key is dotted; keys also mix camelCase and snake_case, so each must be
	 * spelled exactly.
	 */
	String CODING_ENV = "dev.codingEnv";
	String LOG_CONSOLE = "logConsole";
	String LOG_LEVEL = "logLevel";
	String REGISTRATION_KEY = "registrationKey";
	String COMPANY_NAME = "companyName";
	String CONSOLE_CONNECTIONS = "consoleConnections";
	String CONSOLE_PORT = "consolePort";
	String REBOOT = "reboot";
	/**
	 * Constant name and key text differ in word order: the key itself is "generateInfoFile".
	 */
	String GENERATE_FILE_INFO = "generateInfoFile";
	String DEFAULT_IP_ADDRESS = "defaultIpAddr";
	String DEFAULT_IP_ADDRESS2 = "defaultIpAddr2";
	String TCP_CONNECTION_TIMEOUT = "tcpConnectionTimeout";
	String TCP_COMMAND_TIMEOUT = "tcp_command_timeout";
	String GC_COMMAND_TIMEOUT = "gc_command_timeout";
	String TCP_COMMAND_TIMEOUT_GAP = "tcp_command_timeout_gap";
	String GC_COMMAND_TIMEOUT_GAP = "gc_command_timeout_gap";
	String FIRMWARE_UPDATE_MAX_DEVICE_COUNT = "firmwareUpdateMaxDeviceCount";
	String LANGUAGE = "language";
	String DATE_FORMAT = "dateFormat";
	String TIME_FORMAT = "timeFormat";
	String SYSTEM_CLOCK_NTP = "ntp";
	String SYSTEM_CLOCK_SET_NTP = "setNtp";
	String SYSTEM_CLOCK_SET_TIME = "setTime";
	String INACTIVE_SESSION_TIMEOUT = "inactiveSessionTimeout";
	String EMAIL_SETTINGS = "email_settings";
	String TCP_SECURED = "tcpSecured";
	String JPG_IMAGE_PREVIEW = "jpgImagePreview";
	String PREVIEW_CACHE_INTERVAL = "previewCacheInterval";
	String DEBOUNCE = "debounce";
	String ANALYTICS_RETENTION_MONTHS = "analyticsRetentionMonths";
}
