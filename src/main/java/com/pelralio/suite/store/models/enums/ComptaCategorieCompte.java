package com.pelralio.suite.store.models.enums;

/**
 * Catégorie de compte au sens comptable OHADA (SYSCOHADA PCG).
 * Définit le type fonctionnel et le comportement débit/crédit du compte.
 */
public enum ComptaCategorieCompte {
    /**
     * AUCUNE and RESULTAT_GESTION are off balance sheet and have a null normal side. Callers of
     * getSensNormal must handle null.
     */
    AUCUNE("Non catégorisé", ClasseComptable.HORS_BILAN, null),
    /**
     * The class and normal side follow the usual rule: asset and expense accounts are debit,
     * liability and income accounts are credit.
     */
    CLIENT("Compte client (créances clients)", ClasseComptable.ACTIF, SensComptable.DEBIT),
    FOURNISSEUR("Compte fournisseur (dettes fournisseurs)", ClasseComptable.PASSIF, SensComptable.CREDIT),
    SALARIE("Compte salarié (dettes sociales, salaires)", ClasseComptable.PASSIF, SensComptable.CREDIT),
    BANQUE("Compte bancaire", ClasseComptable.ACTIF, SensComptable.DEBIT),
    CAISSE("Caisse (espèces)", ClasseComptable.ACTIF, SensComptable.DEBIT),
    /**
     * Depreciation and provisions are classed as liabilities, so their normal balance is credit.
     */
    AMORTISSEMENT_PROVISION("Amortissements et provisions", ClasseComptable.PASSIF, SensComptable.CREDIT),
    /**
     * The result account is on the balance sheet, unlike RESULTAT_GESTION, which is off it.
     */
    RESULTAT_BILAN("Résultat de l'exercice (bilan)", ClasseComptable.PASSIF, SensComptable.CREDIT),
    CHARGE("Compte de charges (dépenses)", ClasseComptable.CHARGE, SensComptable.DEBIT),
    PRODUIT("Compte de produits (revenus)", ClasseComptable.PRODUIT, SensComptable.CREDIT),
    RESULTAT_GESTION("Compte de résultat (synthèse)", ClasseComptable.HORS_BILAN, null),
    IMMOBILISATION("Immobilisations (biens durables)", ClasseComptable.ACTIF, SensComptable.DEBIT),
    STOCK("Stock (marchandises, matières)", ClasseComptable.ACTIF, SensComptable.DEBIT),
    TITRE("Titres (placements financiers)", ClasseComptable.ACTIF, SensComptable.DEBIT);

    private final String displayName;
    private final ClasseComptable classeComptable;
    private final SensComptable sensNormal;

    /**
     * Each category bundles its label, accounting class and normal balance side, so they never
     * have to be looked up separately.
     */
    ComptaCategorieCompte(String displayName, ClasseComptable classeComptable, SensComptable sensNormal) {
        this.displayName = displayName;
        this.classeComptable = classeComptable;
        this.sensNormal = sensNormal;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ClasseComptable getClasseComptable() {
        return classeComptable;
    }

    /**
     * Sens normal de solde du compte (débit pour les comptes d'actif/charges,
     * crédit pour les comptes de passif/produits).
     * null pour les comptes hors bilan.
     */
    public SensComptable getSensNormal() {
        // May be null. Only AUCUNE and RESULTAT_GESTION return null.
        return sensNormal;
    }
}
