/*
 * Serializable description of one UI element: its type and functionalType, position and size, a
 * value with min and max bounds, device action strings, repeat settings and two nested
 * RestControlUiElementState objects. Each accessor reads or replaces a single field directly, with
 * no validation, and no accessor compares fields, so minValue, value and maxValue may be stored in
 * any order. RestControlUIPage keeps these elements in its list. Each element owns its own state1
 * and state2 instances from construction onward.
 */
package com.valleto.controlui.domains;

import java.io.Serializable;

public class RestControlUIElement implements Serializable {

    /**
     * Java serialization rejects stored elements whose serialVersionUID differs, and every nested
     * field type must stay Serializable too.
     */
    private static final long serialVersionUID = 1L;
    private String analytics;
    private String buttonMode;
    /**
     * Explicitly false, the same as the primitive default; analyticsButtonType instead starts as
     * an empty string, so its getter returns non-null until set to null.
     */
    private boolean buttonTypeToggle = false;
    private String analyticsButtonType = "";
    /**
     * A primitive that defaults to false, so an element built without setVisibility(true) reports
     * itself as not visible.
     */
    private boolean visibility;
    private String group;

    /**
     * Size and position use Integer rather than int, so unset values are null, and unboxing one
     * into an int throws NullPointerException.
     */
    private Integer height;

    private String id;

    private String initialState;

    private Integer left;

    /**
     * Null until set; no default functional type is chosen.
     */
    private ButtonFunctionalType 	functionalType;

    private String name;

    /**
     * Read through isRepeat and written through setRepeat; repeatTime and repeatDelay are separate
     * nullable Integers that this class never ties to this flag.
     */
    private boolean repeat;
    /**
     * state and initialState are free-form strings, independent of the state1 and state2 objects.
     */
    private String state;
    private String text;
    private Integer top;

    /**
     * Null until set, so callers switching on it must handle null first or the switch throws
     * NullPointerException.
     */
    private ControlUIElementType 	type;

    private String pageName;

    /**
     * Defaults to false, so elements can be deleted unless a caller sets this.
     */
    private boolean nonDeletable;

    private Integer width;
    private Integer zIndex;
    /**
     * The two ratio flags are independent booleans; nothing here stops both from being true at
     * once.
     */
    private boolean maintain16By9Ratio;
    private boolean maintainSquareRatio;

    /**
     * value, minValue and maxValue are nullable Integers that are never compared or clamped here.
     */
    private Integer value;
    private Integer minValue;
    private Integer maxValue;

    //Activate Data
    private String functionName;
    /**
     * functionName, deviceGroup and device are plain strings, and no link between them is
     * enforced.
     */
    private String deviceGroup;

    private String device;

    //States
    private RestControlUiElementState state1 = new RestControlUiElementState();
    /**
     * Each element gets its own new RestControlUiElementState for state1 and state2, so both start
     * non-null with that class's defaults, such as fontSize 20 and color #000000. setState1 or
     * setState2 can still replace either one with null or with an object shared by another
     * element.
     */
    private RestControlUiElementState state2 = new RestControlUiElementState();

    //Qr Code
    private String qrcodeImageUrl;

    /**
     * Primitive, so it defaults to false when never set.
     */
    private boolean continueOnError;//ignore error and continue
    /**
     * repeatTime and repeatDelay are nullable, and this class fixes no unit for them.
     */
    private Integer 	repeatTime;
    private Integer 	repeatDelay;

    //External Link
    private String externalUrl;

    public String getAnalytics() {
        return analytics;
    }

    public String getButtonMode() {
        return buttonMode;
    }

    public boolean isButtonTypeToggle() {
        return buttonTypeToggle;
    }

    public String getGroup() {
        return group;
    }

    public Integer getHeight() {
        return height;
    }

    public String getId() {
        return id;
    }

    public String getInitialState() {
        return initialState;
    }

    public Integer getLeft() {
        return left;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public String getText() {
        return text;
    }

    public Integer getTop() {
        return top;
    }

    public ControlUIElementType getType() {
        return type;
    }

    public Integer getWidth() {
        return width;
    }

    /**
     * Returns null when no zIndex was set, since the field is an Integer.
     */
    public Integer getzIndex() {
        return zIndex;
    }

    public void setAnalytics(String analytics) {
        this.analytics = analytics;
    }

    public void setButtonMode(String buttonMode) {
        this.buttonMode = buttonMode;
    }

    public void setButtonTypeToggle(boolean buttonTypeToggle) {
        this.buttonTypeToggle = buttonTypeToggle;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInitialState(String initialState) {
        this.initialState = initialState;
    }

    public void setLeft(Integer left) {
        this.left = left;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTop(Integer top) {
        this.top = top;
    }

    public void setType(ControlUIElementType type) {
        this.type = type;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public void setzIndex(Integer zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isMaintain16By9Ratio() {
        return maintain16By9Ratio;
    }

    public void setMaintain16By9Ratio(boolean maintain16By9Ratio) {
        this.maintain16By9Ratio = maintain16By9Ratio;
    }

    public boolean isMaintainSquareRatio() {
        return maintainSquareRatio;
    }

    public void setMaintainSquareRatio(boolean maintainSquareRatio) {
        this.maintainSquareRatio = maintainSquareRatio;
    }

    public String getAnalyticsButtonType() {
        return analyticsButtonType;
    }

    public void setAnalyticsButtonType(String analyticsButtonType) {
        this.analyticsButtonType = analyticsButtonType;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getDeviceGroup() {
        return deviceGroup;
    }

    public void setDeviceGroup(String deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    /**
     * Returns the stored object itself, so changes made through it alter this element's state1.
     */
    public RestControlUiElementState getState1() {
        return state1;
    }

    /**
     * Returns the stored object itself, so changes made through it alter this element's state2.
     */
    public RestControlUiElementState getState2() {
        return state2;
    }

    /**
     * Stores the reference as given; passing null makes getState1 return null afterwards.
     */
    public void setState1(RestControlUiElementState state1) {
        this.state1 = state1;
    }

    /**
     * Stores the reference as given; passing null makes getState2 return null afterwards.
     */
    public void setState2(RestControlUiElementState state2) {
        this.state2 = state2;
    }

    /**
     * Nullable; callers unboxing the result must check for null first.
     */
    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public Integer getMinValue() {
        return minValue;
    }

    public Integer getMaxValue() {
        return maxValue;
    }

    public void setMinValue(Integer minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(Integer maxValue) {
        this.maxValue = maxValue;
    }

    public boolean isVisibility() {
        return visibility;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    public ButtonFunctionalType getFunctionalType() {
        return functionalType;
    }

    public void setFunctionalType(ButtonFunctionalType functionalType) {
        this.functionalType = functionalType;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public boolean isNonDeletable() {
        return nonDeletable;
    }

    public void setNonDeletable(boolean nonDeletable) {
        this.nonDeletable = nonDeletable;
    }

    public boolean isContinueOnError() {
        return continueOnError;
    }

    /**
     * Null until setRepeatTime is called.
     */
    public Integer getRepeatTime() {
        return repeatTime;
    }

    /**
     * Null until setRepeatDelay is called.
     */
    public Integer getRepeatDelay() {
        return repeatDelay;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setContinueOnError(boolean continueOnError) {
        this.continueOnError = continueOnError;
    }

    public void setRepeatTime(Integer repeatTime) {
        this.repeatTime = repeatTime;
    }

    public void setRepeatDelay(Integer repeatDelay) {
        this.repeatDelay = repeatDelay;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    public String getQrcodeImageUrl() {
        return qrcodeImageUrl;
    }

    public void setQrcodeImageUrl(String qrcodeImageUrl) {
        this.qrcodeImageUrl = qrcodeImageUrl;
    }

    /**
     * Pairs with setRepeat, which sits apart from this getter.
     */
    public boolean isRepeat() {
        return repeat;
    }
}
