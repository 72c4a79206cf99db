/*
 * Carries a group through the API. Unlike Group, it names the selection type as text and includes
 * its devices. Both device lists start null, not empty.
 */
package com.valleto.common.rest;

import java.util.List;

/**
 * Transfer object for a group; devices and deviceNames are parallel lists.
 */
public class RestGroup {
    private String id;
    private String name;
    private boolean joinAllowInGroupOnly;
    /**
     * Text, whereas Group holds a DeviceSelectionType. Nothing in this class converts between
     * them.
     */
    private String deviceSelectionType;
    /**
     * Entry i here belongs with entry i of deviceNames. Both lists must keep the same length and
     * order.
     */
    private List<String> devices;
    /**
     * Follows the order of devices: deviceNames.get(i) names devices.get(i).
     */
    private List<String> deviceNames;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isJoinAllowInGroupOnly() {
        return joinAllowInGroupOnly;
    }

    public void setJoinAllowInGroupOnly(boolean joinAllowInGroupOnly) {
        this.joinAllowInGroupOnly = joinAllowInGroupOnly;
    }

    public String getDeviceSelectionType() {
        return deviceSelectionType;
    }

    public void setDeviceSelectionType(String deviceSelectionType) {
        this.deviceSelectionType = deviceSelectionType;
    }

    public List<String> getDevices() {
        return devices;
    }

    public void setDevices(List<String> devices) {
        this.devices = devices;
    }

    public List<String> getDeviceNames() {
        return deviceNames;
    }

    public void setDeviceNames(List<String> deviceNames) {
        this.deviceNames = deviceNames;
    }
}
