/*
 * Checks a proposed name for a device, group or preset. It rejects the name if it equals a
 * reserved word, or if it matches a name already used by an object of another type. The candidate
 * is lowercased and trimmed before it is compared with lowercased existing names. Failures are
 * raised as AppException with the message key "nameNotAllowed" or "nameAlreadyExists".
 */
package com.valleto.common.services;

import com.valleto.common.domains.CommonDevice;
import com.valleto.common.domains.Group;
import com.valleto.common.enums.ObjectType;
import com.valleto.common.exceptions.AppException;
import com.valleto.common.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CommonNameValidationService extends CommonAbstractService {

    /**
     * Reserved words that a name may not equal. They are compared with the normalized candidate in
     * validateName.
     */
    private static final String[] KEY_WORDS = {"all", "all_devices", "all_rx", "all_tx", "analog",
            "api", "ascii", "audio", "audio_source", "auto", "av", "bezel", "cec",
            "contains", "decoder", "delay", "delete", "devices", "display_status",
            "edid", "encoder", "equals", "error", "exclusive", "exit", "false",
            "fps", "frame_converter", "get", "gc", "hdmi", "height", "hex",
            "ir", "join", "key", "kvm", "leave", "load", "mode", "off",
            "on", "preferred", "preset", "reboot", "reply", "reset",
            "rotation", "scaler", "send", "serial", "set",
            "size", "sm", "start", "status",
            "stop", "success", "tcp", "true", "ungrouped", "usb",
            "ver", "video", "video_mute", "video_quality",
            "video_status", "videokvm", "volume", "wall", "width"
    };

    /**
     * Builds a fresh lowercased, de-duplicated and sorted list on every call, so callers may
     * change the result without touching KEY_WORDS.
     */
    public List<String> getKeyWords() {
        Set<String> keywords = new HashSet<String>();
        for (String keyword : KEY_WORDS) {
            keywords.add(keyword.toLowerCase());
        }
        List<String> list = new ArrayList<String>(keywords);
        Collections.sort(list);
        return list;
    }

    public void validateName(String name, ObjectType objectType) throws AppException {
        // Normalizing first means " Wall " is caught as the reserved word "wall". The name must
        // not be null. Existing names are lowercased but not trimmed.
        name = name.toLowerCase().trim();
        if (getKeyWords().contains(name)) {
            throw new AppException("nameNotAllowed");
        } else {
            // The loop over the object's own type is skipped, so a name is only checked against
            // the other kinds of object. A device matches on its name, or on its alias when one is
            // set. For example, renaming a group to "lobby" fails if any device has the alias
            // "Lobby".
            if (objectType != ObjectType.DEVICE) {
                for (CommonDevice device : commonServiceManager.getCommonDataHelperService().getDevices()) {
                    if (Utils.checkEquals(name, device.getName().toLowerCase()))
                        throw new AppException("nameAlreadyExists");
                    else if (device.getAlias() != null) {
                        if (Utils.checkEquals(name, device.getAlias().toLowerCase()))
                            throw new AppException("nameAlreadyExists");
                    }
                }
            }
            if (objectType != ObjectType.GROUP) {
                // Group names are checked for devices and presets.
                for (Group group : commonServiceManager.getCommonDirectorDataService().getAllGroups()) {
                    if (Utils.checkEquals(name, group.getName().toLowerCase())) {
                        throw new AppException("nameAlreadyExists");
                    }
                }
            }
            if (objectType != ObjectType.PRESET) {
                // Preset names are checked for devices and groups.
                for (String presetName : commonServiceManager.getCommonPresetsService().getPresetNames()) {
                    if (Utils.checkEquals(name, presetName.toLowerCase())) {
                        throw new AppException("nameAlreadyExists");
                    }
                }
            }
        }
    }
}
