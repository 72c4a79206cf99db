package com.valleto.controlui;

/**
 * Name and layout, such as "Tablet (1024x768)", of a UI to create.
 */
public class RestControlUiCreateRequest {
	private String name;
	private String layout;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLayout() {
		return layout;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}
}
