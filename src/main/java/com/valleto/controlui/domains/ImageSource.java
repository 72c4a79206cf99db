/*
 * Pairs a ButtonImageType with an image string; the constructor sets both and the setters can
 * replace either later.
 */
package com.valleto.controlui.domains;

import java.io.Serializable;

public class ImageSource  implements Serializable{
    private static final long serialVersionUID = 1L;
    private ButtonImageType type;
    private String image;

    /**
     * Only constructor, so callers must supply both values; neither is checked for null.
     */
    public ImageSource(ButtonImageType type, String image) {
        this.type = type;
        this.image = image;
    }

    public ButtonImageType getType() {
        return type;
    }

    public String getImage() {
        return image;
    }

    public void setType(ButtonImageType type) {
        this.type = type;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
