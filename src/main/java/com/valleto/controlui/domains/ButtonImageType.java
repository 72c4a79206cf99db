/*
 * Five constants used as ImageSource's type; RestControlUiElementState defaults btnImageType to
 * LIBRARY.
 */
package com.valleto.controlui.domains;

public enum ButtonImageType {
    EXTERNAL_FILE,
    LIBRARY,
    QR_CODE,
    ORIGINAL,
    PREVIEW;

}
