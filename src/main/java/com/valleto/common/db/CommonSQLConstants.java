/*
 * Holds shared SQL text; the insert takes four positional parameters.
 */
package com.valleto.common.db;

public interface CommonSQLConstants {
    String INSERT_CONTROL_UI_EVENT = "INSERT INTO CONTROL_UI_EVENTS(DATETIME, BUTTON_TYPE, IP_ADDRESS,UI_NAME) VALUES (?,?,?,?)";

}
