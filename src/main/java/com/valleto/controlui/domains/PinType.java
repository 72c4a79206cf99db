package com.valleto.controlui.domains;

public enum PinType {
    NONE,
    RANDOM,
    FIXED;

}
