package com.valleto.common.console;

import com.valleto.common.util.Utils;

import java.io.PrintWriter;
import java.net.Socket;

public class CommonClientWorker implements Runnable {

    protected final Socket socket;
    protected PrintWriter out;
    protected CommonCommandHandler handler;
    protected Boolean appendTerminatingChar = true;

    public CommonClientWorker(Socket socket) {
        this.socket = socket;
    }

    public void run() {
    }

    public void writeToOutputstream(String message) {
        if(appendTerminatingChar != null && appendTerminatingChar) {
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
