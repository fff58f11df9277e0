package com.pelralio.suite.store.models.enums;

/**
 * Modes d'accompagnement des clients suivis dans le CRM.
 * - WHATSAPP     : envoi d'un message WhatsApp
 * - TASK         : création d'une tâche
 * - MANUAL       : suivi manuel par l'utilisateur
 */
public enum ClientFollowUpType {
    /**
     * How a tracked client is followed up: a WhatsApp message, a created task, or manual
     * follow-up.
     */
    WHATSAPP,
    TASK,
    MANUAL
}
