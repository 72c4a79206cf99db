/*
 * Two modes stored in RestControlUIObjectConfig.buttonMode, which starts out null.
 */
package com.valleto.controlui.domains;

public enum ControlUIButtonMode {
    STANDARD,
    QR_CODE_RESULT;
}
