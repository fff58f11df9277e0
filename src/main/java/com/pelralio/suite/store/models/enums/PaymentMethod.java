package com.pelralio.suite.store.models.enums;

/** Moyen de paiement d'un abonnement. */
public enum PaymentMethod {
    ESPECE,
    /**
     * There is no label here: name() and valueOf() use only these constant spellings.
     */
    PAWA_PAY
}
