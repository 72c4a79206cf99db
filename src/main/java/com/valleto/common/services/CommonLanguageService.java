/*
 * Loads the UI strings for the configured language and the console API messages, and lets code
 * look strings up by key. readLanguageFiles must run before initStrings, because the language file
 * name is built from the code-to-name map it fills. Lookups fall back to the key itself when
 * strings failed to load or lack the key. In the dev.codingEnv setting, missing keys are filled
 * from the bundled English strings.
 */
package com.valleto.common.services;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CommonLanguageService extends CommonAbstractService {

  /**
   * Language code to display name. "en" is inserted first, then the codes found on disk in key
   * order; the map is never cleared.
   */
  private Map<String, String> langMap = new LinkedHashMap<>();

  private String currentLanguage = "en";
  private Map<String, Object> currentLangStrings;
  private Map<String, String> apiMessages;

  /**
   * The order matters: initStrings needs langMap filled to find the file name.
   */
  public void init() {
    readLanguageFiles();
    initStrings();
    initApiMessages();
  }

  /**
   * Console replies come from the bundled data/strings/apiMessages.json.
   */
  private void initApiMessages() {
    try (InputStream stream = getClass().getClassLoader().getResourceAsStream("data/strings/apiMessages.json")) {
      apiMessages = new ObjectMapper().readValue(stream, Map.class);
    } catch (IOException e) {
      // On failure apiMessages stays null, and getApiString then returns each code unchanged.
      commonServiceManager.getLogService().logError("Error reading api messages", e);
    }
  }

  public String getString(String code) {
    return getStringIfExists(code);
  }

  private String getStringIfExists(String code) {
    // An unknown key returns the key itself, so a missing translation shows its code instead of
    // null.
    return currentLangStrings != null && currentLangStrings.containsKey(code) ? (String) currentLangStrings.get(code) : code;
  }

  /**
   * Used for nested entries. If the code's value is not a map, or the sub-key is absent, the
   * sub-key itself is returned.
   */
  public String getSubString(String code, String subCode) {

    if (currentLangStrings != null && currentLangStrings.containsKey(code) && currentLangStrings.get(code) instanceof Map) {
      Map<String, Object> map = (Map<String, Object>) currentLangStrings.get(code);
      if (map.containsKey(subCode)) {
        return (String) map.get(subCode);
      }
    }
    return subCode;
  }

  private void initStrings() {
    currentLanguage = commonServiceManager.getCommonConfigService().getStringValue("language");

    // Only null falls back to "en" here; getSelectedLanguage also treats an empty value as "en".
    if (currentLanguage == null) {
      currentLanguage = "en";
    }
    currentLangStrings = getLanguageFileByCode(currentLanguage);
  }


  public Map<String, String> getLangMap() {
    return langMap;
  }

  public String getSelectedLanguage() {
    if (!Utils.checkNullEmpty(commonServiceManager.getCommonConfigService().getStringValue("language"))) {
      return commonServiceManager.getCommonConfigService().getStringValue("language");
    } else {
      return "en";
    }
  }

  public void setSelectedLanguage(String lang) {
    try {
      // The config is written first and the strings are reloaded after; a failure in either step
      // is logged, not thrown.
      commonServiceManager.getCommonConfigService().setValue("language", lang);
      initStrings();
    } catch (Exception e) {
      commonServiceManager.getLogService().logError("Error in writing language in config.json", e);
    }
  }

  public void readLanguageFiles() {
    try {

      File folder = new File(commonServiceManager.getCommonConfigService().getHomeDir() + File.separator + "lang");

      Map<String, String> tempLangMap = new LinkedHashMap<>();
      // English is always listed first. A file named "en-<name>" can change its display name but
      // not its position.
      langMap.put("en", "English");
      if (folder.exists()) {

        List<File> listOfFiles = new ArrayList<>(Arrays.asList(folder.listFiles()));
        String key = "";
        String value = "";
        Arrays.sort(listOfFiles.toArray());
        // File names are expected as "<code>-<name>.<ext>"
        for (File file : listOfFiles) {
          // For example, "de-Deutsch.json" gives key "de" and value "Deutsch". A name without "-"
          // followed by "." is passed over.
          if (file.getName().indexOf("-") < 0 || file.getName().indexOf(".") <= file.getName().indexOf("-")) {
            continue;
          }
          key = file.getName().substring(0, file.getName().indexOf("-"));
          value = file.getName().substring(file.getName().indexOf("-") + 1, file.getName().indexOf("."));
          tempLangMap.put(key, value);
        }

        // Entries are sorted by language code, then added after "en" in that order.
        Map<String, String> sorted = tempLangMap.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                (e1, e2) -> e2, LinkedHashMap::new));
        langMap.putAll(sorted);
      }
    } catch (Exception e) {
      commonServiceManager.getLogService().logError("Error in getting list of files from Lang folder.", e);
    }
  }

  public Map<String, Object> getLanguageFileByCode(String langCode) {
    // Builds the file name from the code and its display name. For example, "de" mapped to
    // "Deutsch" reads lang/de-Deutsch.json. A code missing from langMap gives "de-null", which is
    // normally absent.
    return getLanguageFile(langCode + "-" + langMap.get(langCode));
  }

  public Map<String, Object> getLanguageFile(String fileName) {
    File file = new File(commonServiceManager.getCommonConfigService().getHomeDir() + File.separator + "lang" + File.separator + fileName + ".json");
    byte[] data = null;
    if (file.exists()) {
      try {
        data = Utils.readFile(file);
        String fileContent = new String(data, "UTF-8");
        // In dev.codingEnv, keys missing from the file are filled from the bundled defaults.
        if (commonServiceManager.getCommonConfigService().getBooleanValue("dev.codingEnv")) {
          return loadDefaultReferencesIfNotExist(readJson(fileContent, Map.class));
        } else {
          return readJson(fileContent, Map.class);
        }
      } catch (Exception e) {
        // Read and parse errors, including DataException from readJson, are logged and fall
        // through to the default or null below.
        commonServiceManager.getLogService().logError("Error in reading file " + fileName, e);
      }
    }

    if (commonServiceManager.getCommonConfigService().getBooleanValue("dev.codingEnv")) {
      return getDefaultLanguageReferences();
    }

    return null;
  }

  private Map<String, Object> loadDefaultReferencesIfNotExist(Map<String, Object> fileReferences) {
    Map<String, Object> mergedReferences = new HashMap<>(fileReferences);
    // File values win over defaults. For example, a file {"save":"Speichern"} merged with defaults
    // {"save":"Save","cancel":"Cancel"} keeps "Speichern" and adds "cancel".
    getDefaultLanguageReferences().forEach((key, value) -> mergedReferences.merge(key, value, (v1, v2) -> v1));
    return mergedReferences;
  }

  public <T> T readJson(String json, Class<T> valueType) {
    if (Utils.checkNullEmpty(json)) {
      return null;
    }
    try {
      ObjectMapper mapper = new ObjectMapper();
      // Raw control characters such as tabs inside JSON strings are accepted instead of failing
      // the parse.
      mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
      return mapper.readValue(json, valueType);
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new DataException(ex);
    }
  }

  public Map<String, Object> getDefaultLanguageReferences() {
    try {
      InputStream languageStream = getClass().getClassLoader().getResourceAsStream("data/strings/en.json");
      ObjectMapper objectMapper = new ObjectMapper();
      return objectMapper.readValue(languageStream, Map.class);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Falls back to the code itself when the messages failed to load or lack the key.
   */
  public String getApiString(String code) {
    return apiMessages != null && apiMessages.containsKey(code) ? apiMessages.get(code) : code;
  }


}
