/*
 * Serves one console socket connection as a Runnable. It reads characters into command lines,
 * passes each line through the TCP security key check into a single CommonCommandHandler, and
 * writes the reply back as UTF-8 followed by a carriage return. Other code can push notifications
 * through writeNotifications, which stays silent while the handler is running a command. The
 * socket is closed when the client disconnects or a read fails.
 */
package com.valleto.common.console;

import com.valleto.common.exceptions.DataException;
import com.valleto.common.services.CommonLogService;
import com.valleto.common.services.CommonServiceManager;
import com.valleto.common.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class CommonClientWorker implements Runnable {

    protected final Socket socket;
    protected PrintWriter out;
    protected CommonCommandHandler handler;
    /**
     * One-shot switch: false or null suppresses the terminator on the next write only, because
     * every write resets it to true.
     */
    protected Boolean appendTerminatingChar = true;

    public CommonClientWorker(Socket socket) {
        this.socket = socket;
    }

    /**
     * Reads lines ended by \r or \n and answers each with its reply until the client closes.
     * Every line goes through the TCP security key check first, which refuses it when tcpSecured
     * is on and the key is missing or wrong.
     */
    public void run() {
        String ip = socket.getInetAddress().getHostAddress();
        String hostName = socket.getInetAddress().getHostName();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            // One handler serves the whole connection and is reused for every line, so its command
            // and tokens are overwritten each time.
            handler = new CommonCommandHandler();
            handler.setClientWorker(this);
            handler.setIpAddress(ip);
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                } else if (line.length() > 0) {
                    String command = Utils.replaceBackspace(line.toString());
                    line.setLength(0);
                    try {
                        // The string returned by the key check, not the raw line, becomes the
                        // handler's command.
                        handler.setCommand(CommonServiceManager.getInstance().getCommonSecurityKeyService().validateTCPKey(command, ip, hostName));
                        writeToOutputstream(handler.handle());
                    } catch (DataException e) {
                        writeToOutputstream(e.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            // Client disconnects and read errors both end the session here and are logged only at
            // debug level.
            CommonLogService.getInstance().logDebug("Console connection closed", e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                CommonLogService.getInstance().logDebug("Error closing console connection", e);
            }
        }
    }

    public void writeToOutputstream(String message) {
        if(appendTerminatingChar != null && appendTerminatingChar) {
            // A message that already ends in \r is written unchanged, so the terminator is never
            // doubled.
            if(!message.endsWith(CommonApiConstants.TERMINATING_CHAR)) {
                out.write(message + CommonApiConstants.TERMINATING_CHAR);
            } else {
                out.write(message);
            }
        } else {
            out.write(message);
        }
        appendTerminatingChar = true;
        out.flush();
    }

    public void writeNotifications(String message) {
        // Notifications are dropped, not queued, while a command is executing, so they cannot
        // interleave with that command's reply.
        if(handler == null || !handler.isInUse()) {
            writeToOutputstream(message);
        }
    }

    public Boolean getAppendTerminatingChar() {
        return appendTerminatingChar;
    }

    public void setAppendTerminatingChar(Boolean appendTerminatingChar) {
        this.appendTerminatingChar = appendTerminatingChar;
    }

    public static void main(String args[]) {
        String str = "abc\bdef";
        System.out.println(Utils.replaceBackspace(str));
    }
}
