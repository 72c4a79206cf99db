/*
 * Interface of URL path constants for the HTTP API. Short segments such as LOGIN, CUSTOM and
 * IMAGES are concatenated at compile time onto the "/api/v2" base to form full routes, while a few
 * routes are written out as literal strings instead. A public/common subtree repeats several
 * routes, such as license, layout config, language and images, under its own prefix.
 */
package com.valleto.common.helpers;

public interface CommonPath {
	
	String API_V2 ="/api/v2";
	String LOGIN = "/login";
	String JOIN = "/join";
	String EXPORT = "/export";
	String TOOLS = "/tools";
	String CHECK_FOR_UPDATES = "/checkForUpdates";
	String USERS_GUIDE_EXISTS = "/usersGuideExists";
	String RESET = "/reset";
	String DEVICE_PERMISSIONS = "/devicePermissions";
	String CUSTOM = "/custom";
	String REPLACE = "/replace";
	String IMAGES = "/images";
	String ANALYTICS_BUTTON_TYPES = "/analyticsButtonTypes";

	//API's url for external clients to connect to the server
	String API_V2_LOGIN = API_V2 + LOGIN;
	String API_V2_LICENSE = API_V2 + "/license";
	String API_V2_LAYOUT_CONFIG = API_V2 + "/layout/config";
	String API_V2_LANGUAGES = API_V2 + "/languages";
	String API_V2_GET_LANGUAGE = API_V2 + "/getLanguage";
	String API_V2_SELECTED_LANGUAGE = API_V2 + "/selectedLanguage";
	/**
	 * Built on API_V2_LICENSE, so it yields "/api/v2/license/validate".
	 */
	String API_V2_LICENSE_VALIDATE = API_V2_LICENSE + "/validate";
	String API_V2_LICENSE_REGISTER = API_V2_LICENSE + "/register";
	String API_V2_CONFIG_PROPERTIES = API_V2 + "/configProperties";
	String API_V2_SELF = API_V2 + "/self";
	/**
	 * NAME and JSON are bare segments with no API prefix attached.
	 */
	String NAME = "/name";
	String JSON = "/json";
	String API_V2_CUSTOM = API_V2 + CUSTOM;
	String API_V2_CUSTOM_READ = API_V2 + CUSTOM + "/read";
	String API_V2_CUSTOM_IMAGES = API_V2 + CUSTOM + IMAGES;
	String API_V2_IMAGES = API_V2 + IMAGES;
	String STOP_ITACH_TRANSLATOR_DISCOVERY = "/stopItachTranslatorDiscovery";
	/**
	 * Not under "/api/v2"; this path stands as its own root.
	 */
	String CLOUD_DB_IR_MODELS = "/gc/cloudDatabase/getIRModelList";
	/**
	 * Three parts joined: "/api/v2" + "/tools" + "/stopItachTranslatorDiscovery".
	 */
	String API_V2_TOOLS_STOP_ITACH_TRANSLATOR_DISCOVERY = API_V2 + TOOLS + STOP_ITACH_TRANSLATOR_DISCOVERY;
	String EXPORT_DIRECTOR_SETTINGS = "/exportDirectorSettings";
	String API_V2_CONTROL_UI = API_V2 + "/controlUI";
	/**
	 * Written as a literal rather than from API_V2_CONTROL_UI, though it equals API_V2_CONTROL_UI
	 * + "/presets"; editing that base does not update these three.
	 */
	String API_V2_CONTROLUI_PRESETS = "/api/v2/controlUI/presets";
	String API_V2_CONTROLUI_DEVICE_GROUP_NAMES ="/api/v2/controlUI/deviceGroupNames";
	String API_V2_CONTROLUI_DEVICES = "/api/v2/controlUI/devices";
	String API_V2_PUBLIC_COMMON = API_V2 + "/public/common";
	String API_V2_PUBLIC_COMMON_LAYOUT_CONFIG = API_V2_PUBLIC_COMMON + "/layout/config";
	String API_V2_PUBLIC_COMMON_LICENSE = API_V2_PUBLIC_COMMON + "/license";
	String API_V2_PUBLIC_COMMON_GET_LANGUAGE = API_V2_PUBLIC_COMMON + "/getLanguage";
	String API_V2_PUBLIC_COMMON_CUSTOM_IMAGES = API_V2_PUBLIC_COMMON + CUSTOM + IMAGES;
	String API_V2_PUBLIC_COMMON_IMAGES = API_V2_PUBLIC_COMMON + IMAGES;
	String API_V2_COMMON_USER_VARIABLES = API_V2 + "/common/userVariables";
	String API_V2_PUBLIC_COMMON_DEVICES = API_V2_PUBLIC_COMMON + "/devices";
	String API_V2_CONTROL_UI_ANALYTICS_BUTTON_TYPES = API_V2_CONTROL_UI + ANALYTICS_BUTTON_TYPES;
	String API_V2_FETCH_LISTENERS = API_V2+"/fetchListeners";
	

}
