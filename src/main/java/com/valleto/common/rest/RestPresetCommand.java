/*
 * Carries the preset lines that a client sends to be run, together with a name.
 */
package com.valleto.common.rest;

/**
 * Preset lines sent to be run.
 */
public class RestPresetCommand {
    private String name;
    /**
     * Holds the preset's command lines as one string.
     */
    private String command;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }
}
