/*
 * Serializable holder of a button name, a state and a page string, with setters that store values
 * as given.
 */
package com.valleto.controlui.domains;

import java.io.Serializable;

public class ControlUiFunctionElement implements  Serializable{
    private static final long serialVersionUID = 1L;

    /**
     * buttonName and page start empty, so their getters return non-null until a setter passes
     * null; state starts null.
     */
    private String buttonName = "";
    private String state;
    private String page = "";

    public String getButtonName() {
        return buttonName;
    }

    public String getPage() {
        return page;
    }

    public void setButtonName(String buttonName) {
        this.buttonName = buttonName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setPage(String page) {
        this.page = page;
    }
}
