package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.models.enums.PayementType;

/**
 * Clés d'automatisation des comptes de trésorerie, une par mode de paiement,
 * préfixées {@value #PREFIXE}.
 */
public final class ComptaTresorerieKeys {

    /**
     * Every treasury automation key starts with this prefix, so changing it orphans mappings
     * already saved under the old keys.
     */
    public static final String PREFIXE = "TRESORERIE_";

    private ComptaTresorerieKeys() {}

    /** Clé d'automatisation pour un mode de paiement donné. */
    public static String cle(PayementType mode) {
        // The key is built from the enum constant name, so renaming a constant changes its key.
        return PREFIXE + mode.name();
    }

    /** Libellé lisible d'un mode de paiement. */
    public static String libelle(PayementType mode) {
        return mode.getDisplayName();
    }
}
