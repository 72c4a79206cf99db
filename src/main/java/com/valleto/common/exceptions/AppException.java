/*
 * Checked application exception that can only be built from a message string.
 */
package com.valleto.common.exceptions;

public class AppException extends Exception {

    private static final long serialVersionUID = 1L;

    public AppException(String msg) {
        super(msg);
    }
}
