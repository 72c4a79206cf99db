/*
 * Serializable page bean holding background color and image strings and an ordered list of
 * RestControlUIElement entries.
 */
package com.valleto.controlui.domains;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RestControlUIPage implements Serializable{
    private static final long serialVersionUID = 1L;
    private String backgroundColor;
    private String backgroundImage;
    /**
     * Starts as an empty ArrayList. getList returns this list itself and setList stores the
     * caller's list as given, so edits through either reference change the page, and setList(null)
     * leaves getList returning null.
     */
    private List<RestControlUIElement> list = new ArrayList<>();

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public List<RestControlUIElement> getList() {
        return list;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public void setList(List<RestControlUIElement> list) {
        this.list = list;
    }
}
