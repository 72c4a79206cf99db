/*
 * Serves the user interface's translation file as UTF-8 JSON, chosen by the configured language.
 */
package com.valleto.common.controllers;

import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.services.CommonServiceManager;

import java.util.Map;

import spark.Spark;

public class CommonLanguageController extends CommonAbstractController {

    public CommonLanguageController() {

        Spark.get("/api/v2/public/common/getLanguage", (req, res) -> {
            res.raw().setContentType("application/json; charset=utf-8");
            Map<String, String> languageMap = CommonServiceManager.getInstance().getCommonLanguageService().getLangMap();
            String language = CommonServiceManager.getInstance().getCommonConfigService().getStringValue("language");
            // When no language is configured it falls back to en.
            language = language == null ? "en" : language;
            // The file name joins the language code and its map entry with a hyphen, so code de
            // mapped to v2 loads de-v2. A code missing from the map gives de-null.
            String fileName = language + "-" + languageMap.get(language);
            return CommonServiceManager.getInstance().getCommonLanguageService().getLanguageFile(fileName);
        }, new JsonTransformer());

    }

}
