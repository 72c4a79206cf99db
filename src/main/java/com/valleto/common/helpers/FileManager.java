package com.valleto.common.helpers;

import com.valleto.common.services.CommonServiceManager;

import java.io.IOException;

/**
 * File helpers for the common services.
 */
public class FileManager {

	/**
	 * Unpacks through ControlUIService.unZip, which skips entries that would leave the target.
	 */
	public static void unZip(String zipFilePath, String destDirectory) throws IOException {
		CommonServiceManager.getInstance().getControlUIService().unZip(zipFilePath, destDirectory);
	}
}
