package com.pelralio.suite.store.services.media;

/** Nom du logger dédié à la compression des médias. */
public final class MediaCompressionLog {

    /**
     * Logger name shared by the media compression code.
     */
    public static final String LOGGER_NAME = "MEDIA_COMPRESSION";

    private MediaCompressionLog() {
    }
}
