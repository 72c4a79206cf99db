package com.valleto.common.console;

import com.valleto.common.exceptions.AppException;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.services.CommonLogService;
import com.valleto.common.services.CommonServiceManager;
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

    public String handle() {

        try {
            this.setInUse(true);
            CommonLogService.getInstance().logInfo("Executing command: " + command);
            tokens = this.parseCommand(command);
            String validateStr = this.validate();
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
            this.setInUse(false);
        }
    }

    protected String executeCommand() throws IOException, AppException {
        return null;
    }

    public String validate() {
        if (tokens.length < 1) {
            return this.getApiString("defaultError");
        }
        return null;
    }

    public String[] parseCommand(String command) {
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
