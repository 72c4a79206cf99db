/*
 * Holds the carriage return that writeToOutputstream appends to console replies.
 */
package com.valleto.common.console;

public interface CommonApiConstants {

    String TERMINATING_CHAR = "\r";

}
