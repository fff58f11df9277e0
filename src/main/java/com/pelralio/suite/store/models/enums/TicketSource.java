package com.pelralio.suite.store.models.enums;

/** Origine d'un ticket SAV. */
public enum TicketSource {
    /**
     * The only value: valueOf() accepts nothing but ADMIN_MANUAL.
     */
    ADMIN_MANUAL
}
