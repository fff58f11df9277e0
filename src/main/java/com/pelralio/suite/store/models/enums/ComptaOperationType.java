package com.pelralio.suite.store.models.enums;

/**
 * Types d'opérations comptables reconnus par le système.
 */
public enum ComptaOperationType {

    // Dépenses
    DEPENSE_PAYEE,
    /**
     * The paid and unpaid variants let expenses be recorded either settled now or as a debt.
     */
    DEPENSE_A_PAYER,

    // Fournisseurs
    PAIEMENT_FOURNISSEUR,

    // Ventes
    VENTE_SANS_TVA,
    VENTE_AVEC_TVA,
    /**
     * Sales variants combine VAT, discount and stock movement. Each combination is its own
     * constant.
     */
    VENTE_AVEC_TVA_ET_REMISE,
    VENTE_AVEC_STOCK,
    VENTE_AVEC_STOCK_ET_TVA,

    // Avances & Clients
    AVANCE_CLIENT,
    PAIEMENT_CLIENT,

    // Achats de stock
    ACHAT_STOCK_PAYE,
    ACHAT_STOCK_A_CREDIT
}
