package com.valleto.common.domains;

/**
 * One entry of patches/patch_config.json: a schema version and the SQL file that reaches it.
 */
public class PatchData {
	private int version;
	private String file;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}
}
