package com.valleto.common.domains;

/**
 * A preset file: its name, its name before a rename, and its command lines.
 */
public class Preset {
	private String name;
	private String oldName;
	private String data;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOldName() {
		return oldName;
	}

	public void setOldName(String oldName) {
		this.oldName = oldName;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
