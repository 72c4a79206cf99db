/*
 * Serializable appearance and action settings for one element state: text styling, alignment, an
 * image choice with optional raw bytes and an image list, goToPageState and preset strings,
 * function elements and a preview device. RestControlUIElement creates one of these for each of
 * its state1 and state2 fields, so these defaults are what a new element's states show. Accessors
 * store and return values as given, with no copying or validation.
 */
package com.valleto.controlui.domains;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RestControlUiElementState implements Serializable {
    private static final long serialVersionUID = 3201923606048256607L;

    /**
     * align starts as center while verticalAlign starts null, so the two need different null
     * handling.
     */
    private String align = "center";

    /**
     * Defaults to LIBRARY; setBtnImageType(null) leaves it null.
     */
    private ButtonImageType btnImageType = ButtonImageType.LIBRARY;
    private String image;
    /**
     * Null by default. getImgSrc returns this same array, so writing into it changes this state.
     */
    private byte[] imgSrc;
    private String fontFamily;
    /**
     * Starts at 20 but is an Integer, so a setter can make it null, and unboxing it then throws
     * NullPointerException.
     */
    private Integer fontSize = 20;
    /**
     * Starts as #000000; fontFamily and text start null.
     */
    private String color = "#000000";
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private String text;

    /**
     * Starts empty rather than null, unlike preset and presetOnRelease.
     */
    private String goToPageState = "";

    private String preset;
    private String presetOnRelease;
    private String verticalAlign;

    /**
     * Starts as an empty ArrayList, so callers can iterate it without a null check until
     * setBtnImages(null) is called.
     */
    private List<ControlUiButtonImage> btnImages = new ArrayList<>();

    /**
     * Unlike btnImages, this starts null, so callers must null-check it before iterating.
     */
    private List<ControlUiFunctionElement> functionElements;

    private String previewDevice;

    /**
     * Returns null until setFunctionElements is called, and otherwise the stored list itself.
     */
    public List<ControlUiFunctionElement> getFunctionElements() {
        return functionElements;
    }

    public void setFunctionElements(List<ControlUiFunctionElement> functionElements) {
        this.functionElements = functionElements;
    }

    public ButtonImageType getBtnImageType() {
        return btnImageType;
    }

    public String getImage() {
        return image;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getImgSrc() {
        return imgSrc;
    }

    public Integer getFontSize() {
        return fontSize;
    }

    public String getColor() {
        return color;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isUnderline() {
        return underline;
    }

    public String getText() {
        return text;
    }

    public String getGoToPageState() {
        return goToPageState;
    }

    public String getPreset() {
        return preset;
    }

    public void setBtnImageType(ButtonImageType btnImageType) {
        this.btnImageType = btnImageType;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImgSrc(byte[] imgSrc) {
        this.imgSrc = imgSrc;
    }

    public void setFontSize(Integer fontSize) {
        this.fontSize = fontSize;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setGoToPageState(String goToPageState) {
        this.goToPageState = goToPageState;
    }

    public void setPreset(String preset) {
        this.preset = preset;
    }

    public String getAlign() {
        return align;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public String getVerticalAlign() {
        return verticalAlign;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public void setVerticalAlign(String verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    /**
     * Returns the live list, so adding or removing entries changes this state directly.
     */
    public List<ControlUiButtonImage> getBtnImages() {
        return btnImages;
    }

    /**
     * Stores the caller's list as given, so later edits to that list show up here.
     */
    public void setBtnImages(List<ControlUiButtonImage> btnImages) {
        this.btnImages = btnImages;
    }

    public String getPresetOnRelease() {
        return presetOnRelease;
    }

    public void setPresetOnRelease(String presetOnRelease) {
        this.presetOnRelease = presetOnRelease;
    }

    public String getPreviewDevice() {
        return previewDevice;
    }

    public void setPreviewDevice(String previewDevice) {
        this.previewDevice = previewDevice;
    }
}
