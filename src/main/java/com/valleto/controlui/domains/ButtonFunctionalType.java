/*
 * Six constants for the kind held in RestControlUIElement's functionalType field.
 */
package com.valleto.controlui.domains;

public enum ButtonFunctionalType {
    MOMENTARY ,
    TOGGLE,
    RADIO_TOGGLE,
    SPLIT,
    REPEAT,
    QR_CODE;

}
