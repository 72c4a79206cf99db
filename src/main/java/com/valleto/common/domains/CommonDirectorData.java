/*
 * Bundles the director's shared data (users, groups, devices, permissions, settings, preset events
 * and analytics button types) into one mutable object with getters and setters. getNextId hands
 * out sequential ids per type, and addUser uses it to number each new user.
 */
package com.valleto.common.domains;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CommonDirectorData {

	private List<User> users = new ArrayList<User>();
	private List<Group> groups = new ArrayList<Group>();
	/**
	 * Only the devices list is wrapped in a synchronized list; the others are plain ArrayLists,
	 * and each setter stores whatever list the caller passes.
	 */
	private List<Map<String, Object>> devices = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
	private List<Permission> devicePermissions = new ArrayList<Permission>();
	/**
	 * Holds the last id handed out for each type. A map set through setNextIds makes later ids
	 * continue from its stored values.
	 */
	private Map<String, Integer> nextIds = new TreeMap<>();
	private SecurityKey securityKey = new SecurityKey();
	private NotificationSetting notificationSetting = new NotificationSetting();
	private List<PresetEvent> presetEvents = new ArrayList<PresetEvent>();
	private EventSetting eventSettings = new EventSetting();
	private List<String> analyticsButtonTypes = new ArrayList<>();

	/**
	 * Returns the next id for a type as a string. The first call for "user" stores 1 and returns
	 * "1"; the next stores 2 and returns "2". Types are counted separately, so "user" and "group"
	 * can both return "1".
	 */
	public String getNextId(final String type) {
		if (!nextIds.containsKey(type)) {
			nextIds.put(type, 1);
			return String.valueOf(1);
		} else {
			nextIds.put(type, nextIds.get(type) + 1);
			return String.valueOf(nextIds.get(type));
		}
	}

	/**
	 * Overwrites any id the user already had before adding it, and the same object added twice
	 * gets two entries with the latest id.
	 */
	public void addUser(final User user) {
		user.setId(getNextId("user"));
		users.add(user);

	}

	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}

	public List<Group> getGroups() {
		return groups;
	}

	public void setGroups(List<Group> groups) {
		this.groups = groups;
	}

	public List<Permission> getDevicePermissions() {
		return devicePermissions;
	}

	public void setDevicePermissions(List<Permission> devicePermissions) {
		this.devicePermissions = devicePermissions;
	}

	public List<Map<String, Object>> getDevices() {
		return devices;
	}

	public void setDevices(List<Map<String, Object>> devices) {
		this.devices = devices;
	}

	public Map<String, Integer> getNextIds() {
		return nextIds;
	}

	public void setNextIds(Map<String, Integer> nextIds) {
		this.nextIds = nextIds;
	}

	public SecurityKey getSecurityKey() {
		return securityKey;
	}

	public void setSecurityKey(SecurityKey securityKey) {
		this.securityKey = securityKey;
	}

	public NotificationSetting getNotificationSetting() {
		return notificationSetting;
	}

	public void setNotificationSetting(NotificationSetting notificationSetting) {
		this.notificationSetting = notificationSetting;
	}

	public List<PresetEvent> getPresetEvents() {
		return presetEvents;
	}

	public void setPresetEvents(List<PresetEvent> presetEvents) {
		this.presetEvents = presetEvents;
	}

	public EventSetting getEventSettings() {
		return eventSettings;
	}

	public void setEventSettings(EventSetting eventSettings) {
		this.eventSettings = eventSettings;
	}

	public List<String> getAnalyticsButtonTypes() {
		return analyticsButtonTypes;
	}

	public void setAnalyticsButtonTypes(List<String> analyticsButtonTypes) {
		this.analyticsButtonTypes = analyticsButtonTypes;
	}
}
