package com.valleto.common.domains;

/**
 * Outcome of a QR button press: the error, if any, and the preset's confirmation type.
 */
public class QRCodeButtonExecutionResponse {
	private String error;
	private String presetName;
	private String type;

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getPresetName() {
		return presetName;
	}

	public void setPresetName(String presetName) {
		this.presetName = presetName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
