/*
 * Mutable pair of a text label and an active flag; they stay null and false until their setters
 * run.
 */
package com.zenvavan.glocomgo.models;

public class StateHolder {
    private String label;
    private boolean active;

    public String getLabel() {
        return label;
    }

    public boolean isActive() {
        return active;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
