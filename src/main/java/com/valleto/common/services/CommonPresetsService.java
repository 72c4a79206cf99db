/*
 * Keeps presets as plain text files in a "presets" folder under the configured home directory, one
 * command per line, with the file name as the preset name. Names are matched case-insensitively on
 * lookup, and a per-preset folder of QR confirmation files is kept under a sibling "qrresults"
 * folder. Create, edit and delete go through name validation and keep that folder in step with the
 * preset file. Presets run line by line through the console command handler, and the text replies
 * become message keys or formatted messages. Zip export and import, and QR code generation for a
 * public execution URL, build on the same folders.
 */
package com.valleto.common.services;

import com.valleto.common.console.CommonCommandHandler;
import com.valleto.common.domains.Preset;
import com.valleto.common.enums.ObjectType;
import com.valleto.common.exceptions.AppException;
import com.valleto.common.helpers.Constants;
import com.valleto.common.helpers.FileManager;
import com.valleto.common.rest.RestPresetCommand;
import com.valleto.common.rest.RestPresetCommandResponse;
import com.valleto.common.util.GenerateQRCode;
import com.valleto.common.util.SystemInfo;
import com.valleto.common.util.Utils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.servlet.MultipartConfigElement;
import javax.servlet.http.Part;

import org.apache.commons.io.FileUtils;

import spark.Request;
import spark.Spark;
import spark.utils.IOUtils;

/**
 * Reaches the config, name validation, language and security key services through the inherited
 * commonServiceManager.
 */
public class CommonPresetsService extends CommonAbstractService {

	/**
	 * Reply template for executePreset, where P_NAME is replaced by the preset name, e.g. "preset
	 * load p1".
	 */
	protected final String LOAD_PRESET = "preset load P_NAME";

	/**
	 * Only plain files without a dot count as presets, so the temporary "<name>.jpg" QR file and
	 * the "temp_" import folders never show up as presets. The result is sorted
	 * case-insensitively.
	 */
	public List<String> getPresetNames() {

		File presetsDir = getPresetsDir();

		File[] files = presetsDir.listFiles();
		List<String> presetNames = new ArrayList<>();

		for (File file : files) {
			if (!file.isDirectory()) {
				// Any dot in the name excludes the file, so a file called "a.b" is not listed.
				if(file.getName().indexOf('.') < 0) {
					presetNames.add(file.getName());
				}
			}
		}

		Collections.sort(presetNames, String.CASE_INSENSITIVE_ORDER);

		return presetNames;
	}

	public List<Preset> getPresets() throws AppException {

		List<String> names = getPresetNames();
		List<Preset> presets = new ArrayList<>();

		for (String name : names) {
			presets.add(getPreset(name));
		}

		return presets;
	}

	/**
	 * Resolves the name case-insensitively against the stored names, so "P1" finds a file saved as
	 * "p1". If nothing matches, the given name is used as is and the read fails with "preset
	 * <name> not found".
	 */
	public Preset getPreset(String name) throws AppException {
		String[] presetNames = getPresetNames().toArray(new String[0]);
		for(int i =0; i < presetNames.length; i++) {
			// The first case-insensitive match wins, and the stored spelling replaces the caller's
			// spelling, so the returned Preset carries the on-disk name.
			if(Utils.checkEqualsIgnoreNullAndCase(name, presetNames[i])) {
				name = presetNames[i];
				break;
			}
		}
		File file = new File(getPresetsDir(), name);

		Preset preset = new Preset();
		preset.setName(name);

		try {
			byte[] data = Utils.readFile(file);
			preset.setData(new String(data, StandardCharsets.UTF_8));

			return preset;
		} catch (IOException ex) {
			throw new AppException(String.format("preset %s not found", name));
		}
	}

	/**
	 * Curly double quotes are turned into straight ones before the name check and the write, so
	 * commands pasted from word processors keep usable quoting. An existing file of the same name
	 * is overwritten.
	 */
	public void savePreset(Preset preset) throws IOException, AppException {

		preset.setData(preset.getData().replaceAll("“", "\"").replaceAll("”", "\""));
		commonServiceManager.getCommonNameValidationService().validateName(preset.getName(), ObjectType.PRESET);
		File file = new File(getPresetsDir(), preset.getName());

		Utils.saveAsFile(file, preset.getData().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Does nothing unless the preset file exists under exactly this name. When it does, it also
	 * removes the preset's QR results folder, and a failure there is only logged.
	 */
	public void deletePreset(String name) {
		File file = new File(getPresetsDir(), name);
		if (file.exists()) {
			file.delete();
			File qrDir = new File(getPresetsQRResultsDir(), name);
			try {
				FileUtils.deleteDirectory(qrDir);
			} catch (IOException e) {
				CommonLogService.getInstance().logError("Error while deleting preset QrResults Directory : ", e);
			}

		}
	}

	/**
	 * Splits the stored text on "\n" into one entry per line. Comment stripping is left to the
	 * caller, e.g. removeComments.
	 */
	public List<String> getPresetCommands(String name) throws AppException {

		Preset preset = getPreset(name);
		return Utils.getValueAsList(preset.getData(), "\n");
	}

	/**
	 * Creates the folder on first use, so callers can list or write into it without checking.
	 */
	private File getPresetsDir() {
		String homeDir = commonServiceManager.getCommonConfigService().getHomeDir();
		String presetDirStr = homeDir + File.separator + "data" + File.separator + "presets";
		File presetDir = new File(presetDirStr);
		if (!presetDir.exists()) {
			presetDir.mkdirs();
		}
		return presetDir;
	}

	/**
	 * Unlike getPresetsDir this returns the path as a String, and callers build child paths from
	 * it. The folder is created on demand.
	 */
	public String getPresetsQRResultsDir() {
		String homeDir = commonServiceManager.getCommonConfigService().getHomeDir();
		String presetQRDirStr = homeDir + File.separator + "data" + File.separator + "qrresults";
		File presetQRDir = new File(presetQRDirStr);
		if (!presetQRDir.exists()) {
			presetQRDir.mkdirs();
		}
		return presetQRDirStr;
	}

	private boolean isFileExists(File presetDir, String fileName) {
		String[] files = presetDir.list();
		return Arrays.asList(files).contains(fileName);
	}

	/**
	 * Reads with the platform default charset, while getPreset decodes as UTF-8.
	 */
	public List<String> readFileAndlistCommands(File presetDir, String fileName) throws IOException {
		List<String> commandList = new ArrayList<>();
		FileInputStream fstream = new FileInputStream(presetDir.getPath() + File.separator + fileName);
		BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
		String strLine;
		while ((strLine = br.readLine()) != null) {
			commandList.add(strLine);
		}
		br.close();
		return commandList;
	}

	/**
	 * Returns a language key rather than throwing for expected failures. "presetAddError" is
	 * returned when the exact-case name already exists or the data is null or empty. Name
	 * validation runs first and may throw AppException.
	 */
	public String addPreset(Preset preset) throws AppException {

		commonServiceManager.getCommonNameValidationService().validateName(preset.getName(), ObjectType.PRESET);
		String result = "";
		// contains is case-sensitive here, so "P1" can be added next to "p1"; getPreset will then
		// resolve either spelling to whichever comes first in the sorted list.
		if (!getPresetNames().contains(preset.getName()) && !Utils.checkNullEmpty(preset.getData())) {
			try {
				savePreset(preset);
				CommonLogService.getInstance().logInfo("Preset created");
				result = "presetAddSuccess";
			} catch (IOException e) {
				CommonLogService.getInstance().logError("Error while adding preset : ", e);
				result = "presetAddError";
			}
		} else {
			result = "presetAddError";
		}
		return result;
	}

	/**
	 * Handles a rename as well as a content change. When name differs from oldName, the QR results
	 * folder is moved first, then the new file is written, and only then is the old file removed.
	 * An error while writing leaves the old preset in place.
	 */
	public String editPreset(Preset preset) throws AppException {

		commonServiceManager.getCommonNameValidationService().validateName(preset.getName(), ObjectType.PRESET);

		String result = "";
		if (!Utils.checkNullEmpty(preset.getData()) && !Utils.checkNullEmpty(preset.getName())) {
			try {

				// The folder is copied to a "temp_<new name>" folder, then into the new name, with
				// the old and temp folders deleted between steps. Failures in this block are only
				// logged, and the preset is still saved.
				if (!Utils.checkEquals(preset.getName(), preset.getOldName())) {
					File srcDir = new File(getPresetsQRResultsDir(), preset.getOldName());
					File tempDir = new File(getPresetsQRResultsDir(), "temp_" + preset.getName());
					File destDir = new File(getPresetsQRResultsDir(), preset.getName());
					try {
						if (srcDir.exists()) {
							if (!tempDir.exists())
								tempDir.mkdir();
							FileUtils.copyDirectory(srcDir, tempDir);
						}
						deleteDirectory(srcDir.toPath());
						if (tempDir.exists()) {
							if (!destDir.exists())
								destDir.mkdir();
							FileUtils.copyDirectory(tempDir, destDir);

						}
						deleteDirectory(tempDir.toPath());
					} catch (Exception e) {
						CommonLogService.getInstance().logError("Error while moving preset qr result: ", e);
					}

				}

				savePreset(preset);

				// The old file is deleted only on a real rename; when the names are equal it is
				// the file just written.
				File file = new File(getPresetsDir(), preset.getOldName());
				if (file.exists() && !Utils.checkEquals(preset.getName(), preset.getOldName())) {
					file.delete();
				}
				result = "presetEditSuccess";
			} catch (IOException e) {
				CommonLogService.getInstance().logError("Error while editing preset : ", e);
				result = "presetEditError";
			}
		} else {
			result = "presetEditError";
		}

		return result;
	}

	/**
	 * Reverse order of the walked paths puts children before their parents, so each directory is
	 * already empty when its delete runs. Individual delete results are ignored.
	 */
	public static void deleteDirectory(Path directory) throws IOException {

		Files.walk(directory).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
	}

	/**
	 * Uses exact-case membership, unlike getPreset, so "P1" does not delete a preset stored as
	 * "p1".
	 */
	public String deletePresetByPresetName(String presetName) {

		if (getPresetNames().contains(presetName)) {
			deletePreset(presetName);
			return "presetDeleteSuccess";
		} else {
			return "presetDeleteError";
		}
	}

	/**
	 * Returns the raw preset text on success. On failure it returns a readable error line instead
	 * of throwing, e.g. "preset export p1 error [preset p1 not found]".
	 */
	public String exportPreset(String name) {

		try {
			Preset preset = getPreset(name);
			return preset.getData();
		} catch (AppException e) {
			CommonLogService.getInstance().logError("Error while exporting preset : " + e.getMessage());
		}
		return "preset export " + name + " error" + " [preset " + name + " not found]";
	}

	/**
	 * Runs unsaved command text sent by a client. Each line gets the same quote normalisation as
	 * savePreset, and the combined reply from executeCommandsContainingIfElse is then classified.
	 * Any reply containing "error" or "not supported" is an error, and a null reply counts as
	 * success.
	 */
	public RestPresetCommandResponse executeEditedCommands(RestPresetCommand restPresetCommand, String sectionName) throws IOException {

		String[] commandArray = restPresetCommand.getCommand().split("\n");

		// Arrays.asList is fixed-size but writable in place, which is enough for the set calls
		// below.
		List<String> commands = Arrays.asList(commandArray);

		for (int i=0; i < commands.size(); i++) {
			commands.set(i, commands.get(i).replaceAll("“", "\"").replaceAll("”", "\""));
		}

		RestPresetCommandResponse response = new RestPresetCommandResponse();

		String result = executeCommandsContainingIfElse(commands);

		if (result != null && (result.startsWith("error:") || result.indexOf("error") != -1 || result.indexOf("not supported") != -1)) {
			response.setError(true);
			if (!Utils.checkNullEmpty(restPresetCommand.getName())) {
				// The prefix "error:" is six characters, so substring(6) keeps only the text after
				// it, e.g. "error:bad arg" gives "bad arg".
				if (result.startsWith("error:")) {
					response.setMessage(String.format(commonServiceManager.getCommonLanguageService().getString("presetExecuteError"),
									restPresetCommand.getName(), result.substring(6)));
				} else {
					// A reply of the form "<error text><COMMAND_INDEX><n>" is split into the line
					// number after the marker and the error text before it.
					if (result.indexOf(Constants.COMMAND_INDEX) != -1) {
						String commandIndex = result.substring(result.indexOf(Constants.COMMAND_INDEX)).substring(Constants.COMMAND_INDEX.length());
						String errorString = result.substring(0, result.indexOf(Constants.COMMAND_INDEX));
						response.setError(true);
						response.setMessage(String.format("Preset execute %s error at line %s [%s]",
								restPresetCommand.getName(), commandIndex, errorString));
					} else {
					String errorMsg = commonServiceManager.getCommonLanguageService().getString("presetExecuteError");
					response.setMessage(String.format(errorMsg, restPresetCommand.getName(), result));
					}
				}
			} else {
				// Without a preset name there is nothing to format, so the raw reply becomes the
				// message.
				response.setMessage(result);
			}

		} else {
			String successMsg = commonServiceManager.getCommonLanguageService()
					.getString("presetExecuteSuccess");
			response.setError(false);
			response.setMessage(String.format(successMsg, restPresetCommand.getName()));
		}

		return response;
	}

	/**
	 * Hook for running a command list. In this class it returns null, which executeEditedCommands
	 * reports as success. It is protected so a subclass can supply the real execution.
	 */
	protected String executeCommandsContainingIfElse(List<String> commands) throws IOException {

		return null;
	}

	/**
	 * Wraps executePreset for the REST layer. "load" is rewritten to "execute" in the reply, and
	 * on error the text between the first "[" and the first "]" is put into the localized error
	 * format, e.g. "preset load p1 error [bad arg]" gives the detail "bad arg".
	 */
	public RestPresetCommandResponse execute(String presetName) {

		RestPresetCommandResponse response = new RestPresetCommandResponse();

		String result = executePreset(presetName);

		// replace changes every occurrence of "load", including any inside the error text.
		result = result.replace("load", "execute");
		if (result.contains("success")) {
			response.setMessage(String.format(commonServiceManager.getCommonLanguageService().getString("presetExecuteSuccess"), presetName));
		} else {
			result = String.format(commonServiceManager.getCommonLanguageService().getString("presetExecuteError"), presetName,
					result.substring(result.indexOf("[")+1, result.indexOf("]")));
			result += "]";
			response.setMessage(result);
			response.setError(true);
		}
		return response;

	}

	/**
	 * Runs the preset's lines in turn through the console's command dispatch and stops at the first
	 * line whose reply is an error, e.g. "preset load p1 error [incomplete]".
	 */
	public String executePreset(String presetName) {
		// Built before the loop so that every return path shares the same prefix.
		String reply = LOAD_PRESET.replace("P_NAME", presetName);
		try {
			// Comment-only and blank lines are dropped first, so they never reach the handler.
			for (String line : removeComments(getPresetCommands(presetName))) {
				// Each line gets a fresh handler, so no command state carries over from one line
				// to the next.
				CommonCommandHandler handler = new CommonCommandHandler();
				handler.setCommand(line.trim());
				// String.valueOf turns a null reply into "null", which counts as success.
				String result = String.valueOf(handler.handle()).trim();
				if (result.contains("error") || result.contains("not supported")) {
					// When the reply ends in "[...]", the regex keeps only the bracket contents,
					// e.g. "x error [bad arg]" gives "bad arg". Other replies pass through whole.
					return reply + " error [" + result.replaceAll("^[^\\[]*\\[(.*)\\]$", "$1") + "]";
				}
			}
		} catch (AppException e) {
			return reply + " error [" + e.getMessage() + "]";
		}
		return reply + " success";
	}

	public String generatePresetUrl(String remoteIp, String preset) throws UnsupportedEncodingException {

		Object securityKey = commonServiceManager.getCommonSecurityKeyService().getSecurityKey(false);
		remoteIp = URLDecoder.decode(remoteIp, "UTF-8");

		if (!remoteIp.contains("http://") && !remoteIp.contains("https://")) {
			remoteIp = "http://" + remoteIp;
		}
		String key = Utils.checkNullEmpty(securityKey) ? "" : "/" + securityKey;
		return remoteIp + "/api/v2/public/preset/qr/" + preset + key;
	}

	/**
	 * Returns the first IPv4 address of the first interface that is up, not loopback and not
	 * virtual, in the order the platform lists them. It returns null when none is found or the
	 * lookup fails.
	 */
	public String getLocalIP() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface current = interfaces.nextElement();
				if (!current.isUp() || current.isLoopback() || current.isVirtual())
					continue;
				Enumeration<InetAddress> addresses = current.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress currentAddress = addresses.nextElement();
					if (currentAddress instanceof Inet4Address)
						return currentAddress.getHostAddress();
				}
			}
		} catch (Exception e) {
			CommonLogService.getInstance().logError("Not able to find local IP", e);
		}
		return null;
	}

	/**
	 * Reads the preset's QR results folder into a map. A "confirmation" file yields its type, UI
	 * kind and UI values, and files named "success" or "error" are loaded as image bytes. Any
	 * exception is logged and the entries gathered so far are returned.
	 */
	public Map<String,Object> getPresetConfirmationData(String presetName) {

		Map<String, Object> confirmationData = new HashMap<>();

		File tempDir;
		String name;
		BufferedReader br = null;
		String confirmation;
		FileInputStream fileInputStream = null;

		try {
			tempDir = new File(getPresetsQRResultsDir() + File.separator + presetName);

			for (File file : tempDir.listFiles()) {
				name = file.getName();
				if (name.startsWith("confirmation")) {
					try {
						br = new BufferedReader(new FileReader(getPresetsQRResultsDir() + File.separator + presetName + File.separator + "confirmation"));

						confirmation = br.readLine();
						// confirmation type and src
						confirmationData.put("confirmation", confirmation);

						if (confirmation.equals("user_interface")) {

							String userInterfaceType = br.readLine();

							if (userInterfaceType.equals("qr_result")) {
								confirmationData.put("userInterfaceType", "QR_RESULT");
								// Reads the single control UI line that follows "qr_result".
								confirmationData.put("controlUI", br.readLine());
							}
							if (userInterfaceType.equals("standard")) {
								confirmationData.put("userInterfaceType", "STANDARD");
								// Under "standard", the success UI line comes before the error UI
								// line, matching the write order.
								confirmationData.put("successUI", br.readLine());
								confirmationData.put("errorUI", br.readLine());
							}
						}
					} catch (IOException ioe) {
						CommonLogService.getInstance().logError("Error in reading confirmation file" + ioe);
					} finally {
						try {
							if (br != null) {
								br.close();
							}
						} catch (IOException ioe) {
							CommonLogService.getInstance().logError("Error in closing the BufferedReader" + ioe);
						}
					}
				} else {
					// Files other than "success" and "error" still get their bytes read, stored
					// under an empty-string key.
					String key ="";
					if (name.equals("success")) {
						key = "successSrc";
						confirmationData.put("successImage", name); // success image file name
					}
					if (name.equals("error")) {
						key = "errorSrc";
						confirmationData.put("errorImage", name); // error image file name
					}

					fileInputStream = new FileInputStream(getPresetsQRResultsDir() + File.separator + presetName
							+ File.separator + name);
					// preset confirmation image
					try {
						confirmationData.put(key, IOUtils.toByteArray(fileInputStream));
					} finally {
						fileInputStream.close();
					}
				}
			}

			if (fileInputStream != null) {
				fileInputStream.close();
			}
		} catch (Exception e) {
			CommonLogService.getInstance().logError("Error File not found" + presetName, e);
		}
		return confirmationData;
	}

	/**
	 * Writes a 1x1 placeholder JPEG to "<preset>.jpg" in the presets folder and records the
	 * confirmation setup in the QR results folder. It then resolves the host, renders the QR code
	 * for the public URL into the placeholder file and returns the re-encoded bytes and the URL
	 * through map under "image" and "url". The temporary image is always removed.
	 */
	public void saveAndGenerateQRCode(Request req, String preset, String remoteIp, String controlUI, String qrConfirmation, int size,
					Map<String, Object> map) {

		String fileName = preset + ".jpg";

		File qrCodeFile = new File(getPresetsDir() + File.separator + fileName);

		try {
			// Creates the file before the QR code is rendered into it. The ".jpg" suffix keeps it
			// out of getPresetNames.
			BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);
			Color transparent = new Color(0, 0, 0, 0);
			image.setRGB(0, 0, transparent.getRGB());

			try {
				ImageIO.write(image, "jpg", qrCodeFile);
			} catch (IOException e) {
				CommonLogService.getInstance().logError(e.getMessage());
			}

			// Writing the confirmation file
			if (!Utils.checkNullEmpty(qrConfirmation)) {
				BufferedWriter bw = null;
				FileWriter fw = null;
				try {
					StringBuilder contentStr = new StringBuilder();
					contentStr.append(qrConfirmation);
					// For "user_interface" the request body is parsed again as JSON, and the UI
					// kind and its values are added as extra lines. Empty values are left out, so
					// the reader may find fewer lines.
					if (qrConfirmation.equals("user_interface")) {

						Map<String, String> reqObject = Utils.readJson(req.body(), Map.class);

						if (reqObject.get("userInterfaceType").equals("QR_RESULT")) {
							contentStr.append("\n");
							contentStr.append("qr_result");
							if (!Utils.checkNullEmpty(reqObject.get("qrCodeUI"))) {
								contentStr.append("\n");
								contentStr.append(reqObject.get("qrCodeUI"));
							}
						} else if (reqObject.get("userInterfaceType").equals("STANDARD")) {
							contentStr.append("\n");
							contentStr.append("standard");
							if (!Utils.checkNullEmpty(reqObject.get("stdSuccessUI"))) {
								contentStr.append("\n");
								contentStr.append(reqObject.get("stdSuccessUI"));
							}
							if (!Utils.checkNullEmpty(reqObject.get("stdErrorUI"))) {
								contentStr.append("\n");
								contentStr.append(reqObject.get("stdErrorUI"));
							}
						}
					}
					String content = contentStr.toString();

					File qrcodeResultDir = new File(getPresetsQRResultsDir());
					File tempDir = new File(qrcodeResultDir + File.separator + preset);
					if (!tempDir.exists()) {
						tempDir.mkdir();
					}

					// false means overwrite, so a new setup replaces any earlier confirmation
					// file.
					fw = new FileWriter(tempDir.getAbsolutePath() + File.separator + "confirmation", false);
					bw = new BufferedWriter(fw);
					bw.write(content);
					bw.flush();

					CommonLogService.getInstance().logInfo("Preset confirmation file created " + qrConfirmation);

					// Only the "static" type keeps uploaded images. Each multipart part is saved
					// under its part name, reduced by baseName. Other types delete any old
					// "success" and "error" images so that stale ones are not served.
					if (qrConfirmation.equals("static")) {
						// Jetty only parses multipart bodies after this attribute is set, so it
						// has to come before getParts. The home directory is used as the upload
						// location.
						req.attribute("org.eclipse.jetty.multipartConfig",
								new MultipartConfigElement(commonServiceManager.getCommonConfigService().getHomeDir()));
						Collection<Part> parts = req.raw().getParts();
						for (Part filePart : parts) {
							String name = baseName(filePart.getName());

							try (InputStream inputStream = filePart.getInputStream();
									OutputStream outputStream = new FileOutputStream(
											tempDir.getAbsolutePath() + File.separator + name);) {
								IOUtils.copy(inputStream, outputStream);
								outputStream.flush();
								outputStream.close();
							} catch (Exception e) {
								CommonLogService.getInstance().logError(e.toString());
							}
						}
					} else {
						if (tempDir.exists()) {

							for (File file : tempDir.listFiles()) {
								String name = file.getName();
								if (name.equals("success") || name.equals("error")) {
									file.delete();
								}
							}
						}
					}
				} catch (IOException e) {
					CommonLogService.getInstance().logError(e.getMessage());
				} finally {
					try {
						if (bw != null) {
							bw.close();
						}
						if (fw != null) {
							fw.close();
						}
					} catch (IOException ex) {
						CommonLogService.getInstance().logError(ex.getMessage());
					}
				}
			}

			// "local" means this machine. It uses the first IPv4 interface address, or
			// SystemInfo's address when there is none, plus the port the Spark server listens on,
			// e.g. "<ip>:4567".
			if (Utils.checkEqualsIgnoreNullAndCase(remoteIp, "local")) {
				remoteIp = Utils.checkNullEmpty(getLocalIP()) ? SystemInfo.getIPAddress() : getLocalIP();
				remoteIp += ":" + Spark.port();
			}
			String url = generatePresetUrl(remoteIp, preset);
			CommonLogService.getInstance().logInfo("Preset Url : " + url);

			GenerateQRCode.createQRImage(qrCodeFile, url, size, "jpg");

			// The rendered file is read back and encoded to JPEG in memory, so the caller gets
			// bytes rather than a path.
			BufferedImage bufferedImage = ImageIO.read(qrCodeFile); // Read image from a file

			ByteArrayOutputStream baos = new ByteArrayOutputStream(); // Used to write image data
			ImageIO.write(bufferedImage, "jpg", baos);
			baos.flush();

			map.put("image", baos.toByteArray());
			map.put("url", url);
			baos.close();
			qrCodeFile.delete();
		} catch (Exception e) {
			CommonLogService.getInstance().logError("Error in generating QR code", e);
		} finally {
			// Runs after both success and failure, so the temporary image is removed even if
			// generation throws.
			if (qrCodeFile != null && qrCodeFile.exists()) {
				qrCodeFile.delete();
			}
		}
	}

	/**
	 * Builds an in-memory zip with one entry named after the preset file. A missing file is only
	 * logged and gives an empty zip.
	 */
	public byte[] exportPresetZip(String preset) throws IOException {

		File presetDir = getPresetsDir();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(baos);
		try {
			File presetFile=new File(presetDir + "/" + preset);
			if(presetFile.exists()) {
				addFile(zos, presetFile);
				zos.closeEntry();
			}else {
				CommonLogService.getInstance().logError("File not found " + presetFile.getAbsolutePath());
			}
			zos.close();
		} catch (FileNotFoundException e) {
			CommonLogService.getInstance().logError("Error while exporting preset zip", e);
		} finally {
			zos.close();
		}
		return baos.toByteArray();
	}

	/**
	 * The optional presetName is used as a name prefix only when exactly one is passed. Read
	 * errors are logged, and the entry may then be left partly written.
	 */
	private void addFile(ZipOutputStream zos, File file, String... presetName) {
		try {
			FileInputStream fstream;

			if(file.exists()) {
				String name = file.getName();
				if(presetName.length == 1) {
					name = presetName[0] + name;
				}

				CommonLogService.getInstance().logInfo("Export : " + name);
				ZipEntry ze = new ZipEntry(name);
				zos.putNextEntry(ze);

				fstream = new FileInputStream(file.getAbsolutePath());
				byte[] buffer = new byte[1024];
				int len;
				while ((len = fstream.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}

				fstream.close();
			}else {
				CommonLogService.getInstance().logError("File not found " + file.getName());
			}
		} catch (IOException e) {
			CommonLogService.getInstance().logError("Error : " + e.getMessage());
		}
	}

	/**
	 * Adds every regular file directly under the folder as a flat entry named by file name.
	 * Subfolders such as "temp_" import folders are skipped, and a failure stops the loop after
	 * logging.
	 */
	private void addPresetFileToZip(ZipOutputStream zos, File file) {
		try {

			FileInputStream fstream;

			for(File f : file.listFiles()) {
				if (f.isDirectory()) {
					continue;
				}
				String filePath = f.getAbsolutePath();
				CommonLogService.getInstance().logInfo("Export : " + filePath);

				ZipEntry ze = new ZipEntry(f.getName());
				zos.putNextEntry(ze);

				fstream = new FileInputStream(filePath);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = fstream.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}

				fstream.close();
			}
		}catch(Exception e) {
			CommonLogService.getInstance().logError("Error in adding file/folder to zip", e);
		}
	}

	/**
	 * Zips the whole presets folder, the same path getPresetsDir builds but without creating it. A
	 * missing folder is logged and gives an empty archive.
	 */
	public byte[] exportPresets() throws IOException {

		String presetDir = commonServiceManager.getCommonConfigService().getHomeDir() +
				File.separator + "data" + File.separator + "presets";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(baos);
		try {
			File file = new File(presetDir);
			if(file.exists()) {
				addPresetFileToZip(zos, file);
			}else {
				CommonLogService.getInstance().logError("File not found " + file.getAbsolutePath());
			}
			zos.closeEntry();
			zos.close();
		} catch (FileNotFoundException e) {
			CommonLogService.getInstance().logError("Error while exporting user data zip", e);
		} finally {
			zos.close();
		}
		return baos.toByteArray();
	}

	/**
	 * Second step of importPreset. It reads the files unzipped into "temp_<fileName>" and writes
	 * their content to the preset named presetName, then removes the temp folder. A missing folder
	 * or any error gives the JSON-encoded "error".
	 */
	public String importFile(String fileName, String presetName) {

		File folder = new File(getPresetsDir() + File.separator + "temp_" + fileName);

		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			if(folder.exists()) {
				for(File f : folder.listFiles()) {
					outputStream = new FileOutputStream(getPresetsDir().getAbsolutePath() + File.separator + presetName);
					inputStream = new FileInputStream(f.getAbsolutePath());
					IOUtils.copy(inputStream, outputStream);
					outputStream.flush();
					outputStream.close();
					inputStream.close();
				}
			} else {
				throw new FileNotFoundException(folder.getAbsolutePath());
			}
			FileUtils.deleteDirectory(folder);
		}catch(Exception e) {
			CommonLogService.getInstance().logError("Error : Importing preset " + presetName + ", " + e.getMessage());
			return Utils.writeJson("error");
		}
		return "successfullyImported";
	}

	/**
	 * Second step of importAllPresets; the temp folder name uses the upload name up to its first
	 * dot, the same rule as there. With "override" an existing preset is replaced. With "skip" it
	 * is kept and listed in the reply. Matching is case-insensitive.
	 */
	public String importPresets(String fileName, String importOption) {
		File folder = new File(getPresetsDir() + File.separator + "temp_" + fileName.split("[.]")[0]);

		Map<String, String> skippedPresets = null;
		Map<String, String> addedPresets = new HashMap<>();

		if(importOption.equals("skip"))
			skippedPresets = new HashMap<>();
		OutputStream outputStream;
		InputStream inputStream;
		try {
			if(folder.exists()) {
				for(File f : folder.listFiles()) {
					inputStream = null;
					outputStream = null;
					CommonLogService.getInstance().logInfo("Importing preset file - " +  f.getName());
					String fName = f.getName();

					// isPresetAvailable compares against every entry in the folder, including
					// ".jpg" files and "temp_" folders.
					if(isPresetAvailable(fName) && !importOption.equals("override")) {
						skippedPresets.put(fName, fName);
					} else {
						// Every stored name that matches case-insensitively is deleted through
						// deletePreset, so its QR results folder goes too, and the imported
						// spelling then becomes the only one.
						for(String oldName : getPresetsDir().list()) {
							if(Utils.checkEqualsIgnoreNullAndCase(oldName, fName)) {
								deletePreset(oldName);
							}
						}

						outputStream = new FileOutputStream(getPresetsDir().getAbsolutePath() + File.separator + fName);
						addedPresets.put(fName, fName);
					}

					// outputStream stays null for a skipped file, so no content is copied for it.
					if(outputStream != null) {
						inputStream = new FileInputStream(f.getAbsolutePath());
						IOUtils.copy(inputStream, outputStream);
						outputStream.flush();
						outputStream.close();
						inputStream.close();
					}
				}
			}
			FileUtils.deleteDirectory(folder);

		}catch(IOException e) {
			CommonLogService.getInstance().logError("Error : Importing presets " +fileName+ ", " + e.getMessage());
		}

		String extraMessage = "";

		// Builds e.g. " Skipped presets ['a', 'b']". Each name adds "', '", and cutting the last
		// three characters from "['a', 'b', '" leaves "['a', 'b'" before the closing bracket.
		if (importOption.equals("skip") && skippedPresets.size() > 0) {
			extraMessage += " Skipped presets ['";
			for(String val : skippedPresets.values()) {
				extraMessage += val + "', '";
			}
			extraMessage = extraMessage.substring(0, extraMessage.length() - 3);//to remove last ', '
			extraMessage += "]";
		}

		return "successfullyImported" + extraMessage ;
	}

	/**
	 * Case-insensitive test against every entry of the presets folder. Unlike getPresetNames, it
	 * does not filter out directories or dotted names.
	 */
	public Boolean isPresetAvailable(String presetName) {
		for(String fName : getPresetsDir().list()) {
			if(Utils.checkEqualsIgnoreNullAndCase(fName, presetName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves the uploaded archive into "temp_<fileName>" inside the presets folder, unzips it there
	 * and deletes the archive before importFile copies the content. Uploads named ".exp" are
	 * handled as ".zip".
	 */
	public String importPreset(String presetName, Part filePart) {

		String fileName = baseName(filePart.getSubmittedFileName());
		fileName = fileName.replace(".exp", ".zip");

		File presetDir = getPresetsDir();
		try (InputStream inputStream = filePart.getInputStream()) {
			File tempDir = new File(presetDir.getAbsolutePath() + File.separator + "temp_" + fileName);
			if (!tempDir.exists()) {
				tempDir.mkdir();
			}
			try (OutputStream outputStream = new FileOutputStream(tempDir.getAbsolutePath() + File.separator + fileName)) {
				IOUtils.copy(inputStream, outputStream);
			}
			FileManager.unZip(tempDir.getAbsolutePath() + File.separator + fileName, tempDir.getAbsolutePath());
			File zip = new File(tempDir.getAbsolutePath() + File.separator + fileName);
			zip.delete();

			return importFile(fileName, presetName);
		} catch (Exception e) {
			CommonLogService.getInstance().logError("Error importing preset:" + fileName, e);
			return Utils.writeJson("error");
		}
	}

	/**
	 * Uploads are stored as "presets.zip" in "temp_<name before first dot>", which is the folder
	 * importPresets looks for. Any existing folder of that name is removed first so stale files
	 * are not imported.
	 */
	public String importAllPresets(String importOption, Part filePart) {

		String fileName = baseName(filePart.getSubmittedFileName());
		fileName = fileName.replace(".exp", ".zip");

		File presetDir = getPresetsDir();
		try (InputStream inputStream = filePart.getInputStream()) {
			//storing and fetch temp folder
			String tempFolderUrl = presetDir.getAbsolutePath() + File.separator + "temp_" + fileName.split("[.]")[0];
			File tempFolder = new File(tempFolderUrl);
			CommonLogService.getInstance().logInfo("Creating temp folder :" + tempFolderUrl);
			if(tempFolder.exists()) {
				FileUtils.deleteDirectory(tempFolder);
			}
			tempFolder.mkdir();
			CommonLogService.getInstance().logInfo("Temp Folder Created:" + tempFolderUrl);

			//storing temp file under temp folder
			String tempFileUrl = tempFolderUrl + File.separator + "presets.zip";
			File tempFile = new File(tempFileUrl);
			try (OutputStream outputStream = new FileOutputStream(tempFile)) {
				IOUtils.copy(inputStream, outputStream);
			}

			FileManager.unZip(tempFileUrl, tempFolderUrl);
			CommonLogService.getInstance().logInfo("Unzipped File");

			tempFile.delete();
			CommonLogService.getInstance().logInfo("Zip File Deleted.");

			return importPresets(fileName, importOption);
		} catch (Exception e) {
			CommonLogService.getInstance().logError("Error importing all presets:" + fileName, e);
			return Utils.writeJson("error");
		}
	}

	/**
	 * Keeps the text after the last "/" or "\", so client paths from either kind of system are
	 * reduced to a file name, e.g. "dir\\sub/p1.exp" gives "p1.exp".
	 */
	private static String baseName(String fileName) {
		int index = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return fileName.substring(index + 1);
	}

	/**
	 * Returns null when the preset has no QR results folder. Otherwise it returns the bytes of the
	 * last listed file whose name starts with confirmation, or null if none does.
	 */
	public byte[] getPresetConfirmationImage(String presetName, String confirmation) {
		byte[] image = null;
		File imageDir = new File(getPresetsQRResultsDir() + File.separator + presetName);
		if (!imageDir.isDirectory()) {
			return null;
		}

		for (File file : imageDir.listFiles()) {
			if (file.getName().startsWith(confirmation)) {
				image = Utils.getImage(imageDir, file.getName());
			}
		}
		return image;
	}

	/**
	 * Cuts each line at its first "//" and trims the rest. Lines that are then empty are dropped,
	 * e.g. "preset delay 5 // wait" gives "preset delay 5" and "// note" disappears. Lines without
	 * "//" are kept untrimmed.
	 */
	public List<String> removeComments(List<String> cmds) {
		List<String> commands = new ArrayList<>();
		for(String line : cmds) {
			if(line.contains("//")) {
				line=line.substring(0,line.indexOf("//")).trim();
			}
			if(!Utils.checkNullEmpty(line)) {
				commands.add(line);
			}
		}
		return commands;
	}

	/**
	 * Returns "emptyPreset" when no command is left after comments are removed. It returns
	 * "onlyDelayPreset" when the single remaining line contains "preset delay" in any case, an
	 * "error:" message when the preset cannot be read, and "" otherwise.
	 */
	public String checkPresetEmptyOrOnlyDelayCommand(String name) {

		commonServiceManager.commonLogService.logInfo("Checking preset empty or only delay command: "+name);
		Preset presetObject = null;
		try {
			presetObject = getPreset(name);
			if (presetObject != null) {
				List<String> cmds = getPresetCommands(name);
				cmds = removeComments(cmds);

				// Zero commands means comments or blank lines only, or an empty file.
				if(cmds.isEmpty()) {
					commonServiceManager.commonLogService.logInfo("Preset is empty: "+name);
					return "emptyPreset";
				}else if(cmds.size() == 1 && cmds.get(0).toLowerCase().contains("preset delay")) {
					commonServiceManager.commonLogService.logInfo("Preset has only delay command: "+name);
					return "onlyDelayPreset";
				}
			} else {
				return "error:preset '" + name + "' not found";
			}
		} catch (AppException e) {
			return "error:preset '" + name + "' not found";
		}

		return "";
	}

}
