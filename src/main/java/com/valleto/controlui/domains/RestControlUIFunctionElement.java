/*
 * Serializable bean of three strings, a button name plus on and off state values, each null until
 * its setter is called. The accessors add no logic.
 */
package com.valleto.controlui.domains;

import java.io.Serializable;

public class RestControlUIFunctionElement implements Serializable{
    private static final long serialVersionUID = 1L;
    /**
     * Unlike ControlUiFunctionElement, buttonName here starts null rather than empty.
     */
    private String buttonName;
    private String stateOn;
    private String stateOff;

    public String getButtonName() {
        return buttonName;
    }

    public String getStateOn() {
        return stateOn;
    }

    public String getStateOff() {
        return stateOff;
    }

    public void setButtonName(String buttonName) {
        this.buttonName = buttonName;
    }

    public void setStateOn(String stateOn) {
        this.stateOn = stateOn;
    }

    public void setStateOff(String stateOff) {
        this.stateOff = stateOff;
    }
}
