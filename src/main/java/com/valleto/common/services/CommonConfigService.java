/*
 * Holds application settings read from config.json in a home directory, offering typed reads and
 * writes that persist each change. initHomeDir must run before initConfig, which throws when the
 * file is missing and otherwise loads the JSON into an insertion-ordered synchronized map and
 * writes it back. Every setValue compares the new value with the current one and, only on a
 * change, updates the map, copies the current file to config.bak, then rewrites config.json.
 * Writes are skipped while the product code equals "sdvoe", ignoring case. It also builds
 * date-time patterns and reads favicon bytes from classpath layout resources.
 */
package com.valleto.common.services;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valleto.common.domains.EmailSettings;
import com.valleto.common.enums.EmailAuthenticationType;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Os;
import com.valleto.common.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class CommonConfigService extends CommonAbstractService {

	/**
	 * Replaced by a synchronized LinkedHashMap in loadValues; this HashMap only serves before
	 * initConfig runs.
	 */
	protected Map<String, Object> configMap = new HashMap();
	protected File configFile;
	protected String homeDir;
	/**
	 * Read by ensureHomeDir to choose the Windows default, so it must be set before initHomeDir.
	 */
	protected boolean controlUIAppOnly = false;
	protected boolean previewImageButtonEnabled = false;

	private String productCode;

	public void initHomeDir() {
		ensureHomeDir();

		Utils.logInfo("Home dir local: " + homeDir);
	}

	private void ensureHomeDir() {
		homeDir = Utils.getSystemEnvProperty("DIRECTOR_HOME");
		homeDir = Utils.correctFileSeparator(homeDir);
		// Defaults apply only when DIRECTOR_HOME yields nothing: on Windows C:\director, or
		// C:\director-controlui-only for the control-UI-only app, and /opt/director elsewhere.
		if (homeDir == null) {
			if (Os.isFamily("windows")) {
				homeDir = (isControlUIAppOnly() ? "C:\\director-controlui-only" : "C:\\director");
			} else {
				homeDir = "/opt/director";
			}
		}

	}

	public void initConfig() {
		String configFilePath = homeDir + File.separator + "config.json";
		configFile = new File(configFilePath);
		if (!configFile.exists()) {
			// Unchecked, since initConfig declares no exceptions; startup code calling it gets the
			// failure at runtime.
			throw new DataException("Config file: " + configFilePath + " not found");
		}
		loadValues();
	}

	public String getHomeDir() {
		return homeDir;
	}

	private void loadValues() {
		// Insertion order keeps keys in file order when the map is written back.
		configMap = Collections.synchronizedMap(new LinkedHashMap());
		Map<String, Object> fileValues;
		if (configFile.exists()) {
			fileValues = Utils.readJson(configFile, Map.class);
			configMap.putAll(fileValues);
		}
		// The file is rewritten right after loading unless the product code blocks saving.
		saveConfig();
	}

	private void saveConfig() {
		// Null-tolerant and case-insensitive: a null product code still lets the file be written.
		if (!Utils.checkEqualsIgnoreNullAndCase(getProductCode(), "sdvoe")) {
			Utils.writeJson(configFile, configMap);
		}
	}

	public Object getValue(String key) {
		return configMap.get(key);
	}

	public String getStringValue(String key) {
		// Numbers and booleans come back as text, e.g. 8080 becomes "8080", which the typed
		// getters then parse.
		return (configMap.get(key) == null ? null : String.valueOf(configMap.get(key)));
	}

	public int getIntValue(String key) {
		return Utils.getInt(getStringValue(key));
	}

	public long getLongValue(String key) {
		return Utils.getLong(getStringValue(key));
	}

	public boolean getBooleanValue(String key) {
		// A missing key gives false; otherwise the text must read "true", ignoring case.
		return configMap.get(key) != null && Boolean.valueOf(getStringValue(key));
	}

	public void setValue(final String key, Object value) {

		if (!Utils.checkEqualsIgnoreNull(getValue(key), value)) {
			configMap.put(key, value);
			// The backup copies the file before the save, so config.bak holds the contents from
			// before this change.
			createBackupFile();
			saveConfig();
		}
	}

	public void setValue(final String key, String value) {
		if (!Utils.checkEqualsIgnoreNull(getStringValue(key), value)) {
			configMap.put(key, value);
			createBackupFile();
			saveConfig();
		}
	}

	public void setValue(final String key, Long value) {
		// Compares against the parsed current value rather than the stored object, so the stored
		// type does not by itself trigger a write.
		if (!Utils.checkEqualsIgnoreNull(getLongValue(key), value)) {
			configMap.put(key, value);
			createBackupFile();
			saveConfig();
		}
	}

	public void setValue(final String key, Integer value) {
		if (!Utils.checkEqualsIgnoreNull(getIntValue(key), value)) {
			configMap.put(key, value);
			createBackupFile();
			saveConfig();
		}
	}

	public void setValue(final String key, Boolean value) {
		if (!Utils.checkEqualsIgnoreNull(getBooleanValue(key), value)) {
			configMap.put(key, value);
			createBackupFile();
			saveConfig();
		}
	}

	public Map getMapValue(final String key) {
		return (Map) configMap.get(key);
	}

	public void setValue(final String key, final List list) {
		if (!Utils.checkEqualsIgnoreNull(getListValue(key), list)) {
			configMap.put(key, list);
			createBackupFile();
			saveConfig();
		}
	}

	public List getListValue(final String key) {
		return (List) configMap.get(key);
	}

	public void setValue(final String key, Map value) {
		if (!Utils.checkEqualsIgnoreNull(getMapValue(key), value)) {
			configMap.put(key, value);
			createBackupFile();
			saveConfig();
		}
	}

	public String getDateTimeFormat(boolean includeSeconds, boolean includeMilis) {
		// Example: no dateFormat, timeFormat "24H", includeSeconds true gives "dd-MM-yyyy
		// HH:mm:ss"; otherwise both flags give "dd-MM-yyyy hh:mm:ss,SSS a". includeMilis affects
		// only the 12-hour pattern.
		return (getStringValue("dateFormat") != null ? getStringValue("dateFormat") : "dd-MM-yyyy") + " "+ (Utils.checkEquals("24H", getStringValue("timeFormat"))
				? "HH:mm" + (includeSeconds? ":ss": "")
				: "hh:mm" + (includeSeconds? ":ss" : "") +(includeMilis? ",SSS":"")+" a");
		
	}

	/**
	 * Returns fixed defaults, not values from the config map: empty strings, port 25, no secure
	 * connection and no authentication.
	 */
	protected EmailSettings getEmailSettings() {

		EmailSettings emailSettings = new EmailSettings();
		emailSettings.setEmailTo("");
		emailSettings.setEmailCc("");
		emailSettings.setMailServer("");
		emailSettings.setFromEmail("");
		emailSettings.setUserName("");
		emailSettings.setPassword("");
		emailSettings.setPort(25);
		emailSettings.setSecureConnection(false);
		emailSettings.setAuthentication(EmailAuthenticationType.NONE);
		return emailSettings;
	}

	public boolean isControlUIAppOnly() {
		return controlUIAppOnly;
	}

	public boolean isPreviewImageButtonEnabled() {
		return previewImageButtonEnabled;
	}

	public byte[] getFavicon() throws JsonParseException, JsonMappingException, IOException {
		ObjectMapper objectMapper = new ObjectMapper();

		// default.json is read first; the layout file named by "layout.file" then overrides any
		// keys it shares with it.
		InputStream defaultInStr = getClass().getClassLoader().getResourceAsStream("data/layouts/common/default.json");
		Map<String, Object> defaultMap = objectMapper.readValue(defaultInStr, Map.class);

		InputStream inStr = getClass().getClassLoader().getResourceAsStream("data/layouts/common/" + getStringValue("layout.file"));
		if (!Utils.checkNullEmpty(inStr)) {
			Map<String, Object> layoutConfigMap = objectMapper.readValue(inStr, Map.class);
			defaultMap.putAll(layoutConfigMap);
		}

		String faviconFile = (String) defaultMap.get("favicon");

		if (!Utils.checkNullEmpty(faviconFile)) {
			InputStream faviconInputStream = getClass().getClassLoader().getResourceAsStream("icons/" + faviconFile);
			if (!Utils.checkNullEmpty(faviconInputStream)) {
				// The try block closes the favicon stream after its bytes are read.
				try (faviconInputStream) {
					return IOUtils.toByteArray(faviconInputStream);
				}
			}
		}
		// Empty when no favicon key is set or the icon resource cannot be found.
		return new byte[0];

	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void createBackupFile() {
        // Sits beside config.json and is overwritten on each change; a failed copy is only logged
        // and does not stop the save.
        File backupFile = new File(homeDir + File.separator + "config.bak");

        try {
            Files.copy(configFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            LogManager.logInfo("Backup file created successfully!");
        } catch (IOException e) {
        	LogManager.logInfo("Failed to create backup file: " + e.getMessage());
        }
    }
	
	
}
