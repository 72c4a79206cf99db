/*
 * Wraps the outcome of a settings change: a status string, a message and an optional data object.
 */
package com.valleto.common.domains;

/**
 * Status, message and data of a settings change.
 */
public class ResponseObject {
	/**
	 * Expected to be SUCCESS or ERROR, though the constructor accepts any string.
	 */
	private String status;
	private String message;
	/**
	 * Any value, including null. The reader must know its type.
	 */
	private Object data;

	public static final String SUCCESS = "success";
	public static final String ERROR = "error";

	public ResponseObject(String status, String message, Object data) {
		this.status = status;
		this.message = message;
		this.data = data;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
