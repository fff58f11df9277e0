package com.pelralio.suite.store.models.enums;

/**
 * Types de dossiers disponibles dans le gestionnaire de notes CRM.
 * CLIENT        : notes de suivi client
 * PROSPECTION   : contacts de prospection
 */
public enum CrmFolderType {
    /**
     * Note folders in the CRM: client follow-up or prospecting contacts.
     */
    CLIENT,
    PROSPECTION
}
