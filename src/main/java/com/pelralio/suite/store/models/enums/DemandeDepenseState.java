package com.pelralio.suite.store.models.enums;

public enum DemandeDepenseState {
    /**
     * Pending validation.
     */
    EN_ATTENTTE, // en attente de validation
    VALIDE, // a ete valider
    REGETE // a ete regete
}
