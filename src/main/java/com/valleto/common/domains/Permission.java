/*
 * Mutable holder for one permission record: an encoder and decoder string pair, their encoderMac
 * and decoderMac values, and an ALLOW or DENY type, on top of whatever AbstractDomain supplies.
 */
package com.valleto.common.domains;

import com.valleto.common.enums.PermissionType;

public class Permission extends AbstractDomain {
	private String encoder;
	private String decoder;
	/**
	 * Starts as null until setType is called; nothing here defaults it to ALLOW or DENY.
	 */
	private PermissionType type;
	private String encoderMac;
	private String decoderMac;
	
	public String getEncoder() {
		return encoder;
	}
	public void setEncoder(String encoder) {
		this.encoder = encoder;
	}
	public String getDecoder() {
		return decoder;
	}
	public void setDecoder(String decoder) {
		this.decoder = decoder;
	}
	public PermissionType getType() {
		return type;
	}
	public void setType(PermissionType type) {
		this.type = type;
	}
	public String getEncoderMac() {
		return encoderMac;
	}
	public void setEncoderMac(String encoderMac) {
		this.encoderMac = encoderMac;
	}
	public String getDecoderMac() {
		return decoderMac;
	}
	public void setDecoderMac(String decoderMac) {
		this.decoderMac = decoderMac;
	}
}
