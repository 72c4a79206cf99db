/*
 * Serializable configuration for a whole UI: device limit, layout dimension, factor, grid scale,
 * presets, pin settings, a service switch and a button mode. Plain accessors read and replace
 * fields one at a time, with no validation. pinType is the only object field with a non-null
 * default; every other wrapper or object field reads null until set.
 */
package com.valleto.controlui.domains;

import java.io.Serializable;

public class RestControlUIObjectConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer allowedDevices; //Limit number of served devices
    /**
     * Explicitly null. getDimension returns this reference directly, so callers must null-check
     * it, and any change to the returned layout alters this config.
     */
    private RestControlUILayout dimension = null; //Width and Height of the layout
    /**
     * A Double wrapper, so it reads null when unset; nothing here bounds its value.
     */
    private Double factor; //Factor to transform the UI
    private Integer gridScale; // Grid scale
    private String initialPreset;//initial preset
    private String onLoadPreset;//load initial state on load of Page
    /**
     * pin and pinType are set separately and never compared here.
     */
    private String pin;

    /**
     * Nullable Integer; unboxing it while unset throws NullPointerException.
     */
    private Integer validDurationTime;

    /**
     * Starts as NONE, but setPinType(null) can still clear it.
     */
    private PinType pinType = PinType.NONE;

    /**
     * Starts false, so the service is off unless a caller enables it.
     */
    private boolean serviceEnabled = false;

    /**
     * Null until set; there is no default mode.
     */
    private ControlUIButtonMode buttonMode;

    public ControlUIButtonMode getButtonMode() {
        return buttonMode;
    }

    public void setButtonMode(ControlUIButtonMode buttonMode) {
        this.buttonMode = buttonMode;
    }

    public Integer getAllowedDevices() {
        return allowedDevices;
    }

    public RestControlUILayout getDimension() {
        return dimension;
    }

    public Double getFactor() {
        return factor;
    }

    public Integer getGridScale() {
        return gridScale;
    }

    public String getInitialPreset() {
        return initialPreset;
    }

    public String getOnLoadPreset() {
        return onLoadPreset;
    }

    public String getPin() {
        return pin;
    }

    public PinType getPinType() {
        return pinType;
    }

    public Integer getValidDurationTime() {
        return validDurationTime;
    }

    public void setAllowedDevices(Integer allowedDevices) {
        this.allowedDevices = allowedDevices;
    }

    public void setDimension(RestControlUILayout dimension) {
        this.dimension = dimension;
    }

    public void setFactor(Double factor) {
        this.factor = factor;
    }

    public void setGridScale(Integer gridScale) {
        this.gridScale = gridScale;
    }

    public void setInitialPreset(String initialPreset) {
        this.initialPreset = initialPreset;
    }

    public void setOnLoadPreset(String onLoadPreset) {
        this.onLoadPreset = onLoadPreset;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public boolean isServiceEnabled() {
        return serviceEnabled;
    }

    public void setServiceEnabled(boolean serviceEnabled) {
        this.serviceEnabled = serviceEnabled;
    }

    public void setPinType(PinType pinType) {
        this.pinType = pinType;
    }

    public void setValidDurationTime(Integer validDurationTime) {
        this.validDurationTime = validDurationTime;
    }
}
