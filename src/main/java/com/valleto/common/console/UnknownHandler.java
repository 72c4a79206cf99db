/*
 * Answers any unrecognised console command with the language service's "unknown" message,
 * formatted with the word Unknown.
 */
package com.valleto.common.console;

import com.valleto.common.services.CommonServiceManager;

public class UnknownHandler extends CommonCommandHandler {

    public String executeCommand() {
        return String.format(CommonServiceManager.getInstance().getCommonLanguageService().getApiString("unknown"), "Unknown");
    }
}
