/*
 * Carries one import through its steps as a plain mutable bean: the uploaded file name, the UI
 * name found in it, the name to save it under, the presets it uses and those reported missing, and
 * an error message. It has no logic and checks nothing, so any field may be null until a caller
 * sets it.
 */
package com.valleto.controlui;

import java.util.List;

/**
 * State of an import: the uploaded file, the UI it holds, the new name, its presets and what went wrong.
 */
public class RestControlUiImportObject {
	private String fileName;
	private String current;
	private String renameTo;
	private List<String> presetList;
	private List<String> missingPresets;
	private String error;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getCurrent() {
		return current;
	}

	public void setCurrent(String current) {
		this.current = current;
	}

	public String getRenameTo() {
		return renameTo;
	}

	public void setRenameTo(String renameTo) {
		this.renameTo = renameTo;
	}

	public List<String> getPresetList() {
		return presetList;
	}

	public void setPresetList(List<String> presetList) {
		this.presetList = presetList;
	}

	public List<String> getMissingPresets() {
		return missingPresets;
	}

	public void setMissingPresets(List<String> missingPresets) {
		this.missingPresets = missingPresets;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
