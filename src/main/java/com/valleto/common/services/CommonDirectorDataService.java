/*
 * Keeps all director settings in one in-memory CommonDirectorData object and mirrors it to
 * data/director_data.json under the configured home directory. The data covers users, groups,
 * device metadata maps, permissions, preset events, notification and event settings, and security
 * keys. initData must run first, since every other method reads directorData. Mutating methods
 * change the lists held inside directorData in place and then call saveData, which rewrites the
 * whole file. Several getters also return those live lists, so changes made by a caller are
 * written on the next save.
 */
package com.valleto.common.services;

import com.valleto.common.domains.CommonDirectorData;
import com.valleto.common.domains.Event;
import com.valleto.common.domains.EventSetting;
import com.valleto.common.domains.Group;
import com.valleto.common.domains.NotificationSetting;
import com.valleto.common.domains.Permission;
import com.valleto.common.domains.PresetEvent;
import com.valleto.common.domains.User;
import com.valleto.common.enums.GroupAccessType;
import com.valleto.common.enums.NotificationType;
import com.valleto.common.enums.UserType;
import com.valleto.common.util.Utils;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonDirectorDataService extends CommonAbstractService {

	/**
	 * Single source of truth for the service; it stays null until loadDirectorData runs, and
	 * saveData writes nothing while it is null.
	 */
	private CommonDirectorData directorData;
	private File directorDataFile;
	private boolean presetErrorExists;

	public CommonDirectorDataService() {
	}

	public void initData() {
		CommonLogService.getInstance().logInfo("Intializing Common Director Data Service");
		loadDirectorData();
	}

	public void dataUpdated() {
		saveData();
	}

	private void loadDirectorData() {
		CommonLogService.getInstance().logDebug("Loading director data");
		// The file path is homeDir/data/director_data.json. The parent directory is created when
		// missing, so the write in saveData has somewhere to go on a fresh install.
		directorDataFile = new File(commonServiceManager.getCommonConfigService().getHomeDir() + File.separator + "data"
				+ File.separator + "director_data.json");
		if (!directorDataFile.getParentFile().exists()) {
			directorDataFile.getParentFile().mkdirs();
		}
		if (directorDataFile.exists()) {
			// A file that reads back as null falls back to an empty model instead of leaving
			// directorData null.
			directorData = Utils.readJson(directorDataFile, CommonDirectorData.class);
			if (directorData == null) {
				directorData = new CommonDirectorData();
			}
		} else {
			directorData = new CommonDirectorData();
		}
		// Defaults are applied and saved straight away, so the file exists and holds the default
		// admin account after the first start.
		ensureDefaults();
		saveData();
	}

	private void ensureDefaults() {
		// Only an empty user list gets the default admin. That account has login and password
		// "admin", the password is encoded before storing, access covers all groups, and a
		// password change is forced at first login.
		if (directorData.getUsers().isEmpty()) {
			User user = new User();
			user.setUserType(UserType.ADMIN);
			user.setLogin("admin");
			user.setPassword(User.encodePassword("admin"));
			user.setGroupAccessType(GroupAccessType.ALL);
			user.setChangePasswordOnLogin(true);
			user.populateTrackingInfo();
			directorData.addUser(user);
		}
		if (Utils.checkNullEmpty(directorData.getAnalyticsButtonTypes())) {
			directorData.setAnalyticsButtonTypes(new ArrayList<>(Arrays.asList("POWER", "SOURCE", "CONTROL")));
		}
	}

	public synchronized void saveData() {
		if (directorData != null) {
			// In control-UI-only mode the groups, device maps, device permissions and
			// encoder/decoder notification lists are nulled in memory as well as in the file.
			// Later reads such as getAllGroups must therefore cope with null. This branch also
			// needs a non-null notification setting.
			if (commonServiceManager.getCommonConfigService().isControlUIAppOnly()) {
				directorData.setGroups(null);
				directorData.setDevices(null);
				directorData.setDevicePermissions(null);
				directorData.getNotificationSetting().setEncoders(null);
				directorData.getNotificationSetting().setDecoders(null);
			}
			// The whole model is written as JSON while holding its own monitor, on top of the
			// method-level lock on this service.
			synchronized (directorData) {
				Utils.writeJson(directorDataFile, directorData, true);
			}
		}
	}

	public List<String> getAllAnalyticsButtonTypes() {
		return directorData.getAnalyticsButtonTypes();
	}

	public String saveAnalyticsButtonType(String analyticsButtonType) {
		// Duplicates are detected case-insensitively, and the file is rewritten only when a new
		// type was added. The argument is returned either way.
		if (!Utils.containsIgnoreCase(directorData.getAnalyticsButtonTypes(), analyticsButtonType)) {
			directorData.getAnalyticsButtonTypes().add(analyticsButtonType);
			saveData();
		}
		return analyticsButtonType;
	}

	public void saveMultipleAnalyticsButtonTypes(List<String> newAnalyticsButtonTypes) {
		// Each type is checked against the growing list, so repeats inside the input are also
		// dropped. A single write follows the loop.
		for (String analyticsButtonType : newAnalyticsButtonTypes) {
			if (!Utils.containsIgnoreCase(directorData.getAnalyticsButtonTypes(), analyticsButtonType)) {
				directorData.getAnalyticsButtonTypes().add(analyticsButtonType);
			}
		}
		saveData();
	}

	public List<Group> getAllGroups() {
		// Returns the live group list, or a fresh empty list when groups are null or the app is in
		// control-UI-only mode.
		return directorData.getGroups() != null && !commonServiceManager.getCommonConfigService().isControlUIAppOnly()
				? directorData.getGroups()
				: new ArrayList<>();
	}

	public Group saveGroup(Group group) {
		// An empty id marks a new group, which gets the next "group" id from directorData.
		// Otherwise only the name, join flag and device selection type are copied onto every
		// stored group with the same id. An unknown id changes nothing but still triggers a save.
		if (Utils.checkNullEmpty(group.getId())) {
			group.setId(directorData.getNextId("group"));
			group.populateTrackingInfo();
			directorData.getGroups().add(group);
		} else {
			for (Group storedGroup : directorData.getGroups()) {
				if (Utils.checkEquals(group.getId(), storedGroup.getId())) {
					storedGroup.setName(group.getName());
					storedGroup.setJoinAllowInGroupOnly(group.isJoinAllowInGroupOnly());
					storedGroup.setDeviceSelectionType(group.getDeviceSelectionType());
					storedGroup.populateTrackingInfo();
				}
			}
		}
		saveData();
		return group;
	}

	public Map<String, Object> saveDeviceMetaDataMap(Map<String, Object> deviceMetaData) {
		// This lookup never yields null: a missing entry is created and stored by
		// getDeviceMetaDataMapByMac. The existing entry is then removed and the given map
		// appended, so the list holds one map per id. The given map keeps its "created" value if
		// it carries one.
		Map<String, Object> saved = getDeviceMetaDataMapByMac((String) deviceMetaData.get("id"));
		if (saved == null) {
			populateTrackingInfo(deviceMetaData);
			directorData.getDevices().add(deviceMetaData);
		} else {
			directorData.getDevices().remove(saved);
			populateTrackingInfo(deviceMetaData);
			directorData.getDevices().add(deviceMetaData);
		}
		saveData();
		return deviceMetaData;
	}

	/**
	 * Reads have a side effect: when no map has "id" equal to the MAC, a new {id, created,
	 * updated} map is appended and the file is rewritten. Callers receive the stored map itself,
	 * not a copy.
	 */
	public Map<String, Object> getDeviceMetaDataMapByMac(String macAddress) {
		for (Map<String, Object> device : directorData.getDevices()) {
			if (Utils.checkEquals(device.get("id"), macAddress)) {
				return device;
			}
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", macAddress);
		populateTrackingInfo(map);
		directorData.getDevices().add(map);
		saveData();
		return map;
	}

	/**
	 * "created" is set only once, while "updated" moves on every call. For example, a map created
	 * at 10:00 and saved again at 11:00 keeps created=10:00 and gets updated=11:00.
	 */
	private void populateTrackingInfo(Map<String, Object> map) {
		Date currentDate = new Date();
		// set created if not there
		if (map.get("created") == null) {
			map.put("created", currentDate);
		}
		map.put("updated", currentDate);
	}

	public void clearAllDeviceDataByMac(String macAddress) {
		// Removes every permission in which the MAC appears as either the encoder or the decoder.
		// No separate save is needed here because clearDeviceMetaDataByMac writes the file
		// afterwards.
		directorData.getDevicePermissions().removeIf(permission -> Utils.checkEquals(permission.getEncoderMac(), macAddress)
				|| Utils.checkEquals(permission.getDecoderMac(), macAddress));
		clearDeviceMetaDataByMac(macAddress);

	}

	public synchronized void clearDeviceMetaDataByMac(String macAddress) {
		Map<String, Object> matchedDevice = null;
		// The loop does not stop at the first hit, so the last map with this id is the one
		// removed, and only one map is removed. The file is rewritten even when nothing matched.
		for (Map<String, Object> device : directorData.getDevices()) {
			if (Utils.checkEquals(device.get("id"), macAddress)) {
				matchedDevice = device;
			}
		}	
		if (matchedDevice != null)
			directorData.getDevices().remove(matchedDevice);
		saveData();
	}

	public void deleteGroupById(String groupId) {
		// The group id is also stripped from every user's group list and from each device map's
		// "groups" list. Devices that actually lost the group are handed to
		// updateDeviceWithDeviceMetaData. One save covers all these changes.
		directorData.getGroups().removeIf(group -> Utils.checkEquals(group.getId(), groupId));
		for (User user : directorData.getUsers()) {
			user.getGroups().remove(groupId);
		}
		for (Map<String, Object> device : directorData.getDevices()) {
			List<String> groups = null;
			if (device.containsKey("groups")) {
				// The "groups" value is cast to List<String> and changed in place, so it must be a
				// mutable list of ids.
				groups = ((List<String>) device.get("groups"));
			}
			if (!Utils.checkNullEmpty(groups)) {
				if (groups.contains(groupId)) {
					groups.remove(groupId);
					commonServiceManager.getCommonDataHelperService()
							.updateDeviceWithDeviceMetaData((String) device.get("id"));
				}
			}
		}
		saveData();
	}

	public User saveUser(User user) {
		// A new user gets the next "user" id and a creation date. For an existing id, the fields
		// are copied onto the stored user. A blank incoming password keeps the stored one, so an
		// edit form can leave the password empty. An unknown id changes nothing, and the caller's
		// object is returned rather than the stored one.
		if (Utils.checkNullEmpty(user.getId())) {
			user.setId(directorData.getNextId("user"));
			user.setCreated(new Date());
			directorData.getUsers().add(user);
		} else {
			User savedUser = null;
			for (User storedUser : directorData.getUsers()) {
				if (Utils.checkEquals(user.getId(), storedUser.getId())) {
					savedUser = storedUser;
				}
			}
			if (savedUser != null) {
				savedUser.setUserType(user.getUserType());
				savedUser.setLogin(user.getLogin());
				savedUser.setPassword(
						Utils.checkNullEmpty(user.getPassword()) ? savedUser.getPassword() : user.getPassword());
				savedUser.setGroupAccessType(user.getGroupAccessType());
				savedUser.setGroups(user.getGroups());
				savedUser.setAllowedSections(user.getAllowedSections());
				savedUser.populateTrackingInfo();
			}
		}
		saveData();
		return user;
	}

	public User findUserByUserName(String username) {
		// Login matching ignores case. If several users match, findAny may return any of them;
		// null is returned when none matches.
		return directorData.getUsers().stream().filter(user -> Utils.checkEqualsIgnoreNullAndCase(username, user.getLogin())).findAny().orElse(null);
	}

	public List<User> getAllUsers() {
		return directorData.getUsers();
	}

	public void deleteUserById(String userId) {
		directorData.getUsers().removeIf(user -> Utils.checkEquals(user.getId(), userId));
		saveData();
	}

	public void deleteDevicePermission(String permissionId) {
		directorData.getDevicePermissions().removeIf(permission -> Utils.checkEquals(permission.getId(), permissionId));
		saveData();
	}

	public Permission savePermission(Permission permission) {
		// Only permissions without an id are added. One that already has an id is not merged into
		// the stored list; the file is just rewritten.
		if (Utils.checkNullEmpty(permission.getId())) {
			permission.setId(directorData.getNextId("devicePermission"));
			directorData.getDevicePermissions().add(permission);

		}
		saveData();
		return permission;
	}

	public List<Permission> getAllPermission() {
		return directorData.getDevicePermissions();
	}

	public String getHttpSecurityKey() {
		return directorData.getSecurityKey().getHttpSecurityKey();
	}

	public String getTcpSecurityKey() {
		return directorData.getSecurityKey().getTcpSecurityKey();
	}

	public String saveHttpSecurityKey(String key) {
		directorData.getSecurityKey().setHttpSecurityKey(key);
		saveData();
		return key;
	}

	public String saveTcpSecurityKey(String key) {
		directorData.getSecurityKey().setTcpSecurityKey(key);
		saveData();
		return key;
	}

	public NotificationSetting getNotificationsSettings() {
		// Each read rebuilds the notification list into its canonical order and persists it, so a
		// GET rewrites the file.
		directorData.getNotificationSetting().setNotifications(getDefaultNotificationSettings());
		saveData();
		return directorData.getNotificationSetting();
	}

	private List<Map<String, Object>> getDefaultNotificationSettings() {
		List<Map<String, Object>> notifications = directorData.getNotificationSetting().getNotifications();
		List<Map<String, Object>> list = new ArrayList<>();
		List<NotificationType> orderedNotificationList = new ArrayList<>();
		orderedNotificationList.add(NotificationType.SYSTEM_START);
		orderedNotificationList.add(NotificationType.SYSTEM_ERROR);
		orderedNotificationList.add(NotificationType.PRESET_EXECUTE);
		orderedNotificationList.add(NotificationType.PRESET_ERROR);
		orderedNotificationList.add(NotificationType.LOGIN_FAILURE);
		orderedNotificationList.add(NotificationType.INVALID_SECURITY_KEY);
		Map<String, Map<String, Object>> existingNotificationMap = new HashMap<>();
		// Existing entries are indexed by the string form of their label. When two entries share a
		// label, the later one wins. Entries whose labels are not in the ordered lists below are
		// dropped from the result.
		notifications.stream().forEach(notification -> {
			String label = Utils.getString(notification.get("label"));
			existingNotificationMap.put(label, notification);
		});
		// The six system notifications always come first in this fixed order. Missing ones get a
		// default entry: value false and an empty customSub.
		for (NotificationType notificationLabel : orderedNotificationList) {
			if (existingNotificationMap.containsKey(Utils.getString(notificationLabel))) {
				list.add(existingNotificationMap.get(Utils.getString(notificationLabel)));
			} else {
				Map<String, Object> defaultEntry = new HashMap<>();
				defaultEntry.put("label", notificationLabel);
				defaultEntry.put("value", false);
				defaultEntry.put("customSub", "");
				list.add(defaultEntry);
			}
		}
		// The three device notifications are appended only outside control-UI-only mode, which
		// matches saveData removing device data in that mode.
		if (!commonServiceManager.getCommonConfigService().isControlUIAppOnly()) {
			List<NotificationType> deviceOrderedNotificationList = new ArrayList<>();
			deviceOrderedNotificationList.add(NotificationType.DEVICE_DISCONNECTED);
			deviceOrderedNotificationList.add(NotificationType.VIDEO_LOSS);
			deviceOrderedNotificationList.add(NotificationType.DISPLAY_LOSS);
			for (NotificationType notificationLabel : deviceOrderedNotificationList) {
				if (existingNotificationMap.containsKey(Utils.getString(notificationLabel))) {
					list.add(existingNotificationMap.get(Utils.getString(notificationLabel)));
				} else {
					Map<String, Object> defaultEntry = new HashMap<>();
					defaultEntry.put("label", notificationLabel);
					defaultEntry.put("value", false);
					defaultEntry.put("customSub", "");
					list.add(defaultEntry);
				}
			}
		}
		return list;
	}

	public NotificationSetting saveNotificationsSettings(NotificationSetting notifications) {
		List<Map<String, Object>> settings = notifications.getNotifications();
		// Each notification switched off clears its detail list: PRESET_EXECUTE clears presets,
		// PRESET_ERROR clears errorPresets, VIDEO_LOSS clears encoders and DISPLAY_LOSS clears
		// decoders. Labels are compared with the enum name.
		for (Map<String, Object> setting : settings) {
			if (Utils.checkEquals(setting.get("label"), NotificationType.PRESET_EXECUTE.name())
					&& !Utils.getBoolean(setting.get("value")))
				notifications.setPresets(new ArrayList<>());
			else if (Utils.checkEquals(setting.get("label"), NotificationType.PRESET_ERROR.name())
					&& !Utils.getBoolean(setting.get("value"))) {
				notifications.setErrorPresets(new ArrayList<>());
			} else if (Utils.checkEquals(setting.get("label"), NotificationType.VIDEO_LOSS.name())
					&& !Utils.getBoolean(setting.get("value"))) {
				notifications.setEncoders(new ArrayList<>());
			} else if (Utils.checkEquals(setting.get("label"), NotificationType.DISPLAY_LOSS.name())
					&& !Utils.getBoolean(setting.get("value"))) {
				notifications.setDecoders(new ArrayList<>());
			}
		}

		// The incoming object replaces the stored notification setting entirely.
		directorData.setNotificationSetting(notifications);
		saveData();
		return notifications;
	}

	public List<PresetEvent> getAllPresetEvents() {
		return directorData.getPresetEvents();
	}

	public PresetEvent savePresetEvent(PresetEvent event) {
		// A zero id marks a new event. Ids are regenerated until no stored event has the same one,
		// because generateId only counts milliseconds within the current day.
		if (event.getId() == 0 && !Utils.checkNullEmpty(event.getId())) {
			String id = generateId();
			while (checkIfPresetIdAlreadyExist(id)) {
				id = generateId();
			}
			event.setId(Utils.getLong(id));
			directorData.getPresetEvents().add(event);
			int k = directorData.getPresetEvents().size();
			List<PresetEvent> events = directorData.getPresetEvents();
			// priorities run from the list size down to 1
			int j = k--;
			// Example: after the new event is appended the list has 3 entries, so j=3 and k starts
			// at 2. The events get priorities 3, 2, 1, and the newly appended last event gets 1.
			for (int i = 0; i < j; i++) {
				events.get(i).setPriority(k + 1);
				k--;
			}
			directorData.setPresetEvents(events);
			event.setPriority(1);

		} else {
			// Updating copies the schedule fields, including priority, onto every stored event
			// with the same id. An unknown id leaves the list unchanged.
			for (PresetEvent storedEvent : directorData.getPresetEvents()) {
				if (Utils.checkEquals(event.getId(), storedEvent.getId())) {
					storedEvent.setName(event.getName());
					storedEvent.setDays(event.getDays());
					storedEvent.setTime(event.getTime());
					storedEvent.setOnStartup(event.isOnStartup());
					storedEvent.setPresetName(event.getPresetName());
					storedEvent.setState(event.isState());
					storedEvent.setPriority(event.getPriority());
					storedEvent.setInterval(event.isInterval());
				}
			}
		}

		saveData();
		return event;
	}

	private boolean checkIfPresetIdAlreadyExist(String id) {
		List<PresetEvent> events = directorData.getPresetEvents();
		for (PresetEvent event : events) {
			if (Utils.checkEquals(event.getId(), id))
				return true;
		}
		return false;
	}

	public void deletePresetEvent(String eventId) {
		List<PresetEvent> list = directorData.getPresetEvents();
		// Ids are compared in string form, so the caller passes the numeric id as text.
		list.removeIf(event -> Utils.checkEquals(eventId, Utils.getString(event.getId())));
		directorData.setPresetEvents(list);
		saveData();
	}

	/**
	 * For example, a call at 01:00:00.500 local time returns "3600500". The same value can come
	 * back on another day.
	 */
	public String generateId() {
		// milliseconds since the start of the current day
		return Utils.getString(System.currentTimeMillis()
				- LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());

	}

	public EventSetting getEventSettings() {
		EventSetting eventSetting = directorData.getEventSettings();
		// Because the checks are chained with else-if, one call repairs at most one missing part:
		// a null setting, or else an empty event list, or else an unset repeatConnect. The file is
		// written on every call.
		if (Utils.checkNullEmpty(eventSetting)) {
			eventSetting = new EventSetting();
			eventSetting.setEventList(new ArrayList<Event>());
			eventSetting.setRepeatConnect(false);
			directorData.setEventSettings(eventSetting);
		} else if (Utils.checkNullEmpty(eventSetting.getEventList())) {
			eventSetting.setEventList(new ArrayList<Event>());
		} else if (Utils.checkNullEmpty(eventSetting.getRepeatConnect())) {
			eventSetting.setRepeatConnect(false);
		}
		saveData();

		return directorData.getEventSettings();
	}

	public EventSetting saveEvent(Event event) {
		EventSetting eventSetting = directorData.getEventSettings();
		// This method expects the event settings and their list to be non-null, which
		// getEventSettings ensures. A new event takes a generateId value without any uniqueness
		// check. An existing event only has its state updated.
		if (Utils.checkNullEmpty(event.getEventId())) {
			String eventId = generateId();
			event.setEventId(eventId);
			eventSetting.getEventList().add(event);
		} else {
			eventSetting.getEventList().forEach(storedEvent -> {
				if (Utils.checkEquals(storedEvent.getEventId(), event.getEventId())) {
					storedEvent.setState(event.isState());
				}
			});
		}
		saveData();
		return directorData.getEventSettings();
	}

	public EventSetting saveRepeatConnect(boolean repeatConnect) {
		EventSetting eventSetting = directorData.getEventSettings();
		eventSetting.setRepeatConnect(repeatConnect);
		saveData();

		return directorData.getEventSettings();
	}

	public EventSetting deleteEvent(String eventId) {
		directorData.getEventSettings().getEventList().removeIf(storedEvent -> Utils.checkEquals(storedEvent.getEventId(), eventId));
		saveData();
		return directorData.getEventSettings();
	}

	public void clearExistingData(String tab) {
		// Each tab name resets its own section, and the section must be non-empty first. The
		// notifications and events tabs get fresh empty objects rather than null. An unknown tab
		// name changes nothing but still rewrites the file.
		if ("scheduler".equals(tab) && !Utils.checkNullEmpty(directorData.getPresetEvents())) {
			directorData.getPresetEvents().clear();
		} else if ("permissions".equals(tab) && !Utils.checkNullEmpty(directorData.getDevicePermissions())) {
			directorData.getDevicePermissions().clear();
		} else if ("notifications".equals(tab) && !Utils.checkNullEmpty(directorData.getNotificationSetting())) {
			directorData.setNotificationSetting(new NotificationSetting());
		} else if ("events".equals(tab) && !Utils.checkNullEmpty(directorData.getEventSettings())) {
			directorData.setEventSettings(new EventSetting());
		}
		saveData();
	}

	public CommonDirectorData getDirectorData() {
		return directorData;
	}

	/**
	 * Replaces the in-memory model without writing it. The new data reaches the file on the next
	 * saveData.
	 */
	public void setDirectorData(CommonDirectorData directorData) {
		this.directorData = directorData;
	}

}
