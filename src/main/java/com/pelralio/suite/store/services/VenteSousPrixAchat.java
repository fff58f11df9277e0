package com.pelralio.suite.store.services;

import java.util.ArrayList;
import java.util.List;

/**
 * Detection d'encaissement a perte : une ligne dont le prix de vente net (apres la part
 * proportionnelle de la remise globale) tombe sous le prix d'achat enregistre
 * alors que la ligne a une quantite vendue &gt; 0.
 */
public final class VenteSousPrixAchat {

    /** Tolerance utilisee pour les quantites et les montants. */
    public static final double SEUIL = 0.009;

    private VenteSousPrixAchat() {
    }

    /**
     * Une ligne de vente reduite a ce qui intervient dans le calcul.
     * {@code prixAchat} null = aucun prix d'achat enregistre : la ligne est ignoree.
     */
    public static final class Ligne {
        public final double prixUnitaire;
        public final double remiseUnitaire;
        public final Double prixAchat;
        public final double quantite;

        public Ligne(
                double prixUnitaire,
                double remiseUnitaire,
                Double prixAchat,
                double quantite) {
            this.prixUnitaire = prixUnitaire;
            this.remiseUnitaire = remiseUnitaire;
            this.prixAchat = prixAchat;
            this.quantite = quantite;
        }
    }

    /**
     * @return true si au moins une ligne (quantite &gt; seuil, prixAchat connu) encaisse,
     *     net de remise de facture, une valeur unitaire inferieure au prix d'achat
     *     au-dela de la tolerance.
     */
    public static boolean encaisseSousPrixAchat(List<Ligne> lignes, double remiseGlobale) {
        // Lines with a quantity at or below the tolerance are dropped, and also do not count
        // toward the discount base.
        if (lignes == null || lignes.isEmpty()) {
            return false;
        }
        List<Ligne> actives = new ArrayList<>();
        for (Ligne ligne : lignes) {
            if (ligne != null && ligne.quantite > SEUIL) {
                actives.add(ligne);
            }
        }
        if (actives.isEmpty()) {
            return false;
        }
        // The base includes lines with no purchase price, so they still absorb their share of the
        // global discount.
        double base = 0.0;
        for (Ligne ligne : actives) {
            base += (ligne.prixUnitaire - ligne.remiseUnitaire) * ligne.quantite;
        }
        // A negative global discount is treated as 0.
        double remise = remiseGlobale < 0 ? 0.0 : remiseGlobale;
        for (Ligne ligne : actives) {
            if (ligne.prixAchat == null) {
                continue;
            }
            double net = (ligne.prixUnitaire - ligne.remiseUnitaire) * ligne.quantite;
            // Example: nets of 100 and 300, discount 40. The first line bears 10 and the second
            // 30.
            double part = base > SEUIL ? (net / base) * remise : 0.0;
            // Net collected per unit after that share of the discount; quantity is above 0.009
            // here, so the division is safe.
            double encaisse = (net - part) / ligne.quantite;
            // Tolerance d'epsilon : un prix egal au prix d'achat n'est jamais compte en perte.
            if (encaisse + SEUIL < ligne.prixAchat) {
                return true;
            }
        }
        return false;
    }

    /**
     * Part de la remise stockee non couverte par la somme des remises de lignes.
     * Si les remises de lignes depassent la remise stockee, celle-ci est renvoyee telle quelle.
     */
    public static double remiseGlobaleHorsLignes(double remiseStockee, double sommeRemisesLignes) {
        double stockee = remiseStockee < 0 ? 0.0 : remiseStockee;
        double lignes = sommeRemisesLignes < 0 ? 0.0 : sommeRemisesLignes;
        // Example: stored 50, lines 20, result 30. With stored 10 and lines 20, the stored 10 is
        // returned.
        return stockee + SEUIL >= lignes ? stockee - lignes : stockee;
    }
}
