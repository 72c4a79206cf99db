package com.valleto.controlui;

/**
 * A page QR code request (ip or "local", size) and its answer (url, image).
 */
public class RestControlUIGenerateQR {
	private String ipAddress;
	private int pixelSize;
	private String url;
	private byte[] image;

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getPixelSize() {
		return pixelSize;
	}

	public void setPixelSize(int pixelSize) {
		this.pixelSize = pixelSize;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}
}
