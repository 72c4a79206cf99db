/*
 * Manages join permissions between encoder and decoder devices. It reads stored Permission records
 * from the director data service and adds to each the devices' existence and MAC addresses, looked
 * up by name. It also saves and deletes those records, and sets or clears a group's
 * join-in-group-only flag through the group service. checkIfPermitted combines both sources: an
 * explicit rule for the pair decides first. Otherwise a restrictive group shared by both devices
 * allows the join. Failing that, the join is allowed only when neither device is in a restrictive
 * group and no ALLOW rule names the decoder with a different encoder.
 */
package com.valleto.common.services;

import com.valleto.common.domains.CommonDevice;
import com.valleto.common.domains.Group;
import com.valleto.common.domains.Permission;
import com.valleto.common.enums.PermissionType;
import com.valleto.common.exceptions.AppException;
import com.valleto.common.rest.RestDevicePermission;
import com.valleto.common.rest.RestGroup;
import com.valleto.common.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CommonPermissionService extends CommonAbstractService  {

	/**
	 * Returns a new list in store order, with one rest object per stored permission; when the
	 * store returns null or an empty list the result is an empty list.
	 */
	public List<RestDevicePermission> getDevicePermissions() {
		List<Permission> permissions = commonServiceManager.getCommonDirectorDataService().getAllPermission();
		List<RestDevicePermission> restDevicePermissions = new ArrayList<>();
		
		if(!Utils.checkNullEmpty(permissions)) {
			for (Permission permission : permissions) {
				restDevicePermissions.add(toRestPermission(permission));
			}
		}
		
		return restDevicePermissions;
	}
	
	/**
	 * Copies the stored fields, then resolves both device names; a device not found gets
	 * exists=false and an empty MAC rather than null.
	 */
	private RestDevicePermission toRestPermission(Permission permission) {
		RestDevicePermission rest = new RestDevicePermission();
		rest.setDecoder(permission.getDecoder());
		rest.setEncoder(permission.getEncoder());
		rest.setType(permission.getType());
		rest.setId(permission.getId());
		
		CommonDevice encoder = commonServiceManager.getCommonDataHelperService().getDeviceByName(permission.getEncoder());
		CommonDevice decoder =  commonServiceManager.getCommonDataHelperService().getDeviceByName(permission.getDecoder());
		
		rest.setEncoderExists(encoder != null);
		rest.setDecoderExists(decoder != null);
		
		rest.setEncoderMac(encoder != null ? encoder.getMacAddress() : "");
		rest.setDecoderMac(decoder != null ? decoder.getMacAddress() : "");
		
		return rest;
	}
	

	/**
	 * Stamps the current MAC of both named devices onto the permission before saving. The instance
	 * returned by the store replaces the argument, so the per-device calls and the caller see the
	 * saved record.
	 */
	public Permission saveDevicePermission(Permission permission) {
		CommonDevice encoder = commonServiceManager.getCommonDataHelperService().getDeviceByName(permission.getEncoder());
		CommonDevice decoder =  commonServiceManager.getCommonDataHelperService().getDeviceByName(permission.getDecoder());
		permission.setEncoderMac(encoder.getMacAddress());
		permission.setDecoderMac(decoder.getMacAddress());
		permission = commonServiceManager.getCommonDirectorDataService().savePermission(permission);
		fixExistingJoins(permission.getEncoder());
		fixExistingJoins(permission.getDecoder());
		return permission;
	}
	
	/**
	 * Runs the per-device join pass for every device the data helper reports in the named group.
	 */
	public void fixExistingJoinsByGroup(String group) {
		List<CommonDevice> devices = commonServiceManager.getCommonDataHelperService().getDevicesByGroup(group);
		
		for(CommonDevice device : devices) {
			fixExistingJoins(device.getName());
		}
	}
	
	public void fixExistingJoins(String deviceName) {
		
	}

	/**
	 * Returns true whatever the delete did, so the result does not show whether the id existed.
	 */
	public boolean deletePermission(String permissionId) {
		commonServiceManager.getCommonDirectorDataService().deleteDevicePermission(permissionId);
		return true;
	}
	
	/**
	 * Forces join-in-group-only on before saving, so every group saved here becomes restrictive;
	 * the saved group's name drives the device pass.
	 */
	public RestGroup saveGroupPermission(RestGroup restGroup) throws IOException, AppException {
		restGroup.setJoinAllowInGroupOnly(true);
		restGroup = commonServiceManager.getCommonGroupService().save(restGroup);
		fixExistingJoinsByGroup(restGroup.getName());
		return restGroup;
	}
	
	/**
	 * Example: rules E1→D1 DENY and E2→D1 ALLOW, checking E3→D1. No pair matches, and the second
	 * rule sets decoderAllowedExists. If E3 and D1 share no restrictive group, the final check
	 * fails on that flag and the result is false.
	 */
	public boolean checkIfPermitted(String encoderName, String decoderName) {
		List<Permission> permissions = commonServiceManager.getCommonDirectorDataService().getAllPermission();
		boolean decoderAllowedExists = false;
		
		for(Permission permission : permissions) {
			// The first ALLOW or DENY rule for this exact pair decides at once, so with duplicate
			// pair rules the store order wins; a pair rule of any other type is passed over.
			if(Utils.checkEquals(permission.getEncoder(), encoderName) && Utils.checkEquals(permission.getDecoder(), decoderName)) {
				if(permission.getType() == PermissionType.ALLOW) {
					return true;
				}else if(permission.getType() == PermissionType.DENY) {
					return false;
				}
			}else if(Utils.checkEquals(permission.getDecoder(), decoderName)) {
				if(permission.getType() == PermissionType.ALLOW) {
					decoderAllowedExists = true;
				}
			}
		}
		
		CommonDevice encoder = commonServiceManager.getCommonDataHelperService().getDeviceByName(encoderName);
		CommonDevice decoder = commonServiceManager.getCommonDataHelperService().getDeviceByName(decoderName);
		
		// Only groups flagged join-in-group-only count toward the group checks.
		List<String> encoderGroupIds = new ArrayList<>();
		if(!Utils.checkNullEmpty(encoder.getGroups())) {
			for(Group group : encoder.getGroups()) {
				if(group.isJoinAllowInGroupOnly()) {
					encoderGroupIds.add(group.getId());
				}
			}
		}
		
		List<String> decoderGroupIds = new ArrayList<>();
		if(!Utils.checkNullEmpty(decoder.getGroups())) {
			for(Group group : decoder.getGroups()) {
				if(group.isJoinAllowInGroupOnly()) {
					decoderGroupIds.add(group.getId());
					
					// The encoder's ids are collected first so that this test works; one shared
					// restrictive group is enough to allow the join.
					if(encoderGroupIds.contains(group.getId())) {
						return true;
					}
				}
			}	
			
		}
		
		// This is the open default: with no reserving ALLOW and neither device in a restrictive
		// group, any pair may join.
		if(!decoderAllowedExists && Utils.checkNullEmpty(decoderGroupIds) && Utils.checkNullEmpty(encoderGroupIds)) {
			return true;
		}
		
		return false;
	}

	/**
	 * Clears the flag and saves; unlike saveGroupPermission, this runs no pass over the group's
	 * devices.
	 */
	public RestGroup deleteGroupPermission(RestGroup restGroup) throws IOException, AppException {
		restGroup.setJoinAllowInGroupOnly(false);
		restGroup = commonServiceManager.getCommonGroupService().save(restGroup);
		
		return restGroup;
	}

	public void deleteJoinIfExists(String encoderName, String decoderName) {
		
	}

}
