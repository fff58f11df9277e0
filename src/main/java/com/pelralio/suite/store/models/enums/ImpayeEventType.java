package com.pelralio.suite.store.models.enums;

/**
 * Type d'un événement sur l'historique des impayés (traçabilité).
 */
public enum ImpayeEventType {
    /** Création du montant impayé à partir d'une facture */
    FACTURE_CREEE,
    /** Paiement (total ou partiel) appliqué sur le montant impayé */
    PAIEMENT,
    /** Annulation (réversion) d'un paiement */
    ANNULATION,
    /** Ajustement manuel du montant impayé (correction) */
    AJUSTEMENT,
    /** Création différée d'un impayé */
    BACKFILL,
    /** Bascule sur l’impayé de la facture rectificative */
    REMPLACEMENT
}
