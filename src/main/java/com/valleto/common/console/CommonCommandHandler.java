/*
 * Runs one console command line. handle tokenizes it, calls validate, then executeCommand, and
 * turns the result or any failure into a reply string taken from the language service. Subclasses
 * change behaviour by overriding validate or executeCommand, as UnknownHandler does. The inUse
 * flag is true only while handle runs, which lets the owning client worker hold back
 * notifications.
 */
package com.valleto.common.console;

import com.valleto.common.exceptions.AppException;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.services.CommonLogService;
import com.valleto.common.services.CommonServiceManager;
import com.valleto.common.telnet.command.CommonSetListenerHandler;
import com.valleto.common.telnet.command.ControlUICommandHandler;
import com.valleto.common.util.Utils;

import java.io.IOException;

import org.apache.commons.lang3.text.StrMatcher;
import org.apache.commons.lang3.text.StrTokenizer;

public class CommonCommandHandler implements CommandHandler {

    protected CmdType cmdType;
    protected String command;
    protected String tokens[];
    protected boolean inUse;
    private CommonClientWorker clientWorker;
    private String ipAddress;
    private boolean waitForSuccess;

    /**
     * A null from executeCommand becomes the "success" template filled with the first two tokens.
     * IOException and AppException become "errorConnection" with the first token and the message.
     * A DataException's message is returned as is.
     */
    public String handle() {

        try {
            this.setInUse(true);
            CommonLogService.getInstance().logInfo("Executing command: " + command);
            tokens = this.parseCommand(command);
            String validateStr = this.validate();
            // A null or empty validation result means the command passed.
            if(!Utils.checkNullEmpty(validateStr)) {
                return validateStr;
            }
            String response = this.executeCommand();
            if(response != null) {
                return response;
            } else {
                return getApiString("success", tokens[0], tokens[1]);
            }
        } catch (IOException | AppException e) {
            return getApiString("errorConnection", tokens[0], e.getMessage());
        } catch(DataException e) {
            return e.getMessage();
        } finally {
            // Cleared in finally so that a failing command cannot leave the worker's notifications
            // blocked.
            this.setInUse(false);
        }
    }

    /**
     * Runs the command through the handler its first two words name: "preset load" and "preset
     * delay", "set listener", the control UI and variable commands, and UnknownHandler for anything
     * else. A null reply means success.
     */
    protected String executeCommand() throws IOException, AppException {
        // The first two words are matched without regard to case. With a single token the object
        // is empty, so only the fallback branches can match.
        String verb = tokens[0].toLowerCase();
        String object = tokens.length > 1 ? tokens[1].toLowerCase() : "";
        if (verb.equals("preset") && object.equals("load") && tokens.length > 2) {
            return CommonServiceManager.getInstance().getCommonPresetsService().executePreset(tokens[2]);
        }
        if (verb.equals("preset") && object.equals("delay") && tokens.length > 2) {
            try {
                // The delay blocks the console thread, which reads no further input until it ends.
                // An interrupt ends it early and keeps the thread's interrupt flag set.
                Thread.sleep(Utils.getLong(tokens[2]));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return null;
        }
        if (verb.equals("set") && object.equals("listener")) {
            return new CommonSetListenerHandler().handle(command);
        }
        String response = null;
        // Object words that start with ui, such as uibutton, or that equal var go to the control
        // UI handler along with the client's IP.
        if ((verb.equals("set") || verb.equals("get")) && (object.startsWith("ui") || object.equals("var"))) {
            ControlUICommandHandler controlUIHandler = new ControlUICommandHandler();
            controlUIHandler.setIpAddress(ipAddress);
            response = controlUIHandler.handle(command);
        }
        // A null from the control UI handler, or no match at all, falls through to UnknownHandler.
        // Its own handle reparses the command and never answers null.
        if (response == null) {
            UnknownHandler unknownHandler = new UnknownHandler();
            unknownHandler.setCommand(command);
            response = unknownHandler.handle();
        }
        return response;
    }

    public String validate() {
        if (tokens.length < 1) {
            return this.getApiString("defaultError");
        }
        return null;
    }

    public String[] parseCommand(String command) {
        // Splits on spaces and keeps single- or double-quoted text together. Empty tokens are
        // kept, so set  ui with two spaces gives set, an empty token and ui, and the dispatch then
        // sees an empty object.
        StrTokenizer strToken = new StrTokenizer(command, StrMatcher.spaceMatcher(), StrMatcher.quoteMatcher());
        strToken.setIgnoreEmptyTokens(false);
        return strToken.getTokenArray();
    }

    public boolean isInUse() {
        return this.inUse;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    public CommonClientWorker getClientWorker() {
        return clientWorker;
    }

    public void setClientWorker(CommonClientWorker clientWorker) {
        this.clientWorker = clientWorker;
    }

    public boolean isWaitForSuccess() {
        return waitForSuccess;
    }

    public String getApiString(String key) {
        return CommonServiceManager.getInstance().getCommonLanguageService().getApiString(key);
    }

    /**
     * Fills the language template for key with String.format, so the arguments must match its
     * placeholders in order.
     */
    public String getApiString(String key, Object... objects) {
        return String.format(this.getApiString(key), objects);
    }

    public void setWaitForSuccess(boolean waitForSuccess) {
        this.waitForSuccess = waitForSuccess;
    }

    public CmdType getCmdType() {
        return cmdType;
    }

    public void setCmdType(CmdType cmdType) {
        this.cmdType = cmdType;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String[] getTokens() {
        return tokens;
    }

    public void setTokens(String[] tokens) {
        this.tokens = tokens;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
