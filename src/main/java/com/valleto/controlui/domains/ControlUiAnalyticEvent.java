/*
 * Mutable serializable record of one analytic event: a long id and datetime plus three strings for
 * button type, IP address and UI name. Each field is read and written through its own getter and
 * setter, with no checks.
 */
package com.valleto.controlui.domains;

import java.io.Serializable;

public class ControlUiAnalyticEvent implements Serializable{
    /**
     * Java serialization rejects stored instances whose serialVersionUID differs, so changing this
     * stops older serialized events from loading.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Primitive longs default to 0, so an event never populated reads id 0 and datetime 0 rather
     * than null.
     */
    private long id;
    private long datetime;
    private String buttonType;
    private String ipAddress;
    private String uiName;

    public long getId() {
        return id;
    }

    public long getDatetime() {
        return datetime;
    }

    public String getButtonType() {
        return buttonType;
    }

    public String getUiName() {
        return uiName;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    public void setButtonType(String buttonType) {
        this.buttonType = buttonType;
    }

    public void setUiName(String uiName) {
        this.uiName = uiName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
