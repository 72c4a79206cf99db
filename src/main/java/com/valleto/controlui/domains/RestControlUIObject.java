/*
 * Describes one control UI as a serializable bean: its name, its pages keyed by name, its settings
 * object and an edited flag. It has no logic beyond the starting values below.
 */
package com.valleto.controlui.domains;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A control UI: its name, its pages by name, and its settings.
 */
public class RestControlUIObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    /**
     * Starts as an empty HashMap so a new object can take pages at once. setPages can still
     * replace it, even with null.
     */
    private Map<String, RestControlUIPage> pages = new HashMap<>();
    private RestControlUIObjectConfig config = new RestControlUIObjectConfig();
    private boolean edited;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, RestControlUIPage> getPages() {
        return pages;
    }

    public void setPages(Map<String, RestControlUIPage> pages) {
        this.pages = pages;
    }

    public RestControlUIObjectConfig getConfig() {
        return config;
    }

    public void setConfig(RestControlUIObjectConfig config) {
        this.config = config;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }
}
