/*
 * Reasons recorded for a stock movement, each with a readable French label from getDisplayName.
 */
package com.pelralio.suite.store.models.enums;

public enum MouvementStockRaisonType {
    /**
     * Constants are lower camel case, so valueOf needs that exact spelling, e.g. retourProduit,
     * not RETOUR_PRODUIT.
     */
    approvisionnement("Approvisionnement"),
    ajout("Ajout"),
    retrait("Retrait"),
    vente("Vente"),
    destockage("Destockage"),
    avarie("Avarie"),
    restockage("Restockage"),
    transfert("Transfert"),
    retourProduit("Retour produit"),
    peremption("Peremption"),
    creationProduit("Creation produit"),
    /**
     * The deleteFacture label marks stock put back after an invoice is deleted.
     */
    deleteFacture("Re-stockage apres suppression de la facture"),
    rectificative("Rectificative"),
    resume("Resume des mouvement");

    private final String displayName;

    MouvementStockRaisonType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
