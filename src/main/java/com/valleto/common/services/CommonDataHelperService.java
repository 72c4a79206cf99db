/*
 * Handles device display data: changes to a device's alias, icon and groups are written into that
 * device's metadata map through the director data service, which persists the map. Each change is
 * then passed to updateDeviceWithDeviceMetaData. A new alias is checked twice before anything is
 * stored: first by the name validation service, then against the names and aliases of the other
 * devices.
 */
package com.valleto.common.services;

import com.valleto.common.domains.CommonDevice;
import com.valleto.common.enums.ObjectType;
import com.valleto.common.exceptions.AppException;
import com.valleto.common.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommonDataHelperService extends CommonAbstractService {

	public CommonDataHelperService() {
	}

	/**
	 *
	 * @return List<CommonDevice>	List of all devices
	 */
	public List<CommonDevice> getDevices() {
		return new ArrayList<>();
	}

	/**
	 *
	 * @param name
	 * @return List<CommonDevice>	List of all devices by group
	 */
	public List<CommonDevice> getDevicesByGroup(String name) {
		return new ArrayList<>();
	}

	/**
	 * 
	 * @return List<CommonDevice>	List of all devices filters on count
	 */
	public List<CommonDevice> getFilteredDevicesOnCount() {
		return new ArrayList<>();
	}

	/**
	 *
	 * @param encoderName
	 * @return CommonDevice		Commondevice details
	 */
	public CommonDevice getDeviceByName(String encoderName) {
		return null;
	}

	/**
	 * Both checks run before the metadata is fetched, so a rejected alias throws AppException and
	 * leaves the stored map and the JSON file unchanged.
	 */
	public void updateAliasDetails(String deviceMac, String alias) throws AppException {
		commonServiceManager.getCommonNameValidationService().validateName(alias, ObjectType.DEVICE);
		validateAlias(deviceMac, alias);
		// The returned map is the live entry held in the director data. If no entry exists for
		// this MAC yet, one is created and persisted, so the save below always replaces an
		// existing entry.
		Map<String, Object> deviceMetaData = commonServiceManager.getCommonDirectorDataService()
				.getDeviceMetaDataMapByMac(deviceMac);
		deviceMetaData.put("alias", alias);
		commonServiceManager.getCommonDirectorDataService().saveDeviceMetaDataMap(deviceMetaData);
		updateDeviceWithDeviceMetaData(deviceMac);
	}
	/**
	 * Stores the icon and the list of group ids on the device's metadata map, replacing any
	 * previous values under "icon" and "groups". The save refreshes the map's "updated" stamp.
	 */
	public void updateGroupDetails(String deviceMac, List<String> groupIds, String alias, String icon) throws AppException {
		Map<String, Object> deviceMetaData = commonServiceManager.getCommonDirectorDataService()
				.getDeviceMetaDataMapByMac(deviceMac);
		deviceMetaData.put("icon", icon);
		deviceMetaData.put("groups", groupIds);
		commonServiceManager.getCommonDirectorDataService().saveDeviceMetaDataMap(deviceMetaData);
		updateDeviceWithDeviceMetaData(deviceMac);
	}

	public void updateDeviceWithDeviceMetaData(String deviceMac) {
	}

	/**
	 * The device whose MAC equals macAddress is skipped, so a device may keep its own current
	 * alias or name. Any other device whose alias or name matches case-insensitively causes
	 * AppException with the key "nameAlreadyExists".
	 */
	public void validateAlias(String macAddress, String alias) throws AppException {
		List<CommonDevice> devices = commonServiceManager.getCommonDataHelperService().getDevices();
		for (CommonDevice device : devices) {
			if (!Utils.checkEquals(macAddress, device.getMacAddress())) {
				if (Utils.checkEqualsIgnoreNullAndCase(alias, device.getAlias())
						|| Utils.checkEqualsIgnoreNullAndCase(alias, device.getName())) {
					throw new AppException("nameAlreadyExists");
				}
			}
		}
	}

}
