/*
 * Names the log channels accepted by LogManager's typed overloads.
 */
package com.valleto.common.util;

public enum LoggerType {
    MAIN, USB, API
}
