package com.pelralio.suite.store.services.compta;

import java.util.List;

/**
 * Types d'événement relayant les évènements métier (validation d'une
 * dépense, création d'une facture, paiement client, mouvement de stock)
 * jusqu'au module comptable — voir {@link ComptaAutoEventListener}.
 */
public final class ComptaAutoEvents {

    /**
     * Holder of event records only; never instantiated.
     */
    private ComptaAutoEvents() {}

    /** Une dépense vient d'être validée. */
    public record DepenseValidee(String depenseId) {}

    /** Une facture de vente vient d'être émise. */
    public record FactureVente(String factureId) {}

    /** Un paiement client vient d'être encaissé sur une facture. */
    public record PaiementFacture(String factureId, String transactionId) {}

    /** Une facture rectificative vient d'être émise. */
    public record EcartVente(String rectificativeId) {}

    /** Une facture rectificative à comptabiliser de façon idempotente. */
    public record FactureVenteIdempotente(String factureId) {}

    /**
     * On vient de changer le mode de paiement d'un encaissement déjà validé.
     *
     * <p>Le groupe est l'identifiant d'une transaction précise, rattachée à
     * sa facture d'origine.
     */
    public record ReclassementMode(String groupeId) {}

    /**
     * On vient de changer le client d'une vente déjà facturée — son solde
     * encore ouvert est déplacé de l'ancien client vers le nouveau.
     */
    public record EcartClient(String rectificativeId, String ancienClientId, double soldeOuvert) {}

    /** Un bon de réception vient d'être validé. */
    public record ReceptionFournisseur(String bondReceptionId) {}

    /** Des mouvements de stock de sortie viennent d'être générés par une vente. */
    public record SortieStockVente(String structureId, List<String> mouvementIds) {}

}
