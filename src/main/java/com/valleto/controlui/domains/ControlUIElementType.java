package com.valleto.controlui.domains;

/*
ENUM for the Element type
 */
public enum ControlUIElementType {

    /**
     * Constants serialize by name, so renaming one changes the serialized form.
     */
    LABEL,
    IMAGE,
    BUTTON,
    INPUT,
    SLIDER
}
