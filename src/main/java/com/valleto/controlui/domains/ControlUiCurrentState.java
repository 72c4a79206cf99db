/*
 * Holds a snapshot of a running UI as a serializable bean with no logic. It records the page shown
 * and two lists of disabled names. Maps from a key to a state, an image source, a text, a colour
 * and a visibility flag follow, plus an update time and an error message. Every collection starts
 * null and holds only what a caller sets, so readers must handle null.
 */
package com.valleto.controlui.domains;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * What a live UI shows now: page, button states, texts, colours, images and visibility.
 */
public class ControlUiCurrentState implements Serializable {
    private static final long serialVersionUID = 1L;
    private String currentPage;
    private List<String> disabledList;
    private List<String> buttonsDisabled;
    private Map<String, String> statesMap;
    private Map<String, ImageSource> imageMap;
    private Map<String, String> textMap;
    private Map<String, String> colorMap;
    /**
     * Boxed Boolean values let a key be present with null, which differs from both true and false.
     */
    private Map<String, Boolean> visibilityMap;
    /**
     * Boxed so it stays null until a time is set, unlike a primitive long, which would read 0.
     */
    private Long lastUpdated;
    private String errorMessage;

    public String getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(String currentPage) {
        this.currentPage = currentPage;
    }

    public List<String> getDisabledList() {
        return disabledList;
    }

    public void setDisabledList(List<String> disabledList) {
        this.disabledList = disabledList;
    }

    public List<String> getButtonsDisabled() {
        return buttonsDisabled;
    }

    public void setButtonsDisabled(List<String> buttonsDisabled) {
        this.buttonsDisabled = buttonsDisabled;
    }

    public Map<String, String> getStatesMap() {
        return statesMap;
    }

    public void setStatesMap(Map<String, String> statesMap) {
        this.statesMap = statesMap;
    }

    public Map<String, ImageSource> getImageMap() {
        return imageMap;
    }

    public void setImageMap(Map<String, ImageSource> imageMap) {
        this.imageMap = imageMap;
    }

    public Map<String, String> getTextMap() {
        return textMap;
    }

    public void setTextMap(Map<String, String> textMap) {
        this.textMap = textMap;
    }

    public Map<String, String> getColorMap() {
        return colorMap;
    }

    public void setColorMap(Map<String, String> colorMap) {
        this.colorMap = colorMap;
    }

    public Map<String, Boolean> getVisibilityMap() {
        return visibilityMap;
    }

    public void setVisibilityMap(Map<String, Boolean> visibilityMap) {
        this.visibilityMap = visibilityMap;
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
