/*
 * Keeps listener setups in data/setListener.json under the configured home directory and replays
 * them to the command handler. The file has two keys: "savedList" for Listener entries identified
 * by MAC, and "activeListners" for ActiveListener entries. Every read goes through
 * getListenerDevicesMap, which also rewrites older layouts, and every write replaces the whole
 * file. init sends one "set listener" command per active entry, records whether it took, saves and
 * broadcasts the result, then keeps calling itself until the timeout. Parsing, duplicate checks,
 * adding and removing all match entries on ip, device port, port and condition.
 */
package com.valleto.common.domains;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valleto.common.helpers.Constants;
import com.valleto.common.services.CommonServiceManager;
import com.valleto.common.telnet.command.CommonSetListenerHandler;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListenerManager {

	private static ListenerManager instance;
	/**
	 * One Jackson mapper shared by every conversion between the file's untyped maps and Listener
	 * or ActiveListener objects.
	 */
	private static ObjectMapper mapper = new ObjectMapper();

	public static ListenerManager getInstance() {
		if (instance == null) {
			instance = new ListenerManager();
		}
		return instance;
	}

	/**
	 * Stays true until init finishes its first pass. Only that pass checks the handler's reply;
	 * later passes resend just the entries saved as not listening.
	 */
	private boolean isFirstTimeActivation = true;

	/**
	 * Both are fixed when the instance is built. Retries therefore stop 200000 ms (200 seconds)
	 * after creation, not after init starts.
	 */
	long startTime = System.currentTimeMillis();
	int timeout = 200000;

	CommonServiceManager serviceManager = CommonServiceManager.getInstance();

	/**
	 * Each call rereads the file, so the flags saved by the previous pass decide what is resent.
	 * After a pass it saves, broadcasts, sleeps 30 seconds, and then calls itself in a loop. The
	 * nested calls end only through the shared startTime check or an interrupt. With no saved
	 * active listeners it returns at once, without sending, saving or sleeping.
	 */
	public void init() {

		List<ActiveListener> list = getListenerManagerDevices();
		LogManager.logInfo("Activating Listeners Devices from Listener Tab");
		// Read as a whole map so that "savedList" is written back unchanged and only
		// "activeListners" is replaced.
		Map<String, Object> savedListenerDeviceList = getListenerDevicesMap();

		if (!Utils.checkNullEmpty(list)) {
			try {
				for (ActiveListener activeListener : list) {

					if (isFirstTimeActivation) {
						String cmd = getCmd(activeListener);

						try {
							CommonSetListenerHandler setListenerHandler = new CommonSetListenerHandler();
							String reply = setListenerHandler.handle(cmd);

							Thread.sleep(Constants.SMALL_DELAY);
							// A null reply throws here and lands in the catch, so it counts as a
							// failure.
							activeListener.setListening(!reply.contains("error"));
						} catch (Exception e) {
							// Any failure, like an error reply, leaves the flag false, so a later
							// pass sends this listener again.
							activeListener.setListening(false);
							LogManager.logError("Error activating the listener: ",e);
						}
					} else if (!activeListener.isListening()) {
						String cmd = getCmd(activeListener);

						try {
							CommonSetListenerHandler setListenerHandler = new CommonSetListenerHandler();
							setListenerHandler.handle(cmd);

							Thread.sleep(Constants.SMALL_DELAY);
							activeListener.setListening(true);
						} catch (Exception e) {
							activeListener.setListening(false);
							LogManager.logError("Error activating the listener: ",e);
						}

					}
				}
				// Cleared even when some commands failed, so the reply check runs only once per
				// instance.
				isFirstTimeActivation = false;

				savedListenerDeviceList.put("activeListners", list);
				writeListenerDeviceFile(savedListenerDeviceList);
				serviceManager.getCommonBroadcastService().broadcastUpdatedListener();
				Thread.sleep(30000);
				// keep retrying inactive listeners until the timeout has elapsed
				while (System.currentTimeMillis() - startTime <= timeout && !Thread.currentThread().isInterrupted()) {
					init();
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
				// kept, so that the loops of the calls around this one stop too
				Thread.currentThread().interrupt();
			}

		}
	}

	public boolean isInitialisation() {
		return isFirstTimeActivation;
	}

	/**
	 * Builds the command from the entry's fields. For UDP (case-insensitive), the notify address
	 * comes first and the ip follows the protocol; for anything else the ip comes first and no
	 * notify address is sent. Null fields print as "null". Example: a tcp entry gives "set
	 * listener IP 4998 tcp COND enabled 1 PRESET 0", the layout parseActiveListener reads back.
	 */
	public String getCmd(ActiveListener activeListener) {
		String cmd = null;
		if (Utils.checkEqualsIgnoreNullAndCase("udp", activeListener.getProtocol())) {
			cmd = "set listener " + activeListener.getNotifyAddress() + " " + activeListener.getPort() + " "
					+ activeListener.getProtocol() + " " + activeListener.getIpAddress() + " "
					+ activeListener.getCondition() + " " + activeListener.getState() + " " + activeListener.getDevicePort()
					+ " " + activeListener.getPreset() + " " + activeListener.getDelay();
		} else {
			cmd = "set listener " + activeListener.getIpAddress() + " " + activeListener.getPort() + " "
					+ activeListener.getProtocol() + " " + activeListener.getCondition() + " " + activeListener.getState()
					+ " " + activeListener.getDevicePort() + " " + activeListener.getPreset() + " " + activeListener.getDelay();
		}
		return cmd;
	}

	/**
	 * Converts the old layout, a map from MAC to listener fields. Each value becomes a Listener
	 * whose mac is set from its key, and the file is replaced by {"savedList": [...]}.
	 */
	public void updateJsonFormatSetListener(Map<String, Object> savedListenerDeviceList)
			throws FileNotFoundException, UnsupportedEncodingException {
		Map<String, List<Listener>> savedList = new HashMap<>();

		List<Listener> newDeviceList = new ArrayList<>();

		for (Map.Entry<String, Object> entry : savedListenerDeviceList.entrySet()) {
			Listener listener = mapper.convertValue(entry.getValue(), Listener.class);
			listener.setMac(entry.getKey());
			newDeviceList.add(listener);
		}

		savedList.put("savedList", newDeviceList);

		File file = getListenerDeviceFile();
		PrintWriter writer;
		writer = new PrintWriter(file.getAbsolutePath(), "UTF-8");
		writer.println(Utils.writeJson(savedList));
		writer.close();
	}
	
	/**
	 * Same rewrite for the older layout in which the file held a bare array of listeners.
	 */
	public void updateJsonFormatSetListener(List<Listener> listenersList )
			throws FileNotFoundException, UnsupportedEncodingException {
		Map<String, List<Listener>> savedList = new HashMap<>();

		savedList.put("savedList", listenersList);

		File file = getListenerDeviceFile();
		PrintWriter writer;
		writer = new PrintWriter(file.getAbsolutePath(), "UTF-8");
		writer.println(Utils.writeJson(savedList));
		writer.close();
	}

	/**
	 * Returns the saved Listener entries keyed by MAC, or an empty map when the file or
	 * "savedList" is empty. If two entries share a MAC, the later one wins.
	 */
	public Map<String, Object> getListenerDevices() {
		Map<String, Object> savedListenerDeviceList = getListenerDevicesMap();

		Map<String, Object> map = new HashMap<>();
		List<Listener> newDeviceList = new ArrayList<>();
		if (!Utils.checkNullEmpty(savedListenerDeviceList)
				&& !Utils.checkNullEmpty(savedListenerDeviceList.get("savedList"))) {
			newDeviceList = mapper.convertValue(savedListenerDeviceList.get("savedList"),
					new TypeReference<List<Listener>>() {
					});
			for (Listener listener : newDeviceList) {
				map.put(listener.getMac(), listener);
			}
		}
		return map;
	}

	/**
	 * Returns a new list converted from the file. Changes to it reach the file only through
	 * writeListenerDeviceFile. The list is empty when nothing is saved.
	 */
	public List<ActiveListener> getListenerManagerDevices() {
		Map<String, Object> savedListenerDeviceList = getListenerDevicesMap();
		List<ActiveListener> newDeviceList = new ArrayList<>();
		if (!Utils.checkNullEmpty(savedListenerDeviceList)
				&& !Utils.checkNullEmpty(savedListenerDeviceList.get("activeListners"))) {

			newDeviceList = mapper.convertValue(savedListenerDeviceList.get("activeListners"),
					new TypeReference<List<ActiveListener>>() {
					});

		}
		return newDeviceList;
	}

	/**
	 * Removes every entry matching on ip, device port, port and condition, the same key
	 * checkDuplicateListener uses. Protocol, state, preset and delay are ignored. When nothing is
	 * saved, nothing is written or broadcast.
	 */
	public List<ActiveListener> removeListenerManagerDevice(String[] tokens) {
		// Throws before touching the file if the tokens do not match a layout parseActiveListener
		// accepts.
		ActiveListener removedListener = parseActiveListener(tokens);
		Map<String, Object> savedListenerDeviceList = getListenerDevicesMap();
		List<ActiveListener> newDeviceList = new ArrayList<>();
		if (!Utils.checkNullEmpty(savedListenerDeviceList)
				&& !Utils.checkNullEmpty(savedListenerDeviceList.get("activeListners"))) {

			newDeviceList = mapper.convertValue(savedListenerDeviceList.get("activeListners"),
					new TypeReference<List<ActiveListener>>() {
					});

			newDeviceList.removeIf(listener -> Utils.checkEquals(listener.getIpAddress(), removedListener.getIpAddress())
					&& Utils.checkEquals(listener.getDevicePort(), removedListener.getDevicePort())
					&& Utils.checkEquals(listener.getPort(), removedListener.getPort())
					&& Utils.checkEquals(listener.getCondition(), removedListener.getCondition()));

			savedListenerDeviceList.put("activeListners", newDeviceList);
			serviceManager.getCommonBroadcastService().broadcastUpdatedListener();
			writeListenerDeviceFile(savedListenerDeviceList);
		}
		return newDeviceList;
	}

	/**
	 * Creates home/data when it is missing and returns the setListener.json path inside it; the
	 * file itself is not created here.
	 */
	public File getListenerDeviceFile() {
		String homeDir = CommonServiceManager.getInstance().getCommonConfigService().getHomeDir();
		String dataDirPath = homeDir + File.separator + "data";
		final File dataDir = new File(dataDirPath);
		if (!dataDir.exists()) {
			dataDir.mkdirs();
		}
		return new File(dataDirPath + File.separator + "setListener.json");
	}

	/**
	 * Tells the two JSON shapes apart: returns a JSONObject if the text parses as one, otherwise a
	 * JSONArray, otherwise null.
	 */
	public Object getJsonType(String json) {
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			try {
				return new JSONArray(json);
			} catch (JSONException ne) {
				return null;
			}
		}
	}

	/**
	 * Returns an empty map when the file is missing, empty or unreadable; errors are logged, not
	 * thrown.
	 */
	public Map<String, Object> getListenerDevicesMap() {
		final File listenerDeviceFile = getListenerDeviceFile();
		Map<String, Object> savedListenerDeviceList = new HashMap<>();
		byte[] data = null;
		String fileData = "";
		try {
			if (listenerDeviceFile.exists()) {
				data = Utils.readFile(listenerDeviceFile);
				fileData = new String(data, "UTF-8");
				if (!Utils.checkNullEmpty(fileData)) {
					// older file formats are rewritten into the current layout
					if (getJsonType(fileData) instanceof JSONArray) {
						// Once the array is rewritten as an object, the recursive call reads it
						// back through the object branch, so it goes only one level deep.
						updateJsonFormatSetListener(Utils.readJson(fileData , List.class));
						savedListenerDeviceList = getListenerDevicesMap();
					}else {
						savedListenerDeviceList = Utils.readJson(fileData, Map.class);
						if (!savedListenerDeviceList.containsKey("savedList")
								&& !savedListenerDeviceList.containsKey("activeListners")
								&& !Utils.checkNullEmpty(savedListenerDeviceList)) {
							
							// This call still returns the map as it was read; later calls see the
							// rewritten layout.
							updateJsonFormatSetListener(savedListenerDeviceList);
						} 
					}
				}
			} 
		} catch (Exception ex) {
			LogManager.logError("Error fetching devices list", ex);
		}
		return savedListenerDeviceList;
	}

	/**
	 * Replaces the whole file with the map as JSON; an IOException is logged, not thrown.
	 */
	public void writeListenerDeviceFile(Map<String, Object> devices) {
		final File file = getListenerDeviceFile();
		PrintWriter writer;
		try {
			writer = new PrintWriter(file.getAbsolutePath(), "UTF-8");
			writer.println(Utils.writeJson(devices));
			writer.close();
		} catch (IOException e) {
			LogManager.logError("Error in writting devices file", e);
		}
	}

	/**
	 * Upserts one Listener by MAC into "savedList" and always returns "". Entries with other MACs
	 * are kept. The entry with the same MAC is dropped, and it is re-added only when alias or
	 * description is non-empty, so a request with both empty deletes it. Example: {mac: M,
	 * description: d} is saved with alias M.
	 */
	public String saveListenerDeviceList(Map<String, String> deviceObject) {

		Map<String, Object> savedListenerDeviceList = getListenerDevicesMap();
		List<Listener> newList = new ArrayList<>();
		List<Listener> deviceList = new ArrayList<>();

		try {
			if (!Utils.checkNullEmpty(savedListenerDeviceList)) {

				deviceList = mapper.convertValue(savedListenerDeviceList.get("savedList"),
						new TypeReference<List<Listener>>() {
						});
				if (!Utils.checkNullEmpty(deviceList)) {

					for (Listener listener : deviceList) {
						if (!Utils.checkEquals(listener.getMac(), deviceObject.get("mac"))) {
							newList.add(listener);
						}
					}
				}
			}

			String macAddress = deviceObject.get("mac");
			if (!Utils.checkNullEmpty(deviceObject.get("alias")) || !Utils.checkNullEmpty(deviceObject.get("description"))) {

				if (Utils.checkNullEmpty(deviceObject.get("alias"))) {
					deviceObject.put("alias", macAddress);
				}
				newList.remove(deviceObject);
				newList.add(mapper.convertValue(deviceObject, Listener.class));
			}
			savedListenerDeviceList.put("savedList", newList);
			writeListenerDeviceFile(savedListenerDeviceList);
		} catch (Exception e) {
			LogManager.logError("Error in add device", e);
		}
		return "";
	}

	@SuppressWarnings("unchecked")
	public void changeSavedDeviceFile(Map<String, Map<String, String>> translatoriTachUnit) {

		Map<String, Map<String, String>> list = new HashMap<>(translatoriTachUnit);
		Map<String, Object> savedListenerDeviceList = getListenerDevicesMap();

		if (!Utils.checkNullEmpty(savedListenerDeviceList)) {
			List<Listener> deviceList = mapper.convertValue(savedListenerDeviceList.get("savedList"),
					new TypeReference<List<Listener>>() {
					});
			if (!Utils.checkNullEmpty(deviceList)) {
				Set<String> savedKeySet = new HashSet<>();
				for (Listener listener : deviceList) {
					savedKeySet.add(listener.getMac());
				}
				if (!Utils.checkNullEmpty(deviceList)) {
					for (String mac : list.keySet()) {

						if (savedKeySet.contains(mac)) {
							Map<String, String> iTachUnit = list.get(mac);
							Listener listener = deviceList.stream().filter(d -> d.getMac().equals(mac)).findFirst()
									.orElse(null);
							deviceList.remove(listener);
							listener.setIp(iTachUnit.get("ip"));
							listener.setPort(Integer.valueOf(iTachUnit.get("port")));
							listener.setType(iTachUnit.get("model"));
							listener.setMac(mac);
							deviceList.add(listener);
							saveListenerDeviceList(mapper.convertValue(listener, Map.class));
						}
					}
				}
			}
		}
	}

	/**
	 * Maps "set listener ..." tokens by position, skipping tokens 0 and 1. The layout depends on
	 * whether any token is exactly "tcp" (case-sensitive), while getCmd tests "udp" ignoring case.
	 * Preset and delay are read only when state is "enabled", and delay is optional. Example: "set
	 * listener IP 4998 tcp COND enabled 1 P 5" gives port 4998, device port 1, preset P, delay 5.
	 * Short or non-numeric tokens throw.
	 */
	public ActiveListener parseActiveListener(String[] tokens) {
		ActiveListener activeListener = new ActiveListener();

		if (!Arrays.asList(tokens).contains("tcp")) {
			activeListener.setNotifyAddress(tokens[2]);
			activeListener.setPort(Integer.valueOf(tokens[3]));
			activeListener.setProtocol(tokens[4]);
			activeListener.setIpAddress(tokens[5]);
			activeListener.setCondition(tokens[6]);
			activeListener.setState(tokens[7]);
			activeListener.setDevicePort(Integer.valueOf(tokens[8]));
			if (Utils.checkEquals(tokens[7], "enabled")) {
				activeListener.setPreset(tokens[9]);
				if (tokens.length > 10) {
					activeListener.setDelay(Integer.valueOf(tokens[10]));
				}
			}

		} else {
			activeListener.setNotifyAddress(null);
			activeListener.setPort(Integer.valueOf(tokens[3]));
			activeListener.setProtocol(tokens[4]);
			activeListener.setIpAddress(tokens[2]);
			activeListener.setCondition(tokens[5]);
			activeListener.setState(tokens[6]);
			activeListener.setDevicePort(Integer.valueOf(tokens[7]));
			if (Utils.checkEquals(tokens[6], "enabled")) {
				activeListener.setPreset(tokens[8]);
				if (tokens.length > 9) {
					activeListener.setDelay(Integer.valueOf(tokens[9]));
				}
			}
		}
		return activeListener;
	}

	/**
	 * Rereads the file on each call. Returns true when any saved active listener matches on ip,
	 * device port, port and condition.
	 */
	public boolean checkDuplicateListener(ActiveListener activeListener) {
		boolean duplicate = false;
		List<ActiveListener> newList = getListenerManagerDevices();
		if (!Utils.checkNullEmpty(newList)) {
			for (int i = 0; i < newList.size(); i++) {
				if (Utils.checkEquals(newList.get(i).getIpAddress(), activeListener.getIpAddress())
						&& Utils.checkEquals(newList.get(i).getDevicePort(), activeListener.getDevicePort())
						&& Utils.checkEquals(newList.get(i).getPort(), activeListener.getPort())
						&& Utils.checkEquals(newList.get(i).getCondition(), activeListener.getCondition())) {
					duplicate = true;
				}
			}
		}
		return duplicate;
	}

	@SuppressWarnings("unchecked")
	public void changeSavedDeviceFileforSetListenerManager(String[] tokens) {
		ActiveListener listener = parseActiveListener(tokens);
		Map<String, Object> savedListenerDeviceList = getListenerDevicesMap();
		List<ActiveListener> newList = new ArrayList<>();

		if (!Utils.checkNullEmpty(savedListenerDeviceList.get("activeListners"))) {
			newList = mapper.convertValue(savedListenerDeviceList.get("activeListners"),
					new TypeReference<List<ActiveListener>>() {
					});
		}

		if (!checkDuplicateListener(listener)) {
			listener.setListening(true);
			newList.add(listener);
		}
		savedListenerDeviceList.put("activeListners", newList);
		serviceManager.getCommonBroadcastService().broadcastUpdatedListener();
		writeListenerDeviceFile(savedListenerDeviceList);

	}

	/**
	 * Returns the first listening entry that matches the fixed port and notify address, or null if
	 * none does; the file is read once for the empty check and again for the loop.
	 */
	public ActiveListener getActiveUdp9160Listener() {

		if (!Utils.checkNullEmpty(getListenerManagerDevices())) {
			for (ActiveListener activeListener : getListenerManagerDevices()) {
				if (activeListener.isListening()) {
					if (Utils.checkEquals(activeListener.getPort(), 9160)
							&& Utils.checkEquals(activeListener.getNotifyAddress(), "239.255.250.250")) {
						return activeListener;
					}
				}
			}
		}
		return null;
	}

}
