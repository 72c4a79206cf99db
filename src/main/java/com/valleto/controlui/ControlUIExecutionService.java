/*
 * Supplies what the control UI's controller asks for. Presets run through the preset service, and
 * a preset counts as failed unless its reply ends in " success". Layouts are two classpath JSON
 * files merged, with the configured one overriding the default. Logos come from the custom folder
 * under the home directory. The service also builds control-UI and preset URLs, encodes a URL into
 * QR-code JPEG bytes, and finds a local IPv4 address and port for those URLs.
 */
package com.valleto.controlui;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valleto.common.console.CommonCommandHandler;
import com.valleto.common.domains.CommonDeviceSummary;
import com.valleto.common.domains.RestLicenseDetails;
import com.valleto.common.services.CommonAbstractService;
import com.valleto.common.util.GenerateQRCode;
import com.valleto.common.util.Utils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import spark.Spark;

/**
 * Runs presets and commands through the console's command dispatch. Devices, their preview and
 * the licence details are fixed answers that stand in for the device controller.
 */
public class ControlUIExecutionService extends CommonAbstractService {

	public List<String> getPresetNames() {
		return commonServiceManager.getCommonPresetsService().getPresetNames();
	}

	// Getting the dummy license details
	public RestLicenseDetails getLicenseDetails() {
		RestLicenseDetails restLicenseDetails = new RestLicenseDetails();
		restLicenseDetails.setValid(true);
		Map<String, Boolean> map = new HashMap<>();
		// The only tab the returned licence allows is controlUI.
		map.put("controlUI", true);
		restLicenseDetails.setAllowedTabs(map);
		return restLicenseDetails;
	}

	public boolean isControlUiEnabled() {
		return true;
	}

	public String loadPreset(String preset) {
		return commonServiceManager.getCommonPresetsService().executePreset(preset);
	}
	
	/**
	 * Deletes the analytics events older than the given number of months.
	 */
	public void clearData(int months) {
		// The cutoff is now minus the given months in local time, converted to epoch milliseconds.
		// For example, months = 3 removes every event older than three months before now.
		commonServiceManager.getControlUIAnalyticsService().clearData(LocalDateTime.now().minusMonths(months).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
	}

	/**
	 * Runs one command line through the console's command dispatch and returns its reply.
	 */
	public String loadPreset(int source, String command) {
		// A new handler is built for each call, so no command state carries between calls.
		CommonCommandHandler handler = new CommonCommandHandler();
		handler.setCommand(command);
		return handler.handle();
	}

	public String generatePresetUrl(String remoteIp, String preset) throws UnsupportedEncodingException {
		// The two parts are joined with a slash, and nothing is URL-encoded.
		return remoteIp + "/" + preset;
	}

	public List<CommonDeviceSummary> getDevices(String deviceGroup) {
		List<CommonDeviceSummary> commonDeviceSummaries = new ArrayList<>();
		// The same six entries are built on every call.
		commonDeviceSummaries.add(new CommonDeviceSummary("Dummy-Endcoder-1", "DUMMYENCONE", "sender"));
		commonDeviceSummaries.add(new CommonDeviceSummary("Dummy-Endcoder-2", "DUMMYENCTWO", "sender"));
		commonDeviceSummaries.add(new CommonDeviceSummary("Dummy-Decoder-1", "DUMMYDECONE", "receiver"));
		commonDeviceSummaries.add(new CommonDeviceSummary("Dummy-Decoder-2", "DUMMYDECTWO", "receiver"));
		commonDeviceSummaries.add(new CommonDeviceSummary("Dummy-Decoder-3", "DUMMYDECTHREE", "receiver"));
		commonDeviceSummaries.add(new CommonDeviceSummary("Dummy-Decoder-4", "DUMMYDECFOUR", "receiver"));
		return commonDeviceSummaries;
	}

	public String getDevicePreviewUrl(String deviceName) {
		return "../../../../assets/images/preview_blank.jpg";
	}

	public Map<String, Object> getLayout() {
		try {
			InputStream defaultInStr = this.getClass().getClassLoader().getResourceAsStream("data/layouts/common/default.json");
			ObjectMapper objectMapper = new ObjectMapper();
			// The default layout is read first so that the configured file can override it.
			Map<String, Object> defaultMap = objectMapper.readValue(defaultInStr, Map.class);
			InputStream inStr = this.getClass().getClassLoader().getResourceAsStream("data/layouts/common/" + commonServiceManager.getCommonConfigService().getStringValue("layout.file"));
			Map<String, Object> layoutConfigMap = objectMapper.readValue(inStr, Map.class);
			// Keys from the configured file replace default keys at the top level only. For
			// example, default {a:1, b:2} with file {b:3} gives {a:1, b:3}.
			defaultMap.putAll(layoutConfigMap);
			// This is put last, so it wins over any key of the same name in either file.
			defaultMap.put("previewImageButtonEnabled", commonServiceManager.getCommonConfigService().isPreviewImageButtonEnabled());
			return defaultMap;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when reading either file fails, after its stack trace is printed.
		return null;
	}

	/**
	 * Runs the preset; the encoder and decoder are switched by the preset's own lines. True, with
	 * error set in map, when the preset failed.
	 */
	public boolean executeSplitPresetCommands(String preset, String encoder, String decoder, String btnName, Map<String, Object> map) {
		// The result is inverted: true means the preset's reply did not end in " success".
		return !executePresetCommands(preset, btnName, map).endsWith(" success");
	}
	
	public List<String> logoNameList() {

		List<String> logoList = new ArrayList<String>();
		File imageDir = new File(
				commonServiceManager.getCommonConfigService().getHomeDir() + File.separator + "custom");
		if (imageDir.exists()) {
			// Lists the names of the entries in the custom folder, in the order File.list gives
			// them.
			List<String> list = Arrays.asList(imageDir.list());
			if (!list.isEmpty()) {
				for (int i = 0; i < list.size(); i++) {
					logoList.add(list.get(i));
				}
			}
		} else {
			// A missing folder is created, and an empty list is returned for this call.
			imageDir.mkdir();
		}
		return logoList;

	}
	
	public byte[] fetchLogoImage(String dir, String imageName) {
		if (!Utils.checkNullEmpty(dir) && !Utils.checkNullEmpty(imageName)) {
			File imageDir = new File(dir);
			if (imageDir.exists()) {
				return Utils.getImage(imageDir, imageName);
			}
			// A missing folder is created, and the empty array below is returned.
			imageDir.mkdir();
		}
		return new byte[0];
	}
	
	public String generateControlUIUrl(String ip, String page) throws UnsupportedEncodingException {
		// URLEncoder turns spaces into '+', which are then swapped for %20, so "Main Room" becomes
		// "Main%20Room" after the "/#/".
		return "http://" + ip + "/#/" + URLEncoder.encode(page, "UTF-8").replace("+", "%20");
	}
	
	public byte[] generateQrCode(String url, int size) {
    	
		byte[] bytes = null;
					
		File tempDir = new File(commonServiceManager.getCommonConfigService().getHomeDir()+File.separator+"data"+File.separator+"temp");
		if(!tempDir.exists()){
			// mkdir creates only the last folder, temp; data must already exist.
			tempDir.mkdir();
		}
		
		// The file name is the current time in milliseconds, so calls in different milliseconds
		// use different files.
		File qrCodeFile = new File(commonServiceManager.getCommonConfigService().getHomeDir()+File.separator+"data"+File.separator+"temp"+File.separator+System.currentTimeMillis()+".jpeg");

		  // A 1×1 image is written to the file first, and GenerateQRCode then writes the code into
		  // that same file as jpg.
		  BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);
		  Color transparent = new Color(0, 0, 0, 0);
		  image.setRGB(0, 0, transparent.getRGB());
		  try {
			  ImageIO.write(image, "jpg", qrCodeFile);
			  GenerateQRCode.createQRImage(qrCodeFile, url, size, "jpg");
			  
			  // The code image is read back and re-encoded as JPEG bytes in memory.
			  BufferedImage bufferedImage = ImageIO.read(qrCodeFile);
			  ByteArrayOutputStream baos = new ByteArrayOutputStream();
			  ImageIO.write(bufferedImage, "jpg", baos);
			  bytes = baos.toByteArray();
			  baos.flush();
			  qrCodeFile.delete();
		} catch (Exception e) {
			commonServiceManager.getLogService().logError("Error in generating QR code", e);
		}
		// The result stays null when any step above throws.
		return bytes;
}

	public String getLocalIP() {
		  try {
	            for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
	                NetworkInterface current = interfaces.nextElement();
	                // Interfaces that are down, loopback or virtual are skipped.
	                if (!current.isUp() || current.isLoopback() || current.isVirtual())	// Ignore virtual or loopback networks.
	                	continue;
	                for (Enumeration<InetAddress> addresses = current.getInetAddresses(); addresses.hasMoreElements();) {
	                    InetAddress currentAddress = addresses.nextElement();
	                    // Returns the first IPv4 address of the first qualifying interface, in the
	                    // order NetworkInterface lists them; IPv6 addresses are passed over.
	                    if (currentAddress instanceof Inet4Address )
	                        return currentAddress.getHostAddress();
	                }
	            }
	        } catch (Exception e) {
	        	commonServiceManager.getLogService().logError("Not able to find local IP", e);
	        }
		  	// Null when no qualifying interface has an IPv4 address, or when the lookup fails.
		  	return null;
	}
	
	public String getLocalIPwithPort() {
			String ip = this.getLocalIP();
			// The port is appended only when it is not 80. For example, on port 8080 the result is
			// "host:8080", and on port 80 it is just "host".
			if(ip != null && Spark.port() != 80) {
				ip += ":" + Spark.port();
			}
			return ip;
	}
	
	public void broadcastMessage() {
    	this.commonServiceManager.getCommonBroadcastService().broadcastMessage();
    }

	/**
	 * Runs the preset and returns its reply, setting error in map when it failed.
	 */
	public String executePresetCommands(String preset, String btnName, Map<String, Object> map) {
		String result = loadPreset(preset);
		// The reply must end with the space and the word "success"; any other reply marks the call
		// as failed.
		if (!result.endsWith(" success")) {
			// The error flag is only ever set to true here and never cleared, so a map shared
			// across calls keeps it.
			map.put("error", true);
		}
		return result;
	}
}
