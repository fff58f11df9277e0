/*
 * Lists the media kinds an announcement can carry, each paired with a display label returned by
 * getLabel.
 */
package com.pelralio.suite.store.models;

public enum AnnouncementMediaType {
    NONE("Aucun"),
    IMAGE("Image"),
    GIF("GIF"),
    VIDEO("Vidéo"),
    PDF("PDF"),
    YOUTUBE("YouTube");

    private final String label;
    AnnouncementMediaType(String label) { this.label = label; }
    public String getLabel() { return label; }
}
