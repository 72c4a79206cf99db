/*
 * IOException subtype for a failed command, built either from a message or by wrapping another
 * exception.
 */
package com.valleto.common.exceptions;

import java.io.IOException;

public class CommandFailedException extends IOException {
    public CommandFailedException(String msg) {
        super(msg);
    }

    public CommandFailedException(Exception ex) {
        super(ex);
    }
}
