/*
 * Manages device groups for the REST layer. It filters groups by the user's access, converts them
 * to RestGroup with their devices' MAC addresses and names, and saves groups after checking names.
 * Saving also rewrites each device's group list and then asks the permission service to fix joins
 * for the group. It also lists and serves group icon files from three folders under the home
 * directory. The shared instance is created lazily by getInstance, and all data goes through
 * services reached from commonServiceManager.
 */
package com.valleto.common.services;

import com.valleto.common.domains.AbstractDomain;
import com.valleto.common.domains.CommonDevice;
import com.valleto.common.domains.Group;
import com.valleto.common.domains.User;
import com.valleto.common.enums.DeviceSelectionType;
import com.valleto.common.enums.GroupAccessType;
import com.valleto.common.enums.ObjectType;
import com.valleto.common.enums.UserType;
import com.valleto.common.exceptions.AccessDeniedException;
import com.valleto.common.exceptions.AppException;
import com.valleto.common.helpers.CommonConstants;
import com.valleto.common.rest.RestGroup;
import com.valleto.common.util.SortableStrings;
import com.valleto.common.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import spark.Request;

public class CommonGroupService extends CommonAbstractService implements CommonConstants {

  private static CommonGroupService instance;

  /**
   * Creates the shared instance on first call; the check has no locking.
   */
  public static CommonGroupService getInstance() {
    if (instance == null) {
      instance = new CommonGroupService();
    }
    return instance;
  }

  /**
   * Returns null when the request has no logged-in user, instead of throwing as getUserGroups
   * does.
   */
  public List<RestGroup> getGroups(Request req) throws AccessDeniedException {
    User user = commonServiceManager.getCommonLoginService().getCurrentUser(req);
    if (user == null) {
      return null;
    }

    return getUserGroups(user);
  }

  public List<RestGroup> getUserGroups(User user) throws AccessDeniedException {
    if(user == null) {
      throw new AccessDeniedException();
    }
    // Admins, and users whose group access type is ALL, get every group. For example, a non-admin
    // user with ALL sees the same list as an admin. Everyone else gets only the groups whose ids
    // are in their own group list.
    if (user!=null && user.getUserType()!=null && (user.getUserType().equals(UserType.ADMIN) || user.getGroupAccessType().equals(GroupAccessType.ALL))) {
      return toRestList(commonServiceManager.getCommonDirectorDataService().getAllGroups());
    }

    List<Group> matchedGroup = new ArrayList<>();
    for (Group group : commonServiceManager.getCommonDirectorDataService().getAllGroups()) {
      if (user.getGroups().contains(group.getId())) {
        matchedGroup.add(group);
      }
    }

    return toRestList(matchedGroup);
  }

  /**
   * Converts each group, loading its devices, and sorts the result by name with SortableStrings.
   * The list returned from getUserGroups is therefore already in name order.
   */
  public List<RestGroup> toRestList(List<Group> allGroups) {
    List<RestGroup> restList = new ArrayList<>();
    for (Group group : allGroups) {
      restList.add(toRest(group));
    }

    restList.sort(new Comparator<RestGroup>() {
      @Override
      public int compare(RestGroup o1, RestGroup o2) {
        return new SortableStrings().compare(o1.getName(), o2.getName());
      }
    });

    return restList;
  }

  private RestGroup toRest(Group group) {
    RestGroup restGroup = new RestGroup();
    restGroup.setId(group.getId());
    restGroup.setName(group.getName());
    restGroup.setJoinAllowInGroupOnly(group.isJoinAllowInGroupOnly());

    // The two lists are filled together, so a device's MAC address and its name share the same
    // index.
    List<String> deviceList = new ArrayList<>();
    List<String> deviceNames = new ArrayList<>();
    for (CommonDevice device : commonServiceManager.getCommonDataHelperService().getDevicesByGroup(group.getName())) {
      deviceList.add(device.getMacAddress());
      deviceNames.add(device.getName());
    }
    restGroup.setDevices(deviceList);
    restGroup.setDeviceNames(deviceNames);
    // A group without a selection type gives a null string rather than failing on name().
    restGroup.setDeviceSelectionType(group.getDeviceSelectionType() == null ? null : group.getDeviceSelectionType().name());
    return restGroup;
  }

  public RestGroup save(RestGroup restGroup) throws IOException, AppException {
    // Two checks run first: the general name rules for groups, then uniqueness among existing
    // groups. Either one throws before anything is stored.
    commonServiceManager.getCommonNameValidationService().validateName(restGroup.getName(), ObjectType.GROUP);
    validateName(restGroup.getId(), restGroup.getName());

    Group group = new Group();
    group.setId(restGroup.getId());
    group.setName(restGroup.getName());
    group.setJoinAllowInGroupOnly(restGroup.isJoinAllowInGroupOnly());
    // Enum valueOf throws for a null or unknown type name, so the request must carry one of
    // DeviceSelectionType's names.
    group.setDeviceSelectionType(DeviceSelectionType.valueOf(restGroup.getDeviceSelectionType()));

    RestGroup updatedGroup = toRest(commonServiceManager.getCommonDirectorDataService().saveGroup(group));

    // The id comes from the saved group, so a new group gets its assigned id before
    // updateDeviceGroups uses it to match devices.
    restGroup.setId(updatedGroup.getId());
    updateDeviceGroups(restGroup);
    // Joins are fixed by group name after the device lists change.
    commonServiceManager.getCommonPermissionService().fixExistingJoinsByGroup(updatedGroup.getName());

    return updatedGroup;
  }


  /**
   * Names are compared ignoring case, and a match on the same id is allowed. For example, if group
   * "7" is named "Lobby", saving id "9" as "lobby" throws nameAlreadyExists, but renaming id "7"
   * to "LOBBY" passes.
   */
  private void validateName(String id, String name) throws AppException {
    List<Group> groups = commonServiceManager.getCommonDirectorDataService().getAllGroups();
    for (Group group : groups) {
      if (Utils.checkEqualsIgnoreNullAndCase(name, group.getName()) && !Utils.checkEqualsIgnoreNullAndCase(id, group.getId())) {
        throw new AppException("nameAlreadyExists");
      }
    }
  }

  /**
   * Always returns true; a failure reaches the caller only as an exception from the data service.
   */
  public boolean delete(String groupId) throws IOException {
    commonServiceManager.getCommonDirectorDataService().deleteGroupById(groupId);
    return true;
  }

  /**
   * Rewrites every device returned by getFilteredDevicesOnCount. Selected devices gain the group
   * id once, and all other devices lose every copy of it. restGroup.getDevices() must not be null.
   */
  public void updateDeviceGroups(RestGroup restGroup) throws IOException, AppException {
    commonServiceManager.getLogService().logDebug("Updating group devices : "+ restGroup.getName());
    List<String> devices = restGroup.getDevices();

    // Remove group from devices not selected in the form.
    List<CommonDevice> allDevices = commonServiceManager.getCommonDataHelperService().getFilteredDevicesOnCount();
    System.out.println("All Devices -" + allDevices);
    for (CommonDevice device : allDevices) {
      List<Group> groups = device.getGroups();
      // A new list of ids is built from the device's groups, and the device is rewritten from that
      // list below.
      List<String> groupIds = groups.stream().map(AbstractDomain::getId).collect(Collectors.toList());
      // A device counts as selected when its MAC address appears in the request's device list.
      if (devices.indexOf(device.getMacAddress()) != -1 ) {
        // Add the current group to device group
        boolean isNew = true;
        for (String gId : groupIds) {
          if(Utils.checkEquals(gId, restGroup.getId())) {
            isNew = false;
          }
        }

        // The id is added only when no entry already equals it, so a repeated save does not
        // duplicate it. The device is still rewritten even when its list is unchanged.
        if (groupIds.isEmpty() || isNew) {
          groupIds.add(restGroup.getId());
        }
        commonServiceManager.getCommonDataHelperService().updateGroupDetails(device.getMacAddress(), groupIds, device.getAlias(), device.getIcon());
      } else {
        // Remove the current group from device group
        if (!Utils.checkNullEmpty(restGroup.getId())) {
          // Matches are collected first and removed afterwards, because removing from the list
          // while the for-each loop walks it would break iteration. Each remove call drops one
          // copy. For example, ["3","5","3"] with group "3" gives two removals and leaves ["5"].
          List<String> groupsToRemove = new ArrayList<>();
          for (String gId: groupIds) {
            if (Utils.checkEquals(gId, restGroup.getId())) {
              groupsToRemove.add(gId);
            }
          }
          for (String gId: groupsToRemove) {
            groupIds.remove(gId);
          }
          commonServiceManager.getCommonDataHelperService().updateGroupDetails(device.getMacAddress(), groupIds, device.getAlias(), device.getIcon());
        }
      }
    }

  }

  /**
   * Null entries are skipped, and the names are sorted with SortableStrings.
   */
  public List<String> getNames(List<Group> groups) {
    List<String> names = new ArrayList<>();
    for (Group group : groups) {
      if(group!=null) {
        names.add(group.getName());
      }
    }

    names.sort(new Comparator<String>() {
      @Override
      public int compare(String o1, String o2) {
        return new SortableStrings().compare(o1, o2);
      }
    });

    return names;
  }

  /**
   * Returns the first group whose name matches ignoring case, or null when none does.
   */
  public Group getGroupByName(String groupName) {
    for (Group group : commonServiceManager.getCommonDirectorDataService().getAllGroups()) {
      if(Utils.checkEqualsIgnoreNullAndCase(group.getName(), groupName)) {
        return group;
      }
    }
    return null;
  }

  /**
   * There is no null check here, so a request without a user ends in AccessDeniedException. The
   * names keep the sorted order that toRestList gives.
   */
  public List<String> getGroupNames(Request req) throws AccessDeniedException {
    User user = commonServiceManager.getCommonLoginService().getCurrentUser(req);
    List<RestGroup> groups = getUserGroups(user);
    List<String> names = new ArrayList<>();
    for (RestGroup group : groups) {
      names.add(group.getName());
    }
    return names;
  }

  /**
   * Creates the icon folders if needed, then returns the sorted file names under "source" and
   * "display". An empty folder gives an empty list.
   */
  public Map<String, Object> loadIcons() throws IOException {
    List<String> sourceIconStr = new ArrayList<>();
    List<String> displayIconStr = new ArrayList<>();

    Map<String, Object> listIconStr = new HashMap<String, Object>();
    String homeDir = commonServiceManager.getCommonConfigService().getHomeDir();
    File systemIcons = new File(homeDir + File.separator + "systemicons" + File.separator + "group");
    if(!systemIcons.exists()){
      systemIcons.mkdirs();
    }
    File sourceIconDir = new File(systemIcons + File.separator + "sourceicon");
    File displayIconDir = new File(systemIcons + File.separator  + "displayicon");
    if(!sourceIconDir.exists()) {
      sourceIconDir.mkdirs();
    }
    if(!displayIconDir.exists()) {
      displayIconDir.mkdirs();
    }

    if(sourceIconDir.list().length != 0) {
      List<String> sourceList = Arrays.asList(sourceIconDir.list());
      sourceIconStr = sourceList.stream().sorted(new SortableStrings()).collect(Collectors.toList());
    }
    if(displayIconDir.list().length != 0) {
      List<String> displayList = Arrays.asList(displayIconDir.list());
      displayIconStr = displayList.stream().sorted(new SortableStrings()).collect(Collectors.toList());
    }
    listIconStr.put("source", sourceIconStr);
    listIconStr.put("display", displayIconStr);

    return listIconStr;
  }


  /**
   * Does the same work as loadIcons, but it declares no checked exception.
   */
  public Map<String, Object> getIcons() {
    List<String> sourceIconStr = new ArrayList<>();
    List<String> displayIconStr = new ArrayList<>();

    Map<String, Object> listIconStr = new HashMap<String, Object>();
    String homeDir = commonServiceManager.getCommonConfigService().getHomeDir();
    File systemIcons = new File(homeDir + File.separator + "systemicons" + File.separator + "group");
    if(!systemIcons.exists()){
      systemIcons.mkdirs();
    }
    File sourceIconDir = new File(systemIcons + File.separator + "sourceicon");
    File displayIconDir = new File(systemIcons + File.separator  + "displayicon");
    if(!sourceIconDir.exists()) {
      sourceIconDir.mkdirs();
    }
    if(!displayIconDir.exists()) {
      displayIconDir.mkdirs();
    }

    if(sourceIconDir.list().length != 0) {
      List<String> sourceList = Arrays.asList(sourceIconDir.list());
      sourceIconStr = sourceList.stream().sorted(new SortableStrings()).collect(Collectors.toList());
    }
    if(displayIconDir.list().length != 0) {
      List<String> displayList = Arrays.asList(displayIconDir.list());
      displayIconStr = displayList.stream().sorted(new SortableStrings()).collect(Collectors.toList());
    }
    listIconStr.put("source", sourceIconStr);
    listIconStr.put("display", displayIconStr);

    return listIconStr;
  }

  /**
   * Looks for the name in sourceicon, then displayicon, then colored, and the first folder that
   * holds it wins. Only the colored folder is created here; the other two are checked for
   * existence first. When no folder has the file, a zero-length array is returned.
   */
  public byte[] fetchGroupIcon(String imageName) {
    String systemIcons = commonServiceManager.getCommonConfigService().getHomeDir() + File.separator +"systemicons" + File.separator + "group";
    File sourceDir = new File(systemIcons + File.separator + "sourceicon");
    File displayDir = new File(systemIcons + File.separator +"displayicon");
    File coloredDir = new File(systemIcons + File.separator +"colored");
    if(!coloredDir.exists()){
      coloredDir.mkdirs();
    }

    if(sourceDir.exists() && sourceDir.list().length != 0) {
      if(Arrays.asList(sourceDir.list()).contains(imageName)){
        return Utils.getImage(sourceDir, imageName);
      }
    }

    if(displayDir.exists() && displayDir.list().length != 0) {
      if(Arrays.asList(displayDir.list()).contains(imageName)){
        return Utils.getImage(displayDir, imageName);
      }
    }

    if(coloredDir.list().length != 0) {
      if(Arrays.asList(coloredDir.list()).contains(imageName)){
        return Utils.getImage(coloredDir, imageName);
      }
    }

    return "".getBytes();
  }
}
