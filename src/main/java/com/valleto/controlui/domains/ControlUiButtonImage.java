/*
 * A serializable bean with no logic that names a button and its page, an image type and two image
 * values for an image change. Any field may be null until set.
 */
package com.valleto.controlui.domains;

import java.io.Serializable;

/**
 * Images that a button press puts on the named button of a page.
 */
public class ControlUiButtonImage implements Serializable {
    /**
     * Pinned to 1 so Java serialization does not derive a version number from the class shape.
     */
    private static final long serialVersionUID = 1L;
    private String name;
    private String pageName;
    private ButtonImageType btnImgType;
    private String img1;
    private String img2;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public ButtonImageType getBtnImgType() {
        return btnImgType;
    }

    public void setBtnImgType(ButtonImageType btnImgType) {
        this.btnImgType = btnImgType;
    }

    public String getImg1() {
        return img1;
    }

    public void setImg1(String img1) {
        this.img1 = img1;
    }

    public String getImg2() {
        return img2;
    }

    public void setImg2(String img2) {
        this.img2 = img2;
    }
}
