package com.pelralio.suite.store.models.enums;

/** Statut d'un paiement d'abonnement (les valeurs nommées par le code et le SQL des écrans admin). */
public enum PaymentStatus {
    /**
     * Labels are for display only. Code and SQL refer to the constant names, so renaming a
     * constant affects them.
     */
    PENDING("En attente"),
    REQUIRES_PAYMENT_METHOD("Moyen de paiement requis"),
    REQUIRES_ACTION("Action requise"),
    SUCCEEDED("Réussi"),
    COMPLETED("Terminé"),
    FAILED("Échoué"),
    CANCELLED("Annulé"),
    REFUNDED("Remboursé");

    private final String label;

    PaymentStatus(String label) {
        this.label = label;
    }

    public String getLabel() { return label; }
}
