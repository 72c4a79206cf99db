/*
 * Serializable data holder pairing an encoder and a decoder, with their MAC addresses, flags
 * saying whether each device exists, and a permission type.
 */
package com.valleto.common.rest;

import com.valleto.common.enums.PermissionType;

import java.io.Serializable;

public class RestDevicePermission implements Serializable {

	private static final long serialVersionUID = 1L;
    private String id;
    private String encoder;
    private String decoder;
    private String encoderMac;
    private String decoderMac;
    /**
     * Both existence flags start true, so an instance whose flags are never set reports both
     * devices as present.
     */
    private boolean encoderExists = true;
    private boolean decoderExists = true;
    /**
     * Null until setType is called.
     */
    private PermissionType type;

    public String getId() {
        return id;
    }

    public String getEncoder() {
        return encoder;
    }

    public String getDecoder() {
        return decoder;
    }

    public String getEncoderMac() {
        return encoderMac;
    }

    /**
     * Each setter stores the value as given, with no checks or normalisation.
     */
    public void setEncoderMac(String encoderMac) {
        this.encoderMac = encoderMac;
    }

    public String getDecoderMac() {
        return decoderMac;
    }

    public void setDecoderMac(String decoderMac) {
        this.decoderMac = decoderMac;
    }

    public boolean isEncoderExists() {
        return encoderExists;
    }

    public boolean isDecoderExists() {
        return decoderExists;
    }

    public PermissionType getType() {
        return type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setEncoder(String encoder) {
        this.encoder = encoder;
    }

    public void setDecoder(String decoder) {
        this.decoder = decoder;
    }

    public void setEncoderExists(boolean encoderExists) {
        this.encoderExists = encoderExists;
    }

    public void setDecoderExists(boolean decoderExists) {
        this.decoderExists = decoderExists;
    }

    public void setType(PermissionType type) {
        this.type = type;
    }
   
}
