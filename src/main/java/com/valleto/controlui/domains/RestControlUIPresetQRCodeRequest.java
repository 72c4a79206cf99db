/*
 * Serializable request bean carrying a preset name and a remote URL string, both null until set.
 */
package com.valleto.controlui.domains;

import java.io.Serializable;

public class RestControlUIPresetQRCodeRequest implements Serializable {
    /**
     * Serialized forms load only into a class declaring this same value.
     */
    private static final long serialVersionUID = -3926147047365756397L;
    private String presetName;
    private String remoteUrl;

    public String getPresetName() {
        return presetName;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setPresetName(String presetName) {
        this.presetName = presetName;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }
}
