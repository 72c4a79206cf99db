/*
 * Serializable holder of a display string and nullable Integer height and width;
 * RestControlUIObjectConfig keeps one as its dimension.
 */
package com.valleto.controlui.domains;

import java.io.Serializable;

public class RestControlUILayout implements Serializable {
    private static final long serialVersionUID = 1L;
    private String display;
    /**
     * Integer, not int, so an unset size reads as null and must be checked before unboxing.
     */
    private Integer height;
    private Integer width;

    public String getDisplay() {
        return display;
    }

    public Integer getHeight() {
        return height;
    }

    public Integer getWidth() {
        return width;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }
}
