package com.pelralio.suite.store.models;

/**
 * Portée d'une annonce.
 */
public enum AnnouncementScope {
    /**
     * GLOBAL and APP are the only two scopes an announcement can have.
     */
    GLOBAL,
    APP
}
