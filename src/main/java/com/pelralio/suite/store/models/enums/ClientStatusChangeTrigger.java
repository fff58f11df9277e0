package com.pelralio.suite.store.models.enums;

/** Origine du changement de statut CRM. */
public enum ClientStatusChangeTrigger {
    /**
     * Records what moved a contact's CRM status: a user edit, a paid invoice, a bulk action, or
     * WhatsApp.
     */
    MANUAL,
    INVOICE_PAID,
    BULK,
    WHATSAPP
}
