/*
 * Serializable triple of ip and key strings with a preview flag, all set together by the
 * constructor and changeable through setters.
 */
package com.valleto.controlui.domains;

import java.io.Serializable;

public class QrCodeExecutionObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private String ip;
    private String key;
    private boolean preview;

    /**
     * Sole constructor, so Java supplies no no-argument one; nulls are stored as given.
     */
    public QrCodeExecutionObject(String ip, String key, boolean preview) {
        this.ip = ip;
        this.key = key;
        this.preview = preview;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public String getIp() {
        return ip;
    }

    public String getKey() {
        return key;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
