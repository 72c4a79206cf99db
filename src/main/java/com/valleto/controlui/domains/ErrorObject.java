package com.valleto.controlui.domains;

import java.io.Serializable;

/**
 * An error answer, its message a language key or a text.
 */
public class ErrorObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
